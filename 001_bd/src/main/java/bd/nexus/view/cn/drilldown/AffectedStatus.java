/*
 * Three affected-status values whose toString gives a display label; valueOfDescription maps a
 * label back to its constant and returns null when no label matches.
 */
package bd.nexus.view.cn.drilldown;

public enum AffectedStatus {
    UNAFFECTED("Unaffected"), AFFECTED("Affected"), UNSPECIFIED("Unspecified");

    private final String description;

    AffectedStatus(String description) { this.description = description; }

    @Override
    public String toString() { return description; }

    public static AffectedStatus valueOfDescription(String description) {
        for (AffectedStatus status : values()) if (status.description.equals(description)) return status;
        return null;
    }
}
