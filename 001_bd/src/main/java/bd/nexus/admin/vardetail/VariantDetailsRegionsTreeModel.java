/*
 * Extends the regions tree-table model with one Boolean column per entry of the selection column
 * mapping, placed after the static columns. It holds a single selection-data object and a list of
 * listeners that are told when selections change. The mapping's keys become the column names, and
 * getDataKey turns a column name back into its mapped value.
 */
package bd.nexus.admin.vardetail;

import bd.nexus.admin.region.RegionsTree;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VariantDetailsRegionsTreeModel extends RegionsTree.RegionsTreeTableModel {

    private Map<String,String> selectionColMapping;
    private VariantDetailsRegionSelectionData selectionData;
    private List<SelectionChangeListener> selectionChangeListeners;

    public VariantDetailsRegionsTreeModel(List<String> staticNames, List<Class> columnClasses, Map<String, String> selectionColMapping) {
        // The static helpers run before the fields are set, so names and classes are built from
        // the arguments. Both follow the mapping's iteration order with one entry per key, so
        // column name i always lines up with class i.
        super(makeColNames(staticNames, selectionColMapping), makeColClasses(columnClasses, selectionColMapping));

        this.selectionColMapping = selectionColMapping;
        // Created once here and afterwards only filled in through set, so getSelectionData keeps
        // returning this same object.
        this.selectionData = new VariantDetailsRegionSelectionData();
        this.selectionChangeListeners = new ArrayList<>();
    }

    private static List<String> makeColNames(List<String> staticCols, Map<String, String> selectionColMapping) {
        List<String> colNames = new ArrayList<>(staticCols);
        colNames.addAll(selectionColMapping.keySet());
        return colNames;
    }

    private static List<Class> makeColClasses(List<Class> staticCols, Map<String, String> selectionColMapping) {
        List<Class> colClasses = new ArrayList<>(staticCols);
        // The value is ignored; each mapping entry simply adds one Boolean column class.
        selectionColMapping.forEach((key, value) -> colClasses.add(Boolean.class));
        return colClasses;
    }

    VariantDetailsRegionSelectionData getSelectionData() {
        return selectionData;
    }

    void setSelectionData(VariantDetailsRegionSelectionData selData) {
        // we don't keep the same object so we don't have to worry about call-backs setting it
        selectionData.set(selData);
    }

    String getDataKey(String columnName) {
        // Returns null for a static column name or for any name that is not a key in the mapping.
        return selectionColMapping.get(columnName);
    }

    void fireSelectionChange() {
        // Listeners are called in the order they were added, and a listener added twice is called
        // twice.
        for (SelectionChangeListener l : selectionChangeListeners) {
            l.selectionChanged();
        }
    }

    void addListener(SelectionChangeListener listener) {
        selectionChangeListeners.add(listener);
    }

    /**
     * Responds when the user toggles one of the selection checkboxes
     */
    interface SelectionChangeListener {
        void selectionChanged();
    }
}
