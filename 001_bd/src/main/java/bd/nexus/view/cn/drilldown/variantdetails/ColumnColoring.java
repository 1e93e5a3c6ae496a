/*
 * Fixed colour pairs for table columns, each made of a background fill and a text fill. Every
 * colour except NONE uses its base colour as text on a faint tint of the same colour.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

import javafx.scene.paint.Color;

public enum ColumnColoring {
    RED(Color.RED),
    ORANGE(Color.ORANGE),
    BLUE(Color.BLUE),
    PINK(Color.HOTPINK),
    PURPLE(Color.PURPLE),
    BLACK(Color.BLACK),
    NONE(Color.WHITE, Color.BLACK)
    ;

    private final Color backgroundFill;
    private final Color textFill;

    /**
     * The background keeps the text colour's RGB at 0.1 opacity; RED, for example, becomes red
     * text on red at 10% alpha.
     */
    ColumnColoring(final Color textFill) {
        this(new Color(textFill.getRed(), textFill.getGreen(), textFill.getBlue(), 0.1), textFill);
    }

    ColumnColoring(final Color backgroundFill, final Color textFill) {
        this.backgroundFill = backgroundFill;
        this.textFill = textFill;
    }

    public Color getBackgroundFill() {
        return backgroundFill;
    }

    public Color getTextFill() {
        return textFill;
    }
}
