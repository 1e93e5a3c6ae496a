/*
 * Saves a minimal reference file through the manager panel and waits for the six-column list to
 * show it with a value in column 2. A file without the reference header must fail with a user
 * message naming it. Last, the test calls the panel's worker step by reflection with a bad file
 * under the stored reference's name, and waits until that name is no longer listed.
 */
package bd.nexus.admin.bam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.stream.IntStream;
import java.util.stream.StreamSupport;

import javax.swing.JTable;

import org.junit.Test;

import bd.domainentities.core.BamReference;
import bd.domainentities.core.BamReferenceLoader;
import bd.domainentities.core.NexusUser;
import bd.nexus.admin.references.AbstractCnRefManagerPanel;
import bd.nexus.admin.references.AbstractCnRefModel;
import bd.testsupport.StandIn;
import bd.testsupport.Ui;
import legacy.bd.framework.AbsorbingProgressDone;
import legacy.bd.util.CompletionException;

/**
 * An uploaded reference lists its upload date; a file that is no reference gets a message; an
 * overwrite with such a file no longer lists the deleted reference.
 */
public class BamReferenceUploadTest {

    /**
     * Each file gets its own temporary directory and a unique name ending in .msr.
     */
    private static File refFile(String text) throws Exception {
        File f = new File(Files.createTempDirectory("bamref").toFile(), StandIn.unique("ref") + ".msr");
        Files.writeString(f.toPath(), text);
        return f;
    }

    @Test
    public void uploadDateIsListedAndBadFileReported() throws Exception {
        NexusUser u = StandIn.loginAdmin();
        BamRefManagerPanel panel = new BamRefManagerPanel(u.name(), u.systemProject(), u.systemDataStore(),
                new BamReferenceLoader(BamReference.ENTITY_TYPE()));
        // A format line and a JSON header with species and build are enough for doSaveReference to
        // accept the file. The returned name is used to find its row.
        String name = panel.doSaveReference(refFile("##bam-reference-format=1.0\n"
                + "##header={\"species\":\"Human\",\"build\":\"NCBI Build 37\"}\n"), u.name(), u.systemDataStore(),
                new AbsorbingProgressDone()).getName();
        Ui.onEdt(panel::onSelect);
        // The table is found by its six columns once the panel has built it. Column 0 holds the
        // name and column 2 the upload date.
        assertTrue(Ui.await(() -> !Ui.all(panel, JTable.class, t -> t.getColumnCount() == 6).isEmpty()));
        JTable table = Ui.all(panel, JTable.class, t -> t.getColumnCount() == 6).get(0);
        assertTrue(Ui.await(() -> table.getRowCount() > 0));
        assertTrue("listed with its upload date", IntStream.range(0, table.getRowCount())
                .anyMatch(row -> name.equals(table.getValueAt(row, 0)) && table.getValueAt(row, 2) != null));

        File bad = refFile("not a reference\n");
        try {
            panel.doSaveReference(bad, u.name(), u.systemDataStore(), new AbsorbingProgressDone());
            fail("stored a file that is no reference");
        } catch (CompletionException expected) {
            // The user message is built from the file's name.
            assertEquals(bad.getName() + " is not a BAM reference file", expected.getUserMessage());
        }

        // The table model is iterated as reference models to pick out the one just uploaded. It is
        // passed as the entry being overwritten.
        Object old = StreamSupport.stream(((Iterable<?>) table.getModel()).spliterator(), false)
                .filter(ref -> name.equals(((BamMultiscaleReferenceModel) ref).getName())).findFirst().get();
        // Same name as the stored reference, but content that is no reference.
        File overwriting = new File(Files.createTempDirectory("bamref").toFile(), name + ".msr");
        Files.writeString(overwriting.toPath(), "not a reference\n");

        // the worker step after the file chooser and the overwrite question
        Method overwrite = AbstractCnRefManagerPanel.class.getDeclaredMethod("startAddRefSwingWorker", File.class,
                AbstractCnRefModel.class);
        // setAccessible lets the test call the method whatever its declared access.
        overwrite.setAccessible(true);
        Ui.onEdt(() -> {
            try {
                // Runs on the EDT, as after the file chooser. Reflective failures are rethrown
                // unchecked so the task fails.
                overwrite.invoke(panel, overwriting, old);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        // Waits until no row's column 0 holds the name.
        assertTrue("no longer listed", Ui.await(() -> !listed(table, name)));
    }

    private static boolean listed(JTable table, String name) {
        return IntStream.range(0, table.getRowCount()).anyMatch(row -> name.equals(table.getValueAt(row, 0)));
    }
}
