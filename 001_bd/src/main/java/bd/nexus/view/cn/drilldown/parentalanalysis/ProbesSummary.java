/*
 * Immutable counts of informative probes and of those fully favouring the mother or the father,
 * with Lombok-generated getters, equals and hashCode.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import lombok.Value;

@Value
final class ProbesSummary {

    private final int informativeCount;
    private final int momFullCount;
    private final int dadFullCount;

    public ProbesSummary(int informativeCount, int momFullCount, int dadFullCount) {
        this.informativeCount = informativeCount;
        this.momFullCount = momFullCount;
        this.dadFullCount = dadFullCount;
    }
}
