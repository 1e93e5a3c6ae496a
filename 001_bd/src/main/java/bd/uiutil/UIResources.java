/*
 * Loads icons, images and resource URLs from the class path. On Mac a copy under the _mac/ prefix
 * is looked up first, and the plain name is used when that copy is absent. Also builds a cached
 * pan cursor, the preferred track font and hex color strings.
 */
package bd.uiutil;

import bd.domainentities.core.UserPreferences;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.UIManager;

import legacy.bd.util.CompletionException;
import legacy.bd.util.SystemUtil;

public class UIResources
{
    /**
     * These load when the class is initialized; a missing file leaves the icon null rather than
     * failing.
     */
    public static final ImageIcon plusIcon = loadIcon("plus.png");
    public static final ImageIcon minusIcon = loadIcon("minus.png");
    public static final ImageIcon editIcon = loadIcon("edit.png");
    public static final ImageIcon copyIcon = loadIcon("copy.png");

    public static ImageIcon loadIcon(String name)
    {
        URL url = getResourceUrl(name);
        return(url == null ? null : new ImageIcon(url));
    }

    public static javafx.scene.image.ImageView loadIconFx(String name)
    {
        URL url = getResourceUrl(name);
        return(url == null ? null : new javafx.scene.image.ImageView(new javafx.scene.image.Image(url.toExternalForm())));
    }

    public static BufferedImage loadImage(String name)
    {
        URL url = UIResources.getResourceUrl(name);

        try
        {
            // A name that is not found gives null. A read failure becomes a CompletionException,
            // which the exception handler shows to the user as a message.
            return(url == null ? null : ImageIO.read(url));
        }
        catch(IOException iOException)
        {
            throw new CompletionException("Could not find image with name " + name);
        }
    }

    static InputStream getResourceStream(String name)
    {
        return(SystemUtil.isMacPlatform() ?
                getMacIconStream(name) :
                UIResources.class.getClassLoader().getResourceAsStream(name));
    }

    public static URL getResourceUrl(String name)
    {
        return(SystemUtil.isMacPlatform() ?
                getMacIconUrl(name) :
                UIResources.class.getClassLoader().getResource(name));
    }

    private static URL getMacIconUrl(String name)
    {
        URL url = UIResources.class.getClassLoader().getResource("_mac/" + name);
        if(url == null){
            return UIResources.class.getClassLoader().getResource(name);
        }
        return url;
    }

    private static InputStream getMacIconStream(String name)
    {
        InputStream stream = UIResources.class.getClassLoader().getResourceAsStream("_mac/" + name);
        if(stream == null){
            return UIResources.class.getClassLoader().getResourceAsStream(name);
        }
        return stream;
    }

    static Cursor panCursor;

    public static Cursor getPanCursor()
    {
        // Built once and then reused. The hotspot at 16,16 is the center of the 32x32 image. A
        // missing image file would make icon null here.
        if(panCursor == null)
        {
            ImageIcon icon;
            icon = UIResources.loadIcon("cursor_drag_hand_icon_32x32.png");
            panCursor = Toolkit.getDefaultToolkit().createCustomCursor(icon.getImage(), new Point(16, 16), "Pan");
        }

        return panCursor;
    }

    public static Font getTrackFontPref() {
        // The preference must be an integer string; it becomes the point size of the default label
        // font.
        float fl = Integer.parseInt(UserPreferences.getTracksFontPref());
        return UIManager.getDefaults().getFont("Label.font").deriveFont(fl);
    }

    public static String toHexString(javafx.scene.paint.Color value) {
        // The channels are written in red, green, blue, opacity order, two hex digits each. Opaque
        // red gives #FF0000FF.
        return "#" + (format(value.getRed()) + format(value.getGreen()) + format(value.getBlue()) + format(value.getOpacity())).toUpperCase();
    }

    private static String format(double val) {
        // Each channel from 0.0 to 1.0 is scaled and rounded to 0 to 255. A value like 0.0 becomes
        // "0", so single digits are padded with a zero to give "00".
        String in = java.lang.Integer.toHexString((int)java.lang.Math.round(val * 255));
        return in.length() == 1 ? "0" + in : in;
    }

}
