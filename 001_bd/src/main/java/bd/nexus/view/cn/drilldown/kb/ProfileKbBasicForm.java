/*
 * Basic form for an aggregate oncology profile KB entry, made of a label row, a row of event-kind
 * checkboxes, and a clinical-impact row with a combo box and a popup button. The checkboxes are
 * created in makeProfileTypesRowNodes, so canSubmit and connectKindSampleCounts only work after
 * the rows have been built. connectKindSampleCounts keeps the checkboxes and an observable map of
 * kind to sample count in step both ways. countsByEventKind fixes which kinds can be ticked and
 * which count is restored.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.kb.domain.EventKind;
import bd.nexus.view.cn.drilldown.KbEventTypeConstants;
import bd.nexus.view.profileview.ProfileLink;
import bd.nexus.view.profileview.ProfileLinkHandler;
import bd.uiutil.UIShapes;
import bd.uiutil.fxcomponents.BasicKbFormDelegator;

import java.util.EnumMap;
import java.util.Map;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ObservableBooleanValue;
import javafx.collections.FXCollections;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableMap;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.text.Font;

class ProfileKbBasicForm extends AbstractKbBasicForm {
    private static final String CLASSIFICATION_TITLE = "Clinical Impact";
    /**
     * EnumMap iterates in EventKind declaration order, so the checkbox row follows that order
     * rather than the put order below; ZYGOSITY is shown to users as "AOH".
     */
    private static final EnumMap<EventKind, String> CHECKBOX_LABELS = new EnumMap<>(EventKind.class);
    static {
        CHECKBOX_LABELS.put(EventKind.CNV, "CNV");
        CHECKBOX_LABELS.put(EventKind.ZYGOSITY, "AOH");
        CHECKBOX_LABELS.put(EventKind.SEQVAR, "Seq Var");
    }

    private final EnumMap<EventKind, CheckBox> checkBoxesByEventKind = new EnumMap<>(EventKind.class);
    /**
     * The kinds present here are the ones the profile has samples for, and absent kinds get
     * disabled checkboxes. The values are what goes back into the observable map when a box is
     * ticked again.
     */
    private final Map<EventKind, Integer> countsByEventKind;

    private final String build;

    private final ComboBox<String> classificationComboBox;

    /**
     * This is an empty placeholder until connectKindSampleCounts supplies the live map, so until
     * then every kind reads as having no sample count.
     */
    private ObservableMap<EventKind, Integer> observableKindSampleCounts = FXCollections.emptyObservableMap();

    ProfileKbBasicForm(BooleanProperty editableProperty, Map<EventKind, Integer> countsByEventKind, String build) {
        this(editableProperty, countsByEventKind, build, new BasicKbFormDelegator());
    }

    ProfileKbBasicForm(BooleanProperty editableProperty, Map<EventKind, Integer> countsByEventKind, String build,
                          BasicKbFormDelegator basicKbFormDelegator) {
        super(editableProperty, basicKbFormDelegator);

        this.countsByEventKind = countsByEventKind;
        this.build = build;

        classificationComboBox = new ComboBox<>(FXCollections.observableArrayList(KbEventTypeConstants.CLINICAL_IMPACT_OPTIONS));
    }

    @Override
    ObservableBooleanValue canSubmit() {
        // Only CNV and ZYGOSITY count here, so a form with only Seq Var ticked cannot be
        // submitted. Throws NullPointerException if called before the checkbox row exists.
        ObservableBooleanValue eventKindsSelected = Bindings.or(checkBoxesByEventKind.get(EventKind.CNV).selectedProperty(),
                                                                checkBoxesByEventKind.get(EventKind.ZYGOSITY).selectedProperty());
        return Bindings.and(super.canSubmit(), eventKindsSelected);
    }

    @Override
    void setEditable(boolean editable) {
        super.setEditable(editable);

        classificationComboBox.setDisable(!editable);

        for (Map.Entry<EventKind, CheckBox> entry : checkBoxesByEventKind.entrySet()) {
            // A checkbox is enabled only when the form is editable and the profile has samples of
            // that kind, so editing never offers a kind with no count to restore.
            entry.getValue().setDisable(!editable || !countsByEventKind.containsKey(entry.getKey()));
        }
    }

    void connectKindSampleCounts(ObservableMap<EventKind, Integer> observableKindSampleCounts) {
        this.observableKindSampleCounts = observableKindSampleCounts;

        for (Map.Entry<EventKind, CheckBox> entry : checkBoxesByEventKind.entrySet()) {
            EventKind eventKind = entry.getKey();
            CheckBox checkBox = entry.getValue();

            // One map listener is added per kind, so any change to the map re-syncs every checkbox
            // from the model.
            observableKindSampleCounts.addListener((MapChangeListener<EventKind, Integer>) c ->
                kindSampleCountsModelChanged(eventKind));
            // Setting the box in kindSampleCountsModelChanged also fires this listener, but
            // kindSampleCountsViewChanged then finds the map and the box in agreement and does
            // nothing, which stops the two listeners from looping.
            checkBox.selectedProperty().addListener((InvalidationListener) cb ->
                kindSampleCountsViewChanged(eventKind));

            // This initial sync makes each box start out matching the supplied map.
            kindSampleCountsModelChanged(eventKind);
        }
    }

    private void kindSampleCountsModelChanged(EventKind eventKind) {
        boolean hasSampleCount = observableKindSampleCounts.containsKey(eventKind);
        checkBoxesByEventKind.get(eventKind).setSelected(hasSampleCount);
    }

    /**
     * Example: CNV is in the map and the user unticks CNV. The map and the box disagree, so CNV is
     * removed; the map listeners then re-run kindSampleCountsModelChanged, which leaves CNV false
     * with no further change. Ticking the box again puts back the CNV count from
     * countsByEventKind.
     */
    private void kindSampleCountsViewChanged(EventKind eventKind) {
        boolean hasSampleCount = observableKindSampleCounts.containsKey(eventKind);
        if (hasSampleCount != checkBoxesByEventKind.get(eventKind).isSelected()) {
            if (hasSampleCount) {
                observableKindSampleCounts.remove(eventKind);
            } else {
                observableKindSampleCounts.put(eventKind, countsByEventKind.get(eventKind));
            }
        }
    }

    @Override
    Node[][] makeBasicNodeRows() {
        return new Node[][] {
                makeLabelRowNodes(),
                makeProfileTypesRowNodes(),
                makeClassificationRowNodes()
        };
    }

    private Node[] makeProfileTypesRowNodes() {
        HBox hbox = new HBox(10);
        GridPane.setHgrow(hbox, Priority.ALWAYS);

        for (EventKind eventKind : CHECKBOX_LABELS.keySet()) {
            boolean disable = !countsByEventKind.containsKey(eventKind);

            Label label = new Label(CHECKBOX_LABELS.get(eventKind));
            label.setDisable(disable);
            
            CheckBox checkBox = new CheckBox();
            checkBox.setDisable(disable);
            checkBoxesByEventKind.put(eventKind, checkBox);

            hbox.getChildren().add(new HBox(3, label, checkBox));
        }

        return new Node[] { hbox };
    }

    @Override
    ComboBox<String> getClassificationComboBox() {
        return classificationComboBox;
    }

    private Node[] makeClassificationRowNodes() {
        Label label = new Label(CLASSIFICATION_TITLE);
        // NEGATIVE_INFINITY is the JavaFX USE_PREF_SIZE value, which keeps the label from
        // shrinking below its preferred width so the title is not cut off.
        label.setMinWidth(Double.NEGATIVE_INFINITY);

        Button popupButton = makeClinicalImpactPopupButton();

        return new Node[] { label, new HBox(3, classificationComboBox, popupButton) };
    }

    void addProfileLink(ProfileLinkHandler profileLinkHandler) {
        Button button = new Button();
        button.setGraphic(UIShapes.iconToFxNode(UIShapes.getIcon("aggregate_profile_large")));
        button.getStyleClass().add("info-button");

        Tooltip tooltip = new Tooltip("Go to profile track");
        tooltip.setFont(new Font(12));
        button.setTooltip(tooltip);

        // The label text is read once here, so the link keeps the text the form had when the
        // button was added.
        ProfileLink profileLink = new ProfileLink(getLabelText(), build);
        button.setOnAction(event -> profileLinkHandler.onLinkClicked(profileLink));

        pane.addRow(0, button);
    }
}
