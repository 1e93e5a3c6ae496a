package bd.nexus.view.cn.drilldown.parentalanalysis;

import java.util.Map;

/**
 * Thresholds that decide whether a BAF value counts as homozygous A, homozygous B, or neither.
 */
public class LinkedBafThresholds {

    /**
     * ALL_DEFAULT is initialised before the DEFAULT_ constants by textual order. Those constants
     * are compile-time constants, so the private constructor sees 0.2/0.8 and ALL_DEFAULT holds
     * 0.2/0.8.
     */
    public static LinkedBafThresholds ALL_DEFAULT = new LinkedBafThresholds();
    private static final double DEFAULT_HOMOZYGOUS_LO = 0.2;
    private static final double DEFAULT_HOMOZYGOUS_HI = 0.8;
    private final double homozygousLo;
    private final double homozygousHi;

    private LinkedBafThresholds() {
        this.homozygousLo = DEFAULT_HOMOZYGOUS_LO;
        this.homozygousHi = DEFAULT_HOMOZYGOUS_HI;
    }

    public LinkedBafThresholds(Map<String, String> zgThresholds) {
        String homozygousLoText = zgThresholds.get("Homozygous Low");
        String homozygousHiText = zgThresholds.get("Homozygous High");
        // A missing key uses the default. Non-numeric text throws NumberFormatException.
        this.homozygousLo = homozygousLoText == null ? DEFAULT_HOMOZYGOUS_LO : Double.parseDouble(homozygousLoText);
        this.homozygousHi = homozygousHiText == null ? DEFAULT_HOMOZYGOUS_HI : Double.parseDouble(homozygousHiText);
    }

    LinkedBafProbe.Homozygosity decideHomozygosity(float bafValue) {
        // Both thresholds are inclusive: with 0.2/0.8, a BAF of 0.2 is A and 0.8 is B. If Lo >=
        // Hi, the A check wins.
        if (bafValue <= homozygousLo) {
            return LinkedBafProbe.Homozygosity.A;
        } else if (bafValue >= homozygousHi) {
            return LinkedBafProbe.Homozygosity.B;
        } else {
            return LinkedBafProbe.Homozygosity.NONE;
        }
    }
}
