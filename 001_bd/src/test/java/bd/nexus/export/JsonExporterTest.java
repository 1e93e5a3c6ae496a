/*
 * Stores calls, notes, classifications and confidence scores for two events of a new sample. It
 * then calls JsonExporter's private createEventsArray by reflection and reads the result back as
 * JSON through Gson. The chr1 event must export as a Gain, and the chr2 event as a Loss with its
 * classification, its confidence as eventSignificance and its note. No snpEvents key appears,
 * because no SNP calls were stored.
 */
package bd.nexus.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Date;

import org.junit.Test;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import bd.collections.genome.GenomeData;
import bd.collections.genome.GenomeDataBuilder;
import bd.collections.primitive.DoubleFormat;
import bd.collections.primitive.IntFormat;
import bd.collections.primitive.StringFormat;
import bd.collections.primitive.TypeFormat;
import bd.collections.tbl.ArrayTuple;
import bd.collections.tbl.Header;
import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.Note;
import bd.domainentities.core.Sample;
import bd.testsupport.StandIn;

/**
 * Samples > Export > All Events. The export's per-sample step (JsonExporter.createEventsArray,
 * reached through exportSamples after the file chooser) over a sample's stored events.
 */
public class JsonExporterTest {

    /**
     * Builds a two-row genome table with int start and end and a value column in the given format:
     * chr1 1000–5000 and chr2 200–900, so every stored table covers the same two events.
     */
    private static GenomeData table(TypeFormat valueFormat, Object chr1Value, Object chr2Value) {
        GenomeDataBuilder b = new GenomeDataBuilder(new Header(new String[]{"start", "end", "value"},
                new TypeFormat[]{new IntFormat(), new IntFormat(), valueFormat}));
        b.add("chr1", new ArrayTuple(1000, 5000, chr1Value));
        b.add("chr2", new ArrayTuple(200, 900, chr2Value));
        return b.extract();
    }

    @Test
    public void storedEventsExportWithTheirNotesClassificationsAndConfidence() throws Exception {
        StandIn.loginAdmin();
        Sample s = StandIn.createSample(StandIn.unique("export"), "exporttype");
        DNASampleData d = s.dnaData();
        // The chr1 call is 1 and the chr2 call is -1; they are checked below as Gain and Loss.
        d.storeCalls(table(new IntFormat(), 1, -1), 3.0e9);
        // Only the chr2 event gets a note, written by admin with HTML markup in its text.
        d.storeCNNotes(table(new StringFormat(), "",
                Note.formatNotes(new Note[]{new Note("admin", new Date(0), "<b>checked</b>", Note.SUPPORTED_HTML_VERSION())})));
        d.storeCNClassifications(table(new StringFormat(), "Pathogenic", "Benign"));
        d.storeEventTable("confidence-scores", table(new DoubleFormat(), 0.9, 0.5));

        // createEventsArray is private and invoked with a null target, so it is static and is
        // reached through reflection.
        Method events = JsonExporter.class.getDeclaredMethod("createEventsArray", DNASampleData.class);
        events.setAccessible(true);
        // Gson turns the returned object into a JSON tree so its fields can be read by name.
        JsonObject json = new Gson().toJsonTree(events.invoke(null, s.dnaData())).getAsJsonObject();
        JsonArray cnv = json.getAsJsonArray("cnvEvents");
        assertEquals(2, cnv.size());
        assertFalse("no SNP calls stored", json.has("snpEvents"));
        // Index 1 is the chr2 event, matching the order in which the rows were added.
        JsonObject loss = cnv.get(1).getAsJsonObject();
        assertEquals("chr2", loss.get("chromosome").getAsString());
        assertEquals(200, loss.get("start").getAsInt());
        assertEquals("Loss", loss.get("eventType").getAsString());
        assertEquals("Benign", loss.get("classification").getAsString());
        assertEquals(0.5, loss.get("eventSignificance").getAsDouble(), 0);
        String note = loss.get("notes").getAsString();
        // The note is expected as the author and date in brackets followed by the text without its
        // HTML tags; the date in between is left unchecked.
        assertTrue(note, note.startsWith("[admin, ") && note.endsWith("] checked"));
        assertEquals("Gain", cnv.get(0).getAsJsonObject().get("eventType").getAsString());
    }
}
