package bd.nexus;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import bd.collections.genome.GenomeData;
import bd.collections.genome.GenomeDataBuilder;
import bd.collections.primitive.IntFormat;
import bd.collections.primitive.TypeFormat;
import bd.collections.tbl.ArrayTuple;
import bd.collections.tbl.Header;
import bd.domainentities.SampleClass;
import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Sample;
import bd.testsupport.StandIn;

/** Samples > Reset...: a processed sample loses its events. */
public class AllSamplesResetHelperTest {

    @Test
    public void processedSampleIsResetInATransaction() {
        StandIn.loginAdmin();
        String type = StandIn.sampleType(StandIn.unique("ResetType"), SampleClass.ARRAY_ONLY()).name();
        Sample s = StandIn.createSample(StandIn.unique("reset"), type);
        // Three integer columns: start, end and value.
        GenomeDataBuilder calls = new GenomeDataBuilder(new Header(new String[]{"start", "end", "value"},
                new TypeFormat[]{new IntFormat(), new IntFormat(), new IntFormat()}));
        // One call on chr3, from 100 to 90000, with value 1.
        calls.add("chr3", new ArrayTuple(100, 90000, 1));
        GenomeData table = calls.extract();
        s.dnaData().storeCalls(table, 3.0e9);
        // The same table is stored as deleted calls, so the reset has to clear both kinds of
        // events.
        s.dnaData().storeDeleted(DNASampleData.CALLS(), table); // events deleted in review
        // Marked as processed, so the reset has something to undo.
        s.markAlreadyProcessed();
        int version = s.getVersion();

        AllSamplesResetHelper reset = new AllSamplesResetHelper(Collections.singletonList(s));
        reset.checkSamplesAndWarn(null);
        // The processed sample is still in the reset list after the check.
        assertFalse(reset.isEmpty());
        // An empty result means the reset went through.
        assertTrue(reset.performReset("admin", NexusUser.hostName()).isEmpty());

        // Read back from the store, not from the in-memory sample.
        Sample after = NexusUser.user().systemProject().existingSample(s.name()).get();
        assertTrue(after.dnaData().calls().isEmpty());
        assertTrue(after.dnaData().deletedCNCalls().isEmpty());
        // The version rises because the reset is written to the sample.
        assertTrue(after.getVersion() > version);
    }
}
