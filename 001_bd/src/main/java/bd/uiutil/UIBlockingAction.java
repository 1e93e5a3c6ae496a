/*
 * Base class for Swing actions tied to a parent component. The block, unblock and finish hooks do
 * nothing here and are meant for subclasses to override.
 */
package bd.uiutil;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

public abstract class UIBlockingAction
    extends AbstractAction
{
    private JComponent parent;

    protected UIBlockingAction(String name, JComponent parentComponent)
    {
        super(name);
        parent = parentComponent;
    }

    public String getActionName()
    {
        // Throws if the NAME value has been cleared to null.
        return getValue(NAME).toString();
    }

    protected JComponent getParentComponent()
    {
        return parent;
    }

    protected void blockUI() {}
    
    protected void unblockUI() {}

    protected void finished(boolean success) {}
}
