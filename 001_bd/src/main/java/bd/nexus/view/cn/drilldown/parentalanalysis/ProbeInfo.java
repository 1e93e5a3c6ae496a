/*
 * An immutable pair of a probe index and its parent-of-origin interpretation; Lombok @Value adds
 * getters, equals, hashCode and toString.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import lombok.Value;

@Value
final class ProbeInfo {
    private final int probeIndex;
    private final ProbeOriginInterp interpretation;

    public ProbeInfo(int probeIndex, ProbeOriginInterp interpretation) {
        this.probeIndex = probeIndex;
        this.interpretation = interpretation;
    }
}
