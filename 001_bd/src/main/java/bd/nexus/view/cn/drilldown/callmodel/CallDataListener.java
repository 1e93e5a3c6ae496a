/*
 * Callback through which CallDataController announces call data change events.
 */
package bd.nexus.view.cn.drilldown.callmodel;

public interface CallDataListener {
  void callDataChanged(CallDataChangeEvent event);
}
