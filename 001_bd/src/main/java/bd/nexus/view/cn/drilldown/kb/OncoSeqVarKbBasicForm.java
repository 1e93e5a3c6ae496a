/*
 * Sequence-variant form: it returns a SeqVarEventRegionNodes built from the organism whenever the
 * superclass asks for region nodes. The shorter constructor supplies a fresh BasicKbFormDelegator.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.uiutil.fxcomponents.BasicKbFormDelegator;

import javafx.beans.property.BooleanProperty;

import legacy.bd.cgh.model.OrganismInfo;

class OncoSeqVarKbBasicForm extends OncoEventKbBasicForm {

    private final SeqVarEventRegionNodes eventRegionNodes;

    OncoSeqVarKbBasicForm(BooleanProperty editableProperty, OrganismInfo organism) {
        this(editableProperty, organism, new BasicKbFormDelegator());
    }

    OncoSeqVarKbBasicForm(BooleanProperty editableProperty, OrganismInfo organism, BasicKbFormDelegator basicKbFormDelegator) {
        super(editableProperty, basicKbFormDelegator);
        eventRegionNodes = new SeqVarEventRegionNodes(organism);
    }

    @Override
    EventRegionNodes getEventRegionNodes() {
        return eventRegionNodes;
    }
}
