package legacy.bd.ui.continuous.tool;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

import legacy.bd.ui.continuous.ViewElement;
import legacy.bd.ui.continuous.ViewElementAdapter;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;
import legacy.bd.ui.continuous.event.ContinuousMouseListener;
import legacy.bd.ui.continuous.event.ViewElementChangedEvent;
import legacy.bd.ui.continuous.event.ViewElementListener;

/**
 * The mouse tools of a panel: it passes the panel's continuous mouse events to the enabled tools,
 * shows the active tool's cursor, and paints the enabled tools' marks (painter(), to be used as
 * the panel's top layer). Each added tool gets an action that makes it the only enabled tool of
 * this manager.
 */
public class ToolManager implements ContinuousMouseListener
{
    /** Makes its tool the active one of the manager. */
    public class MouseToolAction extends AbstractAction
    {
        private final MouseTool tool;

        MouseToolAction(MouseTool tool, String name, Icon smallIcon, Icon largeIcon)
        {
            super(name, smallIcon);
            this.tool = tool;
            // The large icon is set only when one is given, so a null leaves the key unset.
            if (largeIcon != null)
                putValue(Action.LARGE_ICON_KEY, largeIcon);
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            select(tool);
        }
    }

    protected final Component component;
    private final List<MouseTool> tools = new ArrayList<>();
    /**
     * The last tool made active through select. It can still be disabled directly, so updateCursor
     * checks it again.
     */
    private MouseTool active;

    private final ToolPainter painter = new ToolPainter();

    /**
     * One listener serves every tool. A change in any tool's painter becomes a change in this
     * manager's painter, so the panel repaints the top layer.
     */
    private final ViewElementListener painterRelay = new ViewElementListener()
    {
        @Override
        public void displayStateChanged(ViewElementChangedEvent evt)
        {
            painter.changed();
        }
    };

    public ToolManager(Component component)
    {
        this.component = component;
    }

    public MouseToolAction addTool(MouseTool tool, String name)
    {
        return addTool(tool, name, null, null);
    }

    public MouseToolAction addTool(MouseTool tool, String name, Icon smallIcon, Icon largeIcon)
    {
        // Adding a tool that is already present keeps one entry and one relay registration. Each
        // call still returns a new action.
        if (!tools.contains(tool))
        {
            tools.add(tool);
            // The relay is attached to the painter the tool returns at this moment.
            tool.painter().addViewElementListener(painterRelay);
        }
        return new MouseToolAction(tool, name, smallIcon, largeIcon);
    }

    /** Enables tool and disables the manager's other tools. */
    void select(MouseTool tool)
    {
        // The other tools are disabled first, which lets each of them drop its own state;
        // ZoomTool, for example, clears its rectangle. There is no check that tool was added here.
        for (MouseTool t : tools)
            if (t != tool)
                t.disable();
        tool.enable();
        active = tool;
        updateCursor();
        // The set of enabled tools changed, so the painted marks may change even though no tool
        // painter did.
        painter.changed();
    }

    /** Shows the cursor of the active (else the first enabled) tool over the component. */
    public void updateCursor()
    {
        // Falls back to the first enabled tool in the order added when the active tool is null or
        // was disabled elsewhere. With none enabled, the default cursor is shown.
        MouseTool shown = active != null && active.isEnabled() ? active : null;
        for (int i = 0; shown == null && i < tools.size(); i++)
            if (tools.get(i).isEnabled())
                shown = tools.get(i);
        component.setCursor(shown == null ? Cursor.getDefaultCursor() : shown.getCursor());
    }

    /** The marks of the enabled tools, to be painted over the plot. */
    public ViewElement painter()
    {
        return painter;
    }

    private List<MouseTool> enabledTools()
    {
        // A fresh list is built for each event, so a tool that enables or disables tools while
        // handling it does not disturb the loop.
        List<MouseTool> result = new ArrayList<>();
        for (MouseTool t : tools)
            if (t.isEnabled())
                result.add(t);
        return result;
    }

    @Override
    public void mouseClicked(ContinuousMouseEvent e)
    {
        for (MouseTool t : enabledTools())
            t.mouseClicked(e);
    }

    @Override
    public void mousePressed(ContinuousMouseEvent e)
    {
        for (MouseTool t : enabledTools())
            t.mousePressed(e);
    }

    @Override
    public void mouseReleased(ContinuousMouseEvent e)
    {
        for (MouseTool t : enabledTools())
            t.mouseReleased(e);
    }

    @Override
    public void mouseEntered(ContinuousMouseEvent e)
    {
        for (MouseTool t : enabledTools())
            t.mouseEntered(e);
        // The cursor is refreshed on entry because tools may have been enabled or disabled since
        // select ran.
        updateCursor();
    }

    @Override
    public void mouseExited(ContinuousMouseEvent e)
    {
        for (MouseTool t : enabledTools())
            t.mouseExited(e);
    }

    @Override
    public void mouseMoved(ContinuousMouseEvent e)
    {
        for (MouseTool t : enabledTools())
            t.mouseMoved(e);
    }

    @Override
    public void mouseDragged(ContinuousMouseEvent e)
    {
        for (MouseTool t : enabledTools())
            t.mouseDragged(e);
    }

    /** Paints the painters of the enabled tools. */
    private class ToolPainter extends ViewElementAdapter<Void>
    {
        void changed()
        {
            // Only the marks changed, never a bounding box.
            broadcast(false);
        }

        @Override
        public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRegion, Rectangle updateRegion)
        {
            // Enabled is checked at paint time, so a disabled tool's marks disappear even if its
            // shape is still set.
            for (MouseTool t : enabledTools())
                t.painter().paint(g, global2view, viewRegion, updateRegion);
        }
    }
}
