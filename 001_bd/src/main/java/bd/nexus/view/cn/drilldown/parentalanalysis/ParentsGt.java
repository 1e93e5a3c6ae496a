/*
 * Immutable pair of mother and father probe genotypes; Lombok-generated equality and hash code let
 * it serve as a map key, as in parentGtPriors.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@AllArgsConstructor
@ToString
@EqualsAndHashCode
final class ParentsGt {
    private final ProbeGt motherGt;
    private final ProbeGt fatherGt;

    public ProbeGt getMotherGt() {
        return motherGt;
    }

    public ProbeGt getFatherGt() {
        return fatherGt;
    }
}
