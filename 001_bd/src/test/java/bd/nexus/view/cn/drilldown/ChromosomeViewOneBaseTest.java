/*
 * Builds a chromosome view panel over empty data for a new sample with one chr17 gain, sets its
 * state to a region that starts and ends on the same base, and reads the rectangle the scatter
 * view then covers. The panel is made and queried inside one Ui.onEdt call. The rectangle leaves
 * that lambda through a one-element array, and the assertions expect it centred on the base and
 * one base wide.
 */
package bd.nexus.view.cn.drilldown;

import static org.junit.Assert.assertEquals;

import java.awt.geom.Rectangle2D;
import java.util.Collections;

import org.junit.Test;

import bd.domainentities.core.Sample;
import bd.testsupport.StandIn;
import bd.testsupport.TestGenome;
import bd.testsupport.Ui;
import legacy.bd.cgh.ChannelVal;
import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.DefaultValuedRegionListBuilder;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.nexus.ui.sampledrilldown.CalledChromosomeElement;
import legacy.bd.ui.continuous.ViewCoordinator;

/**
 * An SNV or insertion added while its chromosome is shown sets the chromosome view to its one
 * base (SampleDrillDownViewCreator.addSeqVarEvent), shown half a base either side.
 */
public class ChromosomeViewOneBaseTest {

    @Test
    public void oneBaseRegionIsShown() throws Exception {
        StandIn.loginAdmin();
        Sample sample = ReviewSession.sampleWithCalls("chr17", 7500000, 7600000, 1);
        OrganismInfo organism = TestGenome.human37();
        // Empty call and segment genomes; the panel constructor takes several such slots, and the
        // same empty instances are passed to each of them.
        ValuedGenome<Integer> noCalls = new ValuedGenome<>(organism, ValuedRegionLists.<Integer>create(organism).extract());
        ValuedGenome<Double> noSegments = new ValuedGenome<>(organism, ValuedRegionLists.<Double>create(organism).extract());
        SamplePlotData noProbes = new SamplePlotData(organism,
                new ValuedGenome<>(organism, DefaultValuedRegionListBuilder.<ChannelVal>emptyRegionList(organism)), null);
        Rectangle2D[] shown = new Rectangle2D[1];
        Ui.onEdt(() -> {
            ChromosomeViewPanel panel = new ChromosomeViewPanel(false, new ViewCoordinator(Collections.emptySet(), true, false),
                    sample, "Affymetrix CEL", new ProcessingTypesWrapper(null, null),
                    noProbes, noSegments, noCalls, noSegments, noCalls, noCalls, null, organism, new CalledChromosomeElement.Preferences());
            // Chromosome indexes count from 0, as index 0 is chr1 elsewhere in these tests, so 16
            // is chr17, where the sample's call lies. Start equals end, so the region is a single
            // base.
            panel.setState(new ChromosomeRegion(organism, 16, 7578050, 7578050));
            shown[0] = panel.scatterPanel.getView().globalRect();
        });
        // Start and end are both 7578050, so half a base either side spans 7578049.5 to 7578050.5.
        // That gives centre 7578050 and width 1.
        assertEquals(7578050, shown[0].getCenterX(), 0);
        assertEquals(1, shown[0].getWidth(), 0);
    }
}
