/*
 * Base class for application-modal popups that show annotation data for one variant in a scrolling
 * pane above a row of buttons. The constructor calls the abstract createDataComponent and the
 * overridable createButtonPanel. As a result, subclass overrides run before the subclass's own
 * field initializers and constructor body. It then sizes, packs and centres the popup on its owner
 * window. HtmlAnchorMouseListener can be attached to a tree table to open the first HTML link in a
 * clicked tree cell in the system browser.
 */
package bd.nexus.view.cn.drilldown;

import bd.dbentities.io.iae.gson.IAEVariant;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.TreePath;

import legacy.bd.ui.BrowserControl;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTreeTable;

public abstract class AnnotationPopup extends JDialog {
    protected static final Color SELECTION_FOREGROUND_COLOR = Color.BLACK;
    protected static final Color SELECTION_BACKGROUND_COLOR = new Color(238,238,238);
	
    private static final Color BORDER_COLOR = Color.DARK_GRAY;
    
    protected static final String GRCH37_STR = "NCBI Build 37";
    
    private final String humanBuildStr;
    
    /**
     * Copies the enableAddToNotes argument; this class only stores it, leaving its use to
     * subclasses.
     */
    protected boolean enableCommit;
    
	public AnnotationPopup(Window window, String title, IAEVariant v, boolean disableXYComparisons,
			String humanBuildStr, int prefWidth, int prefHeight, boolean enableAddToNotes) {
        super(window, title, Dialog.ModalityType.APPLICATION_MODAL);
        this.humanBuildStr = humanBuildStr;
        this.enableCommit = enableAddToNotes;

        // Set before pack() so that pack uses this size instead of the content's natural size.
        setPreferredSize(new Dimension(prefWidth, prefHeight));
        getRootPane().setBorder(BorderFactory.createLineBorder(BORDER_COLOR));
        
        JComponent dataComponent = createDataComponent(v, disableXYComparisons);
        JPanel buttonPanel = createButtonPanel(v);
        
        JScrollPane scrollPane = new JScrollPane(dataComponent);
        
        JPanel content = new JPanel();
        content.setLayout(new BorderLayout());
        content.add(scrollPane, "Center");
        content.add(buttonPanel, "South");
        setContentPane(content);

        pack();
        setLocationRelativeTo(window);
	}

    /**
     * Returns false for every variant; because the method is static, a subclass can only hide it,
     * not override it.
     */
    static boolean shouldDisplay(IAEVariant v) {
    	return false;
    }
    
    
    /**
     * Overridden by subclasses to define the data component
     */
    protected abstract JComponent createDataComponent(IAEVariant v, boolean disableXYComparisons);
	
    protected JPanel createButtonPanel(IAEVariant v) {
        JButton closeButton = new JButton(new CloseAction());
        // "hidemode 1" gives hidden buttons zero size, so subclasses that extend this panel can
        // hide buttons without leaving an empty slot.
        JPanel buttonPanel = new JPanel(new MigLayout("align center, hidemode 1"));

        buttonPanel.add(closeButton);

        return buttonPanel;
    }
    
    protected class CloseAction extends AbstractAction {
        CloseAction() {
            super("Close");
        }

        public void actionPerformed(ActionEvent e) {
            // Only hides the dialog and does not dispose it, so the same popup can be shown again.
            AnnotationPopup.this.setVisible(false);
        }
    }
    
    protected String getHumanBuild() { return humanBuildStr; }

	
    public static class HtmlAnchorMouseListener extends MouseAdapter {
        /**
         * Captures the quoted, whitespace-free target of an anchor tag; for example, <a
         * href="abc"> yields abc, with single or double quotes accepted.
         */
        private static final Pattern ANCHOR_PATTERN = Pattern.compile("<a +href=[\"\'](\\S+)[\"\'] *>");

        private final JXTreeTable treeTable;

        public HtmlAnchorMouseListener(JXTreeTable treeTable) {
            this.treeTable = treeTable;
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            // Reacts only to clicks inside the hierarchical (tree) column on an existing row;
            // other columns, and clicks below the last row, are ignored.
            if (e.getComponent() == treeTable) {
                int column = treeTable.columnAtPoint(e.getPoint());
                if (column == treeTable.getHierarchicalColumn()) {
                    int row = treeTable.rowAtPoint(e.getPoint());
                    if (row >= 0) {
                        TreePath treePath = treeTable.getPathForRow(row);

                        // In a JXTreeTable the tree column is drawn by a JTree renderer, whose
                        // getPathBounds gives the node's horizontal extent. The x test therefore
                        // ignores clicks on the indentation and expand handles to the left of the
                        // text.
                        TableCellRenderer tableCellRenderer = treeTable.getCellRenderer(row, column);
                        if (tableCellRenderer instanceof JTree) {
                            Rectangle bounds = ((JTree)tableCellRenderer).getPathBounds(treePath);

                            if (bounds != null &&
                                    e.getX() > bounds.x &&
                                    e.getX() < bounds.x + bounds.width) {
                                Object value = treeTable.getValueAt(row, column);
                                if (value instanceof String) {
                                    String text = (String) value;
                                    Matcher m = ANCHOR_PATTERN.matcher(text);
                                    // Only the first anchor in the cell text is opened, and
                                    // plain-text cells do nothing.
                                    if (m.find()) {
                                        String url = m.group(1);
                                        BrowserControl.displayURL(url);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

	
}
