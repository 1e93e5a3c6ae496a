package legacy.bd.nexus.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;

import javax.swing.ImageIcon;

import legacy.bd.ui.ResourceLoader;
import legacy.bd.ui.continuous.ViewElement;
import legacy.bd.ui.continuous.ViewElementAdapter;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;
import legacy.bd.ui.continuous.tool.MouseTool;

/**
 * Marks positions on the shown chromosome: a click adds a mark, a click on a mark removes it and a
 * right click removes all marks of the chromosome. The marks live in a {@link MarkModel}; the
 * tool's painter draws those of the current chromosome.
 */
public class MarkTool extends MouseTool {

    /**
     * One icon is shared by all tools.
     */
    public static final ImageIcon icon = ResourceLoader.loadIcon("mark_tool.gif");

    /** How close to a mark, in pixels, a click removes it. */
    private static final double HIT_PIXELS = 3;

    public final String name = "Mark";

    private final MarkModel model;
    private String chromosome;
    private final MarksPainter painter = new MarksPainter();

    public MarkTool(MarkModel model) {
        this.model = model;
        // Keeps the drawn marks in step with the model, whoever changes it.
        model.addChangeListener(e -> painter.changed());
    }

    /** Draws the marks of the current chromosome as vertical lines. */
    private class MarksPainter extends ViewElementAdapter<Object> {
        public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRegion, Rectangle updateRegion) {
            g.setColor(Color.MAGENTA);
            g.setStroke(new BasicStroke(2));
            for (MarkModel.Mark m : model.getMarks()) {
                if (m.chromosome.equals(chromosome)) {
                    // Here the position is used as the view's x directly, with no chromosome start
                    // added.
                    double x = global2view.getScaleX() * m.position + global2view.getTranslateX();
                    g.draw(new Line2D.Double(x, viewRegion.getMinY(), x, viewRegion.getMaxY()));
                }
            }
        }

        void changed() {
            broadcast(false);
        }
    }

    public MarkModel getModel() {
        return model;
    }

    /** The chromosome the views show now; marks are placed on and drawn for it. */
    public void setChromosome(String chromosome) {
        this.chromosome = chromosome;
        // Repaints so that the marks of the new chromosome are shown.
        painter.changed();
    }

    @Override
    public ViewElement painter() {
        return painter;
    }

    @Override
    public void mouseClicked(ContinuousMouseEvent e) {
        // Clicks are ignored until a chromosome is set.
        if (chromosome == null) {
            return;
        }
        if (e.isRightClick()) {
            // getMarks returns a copy, so removing during the loop doesn't disturb it. Each
            // removal fires its own change.
            for (MarkModel.Mark m : model.getMarks()) {
                if (m.chromosome.equals(chromosome)) {
                    model.removeMark(m);
                }
            }
            return;
        }
        // Three pixels' worth of view x. The sign of pixelWidth is dropped.
        double tolerance = Math.abs(e.pixelWidth()) * HIT_PIXELS;
        for (MarkModel.Mark m : model.getMarks()) {
            if (m.chromosome.equals(chromosome) && Math.abs(m.position - e.getX()) <= tolerance) {
                model.removeMark(m);
                // A click near a mark removes just the first one in range and adds nothing.
                return;
            }
        }
        model.addMark(chromosome, e.getX());
    }
}
