/*
 * Turns a B-allele frequency into a genotype call using homozygous and imbalance cut-offs, either
 * built in or parsed from a zygosity-threshold map.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import java.util.Map;

public class TrioAnalysisBafThresholds {
    public static final TrioAnalysisBafThresholds ALL_DEFAULT = new TrioAnalysisBafThresholds();

    private static final byte ALLELE_A = 'A';
    private static final byte ALLELE_B = 'B';
    private static final byte ALLELE_X = 'X';
    private static final double DEFAULT_HOMOZYGOUS_LO = 0.2d;
    private static final double DEFAULT_HOMOZYGOUS_HI = 0.8d;
    private static final double DEFAULT_IMBALANCE_LO = 0.4d;

    private final double homozygousLo;
    private final double homozygousHi;
    private final double imbalanceLo;
    /**
     * Always 1 minus imbalanceLo, so 0.4 gives 0.6.
     */
    private final double imbalanceHi;


    private TrioAnalysisBafThresholds() {
        homozygousLo = DEFAULT_HOMOZYGOUS_LO;
        homozygousHi = DEFAULT_HOMOZYGOUS_HI;
        imbalanceLo = DEFAULT_IMBALANCE_LO;
        imbalanceHi = 1.0d - imbalanceLo;  // Symmetrical
    }

    public TrioAnalysisBafThresholds(Map<String, String> zgThresholds) {
        String homozygousLoText = zgThresholds.get("Homozygous Low");
        String homozygousHiText = zgThresholds.get("Homozygous High");
        String imbalanceText = zgThresholds.get("Imbalance");
        // Each missing key falls back to its default. Text that is not a number makes
        // Double.parseDouble throw NumberFormatException.
        homozygousLo = homozygousLoText == null ? DEFAULT_HOMOZYGOUS_LO : Double.parseDouble(homozygousLoText);
        homozygousHi = homozygousHiText == null ? DEFAULT_HOMOZYGOUS_HI : Double.parseDouble(homozygousHiText);
        imbalanceLo = imbalanceText == null ? DEFAULT_IMBALANCE_LO : Double.parseDouble(imbalanceText);
        imbalanceHi = 1.0d - imbalanceLo;  // Symmetrical
    }

    /**
     * Checks the bands in order. At or below homozygousLo is AA, at or above homozygousHi is BB,
     * the two imbalance bands give no call, and the middle is AB. With the defaults, 0.1 gives AA,
     * 0.3 and 0.65 give null, 0.5 gives AB and 0.9 gives BB.
     */
    TrioAnalysisGenotype createGenotype(int chromIndex, int start, int end, double bafValue) {
        final byte allele1;
        final byte allele2;
        if (bafValue <= homozygousLo) {
            allele1 = ALLELE_A;
            allele2 = ALLELE_A;
        } else if (bafValue >= homozygousHi) {
            allele1 = ALLELE_B;
            allele2 = ALLELE_B;
        } else if (bafValue <= imbalanceLo) {
            allele1 = ALLELE_X;
            allele2 = ALLELE_X;
        } else if (bafValue >= imbalanceHi) {
            allele1 = ALLELE_X;
            allele2 = ALLELE_X;
        } else {
            allele1 = ALLELE_A;
            allele2 = ALLELE_B;
        }
        // X is only ever set on both alleles, so testing allele1 is enough; a no-call returns
        // null.
        return allele1 == ALLELE_X ? null : new TrioAnalysisGenotype(chromIndex, start, end, allele1, allele2);
    }
}
