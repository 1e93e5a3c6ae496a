/*
 * The basic form for constitutional sequence-variant events. It reuses the classification,
 * inheritance and evidence controls of ConstitEventKbBasicForm and adds sequence-variant region
 * nodes for the given organism.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.nexus.admin.SampleTypeModel;
import bd.uiutil.fxcomponents.BasicKbFormDelegator;

import javafx.beans.property.BooleanProperty;

import legacy.bd.cgh.model.OrganismInfo;

/**
 * Basic form that displays sequence variant-specific event information.
 */
class ConstitSeqVarKbBasicForm extends ConstitEventKbBasicForm {

	private final SeqVarEventRegionNodes eventRegionNodes;

	ConstitSeqVarKbBasicForm(BooleanProperty editableProperty, OrganismInfo organism, SampleTypeModel sampleTypeModel) {
		// Supplies a default delegator when the caller does not inject one.
		this(editableProperty, organism, sampleTypeModel, new BasicKbFormDelegator());
	}

	ConstitSeqVarKbBasicForm(BooleanProperty editableProperty, OrganismInfo organism, SampleTypeModel sampleTypeModel, BasicKbFormDelegator basicKbFormDelegator) {
		super(editableProperty, sampleTypeModel, basicKbFormDelegator);
		// Created per form and returned to the superclass through getEventRegionNodes.
		eventRegionNodes = new SeqVarEventRegionNodes(organism);
	}

	@Override
	EventRegionNodes getEventRegionNodes() {
		return eventRegionNodes;
	}
}
