/*
 * Writes a small CDF, a probe annotation CSV and a CEL file into one temporary directory. It then
 * calls CelReferenceCreatorCore.create with that directory as the CEL folder, checking either the
 * error or a line of the written reference.
 */
package bd.nexus.io.affycel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

import bd.testsupport.StandIn;
import legacy.bd.framework.AbsorbingProgressDone;

/** CelReferenceCreator's reference from CDF, annotation and CEL files. */
public class CelReferenceCreatorCoreTest {

    @Test
    public void emptyOutputFolderIsAnError() throws Exception {
        File dir = Files.createTempDirectory("celref").toFile();
        File cdf = new File(dir, "a.cdf");
        File annot = new File(dir, "a.csv");
        // A 1 x 1 chip with probe P1 at cell (0, 0), annotated as chromosome 1, position 100. The
        // text CEL gives that cell 100.0.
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
        // An empty output folder must not make the file land in the filesystem root.
        assertFalse(new File(File.separator, name).exists());
    }

    /** A binary (v4) CEL file of a 3-column, 2-row array matches its layout; the probe's cell (2, 1) is the last. */
    @Test
    public void binaryCelOfANonSquareArrayMatchesItsLayout() throws Exception {
        File dir = Files.createTempDirectory("celref").toFile();
        File cdf = new File(dir, "a.cdf");
        File annot = new File(dir, "a.csv");
        // Probe P1 sits at x = 2, y = 1, which is index 1 * 3 + 2 = 5 in the cell array.
        Files.writeString(cdf.toPath(), "[Chip]\nRows=2\nCols=3\n[Unit1_Block1]\nName=P1\nCell1=2\t1\n");
        Files.writeString(annot.toPath(), "\"Probe Set ID\",\"Chromosome\",\"Physical Position\"\n\"P1\",\"1\",\"100\"\n");
        // 108 bytes: five header ints (20), three zero-length strings and four counts as seven
        // ints (28), then six 10-byte cell records (60).
        ByteBuffer cel = ByteBuffer.allocate(108).order(ByteOrder.LITTLE_ENDIAN);
        cel.putInt(64).putInt(4).putInt(3).putInt(2).putInt(6); // magic, version, columns, rows, cells
        cel.putInt(0).putInt(0).putInt(0).putInt(0).putInt(0).putInt(0).putInt(0); // header, algorithm, parameters, margin, outliers, masked, sub-grids
        for (int i = 0; i < 6; i++) {
            // Only cell 5 gets 400; every other cell is 100. So the expected value comes out only
            // if (2, 1) is read from index 5 of the 3-column layout.
            cel.putFloat(i == 5 ? 400f : 100f).putFloat(1f).putShort((short) 9);
        }
        Files.write(new File(dir, "s.cel").toPath(), cel.array());
        File ref = CelReferenceCreatorCore.create(cdf, List.of(annot), List.of(dir), dir.getPath(), "ref.txt", new AbsorbingProgressDone());
        assertTrue(Files.readString(ref.toPath()).contains("P1\tchr1\t100\t2.00000"));
    }
}
