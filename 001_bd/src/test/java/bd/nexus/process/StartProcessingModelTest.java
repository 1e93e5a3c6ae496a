/*
 * Checks three ways StartProcessingModel.startProcess turns a sample down, all on the admin's
 * system project and one new OGM sample type. A sample carrying SV data is refused by the licence.
 * A sample staged by another user and host is reported as being edited there. A sample locked by
 * the admin is reported as locked. Each case creates its own uniquely named sample and reads the
 * message from the second element of the returned Pair.
 */
package bd.nexus.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import bd.domainentities.SampleClass;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Project;
import bd.domainentities.core.Sample;
import bd.nexus.admin.SampleTypeModel;
import bd.testsupport.StandIn;
import legacy.bd.util.Pair;
import scala.runtime.AbstractFunction0;
import scala.runtime.BoxedUnit;

/**
 * Samples > Process... (ProcessSamplesDialog -> StartProcessingModel.startProcess): the
 * server refuses by licence; locked samples and samples edited elsewhere are not submitted.
 */
public class StartProcessingModelTest {

    @Test
    public void submissionIsRefusedByLicenceOrBlockedByLockAndEditor() {
        NexusUser u = StandIn.loginAdmin();
        Project p = u.systemProject();
        String type = StandIn.sampleType(StandIn.unique("ProcType"), SampleClass.OGM()).name();
        // The loaded model of the type just created is passed to startProcess with every sample
        // below.
        SampleTypeModel st = SampleTypeModel.getLoadedSampleType(type);

        Sample withSv = StandIn.createSample(StandIn.unique("sv"), type);
        // The licence refusal expected next rests on this SV data being attached; the message
        // embeds the sample name.
        withSv.dnaData().svData().create("sample_sv.json", "Bionano SV");
        Pair<Boolean, String> refused = new StartProcessingModel().startProcess(p, withSv, st);
        assertFalse(refused.first);
        assertEquals("Error: " + withSv.name() + ": processing refused, the licence does not allow processing this sample.",
                refused.second);

        Sample edited = StandIn.createSample(StandIn.unique("edited"), type);
        // Staging under another user and host makes the message name that pair.
        p.stageSample(edited, "other", "otherhost");
        assertEquals("Error: Sample is being edited by other on otherhost",
                new StartProcessingModel().startProcess(p, edited, st).second);

        Sample locked = StandIn.createSample(StandIn.unique("locked"), type);
        // lock takes a Scala no-argument function; this one does nothing but return
        // BoxedUnit.UNIT.
        locked.lock(u.name(), new AbstractFunction0<Object>() {
            @Override
            public Object apply() {
                return BoxedUnit.UNIT;
            }
        });
        assertEquals("Error: sample is locked.", new StartProcessingModel().startProcess(p, locked, st).second);
    }
}
