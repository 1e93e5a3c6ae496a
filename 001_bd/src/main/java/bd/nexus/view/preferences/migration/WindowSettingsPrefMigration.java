package bd.nexus.view.preferences.migration;

import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.PrefSerializeCategory;

import java.util.EnumMap;

import org.json.simple.JSONObject;

// The original window dimension settings were stored with the data window column visibility settings. The new
// window dimension settings have their own tree node. If we see column settings, but no window state settings,
// then migrate the window state.
public class WindowSettingsPrefMigration implements PreferenceMigration {
    @Override
    public void migrate(EnumMap<PrefSerializeCategory, JSONObject> parsed, PrefTree prefTree) {
        JSONObject parsedColumns = parsed.get(PrefSerializeCategory.COLUMNS);
        JSONObject parsedWindowState = parsed.get(PrefSerializeCategory.WINDOW_STATE);
        // Runs only when column settings exist and no window-state category was saved, so an
        // existing window state is never overwritten.
        if (parsedWindowState!=null || parsedColumns==null) return;
        deserializeWindowState(parsedColumns, prefTree);
    }

    private void deserializeWindowState(JSONObject parsedColumns, PrefTree prefs) {
        JSONObject window = (JSONObject)parsedColumns.get("window");
        // Any field missing from the JSON stays null and is passed through as null to the tree
        // update.
        Number x=null, y=null, w=null, h=null, device=null, lastDividerLocation=null;
        Boolean detached=null;
        // With no "window" object, the update still runs with all values null.
        if (window!=null) {
            detached = (Boolean)window.get("detached");
            device = (Number)window.get("device");
            x = (Number)window.get("x");
            y = (Number)window.get("y");
            w = (Number)window.get("w");
            h = (Number)window.get("h");
            lastDividerLocation = (Number)window.get("lastDividerLocation");
        }
        // The tab selection is always set to TRACKS and the final flag is always false for
        // migrated settings.
        prefs.updateTableWindowState(
                detached, lastDividerLocation, device, x, y, w, h,
                PrefTree.TabSelection.TRACKS, false);
    }
}
