package bd.nexus.view.cn.drilldown;

import java.util.Arrays;

/**
 * How the probe tracks draw their probes: one dot per probe, or a density plot whose opacity
 * levels follow a gamma profile (one gamma per ten alpha levels, 26 entries).
 */
public enum ProbeTrackVisualization {
    /**
     * A null profile marks the one non-density option; isDensity tests exactly this.
     */
    SCATTER("Scatter plot", null),
    DENSITY("Density plot", constantProfile(1.0)),
    DENSITY_HIGH_CONTRAST("Density plot, high contrast", risingProfile());

    private static final int PROFILE_LENGTH = 26;

    private final String displayName;
    private final double[] gammaProfile;

    ProbeTrackVisualization(String displayName, double[] gammaProfile) {
        this.displayName = displayName;
        this.gammaProfile = gammaProfile;
    }

    public boolean isDensity() {
        return gammaProfile != null;
    }

    public double[] getGammaProfile() {
        return gammaProfile;
    }

    public static ProbeTrackVisualization getDefaultValue() {
        return SCATTER;
    }

    /**
     * The visualization stored under its name; the default one for a missing or unknown name.
     */
    public static ProbeTrackVisualization valueOfSavedPreference(String name) {
        // Matches the constant name, not the display name. A null or renamed preference falls back
        // to SCATTER.
        return Arrays.stream(values()).filter(v -> v.name().equals(name)).findFirst().orElse(getDefaultValue());
    }

    @Override
    public String toString() {
        return displayName;
    }

    private static double[] constantProfile(double gamma) {
        double[] profile = new double[PROFILE_LENGTH];
        Arrays.fill(profile, gamma);
        return profile;
    }

    /**
     * Few pixels at the faint levels and more at the dense ones: gamma rises from 0.5 to 1.5.
     */
    private static double[] risingProfile() {
        double[] profile = new double[PROFILE_LENGTH];
        for (int i = 0; i < PROFILE_LENGTH; i++) {
            // Steps by 1/25 per level: entry 0 is 0.5, entry 1 is 0.54, entry 25 is 1.5.
            profile[i] = 0.5 + i / (double) (PROFILE_LENGTH - 1);
        }
        return profile;
    }
}
