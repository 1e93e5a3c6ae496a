/*
 * Saves a BAM reference text file as the admin through BamRefManagerPanel.doSaveReference. It then
 * checks that the stored model, under the panel's proposed name, carries the header's build and
 * BAM list. Finally it saves the same file again and expects PathExistsException.
 */
package bd.nexus.admin.bam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import bd.dbentities.io.PathExistsException;
import bd.domainentities.core.BamReference;
import bd.domainentities.core.BamReferenceLoader;
import bd.domainentities.core.NexusUser;
import bd.testsupport.StandIn;
import legacy.bd.framework.AbsorbingProgressDone;

/** Admin > BAM References: add a reference file; adding it again asks to overwrite. */
public class BamRefManagerPanelTest {

    @Test
    public void addedReferenceIsListedAndDuplicateDetected() throws Exception {
        NexusUser u = StandIn.loginAdmin();
        BamRefManagerPanel panel = new BamRefManagerPanel(u.name(), u.systemProject(), u.systemDataStore(),
                new BamReferenceLoader(BamReference.ENTITY_TYPE()));
        // The file sits in a fresh temp directory, so its name and the reference name the panel
        // derives from it start out unused.
        File ref = new File(Files.createTempDirectory("bamref").toFile(), StandIn.unique("msref") + ".txt");
        // The content is a format line, a JSON header naming species, build and the BAMs used, and
        // one data row; the assertions below read build and bamUsed back from the stored model.
        Files.write(ref.toPath(), ("##bam-reference-format=1.0\n"
                + "##header={\"species\":\"Human\",\"build\":\"NCBI Build 37\",\"builderVer\":\"1.2\",\"bamUsed\":[\"a.bam\",\"b.bam\"]}\n"
                + "chr1\t1\t10000\t1.0\n").getBytes(StandardCharsets.UTF_8));
        BamMultiscaleReferenceModel saved = panel.doSaveReference(ref, u.name(), u.systemDataStore(), new AbsorbingProgressDone());
        assertEquals(panel.getPotentialReferenceName(ref), saved.getName());
        assertTrue(panel.loadCnRefModels(u.systemDataStore()).stream()
                .anyMatch(m -> m.getName().equals(saved.getName()) && m.getBuild().equals("NCBI Build 37")
                        && m.getBuiltFromBams().contains("b.bam")));
        // The second save reuses the same file and so the same reference name, which the store
        // refuses.
        try {
            panel.doSaveReference(ref, u.name(), u.systemDataStore(), new AbsorbingProgressDone());
            fail("stored the same reference twice");
        } catch (PathExistsException expected) {
            // the panel offers to overwrite
        }
    }
}
