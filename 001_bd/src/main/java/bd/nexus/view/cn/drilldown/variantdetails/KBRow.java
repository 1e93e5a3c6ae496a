package bd.nexus.view.cn.drilldown.variantdetails;

import bd.kb.cache.KbId;

/**
 * Row in array to display information retrieved from kb
 */
interface KBRow {
  /**
   * Returns the KB label.
   *
   * @return a string with label
   */
  String getLabel();

  /**
   * Returns the KB identifier.
   *
   * @return a KbId
   */
  KbId getKbId();
}
