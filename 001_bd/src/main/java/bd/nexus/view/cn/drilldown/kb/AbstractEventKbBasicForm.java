/*
 * Adds region and event-type rows, taken from the subclass's EventRegionNodes, to the basic
 * knowledge-base form. Submission requires both the parent's condition and the region nodes'
 * condition, and editability and model connections are passed on to those nodes.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.uiutil.fxcomponents.BasicKbFormDelegator;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableBooleanValue;
import javafx.scene.Node;

abstract class AbstractEventKbBasicForm
    extends AbstractKbBasicForm
{
    AbstractEventKbBasicForm(BooleanProperty editableProperty, BasicKbFormDelegator basicKbFormDelegator) {
        super(editableProperty, basicKbFormDelegator);
    }

    @Override
    ObservableBooleanValue canSubmit() {
        // A live binding that turns false as soon as either condition does.
        return Bindings.and(
            super.canSubmit(),
            getEventRegionNodes().canSubmit());
    }

    void connectRegion(StringProperty regionChrProperty, IntegerProperty regionStartProperty, IntegerProperty regionEndProperty) {
        getEventRegionNodes().connectRegion(regionChrProperty, regionStartProperty, regionEndProperty);
    }

    void connectEvent(StringProperty eventTypeProperty) {
        getEventRegionNodes().connectEvent(eventTypeProperty);
    }

    abstract EventRegionNodes getEventRegionNodes();

    @Override
    Node[][] makeBasicNodeRows() {
        final EventRegionNodes eventRegionNodes = getEventRegionNodes();
        // Rows appear in order: label, region, event type, then the subclass's classification row.
        return new Node[][] {
            makeLabelRowNodes(),
            eventRegionNodes.makeRegionRowNodes(),
            eventRegionNodes.makeEventRowNodes(),
            makeClassificationRowNodes()
        };
    }

    @Override
    void setEditable(boolean editable) {
        super.setEditable(editable);
        getEventRegionNodes().setEditable(editable);
    }

    abstract Node[] makeClassificationRowNodes();
}
