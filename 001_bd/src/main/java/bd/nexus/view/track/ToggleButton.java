package bd.nexus.view.track;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Ellipse2D;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

/**
 * A two-state switch drawn as two overlapping circles; the selected side is drawn in the "on"
 * color and on top of the other side.
 */
public class ToggleButton implements TrackLabelButton {
    
    private static final double CIRCLE_RADIUS = 10.0;
    private static final double CIRCLE_OFFSET_X = 8;
    private static final double CIRCLE_OFFSET_Y = -2.0;
    private static final Color ON_COLOR = new Color(0.6f, 0.6f, 1.0f);
    private static final Color OFF_COLOR = new Color(0.9f, 0.9f, 0.9f);
    private static final int FONT_SIZE = 10;
    private static final double FONT_OFFSET_X = -6;
    private static final double FONT_OFFSET_Y = 3.0;
    private static final Font FONT = new Font("SansSerif", Font.BOLD, FONT_SIZE);
    
    /**
     * Placeholder geometry only; draw() moves both circles to where they were painted, so hit
     * testing is only correct after the first draw.
     */
    private final Ellipse2D.Double leftCircle =
            new Ellipse2D.Double(0, 0, CIRCLE_RADIUS * 2, CIRCLE_RADIUS * 2);
    /**
     * Starts one diameter (20 px) right of the left circle; draw() places it one radius right of
     * the centre, so the drawn circles overlap by half.
     */
    private final Ellipse2D.Double rightCircle =
            new Ellipse2D.Double(CIRCLE_RADIUS * 2.0, 0,
                                 CIRCLE_RADIUS * 2, CIRCLE_RADIUS * 2);

    
    private final String helpText = "<html>To do<html>";
    private final String leftLabel;
    private final String rightLabel;
    private boolean onLeft;
    /**
     * Starts disabled, so clicks cannot toggle until setEnabled(true) is called, though they still
     * report a hit.
     */
    private boolean enabled = false;
    
    private ArrayList<ActionListener> actionListeners;

    
    
    /**
     * The labels are drawn as given; highLightLeft picks the initially selected side.
     */
    public ToggleButton(String left, String right, boolean highLightLeft) {
        this.leftLabel = left;
        this.rightLabel = right;
        this.onLeft = highLightLeft;
        this.actionListeners = new ArrayList<ActionListener>();
    }

    
    //  Public methods.
    //
    
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    
    public boolean isLeftSelected() {
        return onLeft;
    }
    
    /**
     * Changes state silently: no repaint and no listener notification, unlike a click.
     */
    public void setLeftSelected(boolean left) {
        if (isLeftSelected() != left) {
            onLeft = left;
        }
    }
    
    
    //  Private methods.
    //
    
    /**
     * Sets the background of the given container to the given color.
     * Does this recursively to all sub-containers within the container.
     */
    private void setContainerBackgrounds(Container parent, Color color) {
        parent.setBackground(color);
        for (Component child : parent.getComponents()) {
            if (child instanceof Container) {
                setContainerBackgrounds((Container)child, color);
            }
         }
     }

    
    
    
    //  TrackLabelButton implementation.
    //

    public boolean isPrintable() {
        return true;
    }
    
    /**
     * Records the position of the mouse.  If enabled and the click was on
     * the unselected side, toggles the selection, repaints the parent and
     * notifies the action listeners.  Returns true if the click was on
     * either side of this button; false otherwise.
     * 
     * @param mouseX x-coordinate of mouse.
     * @param mouseY y-coordinate of mouse.
     * @param popupParent Component to repaint after a toggle.
     * @return true if this button was clicked on.
     */
    public boolean click(double mouseX, double mouseY, Component popupParent) {
        if (enabled) {
            boolean isButtonClick = false;
            // A click on the side already selected changes nothing and fires no event.
            if (leftCircle.contains(mouseX, mouseY) && (! onLeft)) {
                onLeft = true;
                isButtonClick = true;
            }
            else if (rightCircle.contains(mouseX, mouseY) && onLeft) {
                onLeft = false;
                isButtonClick = true;
            }
            if (isButtonClick) {
                // Repaints first, then defers the listener call to the event queue so listeners
                // run after this click handling returns.
                popupParent.repaint();
                fireActionPerformedLater();
            }
        }
        // Reports a hit even when disabled or when the selected side was clicked, so callers treat
        // the click as consumed either way.
        return leftCircle.contains(mouseX, mouseY)
                || rightCircle.contains(mouseX, mouseY);
    }

    
    private int round(double val) {
        return (int)Math.round(val);
    }
    
    /**
     * Estimates the right x-coordinate of this button for the purposes
     * of deciding if this button belongs on the same line as the
     * previous text, or whether it needs to be moved down.
     * 
     * @param buttonLeftX Left x-coordinate of this button in pixels.
     * @return An estimate for the right x-coordinate of this button.
     */
    public double estimateButtonRightX(double buttonLeftX) {
        // Offset plus two diameters: with the left edge at 50, the estimate is 50 + 8 + 40 = 98.
        return buttonLeftX
                + (CIRCLE_OFFSET_X + CIRCLE_RADIUS * 4.0);
    }

    
    /**
     * Draws this button at the location on the given graphics context,
     * starting at the given lower left corner.  Moves the two circles
     * used for testing mouse clicks to the drawn position.
     */
    public void draw(Graphics2D g, double buttonLeftX, double buttonLowerY) {
        // Turn on antialiasing, etc.
        g.setRenderingHint(
                RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(
                RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(
                RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(
                RenderingHints.KEY_FRACTIONALMETRICS,
                RenderingHints.VALUE_FRACTIONALMETRICS_ON);

        // Position the button relative to the given left/lower point.
        double circleCenterX = buttonLeftX + CIRCLE_RADIUS + CIRCLE_OFFSET_X;
        // Circles sit above buttonLowerY; with lowerY 100 the circle tops are at 100 - 10 - 2 =
        // 88.
        double circleCenterY = buttonLowerY - CIRCLE_RADIUS + CIRCLE_OFFSET_Y;

        // Fill the area between the two circles with the "off" color.
        g.setColor(OFF_COLOR);
        // The square spans from the left circle's centre to the right circle's centre, joining the
        // two circles into a pill shape.
        g.fillRect(
                round(circleCenterX),
                round(circleCenterY),
                round(CIRCLE_RADIUS * 2.0),
                round(CIRCLE_RADIUS * 2.0));
        
        // Place the two circles to the left and right of the center.
        leftCircle.x = circleCenterX - CIRCLE_RADIUS;
        // The y value is the top edge, since the centre y was already lowered by one radius.
        leftCircle.y = circleCenterY;
        rightCircle.x = circleCenterX + CIRCLE_RADIUS;
        rightCircle.y = circleCenterY;

        // Draw the selected circle in front of (on top of) the other circle.
        if (onLeft) {
            // Both circles are filled in the "off" color from the fill above, then the selected
            // one is repainted in the "on" color.
            g.fill(rightCircle);
            g.setColor(ON_COLOR);
            g.fill(leftCircle); 
        }
        else {
            g.fill(leftCircle);
            g.setColor(ON_COLOR);
            g.fill(rightCircle);
        }
                
        // Draw the left and right labels on their circles.
        g.setColor(Color.BLACK);
        g.setFont(FONT);
        g.drawString(leftLabel, (float)(circleCenterX + FONT_OFFSET_X),
                (float)(circleCenterY + CIRCLE_RADIUS + FONT_OFFSET_Y));
        // The right label is shifted by one diameter, since the right circle's centre lies one
        // diameter right of the left centre.
        g.drawString(rightLabel, (float)(circleCenterX + FONT_OFFSET_X + CIRCLE_RADIUS * 2),
                     (float)(circleCenterY + CIRCLE_RADIUS + FONT_OFFSET_Y));
    }
    
    public String getSelectedLabel() {
        if (isLeftSelected()) {
            return leftLabel;
            
        }
        else {
            return rightLabel;
        }
    }
    
    protected void fireActionPerformed() {
        for (ActionListener listener : actionListeners) {
            // The action command is the label selected at the time of firing, which may differ
            // from the one that was clicked if the state changed meanwhile.
            String actionCommand = getSelectedLabel();
            ActionEvent event = 
                    new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
                                    actionCommand);
            listener.actionPerformed(event);
        }
    }
    public void addActionListener(ActionListener listener) {
        actionListeners.add(listener);
    }

    public void removeActionListener(ActionListener listener) {
        actionListeners.remove(listener);
    }
    
    
    /**
     * Runs on the Swing event thread after the current event finishes; listeners see the state as
     * it is at that later time.
     */
    private void fireActionPerformedLater() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                fireActionPerformed();                
            }
        });        
    }
    
}
