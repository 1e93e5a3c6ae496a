/*
 * Parses guideline variant files written to temporary folders. The name is the file name without
 * its extension. Comment lines, the header line and blank lines are dropped, and a repeated
 * variant is kept once, in first-seen order. A file without the header raises IOException.
 */
package bd.nexus.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

import bd.nexus.admin.guidelines.GuidelineVariants;

/** Sample Types > Guidelines: importing a guideline variants file. */
public class GuidelineVariantsParserTest {

    /**
     * Each call makes its own temporary directory, so the file keeps exactly the given name, which
     * the parser turns into the guideline name.
     */
    private static File file(String name, String text) throws IOException {
        File f = new File(Files.createTempDirectory("guide").toFile(), name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    @Test
    public void headerCommentsBlanksAndDuplicates() throws Exception {
        GuidelineVariants g = GuidelineVariantsParser.parse(file("ACMG SF.txt",
                "# comment\nguideline-based variants\nBRCA1 c.68_69del\n\nTP53 p.R175H\nBRCA1 c.68_69del\n"));
        assertEquals("ACMG SF", g.getName());
        assertEquals(Arrays.asList("BRCA1 c.68_69del", "TP53 p.R175H"), g.getGuidelines());
    }

    @Test
    public void fileWithoutTheHeaderIsRejected() throws Exception {
        try {
            GuidelineVariantsParser.parse(file("nohead.txt", "BRCA1 c.68_69del\n"));
            fail("parsed a file without the header");
        } catch (IOException expected) {
            assertEquals(true, expected.getMessage().contains("Guideline-based variants"));
        }
    }
}
