/*
 * Immutable holder of the proband's, father's and mother's genotypes at one probe, used as the
 * value of each trio probe fed to the HMM; Lombok's @Getter supplies the three accessors.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import lombok.Getter;

@Getter
class TrioBafProbe {
    private final TrioAnalysisGenotype probandGenotype;
    private final TrioAnalysisGenotype fatherGenotype;
    private final TrioAnalysisGenotype motherGenotype;

    public TrioBafProbe(TrioAnalysisGenotype probandGenotype,
                        TrioAnalysisGenotype fatherGenotype,
                        TrioAnalysisGenotype motherGenotype) {
        this.probandGenotype = probandGenotype;
        this.fatherGenotype = fatherGenotype;
        this.motherGenotype = motherGenotype;
    }
}
