/*
 * Writes methylation reference files that doSaveReference must reject: one with format version 9
 * and one whose header names no genomeBuild. For each, it checks the CompletionException's user
 * message and that no model was stored under the file's proposed name.
 */
package bd.nexus.admin.meth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import bd.domainentities.core.NexusUser;
import bd.testsupport.StandIn;
import legacy.bd.framework.AbsorbingProgressDone;
import legacy.bd.util.CompletionException;

/** Admin > Methylation References: a file of an unknown format version or naming no build gets a message. */
public class MethCnRefBadFileTest {

    private static void assertRefused(MethCnRefManagerPanel panel, NexusUser u, String version, String build,
            String message) throws Exception {
        File f = new File(Files.createTempDirectory("methref").toFile(), StandIn.unique("ref") + ".mrf");
        // The header JSON is built by splicing build into the config object, so an empty build
        // leaves only genomeSpecies.
        Files.writeString(f.toPath(), "##methcn-reference-format=" + version
                + "\n##header={\"config\":{\"genomeSpecies\":\"Human\"" + build + "},\"stats\":{}}\n");
        try {
            panel.doSaveReference(f, u.name(), u.systemDataStore(), new AbsorbingProgressDone());
            fail("stored " + message);
        } catch (CompletionException expected) {
            // FILE in the expected message is replaced by the temp file's name, which differs on
            // each run.
            assertEquals(message.replace("FILE", f.getName()), expected.getUserMessage());
        }
        // A refused file must leave nothing stored under its proposed name.
        assertTrue(panel.loadCnRefModels(u.systemDataStore()).stream()
                .noneMatch(m -> m.getName().equals(panel.getPotentialReferenceName(f))));
    }

    @Test
    public void unknownVersionAndMissingBuildAreReported() throws Exception {
        NexusUser u = StandIn.loginAdmin();
        MethCnRefManagerPanel panel = new MethCnRefManagerPanel(u.name(), u.systemProject(), u.systemDataStore());
        assertRefused(panel, u, "9", ",\"genomeBuild\":\"NCBI Build 37\"",
                "Unknown methylation reference format: ##methcn-reference-format=9");
        assertRefused(panel, u, "1", "", "The header of FILE names no build");
    }
}
