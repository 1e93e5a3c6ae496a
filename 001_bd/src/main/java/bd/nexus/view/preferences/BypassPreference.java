package bd.nexus.view.preferences;

import bd.nexus.NamedProperty;
import bd.nexus.view.cn.drilldown.filter.graph.BuiltinFilter.NodeIdentifier;
import bd.nexus.view.cn.preftree.PrefTree;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;

/*
 * This generically handles booleans, but the api is specific to bypassing nodes:
 * 'setBypass' and 'getBypassedNodeIdentifiers' take and return node identifiers,
 * with one Boolean property per node identifier.
 */
public class BypassPreference extends PropertyListPreferenceValue<Boolean> {
	
	/**
	 * One Boolean property per NodeIdentifier constant, named by the constant's toString.
	 */
	public static final String BYPASS_PREFERENCE_IDENTIFIER = "Node Bypass";
	
	EnumMap<NodeIdentifier, Boolean> initialValues;
	
	public BypassPreference(PrefTree prefTree, String id, EnumMap<NodeIdentifier, Boolean> initialValues) {
		// No default value is passed; each property's starting value comes from initialValues via
		// getInitialValue.
		super(prefTree, id, null);
		// Must be assigned before updateProperties, which calls getInitialValue.
		this.initialValues= initialValues;
		updateProperties();
	}

	@Override
	public LinkedHashSet<String> getPropNames() {
		LinkedHashSet<String> allEnumStrings= new LinkedHashSet<String>();
		
		for (NodeIdentifier nodeId : NodeIdentifier.values()) {
			// One property per node identifier, named by the identifier's string form.
			String propertyName = toPropertyName(nodeId);
			allEnumStrings.add(propertyName);
		}
		
		return allEnumStrings;
	}
	
	@Override
	Boolean getInitialValue(String name) {
		NodeIdentifier node= toNodeIdentifier(name);
		// Returns null for a node absent from initialValues.
		return initialValues.get(node);
	}

	private String toPropertyName(NodeIdentifier nodeIdentifier) {
		return nodeIdentifier.toString();
	}

	// Throws IllegalArgumentException if the name is not a node identifier.
	private NodeIdentifier toNodeIdentifier(String name) {
		// valueOf matches the constant name, so this relies on toString returning that name.
		return NodeIdentifier.valueOf(name);
	}

	@SuppressWarnings("unchecked")
	public EnumSet<NodeIdentifier> getBypassedNodeIdentifiers() {
		EnumSet<NodeIdentifier> selectedIdentifiers= EnumSet.noneOf(NodeIdentifier.class);
		
		for (NamedProperty<Boolean> property : getValue()) {
			// Unboxes the property value, so a null value throws here.
			if (property.get()) {
				NodeIdentifier nodeIdentifier = toNodeIdentifier(property.getName());
				selectedIdentifiers.add(nodeIdentifier);
			}
		}
		return selectedIdentifiers;
	}
	
	public void setBypass(NodeIdentifier nodeIdentifier, boolean bypass) {
		List<NamedProperty<Boolean>> currentProperties= getValue();
		String propertyName = toPropertyName(nodeIdentifier);
		
		for (NamedProperty<Boolean> prop : currentProperties) {
			// Names are unique within the property list, so at most one property changes; an
			// unknown identifier changes nothing.
			if (propertyName.equals(prop.getName())) {
				prop.set(bypass);	
			}
		}
	}

}
