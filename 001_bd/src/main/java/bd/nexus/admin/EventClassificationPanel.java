/*
 * Shows a sample type's event classifications in a two-column table (name and color) with add,
 * remove and edit buttons and drag reordering, above a combo box that picks an automated
 * pre-classification rule and a checkbox for classifying on manual edits. setSampleType registers
 * modelListener on the SampleTypeModel and fills both parts; each sampleTypeChanged call re-runs
 * populate, which copies the model's classification array that the table model reads. Remove and
 * edit first run a background count of samples that reference each selected classification and of
 * staged samples of the type, with editing switched off while it runs; remove is refused when
 * anything is in use, and edit hands the counts to the dialog. setSampleType must be called with a
 * non-null model before the buttons, listeners or reorder act, because they dereference
 * sampleType.
 */
package bd.nexus.admin;

import bd.domainentities.core.CNEventClassificationModel;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.SampleQuery;
import bd.domainentities.core.StagableEntity$;
import bd.nexus.view.TableRowTransferHandler;
import bd.uiutil.BdProgresslessWorker;
import bd.uiutil.ColorCellRenderer;
import bd.uiutil.UIResources;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import net.miginfocom.swing.MigLayout;

import scala.Option;

public class EventClassificationPanel extends JPanel {
    public static final ImageIcon plusIcon = UIResources.loadIcon("plus.png");
    public static final ImageIcon minusIcon = UIResources.loadIcon("minus.png");
    public static final ImageIcon editIcon = UIResources.loadIcon("edit.png");

    /**
     * Gates the remove and edit buttons in the selection listener, the classify-on-edit checkbox
     * and reorder; it is written only by setEditable.
     */
    boolean editingEnabled;

    private Window parent;

    /**
     * Snapshot of the sample type's classifications, refreshed by populate; table rows index
     * straight into it, and those row numbers are passed back to the sample type's index-based
     * mutators, so the two must stay in step.
     */
    private CNEventClassificationModel[] allClassifications;

    private ClassificationTableModel tableModel;
    JTable table;

    private SampleTypeModel sampleType;

    /**
     * Turns all three buttons on or off without looking at the selection; the remove and edit
     * handlers return early when no row is selected.
     */
    public void setEditable(boolean value) {
        editingEnabled = value;

        add.setEnabled(value);
        edit.setEnabled(value);
        remove.setEnabled(value);

        table.setDragEnabled(value);

        // The checkbox also needs a real rule selected, so it is recomputed here instead of being
        // set to value.
        attemptClassifyEdits.setEnabled(shouldEnableClassifyEdits());
    }

    public void setClassificationRuleEditable(boolean value)
    {
        classificationRule.setEnabled(value);
    }

    /**
     * Returns a view row index, or -1 when nothing is selected.
     */
    public int getCurrentSelection() {
        return table.getSelectedRow();
    }

    EventClassificationPanel(Window parent) {
        this.parent = parent;
        this.allClassifications = new CNEventClassificationModel[0];

        initComponents();
    }

    final JButton add = new JButton(plusIcon);
    final JButton remove = new JButton(minusIcon);
    final JButton edit = new JButton(editIcon);

    private DefaultComboBoxModel<RuleOption> ruleModel = new DefaultComboBoxModel<>();
    private final JComboBox<RuleOption> classificationRule = new JComboBox<>(ruleModel);

    private final JCheckBox attemptClassifyEdits = new JCheckBox("Enable Automated Pre-classification on manual edits");

    private JLabel classificationRuleLabel;
    /**
     * Last rule list copied from the sample type; modelListener compares it with the model's
     * current list to notice rule edits.
     */
    List<SampleTypeModel.Rule> rules = new ArrayList<>();;

    /**
     * Result of the background usage check: per-classification reference counts plus the number of
     * staged samples of the type.
     */
    static class ClassificationUsage {
        final LinkedHashMap<String, Integer> refCounts;
        final int staged;

        /**
         * classes and counts are parallel arrays; the loop runs over counts.length, so classes
         * needs at least that many entries, and a repeated name keeps only its last count. The
         * LinkedHashMap keeps the selection order for the message table.
         */
        private ClassificationUsage(String[] classes, int[] counts, int staged) {
            this.staged = staged;
            refCounts = new LinkedHashMap<>();
            for (int i = 0; i < counts.length; i++) {
                refCounts.put(classes[i], counts[i]);
            }
        }

        /**
         * In use if any classification has a referencing sample or any sample of the type is
         * staged; e.g. counts {0, 0} with staged 1 gives true.
         */
        boolean isAnyInUse() {
            boolean anyRefs = refCounts.values().stream().anyMatch(x -> x > 0);
            return anyRefs || staged > 0;
        }
    }

    /**
     * Counts samples of the type whose staged-by attribute matches "*"; the query runs
     * synchronously, which is why it is only called from the worker's build.
     */
    private int countStagedSamplesOfType(SampleTypeModel st) {
        SampleQuery query = new SampleQuery();
        query.setSampleType(st.getLabel());
        query.addSampleAttributes(query.singleEntryMap(StagableEntity$.MODULE$.STAGED_BY(), "*"));
        return query.invoke().size();
    }

    /**
     * Disables editing, then in a BdProgresslessWorker runs one reference query per classification
     * plus the staged count. use runs the continuation and re-enables editing; failed re-enables
     * without calling the continuation, so the requested action just does not happen. The label is
     * read before start so build does not need it from the UI side.
     */
    private void checkClassificationsInUse(String[] classifications, Consumer<ClassificationUsage> continuation) {
        String sampleTypeName = sampleType.getLabel();
        setEditable(false);
        new BdProgresslessWorker<ClassificationUsage>() {
            @Override
            protected ClassificationUsage build() {
                int[] counts = new int[classifications.length];
                for (int i = 0; i < classifications.length; i++) {
                    int count = NexusUser.user().domainQueryClient().retrieveSampleHavingClassification(classifications[i], Option.apply(sampleTypeName)).size();
                    counts[i] = count;
                }

                int staged = countStagedSamplesOfType(sampleType);

                return new ClassificationUsage(classifications, counts, staged);
            }

            @Override
            protected void use(ClassificationUsage usage) {
                // The continuation runs before editing is switched back on, so the buttons stay
                // disabled while it executes.
                continuation.accept(usage);
                setEditable(true);
            }

            @Override
            protected void failed(RuntimeException e) {
                setEditable(true);
            }
        }.start();
    }

    /**
     * Builds an HTML error body for the message dialog; the div width makes the label wrap at
     * roughly 350 pixels.
     */
    private String classificationCheckMessage(Map<String, Integer> inUseCounts, int stagedCount) {
        StringBuilder message = new StringBuilder();
        message.append("<html><div width='350'>"); // Set [rough] wrap width

        message.append("<p>Unable to delete classifications.</p>");

        // refCounts holds every checked classification, including those with zero references, so
        // each selected classification is listed with its count.
        if (inUseCounts.isEmpty() == false) {
            message.append("Event classifications are referenced by samples and cannot be edited or removed:");
            message.append("<table>");
            message.append("<tr><th>Classification</th><th>Samples</th></tr>");
            for (Map.Entry<String, Integer> entry : inUseCounts.entrySet()) {
                String classLabel = entry.getKey();
                int useCount = entry.getValue();
                message.append("<tr><td>");
                message.append(classLabel);
                message.append("</td><td>");
                message.append(useCount);
                message.append("</td></tr>");
            }
            message.append("</table>");
        }

        if (stagedCount > 0) {
            message.append("<p>Samples of this type are currently being processed or edited. (");
            message.append(stagedCount);
            message.append(")</p>");
        }

        message.append("</div></html>");

        return message.toString();
    }

    /**
     * Builds the layout: rule label, combo and checkbox on one row, the table spanning below, then
     * the three buttons on one row, and wires every button and the reorder handler.
     */
    private void initComponents() {
        final JPanel content = new JPanel();

        content.setLayout(new MigLayout("fill", "", ""));

        content.add(classificationRuleLabel = new JLabel("Automated Pre-classification:"), "align left");
        attemptClassifyEdits.addActionListener(enableAutoClassListener);
        classificationRule.setRenderer(new RuleOptionRenderer());
        content.add(classificationRule, "align left, width 200::");
        content.add(attemptClassifyEdits, "align left, wrap");

        // Both start disabled; updateRules and shouldEnableClassifyEdits turn them on once a
        // sample type with rules is set.
        classificationRule.setEnabled(false);
        attemptClassifyEdits.setEnabled(false);

        setLayout(new BorderLayout());
        add(content, BorderLayout.CENTER);

        tableModel = new ClassificationTableModel();
        table = new JTable(tableModel);

        // A very large preferred viewport makes the scroll pane ask for as much room as the "grow"
        // constraint can give it.
        table.setPreferredScrollableViewportSize(new Dimension(10000, 10000));
        table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        // remove and edit are enabled only while editing is on and a row is selected.
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent listSelectionEvent) {
                int row = table.getSelectedRow();
                boolean enable = editingEnabled && row >= 0;
                remove.setEnabled(enable);
                edit.setEnabled(enable);
            }
        });
        content.add(new JScrollPane(table), "grow, wrap, span");

        int width = 160;
        // Column reordering is off, so view column 0 is always the name column that the remove and
        // edit handlers read.
        table.getTableHeader().setReorderingAllowed(false);
        // Looked up by header identifier, so this string must match the entry in
        // ClassificationTableModel.columns; the color column is fixed at 160 pixels.
        TableColumn tc = table.getColumn("Color");
        tc.setMinWidth(width);
        tc.setPreferredWidth(width);
        tc.setMaxWidth(width);
        tc.setResizable(false);

        // getColumnClass returns Color for column 1, so this renderer paints that column.
        table.setDefaultRenderer(Color.class, new ColorCellRenderer(0));

        content.add(add, "split");
        content.add(remove, "split");
        content.add(edit);

        add.setToolTipText("Add an event classification");
        remove.setToolTipText("Remove the selected classifications");
        edit.setToolTipText("Edit the selected classification");

        remove.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                int[] rows = table.getSelectedRows();

                if (rows.length == 0) {
                    return;
                }

                // Sorted ascending so the removal loop can go from the highest index down and keep
                // lower indices valid; e.g. rows {3, 1} become {1, 3}, and row 3 is removed before
                // row 1.
                Arrays.sort(rows);

                String[] classifications = new String[rows.length];

                for (int i = 0; i < classifications.length; i++) {
                    classifications[i] = (String)table.getValueAt(rows[i], 0);
                }

                // The row numbers are captured now and used once the background check finishes.
                checkClassificationsInUse(classifications, usage -> {
                    if (usage.isAnyInUse()) {
                        String message = classificationCheckMessage(usage.refCounts, usage.staged);
                        JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(EventClassificationPanel.this), message, "Modify Classifications", JOptionPane.ERROR_MESSAGE);
                    } else {
                        // After deletion the selection goes to the first removed index, clamped to
                        // the last row; e.g. 5 rows with {3, 4} removed leaves 3 rows and selects
                        // min(3, 2) = 2. An emptied table gives -1 and no selection.
                        int selectionIndex = rows[0]; // first one
                        for (int i = rows.length - 1; i >= 0; i--)
                            tableModel.removeRow(rows[i]);
                        // Keep selection in a sane place
                        selectionIndex = Math.min(selectionIndex, table.getRowCount()-1);
                        if (selectionIndex >= 0)
                            table.setRowSelectionInterval(selectionIndex, selectionIndex);
                    }
                });
            }
        });

        edit.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                int row = table.getSelectedRow();

                if (row < 0) {
                    return;
                }

                String classificationName = (String)table.getValueAt(row, 0);

                checkClassificationsInUse(new String[] { classificationName }, usage -> {
                    // The map value is unboxed into the int parameter; the key is the name just
                    // read, so it is present in usage.refCounts.
                    EventClassificationPanel.this.tableModel.editClassification(row, usage.refCounts.get(classificationName), usage.staged);
                });
            }
        });

        add.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                // addClassification returns true only when the dialog was confirmed, and new
                // entries are appended, so the new row is the last one.
                if(tableModel.addClassification()) {
                    int row = tableModel.getRowCount() - 1;
                    table.setRowSelectionInterval(row,row);
                }
            }
        });

        // Drops from the transfer handler are passed to the panel's reorder, which moves the entry
        // in the sample type itself.
        reorder = new TableRowTransferHandler(table) {
            @Override
            public void reorder(TableModel model, int fromIndex, int toIndex) {
                EventClassificationPanel.this.reorder(model, fromIndex, toIndex);
            }
        };
    }

    /**
     * Combo box entry that is either a real rule or the "None" choice; it can write itself into a
     * SampleTypeModel and check whether the model's selected rule matches it.
     */
    private static abstract class RuleOption {
        abstract String getName();

        abstract void setToSampleType(SampleTypeModel stm);

        abstract boolean sampleTypeSelectionMatchesRule(SampleTypeModel stm);
    }
    private static class DtRuleOption extends RuleOption {
        private final SampleTypeModel.Rule rule;

        @Override
        String getName() {
            return rule.getRuleName();
        }

        @Override
        void setToSampleType(SampleTypeModel stm) {
            stm.setSelectedRule(rule);
        }

        @Override
        boolean sampleTypeSelectionMatchesRule(SampleTypeModel stm) {
            // Matches by equals, while updateRules picks the initial combo entry by identity.
            return getRule().equals(stm.getSelectedRule());
        }

        public DtRuleOption(SampleTypeModel.Rule rule) {
            this.rule = rule;
        }

        public SampleTypeModel.Rule getRule() {
            return rule;
        }
    }
    private static class NoneRuleOption extends RuleOption  {
        private NoneRuleOption() {
        }

        @Override
        String getName() {
            return "None";
        }

        @Override
        void setToSampleType(SampleTypeModel stm) {
            stm.setSelectedRule(null);
        }

        @Override
        boolean sampleTypeSelectionMatchesRule(SampleTypeModel stm) {
            return stm.getSelectedRule() == null;
        }
    }
    /**
     * One shared instance; shouldEnableClassifyEdits tests for it by identity.
     */
    private static final RuleOption NONE_RULE_OPTION = new NoneRuleOption();

    /**
     * Shows RuleOption.getName in the combo box in place of toString.
     */
    private static class RuleOptionRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            RuleOption ruleOption = (RuleOption)value;
            setText(ruleOption.getName());
            return this;
        }
    }

    /**
     * Writes the combo choice into the sample type; updateRules detaches it while rebuilding the
     * combo so filling the list does not write back into the model.
     */
    final ActionListener ruleActionListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            RuleOption selected = (RuleOption)classificationRule.getSelectedItem();
            if(selected != null) {
                selected.setToSampleType(sampleType);
            }
            attemptClassifyEdits.setEnabled(shouldEnableClassifyEdits());
        }
    };

    /**
     * Copies the checkbox state into the sample type's classify-on-edit flag.
     */
    final ActionListener enableAutoClassListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
           boolean should = attemptClassifyEdits.isSelected();
           sampleType.setShouldClassifyOnEdit(should);
        }
    };

    /**
     * Rebuilds the combo only when the rule list changed or the combo no longer matches the
     * model's selected rule, then always refreshes the table. It is held in a field so the panel
     * keeps a reference to the listener it registers.
     */
    private final SampleTypeModel.Listener modelListener = new SampleTypeModel.Listener() {
        @Override
        public void sampleTypeChanged() {
            // Rules might have been edited
            List<SampleTypeModel.Rule> latestRules = sampleType.getRules();
            if (!rules.equals(latestRules) || isSelectedRuleDifferent()) {
                rules.clear();
                rules.addAll(latestRules);
                updateRules();
            }
            populate();
        }
    };

    /**
     * Rebuilds the combo with "None" first and one DtRuleOption per rule, selecting the one
     * identical to the model's selected rule. DefaultComboBoxModel selects the first element added
     * to an empty model, so "None" stays selected when nothing matches. The combo is enabled only
     * when at least one real rule exists.
     */
    void updateRules() {
        classificationRule.removeActionListener(ruleActionListener);
        ruleModel.removeAllElements();
        ruleModel.addElement(NONE_RULE_OPTION);

        if(sampleType != null)
        {
            SampleTypeModel.Rule selected = sampleType.getSelectedRule();
            List<SampleTypeModel.Rule> rules = sampleType.getRules();
            for (SampleTypeModel.Rule rule : rules) {
                DtRuleOption dt = new DtRuleOption(rule);
                ruleModel.addElement(dt);
                if(rule == selected)
                {
                    ruleModel.setSelectedItem(dt);
                }
            }
        }

        classificationRule.setEnabled(ruleModel.getSize() > 1);
        classificationRule.addActionListener(ruleActionListener);

        // The checkbox mirrors the model's flag; enabling is left to shouldEnableClassifyEdits.
        attemptClassifyEdits.setSelected(sampleType.getShouldClassifyOnEdit());
        attemptClassifyEdits.setEnabled(shouldEnableClassifyEdits());
    }

    /**
     * Needs editing on, at least one real rule, and a selection other than "None"; e.g. a sample
     * type with no rules gives size 1 and false.
     */
    private boolean shouldEnableClassifyEdits() {
        RuleOption selecteRuleOption = (RuleOption)ruleModel.getSelectedItem();
        return editingEnabled && ruleModel.getSize() > 1 && selecteRuleOption != NONE_RULE_OPTION;
    }

    /**
     * Moves modelListener from the previous model to the new one, hides the rule controls for
     * external sample types, and calls updateRules before populate so the combo reflects the new
     * model first.
     */
    public void setSampleType(SampleTypeModel sampleType) {
        if (this.sampleType != null)
            this.sampleType.removeWeakListener(modelListener);

        this.sampleType = sampleType;
        this.sampleType.addWeakListener(modelListener);

        classificationRuleLabel.setVisible(!sampleType.isExternal());
        classificationRule.setVisible(!sampleType.isExternal());
        attemptClassifyEdits.setVisible(!sampleType.isExternal());

        updateRules();
        populate();
    }

    /**
     * Compares the combo's current entry with the model's selected rule; ruleModel always holds at
     * least the "None" entry after updateRules.
     */
    private boolean isSelectedRuleDifferent() {
        RuleOption selectedRule = (RuleOption) ruleModel.getSelectedItem();
        return !selectedRule.sampleTypeSelectionMatchesRule(sampleType);
    }

    TableRowTransferHandler reorder;

    /**
     * Moves the classification at fromIndex to the drop gap toIndex and writes the new order to
     * the sample type. The gap is counted before removal, so it drops by one when it lies after
     * fromIndex; e.g. [A, B, C, D] with from 0 and to 3 becomes [B, C, D], then insert at 2 gives
     * [B, C, A, D].
     */
    void reorder(TableModel model, int fromIndex, int toIndex) {
        if (!editingEnabled) return; // shouldn't be possible!

        List<CNEventClassificationModel> list = new ArrayList<>(Arrays.asList(sampleType.getEventClassifications()));
        CNEventClassificationModel val = list.get(fromIndex);
        list.remove(fromIndex);
        if (toIndex > fromIndex) toIndex--;
        if (toIndex > list.size()) list.add(val); else list.add(toIndex, val);
        sampleType.setEventClassifications(list.toArray(new CNEventClassificationModel[0]));
        populate();
    }

    /**
     * A null sample type gives an empty table; a full data-changed event makes JTable clear its
     * selection, which is why callers reselect rows afterwards.
     */
    public void populate() {
        if (sampleType == null) {
            this.allClassifications = new CNEventClassificationModel[0];
        } else {
            this.allClassifications = sampleType.getEventClassifications();
        }

        tableModel.fireTableDataChanged();
    }

    /**
     * Reads rows from allClassifications; every change goes through sampleType and is followed by
     * populate.
     */
    private class ClassificationTableModel extends AbstractTableModel {
        private final String[] columns = new String[] {
            "Event Classification",
            "Color"
        };

        @Override
        public int getRowCount() {
            return allClassifications.length;
        }

        @Override
        public int getColumnCount() {
            return columns.length;
        }

        @Override
        public Class getColumnClass(int columnIndex) {
            return columnIndex == 1 ? Color.class : String.class;
        }

        @Override
        public String getColumnName(int columnIndex) {
            return columns[columnIndex];
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {

            CNEventClassificationModel classification = allClassifications[rowIndex];

            switch (columnIndex) {
                case 0: return classification.name();
                case 1: return classification.color();
                case 2: return ("".equals(classification.classificationType()) ? SampleTypeModel.CL_TYPE_UNSPECIFIED : classification.classificationType());
                default: return null;
            }
        }

        public void removeRow(int row) {
            sampleType.removeEventClassification(row);
            populate();
        }

        public boolean addClassification() {
            // A new classification opens the dialog with no name, color or type and zero reference
            // and staged counts.
            EventClassificationCreateEditPanel panel = new EventClassificationCreateEditPanel(parent, null, null, null, sampleType, 0, 0);

            // showDialog's result is treated as "canceled", so only a false result adds the entry.
            boolean canceled = panel.showDialog(false);
            if(!canceled) {
                sampleType.addEventClassification(panel.getName(), panel.getColor(), panel.getType());
                populate();
            }

            return !canceled;
        }

        /**
         * Opens the dialog with the row's current values and the usage counts, writes the result
         * back by row index, then reselects the row because populate cleared the selection.
         */
        public void editClassification(int row, int referencedSampleCount, int stagedSampleCount) {
            CNEventClassificationModel classification = allClassifications[row];

            EventClassificationCreateEditPanel panel = new EventClassificationCreateEditPanel(parent, classification.name(), classification.color(), classification.classificationType(), sampleType, referencedSampleCount, stagedSampleCount);

            boolean canceled = panel.showDialog(true);
            if (!canceled) {
                sampleType.setEventClassification(row, panel.getName(), panel.getColor(), panel.getType());
                populate();
                table.setRowSelectionInterval(row, row);
            }
        }
    }
}
