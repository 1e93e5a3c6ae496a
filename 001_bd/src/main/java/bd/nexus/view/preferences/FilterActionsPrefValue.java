/*
 * Stores one filter action per named entry as a list of string properties, and every entry starts
 * as PASS. Actions are written as enum strings through toPropertyName and read back with
 * toFilterAction. Subclasses map their own key type T to a property name and expose the resulting
 * mapping through getFilterActions.
 */
package bd.nexus.view.preferences;

import bd.nexus.NamedProperty;
import bd.nexus.view.cn.drilldown.filter.graph.node.TaggingPipelineNode;
import bd.nexus.view.cn.preftree.PrefTree;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public abstract class FilterActionsPrefValue<T> extends PropertyListPreferenceValue<String> {
    FilterActionsPrefValue(PrefTree prefTree, String id) {
        super(prefTree, id, null);
    }

    @Override
    String getInitialValue(String name) {
        // The name is ignored, so every entry starts as PASS.
        return toPropertyName(TaggingPipelineNode.FilterAction.PASS);
    }

    private String toPropertyName(TaggingPipelineNode.FilterAction filterAction) {
        return filterAction.toString();
    }

    TaggingPipelineNode.FilterAction toFilterAction(String s) {
        // The round trip with toPropertyName holds only while the enum's toString returns the
        // constant name; valueOf throws IllegalArgumentException for any other string.
        return TaggingPipelineNode.FilterAction.valueOf(s);
    }

	/**
	 * set the {@link bd.nexus.view.cn.drilldown.filter.graph.node.TaggingPipelineNode.FilterAction}
	 * into the appropriate property
	 *
	 * @param nameKey
	 * @param filterAction
	 */
	protected void setFilterAction(String nameKey, TaggingPipelineNode.FilterAction filterAction) {
		List<NamedProperty<String>> currentProperties = getValue();

        String actionName = toPropertyName(filterAction);

        // Matching entries are changed in place; nothing is added when nameKey matches no
        // property.
        for (NamedProperty<String> prop : currentProperties) {
            if (propertyNameMatches(prop.getName(), nameKey)) {
                prop.set(actionName);
            }
        }
	}

    public abstract void setFilterAction(T name, TaggingPipelineNode.FilterAction filterAction);

    public abstract Map<T, TaggingPipelineNode.FilterAction> getFilterActions();

    private boolean propertyNameMatches(String c1, String c2) {
        return Objects.equals(c1, c2);
    }
}
