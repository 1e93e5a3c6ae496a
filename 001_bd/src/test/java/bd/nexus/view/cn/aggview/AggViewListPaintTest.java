/*
 * Builds a three-row InsertionDeletionListDisplay for one sample, drawn by AggViewListCellRenderer
 * over a GenomeBackgroundElement. The background records each listener added and removed in a set.
 * After a first paint, a change listener is attached to the display's shared view, and the list is
 * painted twice more into an off-screen image on the Swing event thread. The view must report no
 * changes, and exactly one listener may remain on the background.
 */
package bd.nexus.view.cn.aggview;

import static org.junit.Assert.assertEquals;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.swing.DefaultListModel;

import org.junit.Test;

import bd.domainentities.core.Sample;
import bd.testsupport.StandIn;
import bd.testsupport.TestGenome;
import bd.testsupport.Ui;
import legacy.bd.nexus.ui.GenomeBackgroundElement;
import legacy.bd.nexus.ui.InsertionDeletionListDisplay;
import legacy.bd.nexus.ui.MarkModel;
import legacy.bd.ui.continuous.event.ViewElementListener;

/**
 * Painting the Multi-Sample view's rows again neither changes their shared view (whose
 * changes repaint the list) nor leaves a row's scene listening to the shared background.
 */
public class AggViewListPaintTest {

    @Test
    public void repaintKeepsViewAndBackgroundListeners() throws Exception {
        StandIn.loginAdmin();
        Sample s = StandIn.createSample(StandIn.unique("tumor"), "aggpaint");
        Set<ViewElementListener> listening = new HashSet<>();
        // Mirroring add and remove into the set means a listener that is registered and never
        // removed shows up as extra size.
        GenomeBackgroundElement background = new GenomeBackgroundElement(TestGenome.human37(), new MarkModel(), false) {
            @Override
            public void addViewElementListener(ViewElementListener l) {
                listening.add(l);
                super.addViewElementListener(l);
            }

            @Override
            public void removeViewElementListener(ViewElementListener l) {
                listening.remove(l);
                super.removeViewElementListener(l);
            }
        };
        DefaultListModel<Sample> model = new DefaultListModel<>();
        // Three copies of the same sample give three rows, all painted through the one renderer.
        model.addAll(Collections.nCopies(3, s));
        InsertionDeletionListDisplay<Sample> display = new InsertionDeletionListDisplay<>("rows", model, 40,
                new AggViewListCellRenderer(TestGenome.human37(), new HashMap<>(), 100, background,
                        new AggViewRenderOptions()));
        // A one-element array lets the lambda below increment the count, since a captured local
        // must be effectively final.
        int[] viewChanges = {0};
        BufferedImage image = new BufferedImage(600, 120, BufferedImage.TYPE_INT_ARGB);
        // Sizing and painting run on the event dispatch thread, where Swing components are meant
        // to be used.
        Ui.onEdt(() -> {
            display.list.setSize(600, 120);
            Graphics2D g = image.createGraphics();
            display.list.paint(g);
            // The listener is attached after the first paint, so only the repeat paints can add to
            // the count.
            display.view().addChangeListener(e -> viewChanges[0]++);
            display.list.paint(g);
            display.list.paint(g);
            g.dispose();
        });
        assertEquals(0, viewChanges[0]);
        // A count above one would mean row scenes stayed registered with the background after
        // painting.
        assertEquals(1, listening.size());
    }
}
