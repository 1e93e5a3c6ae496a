/*
 * Forwards mouse events to the base tool manager only while the pointer lies inside the component
 * shrunk by the given insets. Every event first recomputes isInside, and crossing the inset border
 * sends the base class a synthetic entered or exited event; outside the border the cursor is
 * cleared. A press inside sets isPressedInside, so the base class still gets the matching release
 * even if it lands outside. A move clears that flag.
 */
package bd.nexus.view;

import java.awt.Component;
import java.awt.Insets;

import legacy.bd.ui.continuous.event.ContinuousMouseEvent;
import legacy.bd.ui.continuous.tool.ToolManager;

/**
 * ToolManager that allows you to restrict actions to an inner rectangle
 */
public class InsetToolManager extends ToolManager {

    private final Insets insets;
    private boolean isInside = false;
    private boolean isPressedInside = false;

    public InsetToolManager(Component c, Insets insets) {
        super(c);
        this.insets = insets;
    }

    private void updateIsInside(ContinuousMouseEvent e) {
        int x = e.screenX();
        int y = e.screenY();
        int w = component.getWidth();
        int h = component.getHeight();
        // Right and bottom edges are exclusive. With width 100 and left and right insets of 10, x
        // from 10 to 89 counts as inside.
        boolean inside = (x >= insets.left && x < (w - insets.right)) && (y >= insets.top && y < (h - insets.bottom));
        boolean wasInside = isInside;
        isInside = inside;
        if (wasInside != isInside) {
            if (inside)
                super.mouseEntered(e);
            else {
                super.mouseExited(e);
                component.setCursor(null);
            }
        }
    }

    @Override
    public void updateCursor() {
        if (isInside)
            super.updateCursor();
        else
            component.setCursor(null);
    }

    @Override
    public void mouseClicked(ContinuousMouseEvent e) {
        updateIsInside(e);
        if (isInside)
            super.mouseClicked(e);
    }

    @Override
    public void mouseDragged(ContinuousMouseEvent e) {
        updateIsInside(e);
        if (isInside)
            super.mouseDragged(e);
    }

    @Override
    public void mouseEntered(ContinuousMouseEvent e) {
        // Resetting isInside makes updateIsInside treat the pointer as newly arrived. The base
        // entered event then fires only if the entry point lies within the insets.
        isInside = false;
        updateIsInside(e);
    }

    @Override
    public void mouseExited(ContinuousMouseEvent e) {
        // Exit is forwarded only if the base class was told of an entry; otherwise it would see an
        // unmatched exit.
        if (isInside) {
            super.mouseExited(e);
            isInside = false;
        }
    }

    @Override
    public void mouseMoved(ContinuousMouseEvent e) {
        updateIsInside(e);
        if (isInside)
            super.mouseMoved(e);

        // A move happens with no button held, so any pending press has ended.
        isPressedInside = false;
    }

    @Override
    public void mousePressed(ContinuousMouseEvent e) {
        updateIsInside(e);
        if (isInside) {
            super.mousePressed(e);
            isPressedInside = true;
        }
    }

    @Override
    public void mouseReleased(ContinuousMouseEvent e) {
        updateIsInside(e);
        // A release outside the insets still reaches the base class when its press was inside.
        if (isInside || isPressedInside) {
            super.mouseReleased(e);
        }
        isPressedInside = false;
    }
}
