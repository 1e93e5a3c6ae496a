package bd.nexus.admin.panels;

import java.util.List;

/**
 * A panel loaded from a file for this review session only (not stored). Its name is the file's;
 * several can be loaded, each under its own map key.
 */
public class LoadedTemporaryGenePanel extends GenePanel {
    public static final String SPECIAL_NAME = "Temporary Panel";

    private String loadedName;

    public LoadedTemporaryGenePanel(String loadedName) {
        super(SPECIAL_NAME);
        this.loadedName = loadedName;
    }

    /** The map key a temporary panel of that name gets. */
    public static String peekMapKey(String loadedName) {
        // For example, "a.txt" gives "Temporary Panel - a.txt".
        return SPECIAL_NAME + " - " + loadedName;
    }

    /** Replaces the rows by the loaded ones. */
    public void loadRows(List<LoadedGenePanelRow> loadedRows) {
        setRows(loadedRows);
    }

    public void rename(String newName) {
        // The map key follows the name, so after a rename the panel has a different key.
        this.loadedName = newName;
    }

    @Override
    public String getSourceName() {
        return loadedName;
    }

    @Override
    public String getDisplayString() {
        return peekMapKey(loadedName);
    }

    @Override
    public String getMapKey() {
        return peekMapKey(loadedName);
    }

    @Override
    public GenePanel makeCopy() {
        LoadedTemporaryGenePanel copy = new LoadedTemporaryGenePanel(loadedName);
        // The copy keeps the same name and so the same map key.
        copy.copyFrom(this);
        return copy;
    }
}
