package bd.nexus.view.track;

import static org.junit.Assert.assertEquals;

import java.awt.GraphicsEnvironment;
import java.awt.geom.Rectangle2D;

import org.junit.Assume;
import org.junit.Test;

import bd.domainentities.core.Sample;
import bd.nexus.view.cn.drilldown.OverviewPanel;
import bd.nexus.view.cn.drilldown.ReviewSession;
import bd.testsupport.StandIn;
import bd.testsupport.TestGenome;
import bd.testsupport.Ui;
import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.nexus.ui.sampledrilldown.CalledChromosomeElement;
import legacy.bd.ui.continuous.ViewerPanel;

/** An SNV added by hand is gone to as the view creator goes to it, its one base shown. */
public class TraxOneBaseSelectionTest {

    @Test
    public void snvRegionIsShown() throws Exception {
        // On a headless JVM this assumption skips the test instead of failing it.
        Assume.assumeFalse("Trax needs a display (its cursors)", GraphicsEnvironment.isHeadless());
        StandIn.loginAdmin();
        Sample sample = ReviewSession.sampleWithCalls("chr17", 7500000, 7600000, 1);
        OrganismInfo organism = TestGenome.human37();
        ChromosomeInfo[] chromosomes = organism.chromosomes();
        // Nothing is added between create and extract, so this genome holds no values; the same
        // object feeds the ideograms and all three genome arguments of the overview panel.
        ValuedGenome<Integer> noCalls = new ValuedGenome<>(organism, ValuedRegionLists.<Integer>create(organism).extract());
        CalledChromosomeElement[] ideograms = new CalledChromosomeElement[chromosomes.length];
        // There is one ideogram per chromosome of the organism, and each is built from that
        // chromosome's entry in noCalls.
        for (int i = 0; i < chromosomes.length; i++) {
            ideograms[i] = new CalledChromosomeElement(chromosomes[i], noCalls.get(i), true, false);
        }
        // A lambda can only capture effectively final locals, so the event-thread block passes its
        // result out through this one-element array.
        Rectangle2D[] shown = new Rectangle2D[1];
        Ui.onEdt(() -> {
            Trax trax = new Trax(organism, ideograms, sample);
            trax.setChromPanel(new ViewerPanel());
            trax.setOverviewPanel(new OverviewPanel(noCalls, noCalls, noCalls, null, null, chromosomes,
                    new CalledChromosomeElement.Preferences(), true));
            trax.goToRegion(new ChromosomeRegion(organism, 16, 7578002, 7578002), false);
            shown[0] = trax.getChromPanel().getView().globalRect();
        });
        // With zero tolerance, width 1 centred on 7578002 means the rectangle runs exactly from
        // 7578001.5 to 7578002.5.
        assertEquals(7578002, shown[0].getCenterX(), 0);
        assertEquals(1, shown[0].getWidth(), 0);
    }
}
