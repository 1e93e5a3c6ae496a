/*
 * Builds the report shown after validating panel rows: a count of kept rows at the top, and below
 * it a scrollable text listing unreadable lines, symbols not found, duplicates, aliases with their
 * official symbols, and transcripts not found. Each section appears only when it has entries. All
 * of its data comes from a GenePanelValidationResult and the list of read errors.
 */
package bd.nexus.admin.panels;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The message shown after a panel list was validated: problems reading the file, symbols not
 * found, duplicates, aliases replaced by official symbols and transcripts not found. Rows listed
 * as not found or duplicate are left out of the panel.
 */
public class GenePanelValidationErrorMessage extends JPanel {

    public GenePanelValidationErrorMessage(GenePanelValidationResult result, List<String> readErrors) {
        super(new BorderLayout(0, 6));
        List<String> lines = new ArrayList<>();
        // Each section gets a heading followed by its entries indented by four spaces.
        if (!readErrors.isEmpty()) {
            lines.add("Lines that could not be read:");
            for (String e : readErrors) {
                lines.add("    " + e);
            }
        }
        List<SingleValidationResult> notFound = result.getNotFound();
        if (!notFound.isEmpty()) {
            lines.add("Genes or regions not found (left out):");
            for (SingleValidationResult r : notFound) {
                lines.add("    " + r.getSymbol());
            }
        }
        List<SingleValidationResult> duplicates = result.getDuplicates();
        if (!duplicates.isEmpty()) {
            lines.add("Duplicates (left out):");
            for (SingleValidationResult r : duplicates) {
                lines.add("    " + r.getSymbol());
            }
        }
        List<SingleValidationResult> aliases = result.getAliases();
        if (!aliases.isEmpty()) {
            lines.add("Aliases replaced by the official symbol:");
            for (SingleValidationResult r : aliases) {
                lines.add("    " + r.getSymbol() + " -> " + r.getActualSymbol());
            }
        }
        List<String> transcripts = new ArrayList<>();
        // Only valid results are listed here, so these rows are kept even though some of their
        // transcripts were not found.
        for (SingleValidationResult r : result.getResults()) {
            if (r.isValid() && !r.getMissingTranscripts().isEmpty()) {
                transcripts.add("    " + r.getActualSymbol() + ": " + String.join(", ", r.getMissingTranscripts()));
            }
        }
        if (!transcripts.isEmpty()) {
            lines.add("Transcripts not found in the gene (left out):");
            lines.addAll(transcripts);
        }
        int kept = result.getValids().size();
        // The count is the valid rows, not the input rows: 1 gives "1 gene or region loaded.", and
        // 3 gives "3 genes or regions loaded."
        add(new JLabel(kept + " gene" + (kept == 1 ? "" : "s") + " or region" + (kept == 1 ? "" : "s") + " loaded."),
                BorderLayout.NORTH);
        JTextArea text = new JTextArea(String.join("\n", lines));
        text.setEditable(false);
        // Puts the caret at the start so the view opens at the top of the text.
        text.setCaretPosition(0);
        JScrollPane scroll = new JScrollPane(text);
        // The height grows by 16 per line from 40, up to 300: 5 lines give 120, and 20 lines would
        // give 360, so they are capped at 300.
        scroll.setPreferredSize(new Dimension(420, Math.min(300, 40 + 16 * lines.size())));
        add(scroll, BorderLayout.CENTER);
    }
}
