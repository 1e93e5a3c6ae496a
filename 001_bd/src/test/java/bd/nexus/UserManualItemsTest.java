/*
 * Builds a temporary docs/Help Menu folder holding two PDFs and a text file. It checks that
 * UserManualItems lists only the PDFs, in the order shown, with the part before the first
 * underscore, the remaining underscores and the extension removed.
 */
package bd.nexus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/** Help > User Guides lists the PDFs of ./docs/Help Menu, named without prefix and underscores. */
public class UserManualItemsTest {

    @Test
    public void guidesAreListedByCleanedName() throws Exception {
        File docs = new File("docs");
        // The test works in the current directory and the finally block deletes the whole docs
        // folder, so the test is skipped if docs already exists.
        assumeFalse("a real docs folder is left alone", docs.exists());
        File help = new File(docs, "Help Menu");
        try {
            Files.createDirectories(help.toPath());
            for (String f : new String[]{"NxClinical_Quick_Start.pdf", "VIA_User_Guide.pdf", "notes.txt"}) {
                Files.createFile(new File(help, f).toPath());
            }
            JMenu menu = new UserManualItems().getDocItems();
            List<String> items = new ArrayList<>();
            for (int i = 0; i < menu.getItemCount(); i++) {
                items.add(menu.getItem(i).getText());
            }
            assertEquals(java.util.Arrays.asList("Quick Start", "User Guide"), items);
        } finally {
            FileUtils.deleteDirectory(docs);
        }
    }
}
