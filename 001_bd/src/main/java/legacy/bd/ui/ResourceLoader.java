package legacy.bd.ui;

import bd.uiutil.UIResources;

import java.net.URL;

import javax.swing.ImageIcon;

/**
 * Finds images and other resources on the class path by file name (the Mac variants first on a
 * Mac), as UIResources does.
 */
public class ResourceLoader
{
    public static URL url(String name)
    {
        // Both lookups go through UIResources, so they find the same files.
        return UIResources.getResourceUrl(name);
    }

    /** The icon of the named image, null when there is no such resource. */
    public static ImageIcon loadIcon(String name)
    {
        return UIResources.loadIcon(name);
    }
}
