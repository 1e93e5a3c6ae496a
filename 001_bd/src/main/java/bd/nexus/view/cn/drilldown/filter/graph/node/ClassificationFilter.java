/*
 * Chooses a filter action for each event from its classification by looking it up in actionMap.
 * setPreference replaces the whole map with the actions from a ClassificationPrefValue.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.nexus.view.cn.drilldown.EventDetails;
import bd.nexus.view.cn.drilldown.filter.graph.visitor.NodeVisitor;
import bd.nexus.view.preferences.ClassificationPrefValue;
import bd.nexus.view.preferences.EventFilterPreference;

import java.util.Collections;
import java.util.List;

/**
 * Filter the events based on their classification.
 */
public class ClassificationFilter extends TaggingPipelineNode<String> {
    @Override
    TaggingPipelineNode.FilterAction actionForEventDetails(EventDetails det) {
        String callClass = det.getClassification();
        // Null and empty classifications are treated alike, and both are looked up under the null
        // key.
        if (classificationIsEmpty(callClass)) {
            return actionMap.get(null);
        }
        return actionMap.get(callClass);
    }

    private static boolean classificationIsEmpty(String classification) {
        return classification == null || classification.equals("");
    }

    @Override
    public List<String> getPreferenceNames() {
        return Collections.singletonList("Classified Events");
    }

    @Override
    public <T> void setPreference(String name, EventFilterPreference<T> pref) {
        // The name argument is ignored because this node has a single preference. Any preference
        // that is not a ClassificationPrefValue raises ClassCastException.
        ClassificationPrefValue classificationPrefValue = (ClassificationPrefValue) pref;
        actionMap = classificationPrefValue.getFilterActions();
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visitClassificationFilter(this);
    }
}
