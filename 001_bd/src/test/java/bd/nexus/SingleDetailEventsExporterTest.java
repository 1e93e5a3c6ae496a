/*
 * Locks a new sample with a callback that stores a prepared events table in the sample's DNA data.
 * It then exports that sample through SingleDetailEventsExporter and compares the output line by
 * line with the stored table. A second sample that was never locked must raise
 * SampleNotFoundException, with a message naming that sample.
 */
package bd.nexus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Sample;
import bd.testsupport.StandIn;
import scala.runtime.AbstractFunction0;
import scala.runtime.BoxedUnit;

/**
 * Samples > Export > Detailed Events Table: the events table stored when the sample was locked
 * (SampleLockAction stores it inside sample.lock) is written to the chosen file; a sample never
 * locked has none.
 */
public class SingleDetailEventsExporterTest {

    @Test
    public void lockedSamplesTableIsExportedAndUnlockedSampleHasNone() throws Exception {
        NexusUser u = StandIn.loginAdmin();
        Sample locked = StandIn.createSample(StandIn.unique("locked"), "exporttype");
        File table = File.createTempFile("lock_export", ".txt");
        Files.write(table.toPath(), "#Sample = s\nEvent\tChromosome Region\nGain\tchr1:1-2\n".getBytes(StandardCharsets.UTF_8));
        // lock takes a Scala Function0, so the store call is wrapped in an AbstractFunction0 that
        // returns BoxedUnit.UNIT.
        locked.lock(u.name(), new AbstractFunction0<BoxedUnit>() {
            @Override
            public BoxedUnit apply() {
                locked.dnaData().storeLockedExport(table);
                return BoxedUnit.UNIT;
            }
        });

        DetailEventsExporter exporter = new SingleDetailEventsExporter(null, null, u.systemProject());
        File target = File.createTempFile("detailed", ".txt");
        // The sample is read again from the project instead of reusing locked, so the export works
        // from what storage now holds.
        exporter.writeDetailedEventsTableToFile(u.systemProject().sample(locked.name()), target);
        assertEquals(Files.readAllLines(table.toPath()), Files.readAllLines(target.toPath()));
        // The export is expected to leave the sample locked.
        assertTrue(u.systemProject().sample(locked.name()).isLocked());

        Sample open = StandIn.createSample(StandIn.unique("open"), "exporttype");
        try {
            exporter.writeDetailedEventsTableToFile(open, target);
            fail("exported a sample that was never locked");
        } catch (DetailEventsExporter.SampleNotFoundException expected) {
            assertEquals("Detailed events table (" + open.name() + ") not found", expected.getMessage());
        }
    }
}
