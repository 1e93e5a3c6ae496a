/*
 * Wraps one display mode as a Swing action named by that mode's display name. Triggering the
 * action passes its mode to the supplied consumer, and respondToViewChanges sets SELECTED_KEY to
 * match the current mode.
 */
package bd.nexus.view.cn.aggview;

import bd.nexus.view.AggViewDisplayMode;

import java.awt.event.ActionEvent;
import java.util.function.Consumer;

import javax.swing.AbstractAction;

/** Action for changing the display mode of the aggregate view */
class ChangeAggViewOptionAction extends AbstractAction
{
    private final String name;
    private final AggViewDisplayMode displayMode;
    private final Consumer<AggViewDisplayMode> changeAction;

    ChangeAggViewOptionAction(AggViewDisplayMode displayMode, Consumer<AggViewDisplayMode> action)
    {
        this.name = displayMode.displayName;
        this.displayMode = displayMode;
        this.changeAction = action;
        putValue(NAME, name);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        changeAction.accept(displayMode);
    }

    void respondToViewChanges(AggViewDisplayMode mode)
    {
        // This is an identity comparison, so only the action whose own mode is current is marked
        // selected.
        if (mode == displayMode)
            putValue(SELECTED_KEY, true);
        else
            putValue(SELECTED_KEY, false);
    }

    public String getName()
    {
        return name;
    }
}
