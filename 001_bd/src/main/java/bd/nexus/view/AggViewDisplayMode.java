/*
 * Enumerates three display modes for an aggregated view, each carrying a label and low, mid and
 * high values. The constructor takes them in the order low, mid, high.
 */
package bd.nexus.view;

public enum AggViewDisplayMode {

    CALLS("Calls", 2.5, 0.0, -3.2),
    CNPROBES("CN Probes", -1.25, 0.0, 1.25),
    ZYGOSITYPROBES("SNP Probes", -0.1, 0.5, 1.1);

    public final String displayName;
    public final double low;
    public final double high;
    public final double mid;

    AggViewDisplayMode(String displayName, double low, double mid, double high) {
        this.displayName = displayName;
        this.low = low;
        this.mid = mid;
        this.high = high;
    }
}
