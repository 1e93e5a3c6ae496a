/*
 * Shows the sequence-variant filters as an expanded tree table with columns for the filter name,
 * an enable checkbox and a numeric value. The tree is built once from the filter model, with a
 * leaf added only where the model reports its key. The top level holds optional ClinVar pathogenic
 * and drug-response leaves, the QC and read depth leaves, and an all-frequencies group. That group
 * holds the GAF leaf and one subgroup per population source. Groups whose values come from their
 * children are kept in derivedNodes, parents before children, and updateDerived walks that list
 * backwards. Node listeners can be attached to the whole tree, and expand or collapse can be
 * vetoed.
 */
package bd.nexus.view.seqvarallelefreqtree;

import bd.dbentities.io.iae.gson.IAEEvs;
import bd.dbentities.io.iae.gson.IAEExAC;
import bd.dbentities.io.iae.gson.IAEGnomADFreqField;
import bd.dbentities.io.iae.gson.IAEOneKg;
import bd.nexus.operations.snv.VariantFilterOperation;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.Queue;

import javax.swing.DefaultCellEditor;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeCellRenderer;

import org.jdesktop.swingx.JXTreeTable;
import org.jdesktop.swingx.treetable.DefaultTreeTableModel;
import org.jdesktop.swingx.treetable.TreeTableModel;

import scala.Tuple2;

public class SeqVarAlleleFreqFilterPanel extends JPanel {
    /**
     * The order of these names fixes the model column indices below; column 1 is also hard-coded
     * as the Boolean column in the tree table model.
     */
    static final String[] COLUMNS = {"Name", "Enable", "Value"};
    static final int NAME_COL = 0;
    static final int ENABLE_COL = 1;
    static final int VALUE_COL = 2;

    /**
     * Parent groups precede their subgroups in this list, which updateDerived relies on.
     */
    private List<SeqVarFreqFilterGroup> derivedNodes;
    private TreeTableModel treeTableModel;
    private JXTreeTable treeTable;


    /**
     * The editable flag sets both editing and the enabled state of the table, and the value
     * renderer copies that enabled state into its text fields.
     */
    public SeqVarAlleleFreqFilterPanel(SeqVarAlleleFreqFilterModel model, boolean editable, boolean showPathogenic, boolean showDrugResponse) {
        setLayout(new BorderLayout());
        // Must run before the JXTreeTable is built, since it sets treeTableModel.
        initTreeModel(model, showPathogenic, showDrugResponse);
        treeTable = new JXTreeTable(treeTableModel);
        treeTable.setEditable(editable);
        treeTable.setEnabled(editable);
        treeTable.setTreeCellRenderer(new ShortNameRenderer());
        stylizeTable();
        stylizeColumns();
        add(treeTable, BorderLayout.CENTER);
    }

    private void initTreeModel(SeqVarAlleleFreqFilterModel model, boolean showPathogenic, boolean showDrugResponse) {
        // Group nodes are kept in insertion order so their derived values can be updated children-first.
        List<SeqVarFreqFilterGroup> derivedNodes = new ArrayList<>();
        SeqVarFreqFilterGroup rootNode = new SeqVarFreqFilterGroup(null, null);
        // The two ClinVar leaves are value-less and are included only when the caller asks for
        // them and the model has the key.
        if (showPathogenic)
            addValuelessLeafIfKeyExists(rootNode, VariantFilterOperation.clinvarPathogenicParam(), model);
        if (showDrugResponse)
            addValuelessLeafIfKeyExists(rootNode, VariantFilterOperation.clinvarDrugResponseParam(), model);
        addLeafIfKeyExists(rootNode, VariantFilterOperation.qcParam(), model);
        addLeafIfKeyExists(rootNode, VariantFilterOperation.readDepthParam(), model);


        // Added to the root even when it ends up with no leaves, unlike the subgroups below. It is
        // recorded in derivedNodes before them, so updateDerived reaches it last.
        SeqVarFreqFilterGroup allFreqNode = new SeqVarFreqFilterGroup(rootNode, "All Allele frequencies [in %] higher than");
        derivedNodes.add(allFreqNode); rootNode.add(allFreqNode);
        addLeafIfKeyExists(allFreqNode, VariantFilterOperation.gafParam(), model);


        // Every population of the source is tried, and the model decides which ones become leaves.
        SeqVarFreqFilterGroup oneKgParentNode = new SeqVarFreqFilterGroup(allFreqNode, "All 1000 Genomes Project allele frequencies [in %] higher than");
        for (IAEOneKg.FrequencyField pop : IAEOneKg.FrequencyField.values()) {
            addLeafIfKeyExists(oneKgParentNode, pop, model);
        }
        // Only add if there is at least one child.
        if (oneKgParentNode.getChildCount() != 0) {
            derivedNodes.add(oneKgParentNode);
            allFreqNode.add(oneKgParentNode);
        }

        SeqVarFreqFilterGroup evsParentNode = new SeqVarFreqFilterGroup(allFreqNode, "All Exome allele frequencies [in %] higher than");
        for (IAEEvs.FrequencyField pop : IAEEvs.FrequencyField.values()) {
            addLeafIfKeyExists(evsParentNode, pop, model);
        }
        if (evsParentNode.getChildCount() != 0) {
            derivedNodes.add(evsParentNode);
            allFreqNode.add(evsParentNode);
        }

        SeqVarFreqFilterGroup exacParentNode = new SeqVarFreqFilterGroup(allFreqNode, "All ExAC allele frequencies [in %] higher than");
        for (IAEExAC.FrequencyField pop : IAEExAC.FrequencyField.values()) {
            addLeafIfKeyExists(exacParentNode, pop, model);
        }
        if (exacParentNode.getChildCount() != 0) {
            derivedNodes.add(exacParentNode);
            allFreqNode.add(exacParentNode);
        }

        SeqVarFreqFilterGroup gnomadParentNode = new SeqVarFreqFilterGroup(allFreqNode, "All GnomAD allele frequencies [in %] higher than");
        // This group uses the plain enum keys. The genome and exome groups below wrap the same
        // enum in a Tuple2 whose flag is false for genome and true for exome, so each group asks
        // the model for a different key.
        for (IAEGnomADFreqField pop : IAEGnomADFreqField.values()) {
            addLeafIfKeyExists(gnomadParentNode, pop, model);
        }
        if (gnomadParentNode.getChildCount() != 0) {
            derivedNodes.add(gnomadParentNode);
            allFreqNode.add(gnomadParentNode);
        }

        SeqVarFreqFilterGroup gnomadWGSParentNode = new SeqVarFreqFilterGroup(allFreqNode, "All GnomAD Genome allele frequencies [in %] higher than");
        for (IAEGnomADFreqField pop : IAEGnomADFreqField.values()) {
            Tuple2<IAEGnomADFreqField, Boolean> actualKey = new Tuple2<>(pop,false);
            addLeafIfKeyExists(gnomadWGSParentNode, actualKey, model);
        }
        if (gnomadWGSParentNode.getChildCount() != 0) {
            derivedNodes.add(gnomadWGSParentNode);
            allFreqNode.add(gnomadWGSParentNode);
        }

        SeqVarFreqFilterGroup gnomadExomeParentNode = new SeqVarFreqFilterGroup(allFreqNode, "All GnomAD Exome allele frequencies [in %] higher than");
        for (IAEGnomADFreqField pop : IAEGnomADFreqField.values()) {
            Tuple2<IAEGnomADFreqField, Boolean> actualKey = new Tuple2<>(pop, true);
            addLeafIfKeyExists(gnomadExomeParentNode, actualKey, model);
        }
        if (gnomadExomeParentNode.getChildCount() != 0) {
            derivedNodes.add(gnomadExomeParentNode);
            allFreqNode.add(gnomadExomeParentNode);
        }

        // Column 1 is reported as Boolean so the table uses its checkbox renderer and editor for
        // the enable column; the other columns keep the default class.
        DefaultTreeTableModel tModel = new DefaultTreeTableModel(rootNode, Arrays.asList(COLUMNS)) {
            // To render checkboxes correctly.
            public Class<?> getColumnClass(int column) {
                return column == 1 ? Boolean.class : super.getColumnClass(column);
            }
        };
        // The field must be set before updateDerived, which iterates the field rather than the
        // local list of the same name.
        this.derivedNodes = derivedNodes;
        // Derive the group values from the children added above.
        updateDerived();
        treeTableModel = tModel;
    }

    private void addValuelessLeafIfKeyExists(SeqVarFreqFilterGroup parent, Object k, SeqVarAlleleFreqFilterModel model) {
        if (model.keyExists(k))
            parent.add(new ValuelessFreqFilterLeaf(parent, k, model));
    }

    private void addLeafIfKeyExists(SeqVarFreqFilterGroup parent, Object k, SeqVarAlleleFreqFilterModel model) {
        if (model.keyExists(k))
            parent.add(new AlleleFreqFilterLeaf(parent, k, model));
    }

    private void stylizeTable() {
        // With the root hidden, the top-level leaves and the all-frequencies group become the
        // first rows.
        treeTable.setRootVisible(false);

        // To get rid of handles
        treeTable.setOpenIcon(null);
        treeTable.setClosedIcon(null);
        treeTable.setExpandedIcon(null);
        treeTable.setCollapsedIcon(null);
        treeTable.setLeafIcon(null);

        // Opens every group once at build time; after disableExpandCollapse nothing can close it
        // again.
        treeTable.expandAll();
    }

    private void stylizeColumns() {
        // Keep the enable checkbox column at a fixed narrow width.
        TableColumn checkBoxColumn = treeTable.getColumnModel().getColumn(ENABLE_COL);
        checkBoxColumn.setResizable(false);
        checkBoxColumn.setMaxWidth(46);


        // Columns are looked up by their starting positions here, before the moveColumn call at
        // the end changes the view order.
        TableColumn valueColumn = treeTable.getColumnModel().getColumn((VALUE_COL));
        valueColumn.setMaxWidth(100);
        // For properly formatted view
        valueColumn.setCellRenderer(new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value,
                                                           boolean isSelected, boolean hasFocus, int row, int column) {
                // A new right-aligned text field is made for each paint, so values are drawn
                // inside a text box that follows the table's enabled state.
                if (value != null) {
                    JTextField result = new JTextField();

                    result.setEnabled(table.isEnabled());
                    result.setText(value.toString());
                    result.setHorizontalAlignment(JTextField.RIGHT);

                    return result;
                } else {
                    // No value: render an empty panel.
                    JPanel dummy = new JPanel();
                    return dummy;
                }
            }
        });

        JTextField valEditorField = new JTextField();
        // Runs on Enter in the editor field; invokeLater defers the repaint until the current
        // event has been handled, so the table is redrawn after the edit event.
        valEditorField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // Repaint to update displayed derived vals
                        treeTable.repaint();
                    }
                });
            }
        });
        valEditorField.setHorizontalAlignment(JTextField.RIGHT);
        valueColumn.setCellEditor(new DefaultCellEditor(valEditorField));

        // Move the enable checkbox column to the left.
        treeTable.getColumnModel().moveColumn(ENABLE_COL,0);
    }

    /**
     * Walks derivedNodes from the end, so subgroups are derived before the group that contains
     * them. With the list [allFreq, oneKg, evs], the calls go evs, oneKg, then allFreq, which then
     * reads children that are already updated.
     */
    public void updateDerived() {
        ListIterator<SeqVarFreqFilterGroup> lit = derivedNodes.listIterator(derivedNodes.size());
        while (lit.hasPrevious()) {
            lit.previous().deriveFromChildren();
        }
    }

    public int getRowCount() { return treeTable.getRowCount(); }

    public void setTableBg(Color bg) {
        treeTable.setBackground(bg);
    }

    /**
     * Both listener methods throw ExpandVetoException, so from then on every expand and every
     * collapse is cancelled and the tree stays as expandAll left it.
     */
    public void disableExpandCollapse() {
        // Veto expand & collapse
        TreeWillExpandListener vetoer = new TreeWillExpandListener() {
            @Override
            public void treeWillExpand(TreeExpansionEvent event)
                    throws ExpandVetoException {
                throw new ExpandVetoException(event);
            }

            @Override
            public void treeWillCollapse(TreeExpansionEvent event)
                    throws ExpandVetoException {
                throw new ExpandVetoException(event);
            }
        };
        treeTable.addTreeWillExpandListener(vetoer);
    }

    /**
     * Breadth-first walk from the current root that adds the listener to every node in the tree,
     * groups and leaves alike.
     */
    public void addTreeValueListener(SeqVarFreqQualNodeListener listener){
            SeqVarFreqFilterNode node = (SeqVarFreqFilterNode) treeTableModel.getRoot();
            Queue<SeqVarFreqFilterNode> q = new ArrayDeque<>();
            q.add(node);

            while (!q.isEmpty()){
                SeqVarFreqFilterNode current = q.remove();
                current.addListener(listener);
                q.addAll(current.children);
            }
    }

    /**
     * One label is reused for every tree cell. Node names pass through SeqVarFreqNameShortener, a
     * null name leaves the cell blank, and other values show their toString text.
     */
    private static class ShortNameRenderer extends JLabel implements TreeCellRenderer{
        SeqVarFreqNameShortener shortener = new SeqVarFreqNameShortener();

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            if (value instanceof SeqVarFreqFilterNode){
                String origName = ((SeqVarFreqFilterNode) value).getName();
                if (origName != null) {
                    String shortName = shortener.streamlineName(origName);
                    setText(shortName);
                } else {
                    setText(null);
                }
            } else {
                setText(value.toString());
            }

            return this;
        }
    }

}
