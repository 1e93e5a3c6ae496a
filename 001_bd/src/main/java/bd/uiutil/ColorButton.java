package bd.uiutil;

import java.awt.Dimension;

import javax.swing.JButton;
import javax.swing.JColorChooser;

/**
 * A small swatch button showing a colour as its background; a click opens a colour chooser and
 * the chosen colour becomes the background, which fires the "background" property change.
 */
public class ColorButton extends JButton {

    public ColorButton() {
        setPreferredSize(new Dimension(20, 20));
        // With the look-and-feel face off and the button opaque, the whole button paints as a flat
        // swatch of its background.
        setContentAreaFilled(false);
        setOpaque(true);
        addActionListener(e -> {
            java.awt.Color chosen = JColorChooser.showDialog(this, "Choose a color", getBackground());
            // Cancelling the chooser returns null and keeps the colour.
            if (chosen != null) {
                setBackground(chosen);
            }
        });
    }
}
