package bd.common.swupdate;

/**
 * A software version "major.minor.build", optionally written with a leading "v" ("v7.0.21").
 * Versions compare by major, then minor, then build.
 */
public class MajorMinorBuild implements Comparable<MajorMinorBuild> {

    private final int major;
    private final int minor;
    private final int build;

    /**
     * Parses "7.0.21" or "v7.0.21"; missing trailing parts count as 0 ("v7" is 7.0.0).
     *
     * @throws IllegalArgumentException when a part is not a number or there are more than three
     */
    public MajorMinorBuild(String versionBuild) {
        String s = versionBuild.trim();
        // Only one leading v is removed.
        if (s.startsWith("v") || s.startsWith("V")) {
            s = s.substring(1);
        }
        // Trailing empty parts are dropped, so "7.0." reads as 7.0.0; "" splits to one empty part,
        // hence the isEmpty check. "7..1" fails in parseInt.
        String[] parts = s.split("\\.");
        if (parts.length > 3 || s.isEmpty()) {
            throw new IllegalArgumentException("Not a major.minor.build version: " + versionBuild);
        }
        int[] values = new int[3];
        try {
            for (int i = 0; i < parts.length; i++) {
                // Parts are trimmed, so "7. 0" is accepted.
                values[i] = Integer.parseInt(parts[i].trim());
            }
        } catch (NumberFormatException nfe) {
            throw new IllegalArgumentException("Not a major.minor.build version: " + versionBuild, nfe);
        }
        this.major = values[0];
        this.minor = values[1];
        this.build = values[2];
    }

    public boolean higherThan(MajorMinorBuild other) {
        return compareTo(other) > 0;
    }

    @Override
    public int compareTo(MajorMinorBuild o) {
        if (major != o.major) {
            return Integer.compare(major, o.major);
        }
        if (minor != o.minor) {
            return Integer.compare(minor, o.minor);
        }
        return Integer.compare(build, o.build);
    }

    @Override
    public boolean equals(Object o) {
        // Matches compareTo: "v7" equals "7.0.0".
        return o instanceof MajorMinorBuild && compareTo((MajorMinorBuild) o) == 0;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal versions hash alike.
        return (major * 31 + minor) * 31 + build;
    }

    @Override
    public String toString() {
        // Always three parts with a "v": "7" prints as "v7.0.0".
        return "v" + major + "." + minor + "." + build;
    }
}
