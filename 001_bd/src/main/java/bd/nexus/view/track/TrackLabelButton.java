package bd.nexus.view.track;

import java.awt.Component;
import java.awt.Graphics2D;

/**
 * Interface for a button shown at the right edge of a track label.
 */
public interface TrackLabelButton {
    
    /**
     * Handles a mouse event on this button.
     * Provide the coordinates and component (for popups), and for
     * some of the buttons (toggles), there may be an action.
     * 
     * @param mouseX The x coordinates of the mouse position.
     * @param mouseY The y coordinates of the mouse position.
     * @param popupParent The component that owns this button, for popups.
     * @return True if the click was on this button, otherwise false.
     */
    boolean click(double mouseX, double mouseY, Component popupParent);
    
    /**
     * Estimates the right x-coordinate of this button for the purposes
     * of deciding if this button belongs on the same line as the
     * previous text, or whether it needs to be moved down.
     * 
     * @param buttonLeftX Left x-coordinate of this button in pixels.
     * @return An estimate for the right x-coordinate of this button.
     */
    double estimateButtonRightX(double buttonLeftX);
    
    /**
     * Draws this button at the location on the given graphics context,
     * starting at the given lower left corner.
     * 
     * @param g the graphics context to draw into.
     * @param buttonLeftX the left x coordinate for drawing the button.
     * @param buttonLowerY the lower y coordinate for drawing the button.
     */
    void draw(Graphics2D g, double buttonLeftX, double buttonLowerY);
    
    /**
     * Returns whether or not this is one of the "printable" buttons.
     * 
     * @return true if this button is printable, false otherwise.
     */
    boolean isPrintable();
}
