/*
 * Paints a button's text turned a quarter turn, for buttons along a panel's side. getPreferredSize
 * swaps the basic UI's width and height. paint lays the text out in a rectangle with swapped
 * sides, then rotates a copy of the graphics about a corner so that rectangle lands on the button.
 * Only the text and the pressed look are drawn; no icon is laid out.
 */
package bd.uiutil;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * Button UI that draws the button's text turned by a quarter, for buttons standing on the side
 * of a panel.
 */
public class VerticalButtonUI extends BasicButtonUI {

    public enum Rotation {
        CLOCKWISE(Math.PI / 2), COUNTER_CLOCKWISE(-Math.PI / 2);

        /**
         * Radians for Graphics2D.rotate; with Swing's y axis pointing down, +PI/2 turns clockwise.
         */
        private final double angle;

        Rotation(double angle) {
            this.angle = angle;
        }
    }

    private final Rotation rotation;

    public VerticalButtonUI(Rotation rotation) {
        this.rotation = rotation;
    }

    @Override
    public Dimension getPreferredSize(JComponent c) {
        Dimension d = super.getPreferredSize(c);
        // Text needing 80 by 20 yields a button 20 wide and 80 high.
        return new Dimension(d.height, d.width);
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        AbstractButton button = (AbstractButton) c;
        Insets insets = c.getInsets();
        // Lay the text out in the turned coordinate space, where width and height swap.
        Rectangle view = new Rectangle(insets.top, insets.left,
                c.getHeight() - insets.top - insets.bottom, c.getWidth() - insets.left - insets.right);
        Rectangle iconRect = new Rectangle();
        Rectangle textRect = new Rectangle();
        FontMetrics fm = c.getFontMetrics(c.getFont());
        // With a null icon, only textRect is placed, in the turned coordinates.
        String text = SwingUtilities.layoutCompoundLabel(c, fm, button.getText(), null,
                button.getVerticalAlignment(), button.getHorizontalAlignment(),
                button.getVerticalTextPosition(), button.getHorizontalTextPosition(),
                view, iconRect, textRect, 0);

        Graphics2D g2 = (Graphics2D) g.create();
        if (rotation == Rotation.CLOCKWISE) {
            // After moving the origin to the top-right corner and turning +90°, turned point (x,
            // y) lands at (width - y, x), so text runs downward.
            g2.translate(c.getWidth(), 0);
        } else {
            // From the bottom-left corner and turning -90°, turned point (x, y) lands at (y,
            // height - x), so text runs upward.
            g2.translate(0, c.getHeight());
        }
        g2.rotate(rotation.angle);
        if (button.getModel().isPressed() && button.getModel().isArmed()) {
            paintButtonPressed(g2, button);
        }
        paintText(g2, button, textRect, text);
        // Only the copy was rotated, so the caller's graphics is left unchanged.
        g2.dispose();
    }
}
