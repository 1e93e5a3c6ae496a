package bd.nexus.view.cn.drilldown.elements;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * Implements scaling functionality for a graphics object. Encapsulates a graphics object
 * and the same graphics object with a transform applied that translates the x-axis of any
 * drawing operation performed on it.
 */
class GraphicsXScaling {
    private final Graphics2D graphics;
    private final Rectangle2D originalClip;
    private final AffineTransform origTrans;


    /**
     * @param graphics The graphics object to apply scaling to.
     */
    GraphicsXScaling(Graphics2D graphics) {
        this.graphics = graphics;
        // getClip() is expected to be non-null here; a graphics object without a clip would throw.
        originalClip = graphics.getClip().getBounds2D();
        origTrans = graphics.getTransform();

        //work on a copy of the original transform so it can be restored later
        final AffineTransform copiedTransform = new AffineTransform(origTrans);

        //translate the x axis
        copiedTransform.translate(originalClip.getX(), 0);
        graphics.setTransform(copiedTransform);

        //move the clip so it starts at the translated x origin
        graphics.setClip(new Rectangle2D.Double(0, originalClip.getY(), originalClip.getWidth(), originalClip.getHeight()));
    }


    /**
     * Translates a given start x-coordinate to the coordinate system of the underlying scaling graphics object.
     *
     * @param startX The x coordinate in the coordinate system for the non-scaling graphics object
     * @return The x coordinate in the coordinate system of the scaling graphics object.
     */
    double translateStartX(double startX) {
        //clip off any portions of the line to the left of the view
        final double clampedStartX = Math.max(startX, originalClip.getX());
        return clampedStartX - originalClip.getX();
    }


    /**
     * Translates a given end x-coordinate to the coordinate system of the underlying scaling graphics object.
     *
     * @param endX The x coordinate in the coordinate system for the non-scaling graphics object
     * @return The x coordinate in the coordinate system of the scaling graphics object.
     */
    double translateEndX(double endX) {
        //clip off any portions on the right side of the view
        final double clampedEndX = Math.min(endX, originalClip.getX() + originalClip.getWidth());
        return clampedEndX - originalClip.getX();
    }

    /**
     * Must be called after drawing through the scaled graphics, since the constructor changed the
     * shared object's transform and clip.
     */
    void restore() {
        //restore the original transform and clip so future draw operations have a consistent view of the paintContext
        graphics.setTransform(origTrans);
        graphics.setClip(originalClip);
    }
}
