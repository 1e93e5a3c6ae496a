/*
 * Pairs a parental genotype combination with the proband genotype; Lombok's @Value supplies equals
 * and hashCode, so instances work as map keys.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import lombok.Value;

@Value
final class TrioGt {
    private final ParentsGt parentsGt;

    private final ProbeGt probandGt;

    public TrioGt(ParentsGt parentsGt, ProbeGt probandGt) {
        this.parentsGt = parentsGt;
        this.probandGt = probandGt;
    }
}
