/*
 * Paints a filled vertical band over the horizontal extent of a shape and spans the full height of
 * the view region, then outlines the band in black. Only the shape's x and width are used, and the
 * vertical size comes from the view each time it paints. No listeners are kept and no tooltip is
 * offered.
 */
package bd.nexus.view.cn.drilldown.genomeview;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import legacy.bd.ui.continuous.ViewElement;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;
import legacy.bd.ui.continuous.event.ViewElementListener;

/**
 * The Class FilledShapeElement.
 */
public class FilledShapeElement implements ViewElement {

    /** The shape. */
    Rectangle2D shape;

    /** The color. */
    Color color = Color.orange;
    
    /**
     * Instantiates a new filled shape element.
     *
     * @param shape
     *            the shape
     * @param color
     *            the color
     */
    public FilledShapeElement(Rectangle2D shape, Color color) {
        // Null shape or color is rejected here, so paint never dereferences a null field.
        if (shape == null) {
            throw new IllegalArgumentException();
        }
        if (color == null) {
            throw new IllegalArgumentException();
        }
        this.shape = shape;
        this.color = color;

    }

    @Override
	public Rectangle2D boundingBox() {
        return null;
    }

    @Override
	public void paint(Graphics2D g, AffineTransform view, Rectangle viewRegion,
            Rectangle updateRegion) {
        g.setColor(color);

        // The array holds two (x, y) pairs: indices 0 and 1 for the start, 2 and 3 for the end.
        // The y slots stay zero because the vertical span is taken from the view instead.
        double pts[] = new double[4];
        pts[0] = shape.getX();
        pts[2] = shape.getX() + shape.getWidth();
        // Transforms both points in place. For example, shape x=100 and width=50 under scale 2 and
        // translate 10 give pts[0]=210, pts[2]=310, and a band 100 pixels wide.
        view.transform(pts, 0, pts, 0, 2);
        Rectangle2D rect = new Rectangle2D.Double();
        // The shape's own y and height are ignored; the band always covers the whole viewRegion
        // height.
        rect.setRect(pts[0],  viewRegion.getY(), pts[2] - pts[0], viewRegion.getHeight());

        // Draw the Filled Rectangle
        g.fill(rect);

        // Draw a Black Line on the Outline of the Rectangle
        g.setColor(Color.black);
        // The outline is drawn after the fill so the black border stays visible on top of it.
        g.draw(rect);

    }

    /**
     * No listeners are stored, so adding and removing them has no effect.
     */
    @Override
	public void addViewElementListener(ViewElementListener vel) {
    }

    @Override
	public void removeViewElementListener(ViewElementListener vel) {

    }

    @Override
	public String toolTip(ContinuousMouseEvent mouseEvent) {
        return null;
    }

}
