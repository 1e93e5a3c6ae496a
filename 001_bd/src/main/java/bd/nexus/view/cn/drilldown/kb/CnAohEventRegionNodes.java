/*
 * Supplies the region text field and the event-type combo box for copy-number, AOH and UPD
 * knowledge base events. It keeps the region field in two-way sync with external chromosome, start
 * and end properties. Property changes are formatted into the field, and edits to the field are
 * parsed back into the properties; a reentrancy flag stops each direction from triggering the
 * other. Every pass revalidates the field text and publishes the result through canSubmit. Text
 * edits are tracked only after connectRegion installs its listeners and does a first
 * property-to-field refresh.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.KbEventTypeConstants;

import java.util.Arrays;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableBooleanValue;
import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.SNPSegConstants;

class CnAohEventRegionNodes implements EventRegionNodes {

    private final Tooltip regionInvalidTooltip = new Tooltip("Event region coordinates are invalid.");
    private final TextField regionTextField = new TextField();
    private final ComboBox<String> eventTypeComboBox = new ComboBox<>();

    /** model state */
    private final BooleanProperty regionValid = new SimpleBooleanProperty(false);
    /**
     * Placeholders replaced by connectRegion; only the replacements get listeners.
     */
    private StringProperty regionChrProperty = new SimpleStringProperty();
    private IntegerProperty regionStartProperty = new SimpleIntegerProperty();
    private IntegerProperty regionEndProperty = new SimpleIntegerProperty();
    /**
     * Set while either sync direction runs, so the change it causes on the other side is ignored
     * instead of bouncing back. It is reset in finally so an exception cannot leave syncing
     * switched off.
     */
    private boolean isRegionChanging = false;
    private final OrganismInfo organism;

    CnAohEventRegionNodes(OrganismInfo organism, CallDetails.CallType callType, String event) {
        this.organism = organism;
        populateEventTypeComboBox(callType, event);
    }

    @Override
    public ObservableBooleanValue canSubmit() {
        return regionValid;
    }

    /**
     * Any region value already in the properties is pushed into the field at once, so the field
     * and the validity flag are correct before the user types.
     */
    @Override
    public void connectRegion(StringProperty regionChrProperty, IntegerProperty regionStartProperty, IntegerProperty regionEndProperty) {
        this.regionChrProperty = regionChrProperty;
        this.regionStartProperty = regionStartProperty;
        this.regionEndProperty = regionEndProperty;
        regionChrProperty.addListener((observable, oldValue, newValue) -> regionModelChanged());
        regionStartProperty.addListener((observable, oldValue, newValue) -> regionModelChanged());
        regionEndProperty.addListener((observable, oldValue, newValue) -> regionModelChanged());
        regionTextField.textProperty().addListener((observable, oldValue, newValue) -> regionViewChanged());
        regionModelChanged();
    }

    @Override
    public void connectEvent(StringProperty eventTypeProperty) {
        eventTypeComboBox.valueProperty().bindBidirectional(eventTypeProperty);
    }

    private void regionModelChanged() {
        if (!isRegionChanging) {
            try {
                isRegionChanging = true;
                // Concatenates the properties into text such as "X:100-200" for chromosome "X",
                // start 100 and end 200. If ChromosomeRegion.create rejects that text, the field
                // is cleared and the region is marked invalid.
                final String rawModelText = regionChrProperty.get() + ":" +
                        regionStartProperty.get() + "-" +
                        regionEndProperty.get();
                ChromosomeRegion region = ChromosomeRegion.create(organism, rawModelText, false);
                regionTextField.setText(region == null ?
                        "" : region.getUnMaskedDisplayString());
                updateRegionValid();
            } finally {
                isRegionChanging = false;
            }
        }
    }

    private void regionViewChanged() {
        if (!isRegionChanging) {
            try {
                isRegionChanging = true;
                // Text that does not parse leaves the properties unchanged, so the model keeps its
                // last valid region while the field still shows the invalid text.
                ChromosomeRegion region = ChromosomeRegion.create(organism, regionTextField.getText().trim(), false);
                if (region != null) {
                    regionChrProperty.set(region.chromName());
                    regionStartProperty.set((int) region.start());
                    regionEndProperty.set((int) region.end());
                }
                updateRegionValid();
            } finally {
                isRegionChanging = false;
            }
        }
    }

    /**
     * Validity is judged from the field text rather than the properties, so it matches what is
     * shown. Invalid text turns the field yellow and adds the tooltip; valid text restores white
     * and removes the tooltip.
     */
    private void updateRegionValid() {
        ChromosomeRegion region = ChromosomeRegion.create(organism, regionTextField.getText().trim(), false);
        regionValid.set(region != null);
        final String color = regionValid.get() ? "white" : "yellow";
        regionTextField.setStyle("-fx-background-color: " + color + ";");
        regionTextField.setTooltip(regionValid.get() ? null : regionInvalidTooltip);
    }


    @Override
    public Node[] makeRegionRowNodes() {
        regionTextField.getStyleClass().add("region-text-field");
        // The region field is taken out of focus traversal, so keyboard focus moves past it.
        regionTextField.setFocusTraversable(false);
        return new Node[]{
                ViewUtil.createRequiredLabel("Region"),
                regionTextField
        };
    }

    @Override
    public Node[] makeEventRowNodes() {
        return new Node[]{
                ViewUtil.createRequiredLabel("Event"),
                eventTypeComboBox
        };
    }

    /**
     * Even when the form is editable, the combo box stays disabled if it offers at most one
     * option.
     */
    @Override
    public void setEditable(boolean editable) {
        regionTextField.setEditable(editable);
        eventTypeComboBox.setDisable(!editable || shouldDisableEventTypeComboBox());
    }

    /**
     * CN calls get the CN event types. SNP calls get the UPD types only when the current event is
     * one of them, and otherwise only "AOH". Any other call type leaves the list empty, which also
     * disables the box.
     */
    private void populateEventTypeComboBox(CallDetails.CallType callType, String event) {
        String[] eventTypeOptions = new String[0];
        if (CallDetails.CallType.CN.equals(callType)) {
            eventTypeOptions = KbEventTypeConstants.KB_CN_TYPES;
        } else if (CallDetails.CallType.SNP.equals(callType)) {
            // The SNP call type is represented by either AOH or UPD knowledge base event types.
            if (Arrays.stream(SNPSegConstants.KB_UPD_TYPES).
                    anyMatch(event::equals)) {
                eventTypeOptions = SNPSegConstants.KB_UPD_TYPES;
            } else {
                // Fallback to AOH
                eventTypeOptions = new String[]{ "AOH" };
            }
        }
        eventTypeComboBox.setItems(FXCollections.observableArrayList(eventTypeOptions));

        // Disable by default if there is only one option
        eventTypeComboBox.setDisable(shouldDisableEventTypeComboBox());
    }

    /**
     * With zero or one option there is nothing to choose, so the box is disabled.
     */
    private boolean shouldDisableEventTypeComboBox() {
        List<String> items = eventTypeComboBox.getItems();
        return items.size() <= 1;
    }
}
