/*
 * Oncology basic KB form whose event-region nodes are a CnAohEventRegionNodes built from the
 * organism, call type and event. The base form fetches these nodes through getEventRegionNodes,
 * and the clinical-impact classification row comes from OncoEventKbBasicForm.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.nexus.view.cn.drilldown.CallDetails;
import bd.uiutil.fxcomponents.BasicKbFormDelegator;

import javafx.beans.property.BooleanProperty;

import legacy.bd.cgh.model.OrganismInfo;

class OncoCnAohKbBasicForm extends OncoEventKbBasicForm {

    private final CnAohEventRegionNodes eventRegionNodes;

    OncoCnAohKbBasicForm(BooleanProperty editableProperty,
                         OrganismInfo organism,
                         CallDetails.CallType callType,
                         String event) {

        // The short constructor supplies a new default BasicKbFormDelegator.
        this(editableProperty, organism, callType, event, new BasicKbFormDelegator());
    }

    OncoCnAohKbBasicForm(BooleanProperty editableProperty,
                         OrganismInfo organism,
                         CallDetails.CallType callType,
                         String event,
                         BasicKbFormDelegator basicKbFormDelegator) {
        super(editableProperty, basicKbFormDelegator);
        eventRegionNodes = new CnAohEventRegionNodes(organism, callType, event);
    }

    @Override
    EventRegionNodes getEventRegionNodes() {
        return eventRegionNodes;
    }
}
