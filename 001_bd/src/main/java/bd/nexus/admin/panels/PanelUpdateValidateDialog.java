/*
 * Lists, for each sample type, the gene panels gathered in a PanelUpdateData, and on Update
 * rebuilds each listed panel from a new validation and saves the sample types. The constructor
 * fills a read-only table from the data map in its insertion order. The Update button disposes the
 * dialog and then calls updateAll. In updateAll, build() computes the new panel lists and fills a
 * report of dropped symbols, and use() stores and saves the lists and then shows that report, so
 * use() depends on build() having run first.
 */
package bd.nexus.admin.panels;

import bd.domainentities.core.SimpleOrganismInfo;
import bd.nexus.admin.SampleTypeModel;
import bd.uiutil.BdProgresslessWorker;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import legacy.bd.cgh.model.OrganismInfo;

/**
 * Tells the administrator which sample type gene panels no longer match the current gene data
 * (after a gene data update) and, on request, validates their genes again and saves the sample
 * types with the updated regions.
 */
public class PanelUpdateValidateDialog extends JDialog {

    /** The out-of-sync panels, by sample type. */
    public static class PanelUpdateData {
        /**
         * LinkedHashMap keeps sample types in the order of their first add call, and the table
         * rows and the saving follow that order.
         */
        private final Map<SampleTypeModel, List<GenePanel>> panels = new LinkedHashMap<>();

        public void add(SampleTypeModel sampleType, GenePanel panel) {
            // The list is created with the first panel of a sample type; adding the same panel
            // twice lists it twice in the table.
            panels.computeIfAbsent(sampleType, st -> new ArrayList<>()).add(panel);
        }

        public boolean isEmpty() {
            return panels.isEmpty();
        }

        /**
         * Package-private, and it returns the live map rather than a copy.
         */
        Map<SampleTypeModel, List<GenePanel>> getPanels() {
            return panels;
        }
    }

    private final PanelUpdateData data;

    private PanelUpdateValidateDialog(Component parent, PanelUpdateData data) {
        // The owner is the parent's window, or else the parent itself when it is a Window, or else
        // null.
        super(SwingUtilities.getWindowAncestor(parent) != null ? SwingUtilities.getWindowAncestor(parent)
                : (parent instanceof java.awt.Window ? (java.awt.Window) parent : null), "Gene Panels Out of Date");
        this.data = data;
        // Because the dialog is modal, setVisible in showDialog does not return until the dialog
        // is disposed.
        setModal(true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        // The override makes every cell of the table read-only.
        DefaultTableModel model = new DefaultTableModel(new Object[]{"Sample Type", "Panel", "Genes and Regions"}, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        for (Map.Entry<SampleTypeModel, List<GenePanel>> e : data.getPanels().entrySet()) {
            for (GenePanel p : e.getValue()) {
                // The third column holds the panel's size(), not the rows themselves.
                model.addRow(new Object[]{e.getKey().getLabel(), p.getBaseName(), p.size()});
            }
        }
        JTable table = new JTable(model);
        JScrollPane scroll = new JScrollPane(table);
        scroll.setPreferredSize(new Dimension(480, 200));

        JLabel message = new JLabel("<html>The regions of these gene panels do not match the current gene data any more.<br>"
                + "Update validates their genes again and saves the sample types with the new regions.</html>");
        message.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

        JButton update = new JButton("Update");
        update.addActionListener(e -> {
            // The dialog is closed first, and the update's report dialog is then shown over parent
            // rather than over this disposed dialog.
            dispose();
            updateAll(parent);
        });
        JButton later = new JButton("Later");
        later.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(update);
        buttons.add(later);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(message, BorderLayout.NORTH);
        getContentPane().add(scroll, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(update);
        pack();
        setLocationRelativeTo(parent);
    }

    /**
     * Shows the out-of-sync panels and lets the administrator update them.
     */
    public static void showDialog(Component parent, PanelUpdateData data) {
        new PanelUpdateValidateDialog(parent, data).setVisible(true);
    }

    /**
     * Validates the panels again in the background, puts the updated panels into their sample
     * types and saves those, then reports the genes that could not be kept.
     */
    private void updateAll(Component parent) {
        new BdProgresslessWorker<Map<SampleTypeModel, List<GenePanel>>>() {
            // Filled by build() and read by use(), and it belongs to this single worker run.
            private final List<String> report = new ArrayList<>();

            @Override
            protected Map<SampleTypeModel, List<GenePanel>> build() {
                Map<SampleTypeModel, List<GenePanel>> updated = new LinkedHashMap<>();
                for (Map.Entry<SampleTypeModel, List<GenePanel>> e : data.getPanels().entrySet()) {
                    SampleTypeModel st = e.getKey();
                    // The revalidation gets the organism info for the sample type's organism,
                    // build and chrM setting.
                    OrganismInfo organism = SimpleOrganismInfo.getOrganismInfo(st.getOrganism(), st.getBuild(), st.getIncludeChrM());
                    List<GenePanel> result = new ArrayList<>();
                    // The loop walks the sample type's current panel list, not the data list, so
                    // the saved list keeps its order. A panel that is in the data but no longer in
                    // the sample type is skipped.
                    for (GenePanel p : st.getGenePanels()) {
                        // Listed panels are replaced, and all others are kept as the same objects.
                        if (e.getValue().contains(p)) {
                            GenePanelValidationResult validation = GenePanelPanel.revalidate(st, p, organism, null);
                            // Only the base name and the valid rows are carried into the new
                            // panel.
                            GenePanel fresh = new GenePanel(p.getBaseName());
                            fresh.setRows(validation.getValids());
                            result.add(fresh);
                            List<String> dropped = new ArrayList<>();
                            // For example, a panel "P" of sample type "S" whose symbols A and C
                            // are not found adds the line "S / P: A, C".
                            for (SingleValidationResult r : validation.getNotFound()) {
                                dropped.add(r.getSymbol());
                            }
                            if (!dropped.isEmpty()) {
                                report.add(st.getLabel() + " / " + p.getBaseName() + ": " + String.join(", ", dropped));
                            }
                        } else {
                            result.add(p);
                        }
                    }
                    // Every sample type in the data gets an entry, even when none of its current
                    // panels matched.
                    updated.put(st, result);
                }
                return updated;
            }

            @Override
            protected void use(Map<SampleTypeModel, List<GenePanel>> updated) {
                for (Map.Entry<SampleTypeModel, List<GenePanel>> e : updated.entrySet()) {
                    // The panels are set before save(), so the saved sample type holds the rebuilt
                    // panels.
                    e.getKey().setGenePanels(e.getValue());
                    e.getKey().save();
                }
                if (!report.isEmpty()) {
                    // The lines are sorted, which orders them by sample type label and then by
                    // panel name.
                    Collections.sort(report);
                    JOptionPane.showMessageDialog(parent, "These genes are not in the current gene data and were removed:\n"
                            + String.join("\n", report), "Gene Panels Updated", JOptionPane.WARNING_MESSAGE);
                }
            }
        }.start();
    }
}
