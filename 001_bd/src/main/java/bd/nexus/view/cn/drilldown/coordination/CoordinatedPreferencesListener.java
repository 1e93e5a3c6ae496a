package bd.nexus.view.cn.drilldown.coordination;

import bd.nexus.view.cn.preftree.PrefTree;

/**
 * A preferences listener notified by the coordinator after the filter settings have been updated,
 * before the filter is re-evaluated
 */
public interface CoordinatedPreferencesListener extends PrefTree.PreferencesListener {
}
