/*
 * Node with a single functional preference that excludes calls whose confidence score is strictly
 * greater than the preference value.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.filter.graph.FilterEntry;
import bd.nexus.view.cn.drilldown.filter.graph.visitor.NodeVisitor;

import java.util.LinkedHashMap;
import java.util.function.BiFunction;

public class CnConfScoreFilterNode extends AbstractCallDetailsFilterNode {
    public CnConfScoreFilterNode() {
        super();
        super.instancePrefs = new LinkedHashMap<>();

        // Calls with no score are kept; with a threshold of 0.8, a score of 0.9 is excluded and a
        // score of 0.8 is kept.
        BiFunction<CallDetails, Double, Boolean> excludeFunc = (det, param) -> det.confidenceScore != null && det.confidenceScore > param;
        instancePrefs.put("CN_CONFIDENCE_SCORE", FilterEntry.createFunctional(excludeFunc));
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visitCnConfScoreFilter(this);
    }
}
