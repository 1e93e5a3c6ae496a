package bd.nexus.view.track;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * A button for a track label that shows help text in a popup.
 */
public class TrackLabelHelpTextButton implements TrackLabelButton {
    
    /**
     * The shared draw() and click() depend on the circle being moved in draw(); a click before the
     * first paint tests against the origin.
     */
    private static final double CIRCLE_RADIUS = 6.0;
    private static final double CIRCLE_OFFSET_X = 6.0;
    private static final double CIRCLE_OFFSET_Y = -5.0;
    private static final Color CIRCLE_COLOR = new Color(0.3f, 0.5f, 1.0f);
    private static final int FONT_SIZE = 12;
    private static final double FONT_OFFSET_X = -2.7;
    private static final double FONT_OFFSET_Y = 5.0;
    private static final Font FONT = new Font("SansSerif", Font.BOLD, FONT_SIZE);
    
    private final Ellipse2D.Double circle = new Ellipse2D.Double(0, 0, CIRCLE_RADIUS * 2, CIRCLE_RADIUS * 2);
    private final String dialogTitle;
    private final String helpText;

    
    public TrackLabelHelpTextButton(String dialogTitle, String helpText) {
        this.dialogTitle = dialogTitle;
        this.helpText = helpText;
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

    /**
     * Records the position of the mouse.  If it was over the "?"
     * button, displays the help message.  Returns true if this was
     * clicked on; false otherwise.
     * 
     * @param mouseX x-coordinate of mouse.
     * @param mouseY y-coordinate of mouse.
     * @param popupParent Component for parent of popup dialog (if any).
     * @return true if help text requested.
     */
    public boolean click(double mouseX, double mouseY, Component popupParent) {
        boolean isButtonClick = false;
        // Opens the help dialog only when the click falls inside the drawn circle.
        if (circle.contains(mouseX, mouseY)) {
            // First create the desired optionpane...
            JOptionPane optionPane = new JOptionPane(helpText, JOptionPane.INFORMATION_MESSAGE);
            // Recursively whitens the option pane and its nested panels so the message area has
            // one background color.
            setContainerBackgrounds(optionPane, Color.WHITE);
            JDialog messageDialog = optionPane.createDialog(popupParent, dialogTitle);
            // The dialog is modal, so this blocks until it is closed, then reports the click as
            // handled.
            messageDialog.setVisible(true);            
            isButtonClick = true;        
        }
        return isButtonClick;
    }

    public boolean isPrintable() {
        // Not printable, so print rendering can leave this button out.
        return false;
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
        // Offset plus one diameter: a left edge of 50 gives 50 + 6 + 12 = 68.
        return buttonLeftX
                + (CIRCLE_OFFSET_X + CIRCLE_RADIUS * 2.0);
    }

    
    /**
     * Draws this button at the location on the given graphics context,
     * starting at the given lower left corner.  Moves the circle used
     * for testing mouse clicks to the drawn position.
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

        // Draw help button circle centered where indicated.
        // Use offset from TrackLabel first line left/baseline.
        double circleCenterX = buttonLeftX + CIRCLE_RADIUS + CIRCLE_OFFSET_X;
        // The offset is subtracted, so the negative constant moves the centre down: lowerY 100
        // gives a centre y of 100 - 6 + 5 = 99.
        double circleCenterY = buttonLowerY - CIRCLE_RADIUS - CIRCLE_OFFSET_Y;
        g.setColor(CIRCLE_COLOR);
        circle.x = circleCenterX - CIRCLE_RADIUS;
        circle.y = circleCenterY - CIRCLE_RADIUS;
        g.fill(circle);
                
        // Draw the question mark at the center of the button.
        g.setColor(Color.WHITE);
        g.setFont(FONT);
        // The glyph is shifted left and down from the circle centre so the "?" appears roughly
        // centred.
        g.drawString("?", (float)(circleCenterX + FONT_OFFSET_X),
                     (float)(circleCenterY + FONT_OFFSET_Y));
    }
}
