/*
 * A JButton that paints only its icon or action content: no filled background, border or focus
 * ring, and it is transparent; both constructors apply the same styling.
 */
package bd.uiutil.components;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;

public class BorderlessIconButton extends JButton {

    public BorderlessIconButton(ImageIcon ico) {
        super(ico);
        stylize();
    }

    public BorderlessIconButton(Action a) {
        super(a);
        stylize();
    }

    private void stylize() {
        setContentAreaFilled(false);
        setFocusPainted(false);
        setBorderPainted(false);
        setOpaque(false);
    }
}
