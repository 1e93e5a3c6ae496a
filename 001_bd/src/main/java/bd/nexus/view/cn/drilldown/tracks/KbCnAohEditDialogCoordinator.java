/*
 * Draws a dashed box over the region being edited in the dialog and lets the user drag its start
 * or end edge. Chromosome, start and end are held in JavaFX properties bound both ways to the
 * dialog's own properties. Writes to them are posted to the FX thread, and their listeners redraw
 * on the Swing event thread. dialogOpened must run before mouse events so regionIndex and the
 * properties are set; dialogClosed removes the view listener and the overlay.
 */
package bd.nexus.view.cn.drilldown.tracks;

import bd.kb.dto.BasicRegionInfo;
import bd.nexus.view.cn.drilldown.SampleDrillDownViewCreator;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.geom.Rectangle2D;

import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.ui.continuous.SceneElement;
import legacy.bd.ui.continuous.ShapeElement;
import legacy.bd.ui.continuous.ViewElement;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;

class KbCnAohEditDialogCoordinator extends KbEditDialogCoordinator implements ChangeListener {

    private final KBRegionTrack track;

    /**
     * A single rectangle is shared by both shape elements, so setting it once moves both: a solid
     * white box is drawn with the dashed black outline on top.
     */
    private final Rectangle2D dashedBoxRectangle = new Rectangle2D.Double();
    private final ShapeElement<Rectangle2D> dashedBoxBackground = new ShapeElement();
    private final ShapeElement<Rectangle2D> dashedBoxForeground = new ShapeElement();
    private final SceneElement dashedBoxScene = new SceneElement(new ViewElement[]{dashedBoxBackground, dashedBoxForeground});

    /**
     * Records which edge the mouse is near, which decides what a drag changes.
     */
    private CursorLocale cursorLocale = CursorLocale.NONE;
    private int regionIndex;

    private final SimpleStringProperty regionChrProperty = new SimpleStringProperty();
    private final SimpleIntegerProperty regionStartProperty = new SimpleIntegerProperty();
    private final SimpleIntegerProperty regionEndProperty = new SimpleIntegerProperty();

    KbCnAohEditDialogCoordinator(KBRegionTrack track) {
        this.track = track;

        dashedBoxBackground.setShape(dashedBoxRectangle);
        dashedBoxBackground.setColor(Color.white);
        dashedBoxBackground.setAntialiased(false);
        dashedBoxForeground.setShape(dashedBoxRectangle);
        dashedBoxForeground.setColor(Color.black);
        dashedBoxForeground.setStroke(SampleDrillDownViewCreator.dashedStroke);
        dashedBoxForeground.setAntialiased(false);

        // Property listeners run on whatever thread sets the value, usually the FX thread here, so
        // each redraw is routed to the Swing event thread.
        regionChrProperty.addListener((observable, oldValue, newValue) -> updateDashedBoxOnEdt());
        regionStartProperty.addListener((observable, oldValue, newValue) -> updateDashedBoxOnEdt());
        regionEndProperty.addListener((observable, oldValue, newValue) -> updateDashedBoxOnEdt());
    }

    /**
     * updateDashedBox runs at once with the old property values; the listeners redraw again once
     * the runLater writes land. The view listener keeps the box aligned while the view changes.
     */
    @Override
    void dialogOpened(int regionIndex) {
        this.regionIndex = regionIndex;

        BasicRegionInfo regionInfo = track.strings.get(regionIndex).getValue();
        Platform.runLater(() -> {
            regionChrProperty.set(regionInfo.getChr());
            regionStartProperty.set(regionInfo.getStart());
            regionEndProperty.set(regionInfo.getEnd());
        });

        track.getView().addChangeListener(this);
        updateDashedBox();
    }

    /**
     * JavaFX bindBidirectional first copies the dialog property's value into this one, then keeps
     * both in sync.
     */
    @Override
    void bindToDtoRegion(StringProperty regionChrProperty, IntegerProperty regionStartProperty, IntegerProperty regionEndProperty) {
        this.regionChrProperty.bindBidirectional(regionChrProperty);
        this.regionStartProperty.bindBidirectional(regionStartProperty);
        this.regionEndProperty.bindBidirectional(regionEndProperty);
    }

    @Override
    void dialogClosed() {
        track.getView().removeChangeListener(this);
        track.setTopLayer(null);
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        updateDashedBox();
    }

    @Override
    void mousePressed(ContinuousMouseEvent e) {
        updateCursorLocale(e);
    }

    /**
     * The final drag position is applied before the cursor state is recomputed at the new mouse
     * location.
     */
    @Override
    void mouseReleased(ContinuousMouseEvent e) {
        updateDashedBox(e);
        updateCursorLocale(e);
    }

    @Override
    void mouseMoved(ContinuousMouseEvent e) {
        updateCursorLocale(e);
    }

    @Override
    void mouseDragged(ContinuousMouseEvent e) {
        updateDashedBox(e);
    }

    /**
     * The box applies only when the track shows the region's chromosome; otherwise the overlay is
     * cleared and edges are ignored.
     */
    private boolean isChromosomeMatch() {
        return track.organism.getChromosome(track.currentChrom).name.equals(regionChrProperty.get());
    }

    /**
     * The global x is rounded to a whole position, so 1234.6 becomes 1235. With no edge selected,
     * a drag only redraws.
     */
    private void updateDashedBox(ContinuousMouseEvent e) {
        if (isChromosomeMatch()) {
            if (cursorLocale == CursorLocale.LEFT) {
                Platform.runLater(() -> regionStartProperty.set((int)Math.round(e.getX())));
            } else if (cursorLocale == CursorLocale.RIGHT) {
                Platform.runLater(() -> regionEndProperty.set((int)Math.round(e.getX())));
            }
        }
        updateDashedBox();
    }

    private void updateDashedBoxOnEdt() {
        if (SwingUtilities.isEventDispatchThread()) {
            updateDashedBox();
        } else {
            SwingUtilities.invokeLater(this::updateDashedBox);
        }
    }

    /**
     * Adding 1 to the width and starting at start - 0.5 covers whole positions: start 100 and end
     * 102 give x 99.5 and width 3, ending at 102.5. Vertical bounds come from the element's layout
     * for regionIndex, converted from display to global coordinates.
     */
    private void updateDashedBox() {
        if (!isChromosomeMatch()) {
            track.setTopLayer(null);
        } else {
            double regionWidth = regionEndProperty.get() - regionStartProperty.get() + 1.0;
            double regionMinY = track.getView().displayToGlobalY(track.stringsElement.getLayoutRegionMinY(regionIndex));
            double regionMaxY = track.getView().displayToGlobalY(track.stringsElement.getLayoutRegionMaxY(regionIndex));
            double regionHeight = regionMaxY - regionMinY;

            dashedBoxRectangle.setRect(regionStartProperty.get() - 0.5, regionMinY, regionWidth, regionHeight);
            track.setTopLayer(dashedBoxScene);
        }
    }

    /**
     * Updates the resize cursor when the mouse is near the region's start or end edge.
     */
    private void updateCursorLocale(ContinuousMouseEvent e) {
        if (!isChromosomeMatch()) {
            if (cursorLocale != CursorLocale.NONE) {
                cursorLocale = CursorLocale.NONE;
                track.setCursor(Cursor.getDefaultCursor());
            }
        } else {
            // A tolerance of 3 screen pixels either side is converted to global positions. Start
            // is tested first, so on a region narrower than the tolerance LEFT wins. The cursor is
            // set only when the state changes.
            final double posMin = track.getView().displayToGlobalX(e.screenX() - 3);
            final double posMax = track.getView().displayToGlobalX(e.screenX() + 3);
            if (posMin <= regionStartProperty.get() && regionStartProperty.get() <= posMax) {
                if (cursorLocale != CursorLocale.LEFT) {
                    cursorLocale = CursorLocale.LEFT;
                    track.setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
                }
            } else if (posMin <= regionEndProperty.get() && regionEndProperty.get() <= posMax) {
                if (cursorLocale != CursorLocale.RIGHT) {
                    cursorLocale = CursorLocale.RIGHT;
                    track.setCursor(Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
                }
            } else {
                if (cursorLocale != CursorLocale.NONE) {
                    cursorLocale = CursorLocale.NONE;
                    track.setCursor(Cursor.getDefaultCursor());
                }
            }
        }
    }

    private enum CursorLocale {
        NONE,
        LEFT,
        RIGHT;
    }
}
