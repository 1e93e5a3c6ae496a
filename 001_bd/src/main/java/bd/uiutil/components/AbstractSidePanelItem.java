/*
 * One tab of a side panel: a content panel and a vertical tab button, each built lazily by its
 * getter on first use. The button's border, text colour and background follow the active flag.
 * Subclasses supply the content and may replace the button. setActive is package-private and is
 * driven by the owning panel, such as TabbedSidePanel, when the selection changes. With a custom
 * background the active tab uses that colour as given, and an inactive tab uses a lighter shade of
 * it.
 */
package bd.uiutil.components;

import bd.uiutil.VerticalButtonUI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;

public abstract class AbstractSidePanelItem {
    protected JPanel content;
    protected AbstractButton button;
    private String name;
    private boolean active = false;
    /**
     * Null means the default active and inactive backgrounds are used.
     */
    private Color customButtonBg = null;
    private static Color UNSELECTED_BORDER_COLOR = Color.GRAY;
    private static Color SELECTED_BORDER_COLOR = new Color(32, 80, 129);
    private static Color UNSELECTED_TEXT_COLOR = Color.GRAY;
    private static Color SELECTED_TEXT_COLOR = Color.BLACK;
    private static Color UNSELECTED_BUTTON_BG_DEFAULT = Color.lightGray;
    private static Color SELECTED_BUTTON_BG_DEFAULT = Color.white;

    public AbstractSidePanelItem(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    protected abstract JPanel constructContent();

    protected AbstractButton constructButton() {
        JButton but = new JButton(getName());
        but.setUI(new VerticalButtonUI(VerticalButtonUI.Rotation.CLOCKWISE));
        return but;
    }

    /**
     * updateButtonColors writes to the button, so call this only after getButton has created it.
     */
    protected void setCustomButtonBg(Color color) {
        this.customButtonBg = color;
        updateButtonColors();
    }

    public AbstractButton getButton() {
        if (button == null) {
            button = constructButton();
            // Applies the inactive styling at once, so a new button never shows its look-and-feel
            // default colours.
            setActive(false);
        }
        return button;
    }

    public JPanel getContent() {
        if (content == null) {
            content = constructContent();
        }
        return content;
    }

    void setActive(boolean a) {
        active = a;
        updateButtonColors();
    }

    private void updateButtonColors() {
        if (active) {
            button.setBorder(new SidePanelButtonBorder(SELECTED_BORDER_COLOR));
            button.setForeground(SELECTED_TEXT_COLOR);
        } else {
            button.setBorder(new SidePanelButtonBorder(UNSELECTED_BORDER_COLOR));
            button.setForeground(UNSELECTED_TEXT_COLOR);
        }
        button.setBackground(getButtonBg());
    }

    /**
     * Chooses from four cases: the custom colour if one is set and the tab is active, its
     * lightened shade if inactive, and otherwise the white or light-grey default.
     */
    private Color getButtonBg() {
        if (customButtonBg != null) {
            if (active) {
                return customButtonBg;
            } else {
                return deriveShade(customButtonBg, 0.075f);
            }
        } else {
            if (active) {
                return SELECTED_BUTTON_BG_DEFAULT;
            } else {
                return UNSELECTED_BUTTON_BG_DEFAULT;
            }
        }
    }

    /**
     * Adds the same amount to each channel and caps it at 255; with a factor of 0.075 that amount
     * is (int) 19.125 = 19, so (200, 100, 250) becomes (219, 119, 255).
     */
    private Color deriveShade(Color color, float shadeFactor) {
        int r = color.getRed() + (int) (255 * shadeFactor);
        int g = color.getGreen() + (int) (255 * shadeFactor);
        int b = color.getBlue() + (int) (255*shadeFactor);
        return new Color(Math.min(r, 255), Math.min(g, 255), Math.min(b, 255));
    }

    private static class SidePanelButtonBorder extends LineBorder {
        public SidePanelButtonBorder(Color color) {
            super(color);
        }

        @Override
        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            // The border is drawn as the even-odd difference of two rectangles: the full bounds,
            // and an inner one that is inset at the top, right and bottom but flush on the left.
            // With thickness 1 and a 24x60 button the inner rectangle is (x, y+1, 23, 58). Filling
            // the difference paints the top row, the bottom row and the rightmost column, which
            // gives a tab that is open towards the content.
            if ((thickness > 0) && (g instanceof Graphics2D)) {
                Graphics2D g2d = (Graphics2D) g;
                Color oldColor = g2d.getColor();
                g2d.setColor(lineColor);
                int offs = thickness;
                Shape outer;
                Shape inner;
                Path2D path;
                // Don't draw left border
                outer = new Rectangle2D.Float(x, y, width, height);
                inner = new Rectangle2D.Float(x, y + offs, width - offs, height - offs * 2);
                path = new Path2D.Float(Path2D.WIND_EVEN_ODD);
                path.append(outer, false);
                path.append(inner, false);
                g2d.fill(path);
                // Restores the previous colour so that later painting with this Graphics is not
                // tinted by the border.
                g2d.setColor(oldColor);
            }
        }
    }
}
