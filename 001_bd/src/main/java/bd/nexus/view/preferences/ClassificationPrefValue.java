/*
 * Holds a filter action for each event classification of a SampleTypeModel, keyed by
 * classification name, plus a final null key for unclassified events. setSampleType swaps the
 * model: it moves the listener from the old model to the new one and rebuilds the properties, and
 * the listener rebuilds them again whenever the model reports a change. getFilterActions turns
 * each property's string into a FilterAction, keeping property order.
 */
package bd.nexus.view.preferences;

import bd.domainentities.core.CNEventClassificationModel;
import bd.nexus.NamedProperty;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.view.cn.drilldown.filter.graph.node.TaggingPipelineNode;
import bd.nexus.view.cn.preftree.PrefTree;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

public class ClassificationPrefValue extends FilterActionsPrefValue<String>  {
	
	public static final String CLASSIFICATION_PREFERENCE_IDENTIFIER = "Classified Events";

	private SampleTypeModel st;
	
	// This is stored as a weak reference in the SampleTypeModel. 
	protected final SampleTypeModel.Listener stListener= new SampleTypeModel.Listener() {public void sampleTypeChanged() {ClassificationPrefValue.this.updateProperties();}};
	
	/**
	 * No updateProperties call is made here; getPropNames would dereference a null st, so
	 * setSampleType does it once a model is set.
	 */
	public ClassificationPrefValue(PrefTree prefTree, String id) {
		super(prefTree, id);
	}

	@Override
	public Map<String, TaggingPipelineNode.FilterAction> getFilterActions() {
		// A LinkedHashMap accepts the null "unclassified" key and keeps the order of getPropNames.
		HashMap<String, TaggingPipelineNode.FilterAction> actionMap= new LinkedHashMap<String, TaggingPipelineNode.FilterAction>();

		for (NamedProperty<String> prop : getValue()) {
			actionMap.put(prop.getName(), toFilterAction(prop.get()));
		}

		return actionMap;
	}
	
	@Override
	public void setFilterAction(String classification, TaggingPipelineNode.FilterAction filterAction) {
		super.setFilterAction(classification, filterAction);
	}

	// reads classifications from st, so 'st' needs to be initialized before calling
	@Override
	LinkedHashSet<String> getPropNames() {
		CNEventClassificationModel[] classifications= st.getEventClassifications();
		LinkedHashSet<String> classificationNames= new LinkedHashSet<String>();
		for (CNEventClassificationModel c : classifications) {
			classificationNames.add(c.name());
		}

		// The null entry at the end stands for "unclassified".
		classificationNames.add(null);

		return classificationNames;
	}
	
	public SampleTypeModel getSampleType() {
		return st;
	}

	public void setSampleType(SampleTypeModel st) {
		// The old model loses the listener first, so its later changes no longer rebuild these
		// properties.
		if (this.st != null) {
			this.st.removeWeakListener(stListener);
		}
		// st is assigned before updateProperties because getPropNames reads it.
		this.st= st;
		updateProperties();
		st.addWeakListener(stListener);
	}
	
}
