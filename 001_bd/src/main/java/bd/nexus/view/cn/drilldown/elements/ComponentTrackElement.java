/*
 * Draws each region of a ValuedRegionList as a speech bubble. The bubble hangs from a small
 * triangle at the region's midpoint and shows a Swing component built by prepareComponent.
 * Hit-testing rebuilds the same shape. The selection is kept both as a list of indices and in a
 * ListSelectionModel. paint draws unselected regions from the last to the first, then the selected
 * ones on top. pick tests the selected regions first, then the others from the last index down.
 * xs, p and rr are scratch objects reused by both paths on every call.
 */
package bd.nexus.view.cn.drilldown.elements;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.CellRendererPane;
import javax.swing.DefaultListSelectionModel;
import javax.swing.ListSelectionModel;

import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.ui.continuous.ViewElementAdapter;

//CHECKSTYLE.OFF: JavadocType - elements don't appear in public API
//CHECKSTYLE.OFF: JavadocMethod
public abstract class ComponentTrackElement<C extends Component, T> extends ViewElementAdapter {
    /**
     * Indices in the selection and in pick's result are positions in this list.
     */
    ValuedRegionList<T> calls;

    public ListSelectionModel getSelectionModel() {
        return selectionModel;
    }

    public List<Integer> getSelection() {
        return selection;
    }

    public void setSelection(List<Integer> selection) {
        // Nothing changes when the lists are equal. Otherwise both the list and the selection
        // model are rebuilt, each index added as a one-element interval.
        if (!this.selection.equals(selection)) {
            this.selection.clear();
            this.selection.addAll(selection);
            selectionModel.clearSelection();

            for (Integer i : selection) {
                selectionModel.addSelectionInterval(i, i);
            }
        }
    }

    public ComponentTrackElement(ValuedRegionList<T> calls) {
        this.calls = calls;
    }

    public abstract C prepareComponent(T obj);
    
    public abstract Container getContainer();

    /**
     * Scratch buffer for transforming the midpoint; after the transform only xs[0], the midpoint's
     * view x, is read.
     */
    double[] xs = new double[4];
    ListSelectionModel selectionModel = new DefaultListSelectionModel();
    List<Integer> selection = new ArrayList<Integer>();

    public List<Integer> pick(int x0, int y0, AffineTransform global2view, Rectangle viewRegion) {
        List<Integer> picked = new ArrayList<Integer>();

        // check selected items first, then the rest in reverse order
        for (Integer j : selection) {
            ValuedRegion<T> reg = calls.get(j);
            pickComp(x0, y0, reg, j, global2view, viewRegion, picked);
        }
        // Unselected regions are tested from the last index down, after all selected ones.
        for (int i = calls.size() - 1; i >= 0; i--) {
            ValuedRegion<T> reg = calls.get(i);
            if (!selection.contains(i))
                pickComp(x0, y0, reg, i, global2view, viewRegion, picked);
        }

        return picked;
    }

    void pickComp(int x0, int y0, ValuedRegion<T> reg, int i, AffineTransform global2view,
            Rectangle viewRegion, List<Integer> picked) {

        xs[0] = reg.midpoint();
        xs[3] = reg.end();
        // Transforms two points stored in xs in place; only the first point's x is used below.
        global2view.transform(xs, 0, xs, 0, 2);

        // Only regions whose anchor point (view x, 0) lies inside viewRegion can be hit.
        if (viewRegion.contains(xs[0], 0)) {
            // figure out if mouse is inside popup 

            p.reset();
            // Anchor triangle: 6 pixels wide and 6 tall, with its tip at y 0 under the midpoint.
            p.moveTo(xs[0] - 3, 6);
            p.lineTo(xs[0], 0);
            p.lineTo(xs[0] + 3, 6);
            p.closePath();

            C c = prepareComponent(reg.getValue());
            if (c == null)
                return;
            Dimension d = c.getPreferredSize();
            double x = xs[0] - d.getWidth() / 2;
            double y = 6 + d.getHeight();
            // Bubble: 8 pixels of padding on each side, top at y 6, height viewRegion.height - 32,
            // corner radius 10. For example, a 100-pixel component centred at x 300 gives a bubble
            // at x 242 that is 116 wide.
            rr.setRoundRect((int) x - 8, 6, (int) d.getWidth() + 16, viewRegion.height - 40 + 8, 10,
                    10);

            Area a1 = new Area(p);
            a1.add(new Area(rr));

            // A hit is the mouse lying anywhere in the union of the triangle and the bubble.
            if (a1.contains(x0, y0))
                picked.add(i);
        }
    }

    GeneralPath p = new GeneralPath();
    RoundRectangle2D rr = new RoundRectangle2D.Double();

    public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRegion,
            Rectangle updateRegion) {
        g.getRenderingHints();
        // set our hints
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // fill out painter's algorithm ordering
        for (int i = calls.size() - 1; i >= 0; i--) {
            // paint all unselected
            ValuedRegion<T> reg = calls.get(i);
            // Selected regions are skipped here and drawn afterwards so they land on top of the
            // others.
            if (!selection.contains(i))
                paintComp(g, reg, i, global2view, viewRegion);

        }

        // paint all selected
        for (int i = 0; i < selection.size(); i++) {
            ValuedRegion<T> reg = calls.get(selection.get(i));
            paintComp(g, reg, i, global2view, viewRegion);
        }
    }

    /**
     * CellRendererPane paints the prepared component into the graphics without it being shown on
     * screen, using getContainer as its parent.
     */
    CellRendererPane renderer = new CellRendererPane();

    void paintComp(Graphics2D g, ValuedRegion<T> reg, int i, AffineTransform global2view,
            Rectangle viewRegion) {

        C c = prepareComponent(reg.getValue());
        if (c == null)
            return;

        xs[0] = reg.midpoint();
        xs[3] = reg.end();
        global2view.transform(xs, 0, xs, 0, 2);

        if (viewRegion.contains(xs[0], 0)) {
            // draw popup at specified location
            Color bg = c.getBackground();
            Color textColor = c.getForeground();

            // draw the anchor
            p.reset();
            p.moveTo(xs[0] - 3, 6);
            p.lineTo(xs[0], 0);
            p.lineTo(xs[0] + 3, 6);
            p.closePath();

            // draw the speech bubble
            Dimension rect = c.getPreferredSize();
            double x = xs[0] - rect.getWidth() / 2;
            // The component is drawn 8 pixels below the bubble's top edge at y 6.
            double y = 8 + 6;
            rr.setRoundRect((int) x - 8, 6, (int) rect.getWidth() + 16, viewRegion.height - 40 + 8,
                    10, 10);

            Area a1 = new Area(p);
            a1.add(new Area(rr));

            // fill it
            g.setColor(bg);
            // The bubble is filled with the component's background and outlined in its foreground
            // colour.
            g.fill(a1);
            // draw outline
            g.setColor(textColor);
            g.draw(a1);

            // draw the component
            Shape clip = g.getClip();

            // Clipping to the bubble keeps the component inside it; the previous clip is restored
            // afterwards so later drawing is not cut off.
            g.clip(rr);
            renderer.paintComponent(g, c, getContainer(), (int) x, (int) y, (int) rect.getWidth(),
                    (int) rect.getHeight());

            g.setClip(clip);
        }
    }
}
//CHECKSTYLE.ON: JavadocType
//CHECKSTYLE.ON: JavadocMethod
