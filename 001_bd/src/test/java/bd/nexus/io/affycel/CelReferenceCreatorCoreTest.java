package bd.nexus.io.affycel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

import bd.testsupport.StandIn;
import legacy.bd.framework.AbsorbingProgressDone;

/** CelReferenceCreator with every input but the output folder: an error, nothing written. */
public class CelReferenceCreatorCoreTest {

    @Test
    public void emptyOutputFolderIsAnError() throws Exception {
        File dir = Files.createTempDirectory("celref").toFile();
        File cdf = new File(dir, "a.cdf");
        File annot = new File(dir, "a.csv");
        // Minimal one-probe CDF, annotation and CEL files, so the empty output folder is the only
        // input missing.
        Files.writeString(cdf.toPath(), "[Chip]\nRows=1\nCols=1\n[Unit1_Block1]\nName=P1\nCell1=0\t0\n");
        Files.writeString(annot.toPath(), "\"Probe Set ID\",\"Chromosome\",\"Physical Position\"\n\"P1\",\"1\",\"100\"\n");
        Files.writeString(new File(dir, "s.cel").toPath(), "[HEADER]\nCols=1\nRows=1\n[INTENSITY]\n0 0 100.0 1.0 9\n");
        String name = StandIn.unique("ref") + ".txt";
        try {
            // as the form's Run passes its empty Output Directory field
            CelReferenceCreatorCore.create(cdf, List.of(annot), List.of(dir), "", name, new AbsorbingProgressDone());
            fail("wrote " + name);
        } catch (IOException expected) {
            assertEquals("No output folder is chosen.", expected.getMessage());
        }
        // A file name under an empty folder could resolve to the filesystem root; nothing may be
        // written there.
        assertFalse(new File(File.separator, name).exists());
    }
}
