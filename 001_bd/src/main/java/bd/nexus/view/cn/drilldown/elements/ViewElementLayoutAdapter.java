package bd.nexus.view.cn.drilldown.elements;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

/**
 * Lets an element lay itself out again against the current transform and visible area.
 */
public interface ViewElementLayoutAdapter {

    /**
     *
     * @param global2view for positioning
     * @param viewRegion  clipping region
     */
    void doLayout(AffineTransform global2view, Rectangle viewRegion);
}
