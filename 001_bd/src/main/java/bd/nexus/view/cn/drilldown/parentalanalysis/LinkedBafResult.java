/*
 * Holds a linked BAF check's verified flag and its detail text lines; getDetails returns the same
 * list given to the constructor.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import java.util.List;

public class LinkedBafResult {
    private final boolean isVerified;
    private final List<String> details;

    LinkedBafResult(boolean isVerified, List<String> details) {
        this.isVerified = isVerified;
        this.details = details;
    }

    public boolean isVerified() {
        return isVerified;
    }

    public List<String> getDetails() {
        return details;
    }
}
