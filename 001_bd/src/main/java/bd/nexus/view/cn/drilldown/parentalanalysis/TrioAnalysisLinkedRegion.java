/*
 * A region with a nextLinkedRegion link for chaining, null until assigned.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

class TrioAnalysisLinkedRegion extends TrioAnalysisRegion {
    TrioAnalysisLinkedRegion nextLinkedRegion = null;

    TrioAnalysisLinkedRegion(int chromIndex, int start, int end) {
        super(chromIndex, start, end);
    }
}
