/*
 * Column preference whose full name comes from its id through PrefTree.getCustomVcfPrefId, while
 * getColumnName still returns the name passed in.
 */
package bd.nexus.view.cn.preftree;

public class CustomVcfAnnoColumnPreference extends ColumnPreferenceValue {
    String id;

    public CustomVcfAnnoColumnPreference(String columnName, String colId, PrefTree prefTree) {
        super(columnName, prefTree);
        id = colId;
    }

    @Override
    public String getFullName() {
        return PrefTree.getCustomVcfPrefId(id);
    }
}
