/*
 * Swing panel for editing relationship labels. It has a two-column table of label and meaning, add
 * and remove buttons, and save and discard buttons. The table model starts from the accessor's
 * current meanings; any model change enables save and discard, and reloading from the accessor
 * disables them again. Save validates the rows through the model and hands the resulting map to
 * the accessor's asynchronous save. When the form is registered as the accessor's listener, a
 * finished load or save reloads the table and clears the dirty state.
 */
package bd.nexus.admin.linkedsamples;

import bd.nexus.view.cn.drilldown.LinkedRelationship;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

public class LinkLabelsAdminForm implements LinkLabelsAccessor.LinkLabelsListener, TableModelListener {
    private JPanel mainPanel;
    private JButton btnSave;
    private JButton btnDiscard;
    private JButton btnAdd;
    private JButton btnRemove;
    private JTable meaningTable;
    private LinkLabelsAccessor linkLabelsAccessor;
    private LinkMeaningsTableModel linkMeaningsTableModel;

    public LinkLabelsAdminForm(LinkLabelsAccessor accessor) {
        // Builds the components first, because the listeners and the table model below attach to
        // the fields it creates.
        $$$setupUI$$$();

        linkLabelsAccessor = accessor;

        btnDiscard.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Discard reloads from the accessor's cached meanings, not from the store.
                updateRelationshipLabelsFromAccessor();
            }
        });
        btnSave.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                saveRelationshipLabels();
            }
        });

        btnAdd.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                addLinkMeaning();
            }
        });
        btnRemove.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                removeLinkMeaning();
            }
        });


        linkMeaningsTableModel = new LinkMeaningsTableModel(linkLabelsAccessor.getMeanings());
        meaningTable.setModel(linkMeaningsTableModel);
        // Looking up the column by model index works here because setting the model just created
        // the column model from it in its default order.
        initRelationshipColumn(meaningTable.getColumnModel().getColumn(LinkMeaningsTableModel.RELATIONSHIP_INDEX));

        // Added after the initial fill, so building the model does not mark the form dirty.
        linkMeaningsTableModel.addTableModelListener(this);

    }

    /*
     * Sets the cell renderer/editor to present a human readable label of relationship.
     */
    private void initRelationshipColumn(TableColumn relationshipColumn) {
        // Shows the relationship's description instead of its toString, and shows a blank cell for
        // rows that were added but have no meaning chosen yet.
        relationshipColumn.setCellRenderer(new DefaultTableCellRenderer() {
            @Override
            protected void setValue(Object value) {
                if (value != null) {
                    LinkedRelationship relationship = (LinkedRelationship) value;
                    setText(relationship.getDescription());
                } else {
                    setText("");
                }
            }
        });

        // The editor offers every LinkedRelationship constant, and the chosen constant itself is
        // stored in the model.
        JComboBox<LinkedRelationship> editorCombo = new JComboBox<LinkedRelationship>();
        for (LinkedRelationship r : LinkedRelationship.values()) {
            editorCombo.addItem(r);
        }
        relationshipColumn.setCellEditor(new DefaultCellEditor(editorCombo));
    }

    private void addLinkMeaning() {
        // The new row has an empty label and an empty meaning; getLinkMeanings rejects it on save
        // until both are filled in.
        linkMeaningsTableModel.addRow(new Object[]{null, null});
    }

    private void removeLinkMeaning() {
        int selectedIndex = meaningTable.getSelectedRow();
        // getSelectedRow returns -1 when nothing is selected, so the click is then ignored.
        if (selectedIndex >= 0) {
            linkMeaningsTableModel.removeRow(selectedIndex);
        }
    }

    /**
     * This is called when the table model changes
     */
    public void tableChanged(TableModelEvent e) {
        markDirty();
    }

    public void linkLabelsChanged() {
        updateRelationshipLabelsFromAccessor();
    }

    private void updateRelationshipLabelsFromAccessor() {
        Map<String, LinkedRelationship> updatedMeanings = linkLabelsAccessor.getMeanings();
        linkMeaningsTableModel.setLinkMeanings(updatedMeanings);
        // Must follow setLinkMeanings: that call fires a table change, which runs markDirty
        // through tableChanged, and markClean then turns the buttons back off.
        markClean();
    }


    private void saveRelationshipLabels() {
        // getLinkMeanings throws CompletionException for an empty label, a duplicate label or an
        // empty meaning; in that case nothing is saved and the buttons stay as they are.
        linkLabelsAccessor.saveMeaningsAsync(linkMeaningsTableModel.getLinkMeanings());
    }

    private void markDirty() {
        btnSave.setEnabled(true);
        btnDiscard.setEnabled(true);
    }

    private void markClean() {
        btnSave.setEnabled(false);
        btnDiscard.setEnabled(false);
    }


    /**
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        // The table fills the centre inside a scroll pane, and a bottom bar holds discard and save
        // on the right and the icon-only add and remove buttons on the left.
        mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout(0, 0));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new BorderLayout(0, 0));
        mainPanel.add(panel1, BorderLayout.CENTER);
        final JScrollPane scrollPane1 = new JScrollPane();
        panel1.add(scrollPane1, BorderLayout.CENTER);
        meaningTable = new JTable();
        scrollPane1.setViewportView(meaningTable);
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new BorderLayout(0, 0));
        mainPanel.add(panel2, BorderLayout.SOUTH);
        final JPanel panel3 = new JPanel();
        panel3.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));
        panel2.add(panel3, BorderLayout.EAST);
        btnDiscard = new JButton();
        btnDiscard.setText("Discard Changes");
        panel3.add(btnDiscard);
        btnSave = new JButton();
        btnSave.setText("Save Changes");
        panel3.add(btnSave);
        final JPanel panel4 = new JPanel();
        panel4.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
        panel2.add(panel4, BorderLayout.WEST);
        btnAdd = new JButton();
        // The icons are loaded from the root of the classpath.
        btnAdd.setIcon(new ImageIcon(getClass().getResource("/plus.png")));
        btnAdd.setText("");
        btnAdd.setToolTipText("Add linked sample meaning");
        panel4.add(btnAdd);
        btnRemove = new JButton();
        btnRemove.setIcon(new ImageIcon(getClass().getResource("/minus.png")));
        btnRemove.setText("");
        btnRemove.setToolTipText("Remove linked sample meaning");
        panel4.add(btnRemove);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }

}
