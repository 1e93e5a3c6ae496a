package bd.nexus.admin;

import bd.uiutil.JTreeUtils;

import java.awt.Color;

import javax.swing.JTree;

/**
 * This is a specialized tree item for use with the resource installer. It adds
 * version comparison and tracks whether this is a new download or has been
 * installed in the past. The getLabel function is overridden to return just
 * the name of the resource.
 *
 */
public class ResourceTreeItem extends JTreeUtils.TreeItem
        implements Comparable<ResourceTreeItem> {

    private String path;
    private String version;
    private boolean isNewDownload;

    public ResourceTreeItem(String label, String path, String version) {
        super(label);
        this.path = path;
        this.version = version;
        setNewDownload(true);
    }

    public ResourceTreeItem(String label, String path) {
        this(label, path, null);
    }

    /**
     * Overridden so the tree shows only the name, without any extra text the base label adds.
     */
    @Override
    public String getLabel() {
        // this is a displayed name
        return name;
    }

    @Override
    protected void setTextColor(JTreeUtils.CheckboxRenderer renderer, JTree tree) {
        //if this item is a new download, render the text as red
        if (isNewDownload) {
            renderer.setForeground(Color.RED);
        } else {
            super.setTextColor(renderer, tree);
        }
    }

    /**
     * Compares numerically when both versions parse as doubles, for example "1.10" is less than
     * "1.9" because 1.1 < 1.9. Otherwise it falls back to comparing the text with case ignored. A
     * null argument always counts as older. When this item's version is null, the numeric parse
     * throws a NullPointerException rather than a NumberFormatException, so the fallback is not
     * reached.
     */
    public int versionCompare(String otherVersion) {
        if (otherVersion == null) {
            return 1;
        }

        int cmp;
        try {
            double thisNumber = Double.valueOf(version);
            double otherNumber = Double.valueOf(otherVersion);
            cmp = Double.compare(thisNumber, otherNumber);
        } catch (NumberFormatException numberException) {
            cmp = version.compareToIgnoreCase(otherVersion);
        }
        return cmp;
    }

    public boolean isNewDownload() {
        return isNewDownload;
    }

    /**
     * Only items built with a version count as regions.
     */
    public boolean isRegion() {
        return version != null;
    }

    /**
     * The selection is kept as the opposite of the new-download flag, so new items start unticked.
     */
    public void setNewDownload(boolean isNewDownload) {
        this.isNewDownload = isNewDownload;
        setSelected(!isNewDownload);        // new downloads are NOT selected (yet)!
    }

    public String getPath() {
        return path;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Items are ordered by path only, not by label or version.
     */
    @Override
    public int compareTo(ResourceTreeItem other) {
        return path.compareTo(other.getPath());
    }
}
