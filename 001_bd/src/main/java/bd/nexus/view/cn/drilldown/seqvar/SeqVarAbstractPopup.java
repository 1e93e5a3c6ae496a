/*
 * Base dialog for sequence-variant annotation trees whose rows can be ticked and turned into note
 * text. Subclasses supply the JXTreeTable through createTreeTable. createDataComponent keeps that
 * table and listens to its model, so each edit re-checks whether Add to Notes should be enabled.
 * Pressing the button sets shouldAddToNotes and hides the dialog. After setVisible returns,
 * showDialog disposes the window and reports the flag, and getNote then walks the selected nodes
 * from the root. The static helpers build the HTML label text for the nodes.
 */
package bd.nexus.view.cn.drilldown.seqvar;

import bd.dbentities.io.iae.gson.IAEVariant;
import bd.nexus.view.cn.drilldown.AnnotationPopup;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.jdesktop.swingx.JXTreeTable;
import org.jdesktop.swingx.table.TableColumnExt;
import org.jdesktop.swingx.treetable.DefaultTreeTableModel;

public abstract class SeqVarAbstractPopup extends AnnotationPopup {
    
    protected static final int[] COLUMN_WIDTHS = {390, 60};
    /**
     * Index of the tick-box column that disableNotesFeature hides.
     */
    public static final int CHECKBOX_COLUMN = 1;
    /**
     * Stays false unless Add to Notes is pressed, so closing the dialog any other way makes
     * showDialog return false.
     */
    protected boolean shouldAddToNotes;
    protected JXTreeTable treeTable;
    private JButton addToNotesButton;

    SeqVarAbstractPopup(Window window, String title, IAEVariant variant, boolean isWithinNonParChrXY, String humanBuildStr, int preferredWidth, int preferredHeight, boolean enableAddToNotes) {
        super(window, title, variant, isWithinNonParChrXY, humanBuildStr, preferredWidth, preferredHeight, enableAddToNotes);
        // This dereferences addToNotesButton, so createButtonPanel must already have assigned it
        // before this call.
        checkAndEnableCommitButtons();
    }
    
    @Override
    protected JPanel createButtonPanel(IAEVariant variant) {
        JPanel buttonPanel = super.createButtonPanel(variant);
        
        addToNotesButton = new JButton(new AbstractAction("Add to Notes") {
            @Override
            public void actionPerformed(ActionEvent e) {
                shouldAddToNotes = true;
                setVisible(false);
            }
        });
        // The button starts disabled and checkAndEnableCommitButtons turns it on once a row is
        // ticked.
        addToNotesButton.setEnabled(false);
        buttonPanel.add(addToNotesButton);
        
        return buttonPanel;
    }
    
    boolean shouldAddToNotes() {
        return shouldAddToNotes;
    }
    
    @Override
    protected JComponent createDataComponent(IAEVariant variant, boolean isWithinNonParChrXY) {
        treeTable = createTreeTable(variant);
        // Without this listener, ticking or unticking a cell would not update the button's enabled
        // state.
        treeTable.getModel().addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                checkAndEnableCommitButtons();
            }
        });
        
        return treeTable;
    }
    
    public void disableNotesFeature() {
        // The column is hidden rather than removed, so model column indexes stay the same.
        TableColumnExt ext = treeTable.getColumnExt(CHECKBOX_COLUMN);
        if (ext != null) {
            ext.setVisible(false);
        }
        if(addToNotesButton != null) addToNotesButton.setVisible(false);
    }

    protected abstract JXTreeTable createTreeTable(IAEVariant variant);
        
    protected boolean shouldEnableNotesButton() {
        if(treeTable != null) {
            for(int i = 0; i < treeTable.getRowCount(); i++) {
                // Only rows currently shown are counted, so ticked nodes inside collapsed branches
                // are not seen. Every row's node must be a SeqVarAnnotationNode, or the cast
                // fails.
                SeqVarAnnotationNode node = (SeqVarAnnotationNode) treeTable.getPathForRow(i).getLastPathComponent();
                // isSelected returns a Boolean that may be null, and null counts as not ticked.
                if(node.isSelected() != null && node.isSelected()) return true;
            }
        }
        return false;
    }
    
    protected void checkAndEnableCommitButtons() {
        // When the inherited enableCommit is false, the button stays disabled whatever is ticked.
        addToNotesButton.setEnabled(enableCommit ? shouldEnableNotesButton() : false);
    }

    
    /**
     * Generate a note based on which fields are selected in the tree table.
     * @return the note text
     */
    public String getNote() {
        String separator = ", ";
        // The model's root must be a SeqVarAnnotationNode.
        SeqVarAnnotationNode root = (SeqVarAnnotationNode)treeTable.getTreeTableModel().getRoot();
        StringBuilder noteBuilder = new StringBuilder();
        
        buildNote(root, noteBuilder, separator);
        
        //if the note ends with the separator, get rid of it.
        int sepInd = noteBuilder.lastIndexOf(separator);
        // This is true only when the separator is the last thing in the note.
        if(sepInd > -1 && separator.length() + sepInd == noteBuilder.length())
            noteBuilder.deleteCharAt(sepInd);
        
        return noteBuilder.toString();
    }
    
    /**
     * Works depth-first. A ticked leaf adds its text plus the separator, and the root always
     * recurses. A ticked inner node starts a line with "text - " and recurses. An unticked inner
     * node is skipped along with its whole subtree. For example, a root with ticked group G
     * holding ticked leaves a and b yields "G - a, b, ".
     */
    void buildNote(SeqVarAnnotationNode node, StringBuilder noteBuilder, String separator) {
        if(node.isLeaf() && node.isSelected()) {
            noteBuilder.append(node.getStrippedText());
            noteBuilder.append(separator);
        } else {
            boolean isRoot = node.getParent() == null;
            boolean isLeaf = node.isLeaf();

            //a selected inner node starts its own line in the note
            if(!isRoot && !isLeaf && node.isSelected()) {
                //if the note is not empty, replace the last separator with a line break
                if(noteBuilder.length() > 0) {
                    // When the note ends with a separator, removes just its comma, so the line
                    // break follows a space.
                    int lastSepInd = noteBuilder.lastIndexOf(separator);
                    if(lastSepInd > -1 && separator.length() + lastSepInd == noteBuilder.length())
                        noteBuilder.deleteCharAt(lastSepInd);
                    noteBuilder.append("\n");
                }

                noteBuilder.append(node.getStrippedText());
                noteBuilder.append(" - ");
            }

            // && binds tighter than ||, so this reads as root, or (inner node and ticked).
            if(isRoot || !isLeaf && node.isSelected()) {
                int childCount = node.getChildCount();
                for(int i = 0; i < childCount; i++) {
                    SeqVarAnnotationNode child = node.getChildAt(i);
                    buildNote(child, noteBuilder, separator);
                }
            }
            
        }
    }

    public boolean showDialog() {
        // shouldAddToNotes is read only after the window is disposed, once the button handler has
        // had its chance to set it.
        setVisible(true);
        dispose();

        return shouldAddToNotes();
    }
    
    static String htmlFormat(String label, boolean isBold, Color color) {
        if (isBold) {
            label = "<b>" + label + "</b>";
        }

        // Masking drops the alpha byte, so Color.RED (0xFFFF0000) becomes "#ff0000".
        String colorCode = String.format("#%06x", color.getRGB() & 0xFFFFFF);
        return "<html><font color=" + colorCode + ">" + label + "</font></html>";    
    }
        
    static String htmlFormat(String label, boolean isBold, Color color, String url) {
        if (isBold) {
            label = "<b>" + label + "</b>";
        }

        String colorCode = String.format("#%06x", color.getRGB() & 0xFFFFFF);
        // The anchor sits inside the font tag, so the link text carries the chosen color.
        return "<html><font color=" + colorCode + "><a href=\"" + url + "\">" + label + "</a></font></html>";        
    }
    
    static String htmlFormatPair(String key, String value, Color color) {
        // A key "Score" with value "0.5" gives "<b>Score:</b> 0.5".
        String label = "<b>" + key + ":</b> " + value;
        return htmlFormat(label, false, color);
    }
    
    static String htmlFormatPair(String key, String value, Color color, String url) {
        String keyValue = "<b>" + key + ":</b> " + value;
        String colorCode = String.format("#%06x", color.getRGB() & 0xFFFFFF);
        // Unlike the three-argument form, this builds its markup inline instead of calling
        // htmlFormat.
        return "<html><font color=" + colorCode + "><a href=\"" + url + "\">" + keyValue + "</a></font></html>";
    }
    
    static boolean shouldDisplay(IAEVariant variant) {
        return false;
    }

    /**
     * Tree-table model with fixed column classes. Its cells are editable only when commit is
     * enabled and the default model also allows editing.
     */
    protected static class Model extends DefaultTreeTableModel {
        private Class[] colClasses;
        private boolean enableCommit;
        
        Model(SeqVarAnnotationNode rootNode, String[] colheaders, Class[] colClasses, boolean enableCommit) {
            super(rootNode, Arrays.asList(colheaders));
            this.colClasses = colClasses;
            this.enableCommit = enableCommit;
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            // colClasses needs an entry for every header index, or this lookup throws.
            return colClasses[columnIndex];
        }
        
        @Override
        public boolean isCellEditable(Object node, int column) {
            return enableCommit && super.isCellEditable(node, column);
        }
               
    }
    
    
}
