/*
 * Writes synthetic probe genomes to a temp .ivg file with GenomeIO, stores it on a new sample and
 * reads chromosome 0 back through AggViewProbesDataManager.loadProbesSingleChr. The first test
 * reads four times with no calls and expects each chunk to hold 5000 entries, the probes of
 * chromosome 0, not the 10000 written. Its 20-second timeout turns a read left waiting for a
 * connection into a failure. The second test checks that each probe takes the value of the call
 * that holds its midpoint.
 */
package bd.nexus.view.cn.aggview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.Sample;
import bd.testsupport.StandIn;
import bd.testsupport.TestGenome;
import legacy.bd.cgh.ChannelVal;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.nexus.data.SampleData;
import legacy.bd.nexus.io.indexed.GenomeIO;

/**
 * The Multi-Sample view's probes at a one-chromosome zoom read only that chromosome from the
 * server, and each read gives its connection back, so more reads than the pool holds still answer.
 */
public class AggViewProbesChromosomeTest {

    @Test(timeout = 20000)
    public void singleChromosomeReadsGiveTheirConnectionsBack() throws Exception {
        StandIn.loginAdmin();
        OrganismInfo org = TestGenome.human37();
        ValuedRegionListBuilder<ChannelVal> b = ValuedRegionLists.create(org);
        // Two chromosomes of 5000 probes each, every probe 25 bases long with starts 1000 apart.
        for (int chr = 0; chr < 2; chr++) {
            for (int i = 0; i < 5000; i++) {
                b.add(ValuedRegions.create(org, chr, i * 1000, i * 1000 + 25, new ChannelVal(0.1)));
            }
        }
        File ivg = File.createTempFile("probes", ".ivg");
        ivg.deleteOnExit();
        GenomeIO.writeChannelVal(ivg, DNASampleData.PROBES(), new ValuedGenome<>(org, b.extract()));
        Sample s = StandIn.createSample(StandIn.unique("tumor"), "aggprobes");
        s.dnaData().storeProbes(DNASampleData.PROBES(), ivg);

        // With no calls there is nothing to assign, yet the cache length still counts the probes
        // read.
        ValuedGenome<Integer> noCalls = new ValuedGenome<>(ValuedRegionLists.createEmpty(org));
        AggViewProbesDataManager manager = new AggViewProbesDataManager(org, s);
        // Repeated reads on one manager: if a read held on to its connection, a later read would
        // wait until the timeout ended the test.
        for (int read = 0; read < 4; read++) {
            AggViewProbesDataManager.PublishChunk chunk = manager.loadProbesSingleChr(0, new SampleData(noCalls, null));
            assertEquals(5000, chunk.getCnProbeCallCache().length);
        }
    }

    /** A probe that starts in one call but whose midpoint lies in the next takes the next call's value. */
    @Test(timeout = 20000)
    public void probeTakesTheCallHoldingItsMidpoint() throws Exception {
        StandIn.loginAdmin();
        OrganismInfo org = TestGenome.human37();
        ValuedRegionListBuilder<ChannelVal> probes = ValuedRegionLists.create(org);
        // The probe 40-60 has midpoint 50, inside the call 0-100, so it takes value 1.
        probes.add(ValuedRegions.create(org, 0, 40, 60, new ChannelVal(0.1)));
        // The probe 90-130 starts inside the call 0-100, but its midpoint 110 lies in the call
        // 105-300, so it takes 3 rather than 1.
        probes.add(ValuedRegions.create(org, 0, 90, 130, new ChannelVal(0.1)));
        File ivg = File.createTempFile("probes", ".ivg");
        ivg.deleteOnExit();
        GenomeIO.writeChannelVal(ivg, DNASampleData.PROBES(), new ValuedGenome<>(org, probes.extract()));
        Sample s = StandIn.createSample(StandIn.unique("tumor"), "aggcalls");
        s.dnaData().storeProbes(DNASampleData.PROBES(), ivg);
        ValuedRegionListBuilder<Integer> calls = ValuedRegionLists.create(org);
        calls.add(ValuedRegions.create(org, 0, 0, 100, 1));
        calls.add(ValuedRegions.create(org, 0, 105, 300, 3));

        AggViewProbesDataManager.PublishChunk chunk = new AggViewProbesDataManager(org, s)
                .loadProbesSingleChr(0, new SampleData(new ValuedGenome<>(org, calls.extract()), null));
        assertArrayEquals(new int[]{1, 3}, chunk.getCnProbeCallCache());
    }
}
