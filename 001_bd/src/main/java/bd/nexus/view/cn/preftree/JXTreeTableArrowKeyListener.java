/*
 * Lets the left and right arrow keys collapse and expand the selected row of a JXTreeTable.
 */
package bd.nexus.view.cn.preftree;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import org.jdesktop.swingx.JXTreeTable;

public class JXTreeTableArrowKeyListener extends KeyAdapter {

    private final JXTreeTable treeControl;

    public JXTreeTableArrowKeyListener(JXTreeTable treeControl) {
        this.treeControl = treeControl;
    }

    @Override
    public void keyPressed(KeyEvent keyEvent)
    {
        // Other keys are ignored, and the event is not consumed, so other listeners still receive
        // it.
        if( keyEvent.getKeyCode() == KeyEvent.VK_LEFT)
        {
            treeControl.collapseRow(treeControl.getSelectedRow());
        }
        else if( keyEvent.getKeyCode() == KeyEvent.VK_RIGHT )
        {
            treeControl.expandRow(treeControl.getSelectedRow());
        }
    }

}
