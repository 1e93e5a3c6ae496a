package legacy.bd.nexus.settings;

/**
 * The log-ratio thresholds of copy-number calling, as parameters of the "Analysis" step's
 * operation type: {@link #name} is the parameter name, {@link #displayName} its label.
 * Autosome calls use BIG_LOSS &lt; LOSS &lt; 0 &lt; GAIN &lt; HIGH_GAIN (TWO_TWO_THRESH, below 0, separates
 * a two-copy loss); sex chromosomes of a male sample use MALE_SEX_CHR_BIG_LOSS and the allele-ratio
 * thresholds 1:1 and 2:1 below the 3:1 and 4:1 gains.
 */
public enum CnLrCallThresholds {
    /**
     * Declaration order fixes ordinal() and the order of values(). Reordering the constants
     * changes both.
     */
    BIG_LOSS("bigLossThreshold", "Homozygous Copy Loss"),
    LOSS("lossThreshold", "Single Copy Loss"),
    TWO_TWO_THRESH("twoTwoThreshold", "2:2 Threshold"),
    GAIN("gainThreshold", "Single Copy Gain"),
    HIGH_GAIN("highGainThreshold", "High Copy Gain"),
    MALE_SEX_CHR_BIG_LOSS("maleSexChrBigLossThreshold", "Male Sex Chromosome Homozygous Copy Loss"),
    ONE_ONE_THRESH("oneOneThreshold", "1:1 Threshold"),
    TWO_ONE_THRESH("twoOneThreshold", "2:1 Threshold"),
    THREE_ONE_GAIN("threeOneGainThreshold", "3:1 Gain"),
    FOUR_ONE_GAIN("fourOneGainThreshold", "4:1 Gain");

    /**
     * This differs from the enum's name(): for BIG_LOSS, name() gives "BIG_LOSS" while this field
     * holds "bigLossThreshold".
     */
    public final String name;
    public final String displayName;

    CnLrCallThresholds(String name, String displayName) {
        this.name = name;
        this.displayName = displayName;
    }
}
