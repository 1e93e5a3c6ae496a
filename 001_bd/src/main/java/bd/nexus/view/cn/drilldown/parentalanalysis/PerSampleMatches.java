/*
 * Binds one sample's calls to the match list that findAllMatches refills.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

public class PerSampleMatches extends AbstractPerSampleMatches<Integer> {
    public PerSampleMatches(PerSampleCalls perSampleCalls) {
        this.perSampleCalls = perSampleCalls;
    }
}
