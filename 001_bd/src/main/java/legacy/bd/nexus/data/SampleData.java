package legacy.bd.nexus.data;

import legacy.bd.cgh.ValuedGenome;

/** The calls of one sample: copy-number call values and zygosity call values over the genome. */
public class SampleData {

    public final ValuedGenome<Integer> cn;
    public final ValuedGenome<Integer> zygosity;

    /**
     * Either genome may be null. ProfileAggregate skips profiles whose chosen genome is null.
     */
    public SampleData(ValuedGenome<Integer> cn, ValuedGenome<Integer> zygosity) {
        this.cn = cn;
        this.zygosity = zygosity;
    }
}
