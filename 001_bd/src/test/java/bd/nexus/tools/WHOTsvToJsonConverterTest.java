/*
 * Drives WHOTsvToJsonConverter.main through temp files. A tab-indented outline, where each extra
 * leading tab puts a line one level under the line above, must become a JSON tree under an "All
 * Tumours" node, with children keyed by line text. The second test gives an indentation that skips
 * a level, then a call missing the destination argument, and expects main to throw
 * CompletionException for both.
 */
package bd.nexus.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import legacy.bd.util.CompletionException;

/** WHOTsvToJsonConverter <src.tsv> <dest.json>: the indented tree becomes the WHO tree JSON. */
public class WHOTsvToJsonConverterTest {

    @Test
    public void indentedTsvBecomesNestedTree() throws Exception {
        File dir = Files.createTempDirectory("who").toFile();
        File src = new File(dir, "who.tsv");
        File dest = new File(dir, "who.json");
        // Two top-level entries: Breast with two children, one of which holds Lobular, and Bone
        // with none; the size checks below count exactly these.
        Files.write(src.toPath(), "Breast\n\tInvasive carcinoma\n\t\tLobular\n\tPapilloma\nBone\n".getBytes(StandardCharsets.UTF_8));
        WHOTsvToJsonConverter.main(new String[]{src.getPath(), dest.getPath()});

        JsonObject root = JsonParser.parseString(new String(Files.readAllBytes(dest.toPath()), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonObject("All Tumours");
        assertEquals("All Tumours", root.get("code").getAsString());
        JsonObject top = root.getAsJsonObject("children");
        assertEquals(2, top.size());
        JsonObject breast = top.getAsJsonObject("Breast").getAsJsonObject("children");
        assertEquals(2, breast.size());
        assertTrue(breast.getAsJsonObject("Invasive carcinoma").getAsJsonObject("children").has("Lobular"));
        // A leaf still gets a children object; it is just empty.
        assertEquals(0, top.getAsJsonObject("Bone").getAsJsonObject("children").size());
    }

    @Test
    public void badIndentationOrArgumentsFail() throws Exception {
        File src = File.createTempFile("bad", ".tsv");
        Files.write(src.toPath(), "Breast\n\t\tSkipped a level\n".getBytes(StandardCharsets.UTF_8));
        // Both argument sets use the same badly indented file; the second leaves out the
        // destination path.
        for (String[] args : new String[][]{{src.getPath(), src.getPath() + ".json"}, {src.getPath()}}) {
            try {
                WHOTsvToJsonConverter.main(args);
                // Getting here means main returned normally, which counts as a failure.
                fail("converted " + String.join(" ", args));
            } catch (CompletionException expected) {
                // thrown from main, no exit code (see jobs.md)
            }
        }
    }
}
