package bd.nexus.view.cn;

import static org.junit.Assert.assertEquals;

import java.awt.geom.Rectangle2D;
import java.util.HashMap;

import org.junit.Test;

import bd.testsupport.TestGenome;
import legacy.bd.ui.continuous.EmptyViewElement;

/** A call profile row shows y from -2.5 to 2.5, so the bars fill the row. */
public class CallProfileRendererTest {

    @Test
    public void rowSpansLowToHigh() {
        CallProfileRenderer r = new CallProfileRenderer(TestGenome.human37(), 0, new EmptyViewElement(), new HashMap<>());
        Rectangle2D g = r.getView().globalRect();
        assertEquals(-2.5, g.getMinY(), 1e-9);
        assertEquals(2.5, g.getMaxY(), 1e-9);
    }
}
