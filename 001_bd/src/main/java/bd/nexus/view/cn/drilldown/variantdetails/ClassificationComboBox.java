/*
 * Gives a classification picker whose closed button is coloured by the chosen classification. The
 * sample type model provides the classification names and a name-to-colour map. A value listener
 * restyles the button cell on each change. The second constructor also preselects a label.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

import bd.domainentities.core.CNEventClassificationModel;
import bd.nexus.admin.SampleTypeModel;

import java.awt.Color;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;

import org.jdesktop.swingx.color.ColorUtil;

public class ClassificationComboBox extends ComboBox<String> {

    /**
     * Always the first item, and the text shown whenever the current value has no colour in the
     * map.
     */
    final static String UNCLASSIFIED_LABEL = "(unclassified)";

    private final Map<String, Color> colorMap;

    public ClassificationComboBox(final SampleTypeModel sampleTypeModel) {
        CNEventClassificationModel[] cnClassification = sampleTypeModel.getEventClassifications();
        this.colorMap = sampleTypeModel.createClassificationColorMap();
        // The items are built once from the model's classifications at construction time.
        setItems(FXCollections.observableArrayList(getClassificationLabels(cnClassification)));
        // A plain ListCell is installed as the button cell so updateClassificationBox can set its
        // text and style directly.
        setButtonCell(new ListCell<>());

        // Every value change, including a change to null, recomputes the box background and the
        // button text colour.
        valueProperty().addListener((observable, oldValue, newValue) -> updateClassificationBox());
    }

    public ClassificationComboBox(final String initLabel, final SampleTypeModel sampleTypeModel) {
        this(sampleTypeModel);
        // The listener fires only when the value actually changes. The explicit update still
        // applies the grey unclassified styling when the selection leaves the value unchanged, for
        // example a null initLabel.
        getSelectionModel().select(initLabel);
        updateClassificationBox();
    }
    /**
     * @return a String[] with classification labels
     */
    private static String[] getClassificationLabels(final CNEventClassificationModel[] cnClassification) {
        // The array is one longer than the classifications so the unclassified label can lead. For
        // example, two classifications A and B give ["(unclassified)", "A", "B"].
        String[] result = new String[cnClassification.length + 1];
        result[0] = UNCLASSIFIED_LABEL;
        for(int i = 0; i < cnClassification.length; i++) {
            result[i + 1] = cnClassification[i].name();
        }
        return result;
    }

    private void updateClassificationBox() {
        String classification = getSelectionModel().getSelectedItem();
        ListCell<String> cell = getButtonCell();
        // A null value, or any value with no colour entry, falls to the else branch: gainsboro
        // background, black text and the unclassified label. Otherwise the box takes the mapped
        // colour, and the text colour is worked out from that background.
        if(classification != null && colorMap.get(classification) != null) {
            Color background = colorMap.get(classification);
            setStyle("-fx-background-color: " + ColorUtil.toHexString(background) + ";");
            cell.setStyle("-fx-text-fill: " + ColorUtil.toHexString(bd.uiutil.ColorUtil.foregroundColor(background)) + ";");
            cell.setText(classification);
        } else {
            setStyle("-fx-background-color: gainsboro;");
            cell.setStyle("-fx-text-fill: " + ColorUtil.toHexString(Color.BLACK) + ";");
            cell.setText(UNCLASSIFIED_LABEL);
        }
    }

    /**
     * Exact string comparison, so null or any other text returns false.
     */
    boolean isUnclassifiedValue(String value) {
        return UNCLASSIFIED_LABEL.equals(value);
    }
}
