/*
 * An abstract entry for the import combo box. toString returns getType, so the type string is the
 * shown label, and onSelect does nothing by default.
 */
package bd.nexus.admin.sampleImport;

import javax.swing.JComponent;

public abstract class ImporterUI {

    public static final String NEXUS_COPY_NUMBER_PROJECT = "Nexus Copy Number Project";
    public static final String BLUEFUSE_MULTI = "BlueFuse Multi";

    public abstract String getType();

    public abstract JComponent getContent();

    public void onSelect() {

    }

    public String toString() {
        return getType();
    }

    public abstract void sampleTypesChanged();
}
