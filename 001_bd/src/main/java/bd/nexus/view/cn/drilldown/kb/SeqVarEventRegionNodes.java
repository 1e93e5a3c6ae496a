/*
 * Shows the region and event of a sequence-variant KB entry as read-only labels tied to properties
 * supplied by the caller. connectRegion and connectEvent attach listeners that rebuild the labels
 * whenever those properties change. Each also runs its update once at connect time, so the labels
 * start filled. Submission is always allowed, and setEditable has no effect.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.dbentities.SeqVarConstants;
import bd.dbentities.SeqVarEvent;

import java.awt.Color;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableBooleanValue;
import javafx.scene.Node;
import javafx.scene.control.Label;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.OrganismInfo;

import org.jdesktop.swingx.color.ColorUtil;

import scala.Option;

class SeqVarEventRegionNodes implements EventRegionNodes {

    private final Label regionLabel = new Label();
    private final Label eventLabel = new Label();
    private final OrganismInfo organism;

    /**
     * These are placeholders until connectRegion replaces them with the caller's properties.
     */
    private StringProperty regionChrProperty = new SimpleStringProperty();
    private IntegerProperty regionStartProperty = new SimpleIntegerProperty();
    private IntegerProperty regionEndProperty = new SimpleIntegerProperty();

    SeqVarEventRegionNodes(OrganismInfo organism) {
        this.organism = organism;
    }

    @Override
    public ObservableBooleanValue canSubmit() {
        return new SimpleBooleanProperty(true);
    }

    @Override
    public void connectRegion(StringProperty regionChrProperty, IntegerProperty regionStartProperty, IntegerProperty regionEndProperty) {
        this.regionChrProperty = regionChrProperty;
        this.regionStartProperty = regionStartProperty;
        this.regionEndProperty = regionEndProperty;

        // A change to any of the three rebuilds the whole region text; the direct call afterwards
        // fills the label with the current values.
        regionChrProperty.addListener((observable, oldValue, newValue) -> regionModelChanged());
        regionStartProperty.addListener((observable, oldValue, newValue) -> regionModelChanged());
        regionEndProperty.addListener((observable, oldValue, newValue) -> regionModelChanged());
        regionModelChanged();
    }

    @Override
    public void connectEvent(StringProperty eventTypeProperty) {
        eventTypeProperty.addListener((observable, oldValue, newValue) -> eventModelChanged(newValue));
        eventModelChanged(eventTypeProperty.get());
    }

    private void regionModelChanged() {
        // Joins chr, start and end as chr:start-end, e.g. 7, 100 and 200 give 7:100-200. When
        // create yields null for that text, the label is cleared.
        String rawModelText = regionChrProperty.get() + ":" + regionStartProperty.get() + "-" + regionEndProperty.get();
        ChromosomeRegion region = ChromosomeRegion.create(organism, rawModelText, false);
        regionLabel.setText(region == null ? "" : region.toString());
    }

    private void eventModelChanged(String newEventName) {
        // Unknown event names keep a black background, while known ones use their decoded colour;
        // the text colour is then chosen from the background by foregroundColor.
        Color eventColor = Color.BLACK;
        Option<SeqVarEvent> optEvent = SeqVarConstants.getSeqVarEvent(newEventName);
        if (optEvent.isDefined())
            eventColor = Color.decode(optEvent.get().color());

        String bgColor = ColorUtil.toHexString(eventColor);
        String fgColor = ColorUtil.toHexString(bd.uiutil.ColorUtil.foregroundColor(eventColor));

        String labelStyle = "-fx-padding: 0 3 0 3; -fx-background-color: " + bgColor + "; -fx-text-fill: " + fgColor + ";";
        eventLabel.setStyle(labelStyle);
        eventLabel.setText(newEventName);
    }

    @Override
    public Node[] makeRegionRowNodes() {
        // Each call makes a fresh caption label but returns the same region label, so the value
        // shown stays tied to the connected properties.
        return new Node[]{new Label(ViewUtil.REGION), regionLabel};
    }

    @Override
    public Node[] makeEventRowNodes() {
        return new Node[]{new Label(ViewUtil.EVENT), eventLabel};
    }

    @Override
    public void setEditable(boolean editable) {
        // Nothing to do
    }
}
