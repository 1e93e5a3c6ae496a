/*
 * Maps a BAF value to one of five probe genotypes using homozygous and imbalance cutoffs read from
 * a threshold map, with a default for any missing key. The upper imbalance cutoff is always one
 * minus the lower one.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import java.util.Map;

public class ParentOfOriginBafThresholds
{
    /**
     * Shared all-default instance; it sees the default values declared below it because those are
     * compile-time constants, which Java inlines.
     */
    public static ParentOfOriginBafThresholds ALL_DEFAULT = new ParentOfOriginBafThresholds();
    private static final double DEFAULT_HOMOZYGOUS_LO = 0.2;
    private static final double DEFAULT_HOMOZYGOUS_HI = 0.8;
    private static final double DEFAULT_IMBALANCE_LO = 0.4;

    private final double homozygousLo;
    private final double homozygousHi;
    private final double imbalanceLo;
    private final double imbalanceHi;

    static final int N_POSSIBLE_GENOTYPES = 5;

    private ParentOfOriginBafThresholds()
    {
        homozygousLo = DEFAULT_HOMOZYGOUS_LO;
        homozygousHi = DEFAULT_HOMOZYGOUS_HI;
        imbalanceLo = DEFAULT_IMBALANCE_LO;
        imbalanceHi = 1.0 - DEFAULT_IMBALANCE_LO;  // mirrored around center
    }

    /**
     * Missing keys take the defaults, and text that is not a number makes Double.parseDouble throw
     * NumberFormatException; for example, Imbalance "0.3" gives cutoffs 0.3 and 0.7.
     */
    public ParentOfOriginBafThresholds(Map<String, String> zgThresholds)
    {
        String homozygousLoText = zgThresholds.get("Homozygous Low");
        String homozygousHiText = zgThresholds.get("Homozygous High");
        String imbalanceText = zgThresholds.get("Imbalance");

        homozygousLo = (homozygousLoText == null) ? DEFAULT_HOMOZYGOUS_LO : Double.parseDouble(homozygousLoText);
        homozygousHi = (homozygousHiText == null) ? DEFAULT_HOMOZYGOUS_HI : Double.parseDouble(homozygousHiText);
        imbalanceLo = (imbalanceText == null) ? DEFAULT_IMBALANCE_LO : Double.parseDouble(imbalanceText);
        imbalanceHi = 1.0 - imbalanceLo;  // mirrored around center
    }

    /**
     * The homozygous tests run first, so with the defaults 0.1 is AA, 0.9 is BB, 0.35 is AAB, 0.65
     * is ABB and 0.5 is AB, and a boundary value such as exactly 0.2 is AA.
     */
    ProbeGt decideGenotype(double bafValue)
    {
        if (bafValue <= homozygousLo) {
            return ProbeGt.AA;
        }
        if (bafValue >= homozygousHi) {
            return ProbeGt.BB;
        }
        if (bafValue <= imbalanceLo) {
            return ProbeGt.AAB;
        }
        if (bafValue >= imbalanceHi) {
            return ProbeGt.ABB;
        }

        return ProbeGt.AB;
    }
}
