package bd.nexus.view.cn.drilldown.variantdetails.acmg;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Backing data store for a variant's evidence categories.
 */
class EvidenceCategoryModel {

    private final BooleanProperty isSelectedProperty = new SimpleBooleanProperty();

    public BooleanProperty getIsSelectedProperty() {
        return isSelectedProperty;
    }

    /**
     * The score starts at 0 rather than null, so an unselected row still holds a number.
     */
    private final ObjectProperty<Double> scoreProperty = new SimpleObjectProperty<>(0d);

    public ObjectProperty<Double> getScoreProperty() {
        return scoreProperty;
    }

    private final StringProperty notesProperty = new SimpleStringProperty();

    public StringProperty getNotesProperty() {
        return notesProperty;
    }

    /**
     * True when {@link #isSelectedProperty}, {@link #scoreProperty}, and {@link #notesProperty} are set by the "auto
     * fill" functionality. When any of those 3 properties is explicitly modified by the user, this property will be set
     * to false. Use this to dynamically color and label auto fill values.
     */
    private final BooleanProperty isAutoFillProperty = new SimpleBooleanProperty();

    /**
     * The controller sets this to false on any change of selection, score or notes; setting it
     * back to true is left to whoever applies auto-filled values.
     */
    public BooleanProperty getIsAutoFillProperty() { return isAutoFillProperty; }
}
