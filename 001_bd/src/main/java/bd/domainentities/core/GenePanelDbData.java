package bd.domainentities.core;

import java.util.ArrayList;
import java.util.List;

/**
 * A stored gene panel: its name and its table (one row per gene or region, as the panel editor
 * writes it). Sample types keep their panels by name; a sample keeps its one custom panel under
 * {@link #CUSTOM_PANEL()}.
 */
public class GenePanelDbData {
    private static final String CUSTOM_PANEL = "custom";

    private String panelName;
    /**
     * Not final: the setters replace both fields.
     */
    private List<String[]> tableData;

    public GenePanelDbData(String panelName, List<String[]> tableData) {
        this.panelName = panelName;
        this.tableData = tableData;
    }

    /** A panel without name (empty) or rows. */
    public static GenePanelDbData empty() {
        // A new list each time, so rows added to one empty panel never appear in another.
        return new GenePanelDbData("", new ArrayList<>());
    }

    public static String CUSTOM_PANEL() {
        return CUSTOM_PANEL;
    }

    /** The name; empty for a panel never saved (callers such as the review's custom-panel control show it as is). */
    public String getPanelName() {
        return panelName;
    }

    public void setPanelName(String panelName) {
        this.panelName = panelName;
    }

    /** The rows, each the panel table's cells in column order. */
    public List<String[]> getTableData() {
        // The list itself, not a copy: changes made through it change this panel.
        return tableData;
    }

    public void setTableData(List<String[]> tableData) {
        this.tableData = tableData;
    }
}
