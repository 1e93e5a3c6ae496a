/*
 * Exercises BAMUploadAction on a sample in the admin's system project. Its private performUpload
 * is called by reflection with processing on. That links the BAM to the sample, returns a licence
 * refusal for the processing step and leaves the sample unstaged. Once the sample is reloaded with
 * its BAM, a new action on it is disabled, and so is one on a sample the admin has locked.
 */
package bd.nexus.upload;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;

import org.junit.Test;

import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Project;
import bd.domainentities.core.Sample;
import bd.testsupport.StandIn;
import scala.runtime.AbstractFunction0;
import scala.runtime.BoxedUnit;

/** Right-click > BAM Upload [& Process]; withheld from locked samples and samples with a BAM. */
public class BAMUploadActionTest {

    /**
     * performUpload is private, so it is looked up by its parameter types and made accessible; its
     * String result is the problem text.
     */
    private static String upload(BAMUploadAction action, File bam, boolean process) throws Exception {
        // the worker step after the file chooser
        Method m = BAMUploadAction.class.getDeclaredMethod("performUpload", File.class, boolean.class);
        m.setAccessible(true);
        return (String) m.invoke(action, bam, process);
    }

    @Test
    public void bamIsLinkedAndItsProcessingRefusedByTheLicence() throws Exception {
        NexusUser u = StandIn.loginAdmin();
        Project p = u.systemProject();
        Sample s = StandIn.createSample(StandIn.unique("bam"), "bamtype");
        BAMUploadAction action = new BAMUploadAction(s, p, u.name(), NexusUser.hostAddress(), null); // as NewHomePanel
        assertTrue(action.isEnabled());

        File bam = File.createTempFile("sample", ".bam");
        String problem = upload(action, bam, true);
        assertTrue(problem, problem.contains("licence"));
        // The refused processing must not leave the sample staged by anyone.
        assertFalse("stage released", s.isStagedBySomebody().isDefined());
        // The sample is fetched again from the project, so the BAM link is read as stored rather
        // than from the object the action was given.
        Sample reloaded = p.existingSample(s.name()).get();
        assertTrue(reloaded.dnaData().bamData().fileDbURI().isDefined());
        assertFalse("already has a BAM", new BAMUploadAction(reloaded, p, u.name(), NexusUser.hostName(), null).isEnabled());
    }

    @Test
    public void lockedSampleOffersNoBamUpload() {
        NexusUser u = StandIn.loginAdmin();
        Sample s = StandIn.createSample(StandIn.unique("locked"), "bamtype");
        // The callback only satisfies lock's Scala function parameter; it returns BoxedUnit.UNIT.
        s.lock(u.name(), new AbstractFunction0<Object>() {
            @Override
            public Object apply() {
                return BoxedUnit.UNIT;
            }
        });
        // Confirms the project sees the lock before checking that the action is withheld.
        assertTrue(u.systemProject().isSampleLocked(s));
        assertFalse(new BAMUploadAction(s, u.systemProject(), u.name(), NexusUser.hostName(), null).isEnabled());
    }
}
