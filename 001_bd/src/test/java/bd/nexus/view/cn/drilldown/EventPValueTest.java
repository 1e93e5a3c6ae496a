package bd.nexus.view.cn.drilldown;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import bd.testsupport.TestGenome;
import legacy.bd.cgh.ChannelVal;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;

/**
 * The event table's p-value of a CN call (CallDetailsBuilder.updateCallPValues, through
 * BasicGaussianPValuer): the mean over every probe of the call, its last probe and one-probe calls
 * included.
 */
public class EventPValueTest {

    @Test
    public void everyProbeOfACallCounts() throws Exception {
        OrganismInfo org = TestGenome.human37();
        // 100 probes of 500 bases on chr1, log ratios +0.1 and -0.1 in turn; probes 70 and 71 at +1 and -1
        ValuedRegionListBuilder<ChannelVal> probes = ValuedRegionLists.create(org);
        for (int i = 0; i < 100; i++) {
            // Even probes read +0.1 and odd ones -0.1, so probe 50 alone gives +0.1, and probes 70
            // and 71 average (1.0 + -1.0) / 2 = 0.
            double value = i == 70 ? 1.0 : i == 71 ? -1.0 : i % 2 == 0 ? 0.1 : -0.1;
            // Chromosome index 0. Probe i spans i*1000+1 to i*1000+500, so probe 50 is 50001-50500
            // and probe 71 ends at 71500; the calls below select probes by these bounds.
            probes.add(ValuedRegions.create(org, 0, i * 1000 + 1, i * 1000 + 500, new ChannelVal(value)));
        }
        SamplePlotData plotData = new SamplePlotData(org, new ValuedGenome<>(org, probes.extract()), null);
        ValuedRegionListBuilder<Integer> calls = ValuedRegionLists.create(org);
        calls.add(ValuedRegions.create(org, 0, 50001, 50500, 1));  // probe 50 only
        calls.add(ValuedRegions.create(org, 0, 70001, 71500, 1));  // probes 70 and 71, mean 0

        double[] pvalues = new BasicGaussianPValuer().callPValues(new ValuedGenome<>(org, calls.extract()),
                plotData.getCnValues());

        assertEquals("a one-probe gain of +0.1 is not significant", 1.0, pvalues[0], 0);
        // Leaving out the last probe (71, at -1.0) would make this call's mean 1.0 instead of 0.
        assertEquals("a gain whose probes average 0 is not significant", 1.0, pvalues[1], 0);
    }
}
