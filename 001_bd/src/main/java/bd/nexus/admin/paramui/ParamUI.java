package bd.nexus.admin.paramui;

import javax.swing.JComponent;

/**
 * One titled section of the processing settings editor: a title and the component showing (and
 * editing) the section's parameters, which takes getContentRowCount() rows of the editor's grid.
 */
public interface ParamUI {

    JComponent getTitleComponent();

    JComponent getContentComponent();

    /**
     * A section whose content sits in one scroll pane reports a single row.
     */
    int getContentRowCount();
}
