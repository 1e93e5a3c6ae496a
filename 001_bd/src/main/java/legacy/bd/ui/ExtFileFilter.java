package legacy.bd.ui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter showing folders and the files with one suffix (extension, without the
 * dot; case is ignored).
 */
public class ExtFileFilter extends FileFilter
{
    private final String description;
    private final String suffix;

    public ExtFileFilter(String description, String suffix)
    {
        this.description = description;
        this.suffix = suffix;
    }

    public String getSuffix()
    {
        return suffix;
    }

    @Override
    public boolean accept(File f)
    {
        // Folders are accepted so the user can open them. Comparing with the dot makes "a.TXT"
        // match "txt" while "atxt" does not.
        return f.isDirectory() || f.getName().toLowerCase().endsWith("." + suffix.toLowerCase());
    }

    @Override
    public String getDescription()
    {
        return description + " (*." + suffix + ")";
    }
}
