/*
 * Immutable pairing of a parent-of-origin value with its probe details; Lombok @Value generates
 * the constructor, getters, equals and hashCode.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import lombok.Value;

import java.util.List;

@Value
final class ParentOfOriginResult<T extends ParentOfOrigin> {

    T po;
    List<ProbeInfo> probeInfos;

}
