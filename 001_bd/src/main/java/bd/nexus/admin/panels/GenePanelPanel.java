/*
 * Edits the gene panels of one sample type in Swing. The left list shows the panel names, and the
 * right table shows the selected panel's rows through a GenePanelRegionTableModel. The editor
 * works on its own list of panels, built with makeCopy from the sample type, and every change is
 * handed back through commit as a newly built list. Table changes reach commit through the model's
 * listener, except while the loading flag is set during a refill. New or changed symbols are
 * checked by an AdminGenePanelValidator on a background worker, and only the valid rows it returns
 * enter the table. populate must run before showSampleType, because the latter uses the list and
 * table it creates.
 */
package bd.nexus.admin.panels;

import bd.domainentities.core.SimpleOrganismInfo;
import bd.nexus.admin.SampleTypeModel;
import bd.uiutil.BdProgresslessWorker;
import bd.uiutil.UIResources;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.nexus.ui.ProgressMonitor;

import net.miginfocom.swing.MigLayout;

/**
 * Admin editor of a sample type's gene panels: the panels on the left (add, remove, rename), the
 * selected panel's genes and regions on the right. Genes are added by symbol or from a file and
 * validated against the sample type's organism build; label and minimum read count are edited in
 * the table. Every change goes to the sample type model (saved with the sample type).
 */
public class GenePanelPanel extends JPanel {
    /**
     * Editing needs this flag and a non-null sample type together; without both, every edit button
     * stays disabled and the table cells are read-only.
     */
    private final boolean isAdmin;

    private SampleTypeModel sampleType;
    /**
     * The editor's working panels: index i here is index i in panelNames and in panelList, so each
     * add, remove or rename changes both lists at the same index.
     */
    private final List<GenePanel> panels = new ArrayList<>();

    private final DefaultListModel<String> panelNames = new DefaultListModel<>();
    private JList<String> panelList;
    private final GenePanelRegionTableModel tableModel = new GenePanelRegionTableModel();
    private JTable table;
    private JLabel statusLabel;

    private JButton addPanelButton;
    private JButton removePanelButton;
    private JButton renamePanelButton;
    private JButton addGenesButton;
    private JButton importButton;
    private JButton removeGenesButton;
    private JButton revalidateButton;

    /** Set while the table is filled from a panel, so that does not count as an edit. */
    private boolean loading;

    public GenePanelPanel(boolean isAdmin) {
        this.isAdmin = isAdmin;
    }

    /**
     * Builds the components (once).
     */
    public void populate() {
        // Two columns (a fixed 200-pixel panel list and a growing table) and three rows (the
        // button bars, the growing lists and the status line).
        setLayout(new MigLayout("fill, insets 4", "[200!][grow, fill]", "[][grow, fill][]"));

        panelList = new JList<>(panelNames);
        panelList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Acts only on the final event of a selection change, so dragging through the list loads
        // the table once rather than for each row passed.
        panelList.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                showSelectedPanel();
            }
        });

        table = new JTable(tableModel);
        // With sorting on, view row indexes differ from model indexes, so every lookup below
        // converts before touching the model.
        table.setAutoCreateRowSorter(true);
        table.getSelectionModel().addListSelectionListener(e -> checkButtons());
        // Any model change that is not a refill counts as an edit: added, removed or replaced rows
        // and label or min-read edits all reach panelEdited and so the sample type.
        tableModel.addTableModelListener(e -> {
            if (!loading) {
                panelEdited();
            }
        });
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int viewRow = table.rowAtPoint(e.getPoint());
                int viewCol = table.columnAtPoint(e.getPoint());
                // The model never lets the symbol cell be edited, so a double-click on that column
                // is the only way to change a symbol. The column is converted too, because columns
                // can be moved in the view.
                if (e.getClickCount() == 2 && viewRow >= 0 && isEditable()
                        && table.convertColumnIndexToModel(viewCol) == GenePanelRegionTableModel.SYMBOL) {
                    changeSymbol(table.convertRowIndexToModel(viewRow));
                }
            }
        });

        addPanelButton = new JButton(UIResources.plusIcon);
        addPanelButton.setToolTipText("Add a panel");
        addPanelButton.addActionListener(e -> addPanel());
        removePanelButton = new JButton(UIResources.minusIcon);
        removePanelButton.setToolTipText("Remove the selected panel");
        removePanelButton.addActionListener(e -> removePanel());
        renamePanelButton = new JButton(UIResources.editIcon);
        renamePanelButton.setToolTipText("Rename the selected panel");
        renamePanelButton.addActionListener(e -> renamePanel());

        addGenesButton = new JButton(UIResources.plusIcon);
        addGenesButton.setToolTipText("Add genes or regions");
        addGenesButton.addActionListener(e -> addGenes());
        importButton = new JButton(UIResources.loadIcon("import.png"));
        importButton.setToolTipText("Add the genes or regions of a file (one per line: symbol or region, transcripts, min read)");
        importButton.addActionListener(e -> importGenes());
        removeGenesButton = new JButton(UIResources.minusIcon);
        removeGenesButton.setToolTipText("Remove the selected genes or regions");
        removeGenesButton.addActionListener(e -> removeGenes());
        revalidateButton = new JButton("Update Regions");
        revalidateButton.setToolTipText("Validate all genes again against the current gene data");
        revalidateButton.addActionListener(e -> revalidatePanel());

        statusLabel = new JLabel(" ");

        JPanel panelButtons = new JPanel(new MigLayout("insets 0"));
        panelButtons.add(new JLabel("Panels"));
        panelButtons.add(addPanelButton);
        panelButtons.add(removePanelButton);
        panelButtons.add(renamePanelButton);
        JPanel geneButtons = new JPanel(new MigLayout("insets 0"));
        geneButtons.add(new JLabel("Genes and Regions"));
        geneButtons.add(addGenesButton);
        geneButtons.add(importButton);
        geneButtons.add(removeGenesButton);
        geneButtons.add(revalidateButton);

        add(panelButtons);
        add(geneButtons, "wrap");
        add(new JScrollPane(panelList), "grow");
        add(new JScrollPane(table), "grow, wrap");
        add(statusLabel, "span 2");
        // Runs once with no sample type yet, so every edit button starts disabled.
        checkButtons();
    }

    /**
     * Shows the panels of the sample type.
     */
    public void showSampleType(SampleTypeModel st) {
        // The selected panel is captured before panels is cleared. It is kept only when the same
        // model object is shown again: with A, B, C and B selected, reshowing that model reselects
        // B by name, while another model selects index 0, or -1 when it has no panels.
        GenePanel shown = st == sampleType ? selectedPanel() : null;
        this.sampleType = st;
        panels.clear();
        if (st != null) {
            for (GenePanel p : st.getGenePanels()) {
                // Works on copies, so changes reach the sample type only through commit.
                panels.add(p.makeCopy());
            }
        }
        panelNames.clear();
        for (GenePanel p : panels) {
            panelNames.addElement(p.getBaseName());
        }
        tableModel.setEditable(isEditable());
        int select = panels.isEmpty() ? -1 : 0;
        for (int i = 0; shown != null && i < panels.size(); i++) {
            if (panels.get(i).getBaseName().equals(shown.getBaseName())) {
                select = i;
            }
        }
        // showSelectedPanel is also called directly, so the table is refilled even when the index
        // does not change and no selection event fires.
        panelList.setSelectedIndex(select);
        showSelectedPanel();
    }

    private boolean isEditable() {
        return isAdmin && sampleType != null;
    }

    private GenePanel selectedPanel() {
        int i = panelList.getSelectedIndex();
        return i < 0 ? null : panels.get(i);
    }

    private void showSelectedPanel() {
        GenePanel p = selectedPanel();
        // The flag keeps the change event fired by setRows away from panelEdited. The finally
        // block clears it even if setRows throws; otherwise later edits would stop being
        // committed.
        loading = true;
        try {
            tableModel.setRows(p == null ? Collections.emptyList() : p.getRows());
        } finally {
            loading = false;
        }
        updateStatus();
        checkButtons();
    }

    private void updateStatus() {
        GenePanel p = selectedPanel();
        if (p == null) {
            statusLabel.setText(" ");
        } else {
            // For example: "12 genes or regions", with the Update Regions hint added when the
            // panel reports its regions as not synced.
            statusLabel.setText(p.size() + " genes or regions"
                    + (p.isRegionsSynced() ? "" : ". Some regions are not validated against the current gene data: use Update Regions."));
        }
    }

    private void checkButtons() {
        boolean editable = isEditable();
        boolean hasPanel = selectedPanel() != null;
        addPanelButton.setEnabled(editable);
        removePanelButton.setEnabled(editable && hasPanel);
        renamePanelButton.setEnabled(editable && hasPanel);
        addGenesButton.setEnabled(editable && hasPanel);
        importButton.setEnabled(editable && hasPanel);
        // Removing genes needs selected rows, and Update Regions needs at least one row to
        // validate.
        removeGenesButton.setEnabled(editable && hasPanel && table.getSelectedRowCount() > 0);
        revalidateButton.setEnabled(editable && hasPanel && tableModel.getRowCount() > 0);
    }

    /** Takes the table's rows into the selected panel and hands all panels to the sample type. */
    private void panelEdited() {
        int i = panelList.getSelectedIndex();
        if (i < 0) {
            return;
        }
        // The panel object is replaced by a new one holding only the base name and the table's
        // current rows.
        GenePanel edited = new GenePanel(panels.get(i).getBaseName());
        edited.setRows(tableModel.getRowsRaw());
        panels.set(i, edited);
        commit();
        updateStatus();
        checkButtons();
    }

    private void commit() {
        // The sample type receives a new list of makeCopy results, not the editor's own list,
        // which keeps changing as the user edits.
        List<GenePanel> copy = new ArrayList<>();
        for (GenePanel p : panels) {
            copy.add(p.makeCopy());
        }
        // sampleType is non-null here because every caller can only be reached while isEditable
        // holds.
        sampleType.setGenePanels(copy);
    }

    /** A new panel name, or null (after telling why) when the name cannot be used. */
    private String askPanelName(String title, String initial, String current) {
        // Cancel returns null without an error message.
        String name = (String) JOptionPane.showInputDialog(this, "Panel name:", title, JOptionPane.PLAIN_MESSAGE, null, null, initial);
        if (name == null) {
            return null;
        }
        name = name.trim();
        String problem = null;
        // The text "New Panel" is rejected just like a blank name.
        if (name.isEmpty() || "New Panel".equals(name)) {
            problem = "Please enter a panel name.";
        } else if (GenePanel.getSpecialPanelNames().contains(name)) {
            problem = name + " is a reserved panel name.";
        } else {
            for (GenePanel p : panels) {
                // Names are compared ignoring case, but the panel being renamed is skipped by its
                // exact name. For example, renaming "Cardio" to "CARDIO" passes, while adding
                // "cardio" next to "Cardio" is rejected.
                if (p.getBaseName().equalsIgnoreCase(name) && !p.getBaseName().equals(current)) {
                    problem = "A panel named " + p.getBaseName() + " already exists.";
                }
            }
        }
        if (problem != null) {
            JOptionPane.showMessageDialog(this, problem, title, JOptionPane.ERROR_MESSAGE);
            return null;
        }
        return name;
    }

    private void addPanel() {
        // With current null, any match that ignores case counts as a clash.
        String name = askPanelName("Add Panel", "", null);
        if (name != null) {
            panels.add(new GenePanel(name));
            panelNames.addElement(name);
            // The new, empty panel is committed before it is selected, and the selection listener
            // then shows its empty table.
            commit();
            panelList.setSelectedIndex(panels.size() - 1);
        }
    }

    private void removePanel() {
        int i = panelList.getSelectedIndex();
        if (i >= 0 && JOptionPane.showConfirmDialog(this, "Remove the panel " + panels.get(i).getBaseName() + "?",
                "Remove Panel", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
            panels.remove(i);
            panelNames.remove(i);
            commit();
            // The selection stays at the same index, or moves to the new last index. When the only
            // panel is removed, min(0, -1) gives -1 and clears the selection.
            panelList.setSelectedIndex(Math.min(i, panels.size() - 1));
            showSelectedPanel();
        }
    }

    private void renamePanel() {
        int i = panelList.getSelectedIndex();
        if (i < 0) {
            return;
        }
        GenePanel old = panels.get(i);
        String name = askPanelName("Rename Panel", old.getBaseName(), old.getBaseName());
        // An unchanged name does nothing; a change of case only is still a rename.
        if (name != null && !name.equals(old.getBaseName())) {
            GenePanel renamed = old.makeCopy();
            renamed.setBaseName(name);
            panels.set(i, renamed);
            panelNames.set(i, name);
            commit();
        }
    }

    private void addGenes() {
        JTextArea input = new JTextArea(8, 30);
        int choice = JOptionPane.showConfirmDialog(this,
                new Object[]{"Gene symbols or regions (chr1:1000-2000), separated by spaces, commas or lines:", new JScrollPane(input)},
                "Add Genes or Regions", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (choice == JOptionPane.OK_OPTION) {
            List<LoadedGenePanelRow> rows = new ArrayList<>();
            // Splits on runs of whitespace, commas and semicolons. "BRCA1, TP53;chr1:1000-2000"
            // gives three rows. A leading separator yields an empty first token, which is skipped.
            for (String s : input.getText().split("[\\s,;]+")) {
                if (!s.isEmpty()) {
                    rows.add(new LoadedGenePanelRow(s, Collections.emptyList(), 0d));
                }
            }
            if (!rows.isEmpty()) {
                // An index of -1 means the valid rows are appended rather than replacing a row.
                validateAndAdd(rows, Collections.emptyList(), -1);
            }
        }
    }

    private void importGenes() {
        GenePanelFileImporter importer = new GenePanelFileImporter();
        File file = importer.chooseFile(this);
        if (file != null) {
            List<LoadedGenePanelRow> rows = importer.doImport();
            // Read errors are passed on so the message lists the unreadable lines, even when no
            // rows were read.
            validateAndAdd(rows, importer.getAccumulatedErrors(), -1);
        }
    }

    private void removeGenes() {
        int[] viewRows = table.getSelectedRows();
        int[] modelRows = new int[viewRows.length];
        for (int i = 0; i < viewRows.length; i++) {
            modelRows[i] = table.convertRowIndexToModel(viewRows[i]);
        }
        // The model fires a change, so the removal is committed through panelEdited.
        tableModel.removeRows(modelRows);
    }

    /** Replaces the symbol of a row, validated like a new one. */
    private void changeSymbol(int modelRow) {
        LoadedGenePanelRow row = tableModel.getRow(modelRow);
        String symbol = (String) JOptionPane.showInputDialog(this, "Gene symbol or region:", "Change Gene or Region",
                JOptionPane.PLAIN_MESSAGE, null, null, row.getSymbol());
        if (symbol != null && !symbol.trim().isEmpty() && !symbol.trim().equals(row.getSymbol())) {
            // The label follows the new symbol only if it equalled the old one. A row labelled and
            // named BRCA1 changed to BRCA2 gets the label BRCA2, while a custom label stays. The
            // region is nulled and the lists emptied so validation fills them again; the min read
            // carries over.
            LoadedGenePanelRow changed = new LoadedGenePanelRow(row.getLabel().equals(row.getSymbol()) ? symbol.trim() : row.getLabel(),
                    symbol.trim(), null, Collections.emptyList(), Collections.emptyList(), row.getCoverageThreshold());
            // The validated rows go in place of this model row.
            validateAndAdd(Collections.singletonList(changed), Collections.emptyList(), modelRow);
        }
    }

    private OrganismInfo organism() {
        // Built from the sample type's organism, build and chrM setting; it is called inside the
        // worker's build step.
        return SimpleOrganismInfo.getOrganismInfo(sampleType.getOrganism(), sampleType.getBuild(), sampleType.getIncludeChrM());
    }

    /**
     * Validates the rows against the organism in the background, tells about what was not kept,
     * then adds the valid rows (or puts them in place of the row at replaceIndex, if not -1).
     */
    private void validateAndAdd(List<LoadedGenePanelRow> input, List<String> readErrors, int replaceIndex) {
        final ProgressMonitor prog = new ProgressMonitor(SwingUtilities.getWindowAncestor(this), "Validating genes and regions", "",
                0, input.size());
        final AdminGenePanelValidator validator = new AdminGenePanelValidator();
        validator.setSampleType(sampleType);
        // For a replacement, the validator is told the symbol of the row being replaced; for
        // additions this is null.
        validator.setEditingName(replaceIndex < 0 ? null : tableModel.getRow(replaceIndex).getSymbol());
        // The panel is captured now so results can be dropped if the user picks another panel
        // while validation runs.
        final GenePanel target = selectedPanel();
        new BdProgresslessWorker<GenePanelValidationResult>() {
            @Override
            protected GenePanelValidationResult build() {
                return validator.validate(input, organism(), tableModel, prog);
            }

            @Override
            protected void use(GenePanelValidationResult result) {
                prog.close();
                // The message is shown when any row failed, lost transcripts, was an alias, or the
                // file had unreadable lines.
                if (!result.allValid() || !result.getAliases().isEmpty() || !readErrors.isEmpty()) {
                    JOptionPane.showMessageDialog(GenePanelPanel.this, new GenePanelValidationErrorMessage(result, readErrors),
                            "Gene Panel Validation", JOptionPane.INFORMATION_MESSAGE);
                }
                // The message is still shown, but rows are not added to a panel that is no longer
                // selected.
                if (target != selectedPanel()) {
                    return;
                }
                List<LoadedGenePanelRow> valid = result.getValids();
                if (replaceIndex >= 0) {
                    // If nothing validated, the old row stays unchanged. Otherwise one symbol may
                    // become several rows, one per matched region.
                    if (!valid.isEmpty()) {
                        tableModel.replaceRow(replaceIndex, valid);
                    }
                } else {
                    // addRows fires an insert event, which commits through panelEdited.
                    tableModel.addRows(valid);
                }
            }

            @Override
            protected void failed(RuntimeException rte) {
                // The progress dialog is closed on failure too; nothing is added.
                prog.close();
            }
        }.start();
    }

    /** Validates all rows of the selected panel again, so their regions follow the current gene data. */
    private void revalidatePanel() {
        // The target is non-null because the button is enabled only while a panel is selected.
        final GenePanel target = selectedPanel();
        final ProgressMonitor prog = new ProgressMonitor(SwingUtilities.getWindowAncestor(this), "Updating " + target.getBaseName(), "",
                0, target.size());
        new BdProgresslessWorker<GenePanelValidationResult>() {
            @Override
            protected GenePanelValidationResult build() {
                return revalidate(sampleType, target, organism(), prog);
            }

            @Override
            protected void use(GenePanelValidationResult result) {
                prog.close();
                if (!result.allValid() || !result.getAliases().isEmpty()) {
                    JOptionPane.showMessageDialog(GenePanelPanel.this, new GenePanelValidationErrorMessage(result, Collections.emptyList()),
                            "Update Regions of " + target.getBaseName(), JOptionPane.INFORMATION_MESSAGE);
                }
                if (target == selectedPanel()) {
                    // This runs outside the loading flag, so the refill counts as an edit and the
                    // updated rows are committed.
                    tableModel.setRows(result.getValids());
                }
            }

            @Override
            protected void failed(RuntimeException rte) {
                prog.close();
            }
        }.start();
    }

    /**
     * Validates the panel's rows again against the organism (the sample type's build); the result's
     * valid rows are the panel's updated rows.
     */
    static GenePanelValidationResult revalidate(SampleTypeModel st, GenePanel panel, OrganismInfo organism, ProgressMonitor prog) {
        AdminGenePanelValidator validator = new AdminGenePanelValidator();
        validator.setSampleType(st);
        // The validator receives a new list of the panel's rows, not the panel's own list.
        return validator.revalidate(new ArrayList<>(panel.getRows()), organism, prog);
    }
}
