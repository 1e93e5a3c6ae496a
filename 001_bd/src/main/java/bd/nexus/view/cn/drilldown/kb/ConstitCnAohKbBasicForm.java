package bd.nexus.view.cn.drilldown.kb;

import bd.nexus.admin.SampleTypeModel;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.uiutil.fxcomponents.BasicKbFormDelegator;

import javafx.beans.property.BooleanProperty;
import javafx.scene.layout.Region;

import legacy.bd.cgh.model.OrganismInfo;

/**
 * Variant type specific implementation of {@link BasicKbForm} for CN, AOH, and UPD constitutional events.
 *
 */
class ConstitCnAohKbBasicForm extends ConstitEventKbBasicForm {

    private final boolean hasInheritance;
    private final CnAohEventRegionNodes eventRegionNodes;

    /**
     * Constructor.
     *
     * @param editableProperty editable state
     * @param organism the organism
     * @param callType constitutional event under sample drill in form
     * @param event the constitutional event displayed under sample drill in form
     * @param sampleTypeModel {@link SampleTypeModel}
     */
    ConstitCnAohKbBasicForm(BooleanProperty editableProperty,
                            OrganismInfo organism,
                            CallDetails.CallType callType,
                            String event,
                            SampleTypeModel sampleTypeModel) {
        this(editableProperty, organism, callType, event, sampleTypeModel, new BasicKbFormDelegator());
    }

    /**
     * Constructor.
     *
     * @param editableProperty editable state
     * @param organism the organism
     * @param callType constitutional event under sample drill in form
     * @param event the constitutional event displayed under sample drill in form
     * @param sampleTypeModel {@link SampleTypeModel}
     * @param basicKbFormDelegator {@link BasicKbFormDelegator}
     */
    ConstitCnAohKbBasicForm(BooleanProperty editableProperty,
                            OrganismInfo organism,
                            CallDetails.CallType callType,
                            String event,
                            SampleTypeModel sampleTypeModel,
                            BasicKbFormDelegator basicKbFormDelegator) {
        super(editableProperty, sampleTypeModel, basicKbFormDelegator);
        // SNP events (AOH or UPD) have no inheritance; CN events do.
        this.hasInheritance = !CallDetails.CallType.SNP.equals(callType);
        eventRegionNodes = new CnAohEventRegionNodes(organism, callType, event);
    }

    @Override
    EventRegionNodes getEventRegionNodes() {
        return eventRegionNodes;
    }

    @Override
    Region makeInheritanceComponent() {
        // An empty Region keeps the layout slot filled when there is no inheritance selector.
        return hasInheritance ? super.makeInheritanceComponent() : new Region();
    }

}
