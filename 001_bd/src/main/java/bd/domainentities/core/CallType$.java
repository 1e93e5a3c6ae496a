package bd.domainentities.core;

import scala.Enumeration;

/**
 * The call levels a knowledge-base profile stores a genome for: copy number levels (big loss,
 * loss, gain, high gain) and absence of heterozygosity.
 */
public final class CallType$ extends Enumeration {
    /**
     * The single instance. Scala's Enumeration numbers the values in declaration order (bigLoss 0
     * to aoh 4), so reordering the fields changes their ids and ordering.
     */
    public static final CallType$ MODULE$ = new CallType$();

    private final Enumeration.Value bigLoss = Value("bigLoss");
    private final Enumeration.Value loss = Value("loss");
    private final Enumeration.Value gain = Value("gain");
    private final Enumeration.Value highGain = Value("highGain");
    private final Enumeration.Value aoh = Value("aoh");

    private CallType$() {
    }

    public Enumeration.Value bigLoss() {
        return bigLoss;
    }

    public Enumeration.Value loss() {
        return loss;
    }

    public Enumeration.Value gain() {
        return gain;
    }

    public Enumeration.Value highGain() {
        return highGain;
    }

    public Enumeration.Value aoh() {
        return aoh;
    }
}
