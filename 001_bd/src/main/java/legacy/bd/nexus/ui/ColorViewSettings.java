package legacy.bd.nexus.ui;

import java.awt.Color;

/** The colours the views draw copy-number calls in: gain, loss, amplification and homozygous loss. */
public class ColorViewSettings {

    /**
     * One shared instance for all views. Its fields are public and mutable.
     */
    private static final ColorViewSettings INSTANCE = new ColorViewSettings();

    public Color up = UIConstants.INSERTION_COLOR;
    public Color down = UIConstants.DELETION_COLOR;
    public Color highUp = new Color(0, 0, 140);
    public Color highDown = new Color(140, 0, 0);

    public static ColorViewSettings getInstance() {
        return INSTANCE;
    }
}
