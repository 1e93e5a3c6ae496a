/*
 * Gives the renderer's view a 100 by 57 display rectangle and maps two global points through
 * global2display. Global y = 1 must land at a smaller display y than y = 0.
 */
package bd.nexus.view.cn.aggview;

import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.util.HashMap;

import org.junit.Test;

import bd.testsupport.TestGenome;
import legacy.bd.ui.continuous.EmptyViewElement;

/** The Multi-Sample view's calls rows (range given top first) draw gains above the baseline. */
public class AggViewOrientationTest {

    @Test
    public void gainsDrawAboveBaseline() {
        AggViewListCellRenderer r = new AggViewListCellRenderer(TestGenome.human37(), new HashMap<>(), 0,
                new EmptyViewElement(), new AggViewRenderOptions());
        r.getView().setDisplayRect(new Rectangle(0, 0, 100, 57));
        AffineTransform t = r.getView().global2display();
        // Display y grows downward, so a smaller value means the gain is drawn higher.
        assertTrue(t.transform(new java.awt.geom.Point2D.Double(0, 1), null).getY()
                < t.transform(new java.awt.geom.Point2D.Double(0, 0), null).getY());
    }
}
