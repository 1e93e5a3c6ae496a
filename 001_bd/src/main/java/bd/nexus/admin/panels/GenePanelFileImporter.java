package bd.nexus.admin.panels;

import bd.uiutil.filechooser.BdAdvancedFileChooser;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.filechooser.FileNameExtensionFilter;

import legacy.bd.util.CompletionException;

/**
 * Reads a gene panel list from a text file, one gene symbol or region ("chr1:1000-2000") per line,
 * optionally followed (tab separated) by its transcripts (separated by "," or ";") and the
 * minimum read count wanted over them. Blank lines, lines starting with '#' and a header line
 * (first column "Gene", "Symbol", "Gene Symbol", "Name" or "Gene or Region") are skipped. Lines
 * that cannot be read are reported in {@link #getAccumulatedErrors()}.
 */
public class GenePanelFileImporter {
    /**
     * Compared with the lower-cased first cell of the first content line only.
     */
    private static final List<String> HEADER_NAMES = Arrays.asList("gene", "genes", "symbol", "gene symbol", "name",
            "gene or region");

    private File file;
    private final List<String> accumulatedErrors = new ArrayList<>();

    /**
     * Lets the user choose the file; null when cancelled.
     */
    public File chooseFile(Component parent) {
        BdAdvancedFileChooser chooser = new BdAdvancedFileChooser();
        chooser.addChoosableFileFilter(new FileNameExtensionFilter("Text file (*.txt, *.tsv)", "txt", "tsv"));
        file = chooser.selectFile(parent);
        return file;
    }

    /**
     * The rows of the chosen file (not validated: labelled by their symbol, without regions).
     */
    public List<LoadedGenePanelRow> doImport() {
        // Errors of an earlier import are dropped, so the list reports only this file.
        accumulatedErrors.clear();
        List<LoadedGenePanelRow> rows = new ArrayList<>();
        // file must have been set by chooseFile first. The file is read as UTF-8.
        try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            int lineNo = 0;
            boolean first = true;
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                lineNo++;
                // A '#' counts only in the first column. A line starting with spaces then '#' is
                // read as a gene.
                if (line.trim().isEmpty() || line.startsWith("#")) {
                    continue;
                }
                // The -1 limit keeps trailing empty cells, so "TP53\t\t" gives three cells rather
                // than one.
                String[] cells = line.split("\t", -1);
                String symbol = cells[0].trim();
                // Only the first content line can be a header. A later line reading "Gene" becomes
                // a gene row.
                if (first) {
                    first = false;
                    if (HEADER_NAMES.contains(symbol.toLowerCase())) {
                        continue;
                    }
                }
                if (symbol.isEmpty()) {
                    // lineNo counts every line of the file, including skipped ones, so it matches
                    // the line number in an editor.
                    accumulatedErrors.add("Line " + lineNo + ": no gene symbol or region");
                    continue;
                }
                List<String> transcripts = Collections.emptyList();
                if (cells.length > 1 && !cells[1].trim().isEmpty()) {
                    transcripts = new ArrayList<>();
                    // "NM_1, NM_2;NM_3" gives three transcripts. Empty pieces such as those from
                    // ",," are dropped.
                    for (String t : cells[1].split("[,;]")) {
                        if (!t.trim().isEmpty()) {
                            transcripts.add(t.trim());
                        }
                    }
                }
                double coverage = 0d;
                if (cells.length > 2 && !cells[2].trim().isEmpty()) {
                    try {
                        coverage = Double.parseDouble(cells[2].trim());
                    } catch (NumberFormatException exc) {
                        accumulatedErrors.add("Line " + lineNo + ": minimum read count '" + cells[2].trim() + "' of "
                                + symbol + " is not a number (0 used)");
                    }
                }
                rows.add(new LoadedGenePanelRow(symbol, transcripts, coverage));
            }
        } catch (IOException exc) {
            // Rows read before the failure are not returned.
            throw new CompletionException(exc, "Failed to read " + file.getAbsolutePath());
        }
        return rows;
    }

    /** Problems met by the last {@link #doImport()}. */
    public List<String> getAccumulatedErrors() {
        return accumulatedErrors;
    }
}
