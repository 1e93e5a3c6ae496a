/*
 * Table cell value bound to one call row: it holds the call details, column and row index, reads
 * its value from the column on every access, and reports the call's single region and its details.
 */
package bd.nexus.view.cn.drilldown.callmodel;

import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.EventDetails;

import java.util.Collections;
import java.util.List;

import legacy.bd.cgh.ChromosomeRegion;

public class CallDetailsDataValue<K extends Comparable<K>> extends SampleCallModel.DataValue<K> {

  public final CallDetails callDetails;
  public final DataColumn<K> column;
  public final int row;

  CallDetailsDataValue(CallDetails det, DataColumn<K> col, int row) {
    this.callDetails = det;
    this.column = col;
    this.row = row;
  }

  @Override
  public K getValue() {
    return column.getValueAt(row);
  }

  @Override
  public String toString() {
    // A null column value is shown as an empty string rather than "null".
    K value = getValue();
    return value != null ? value.toString() : "";
  }

  @Override
  public List<ChromosomeRegion> getRegions() {
    return Collections.singletonList(callDetails.region);
  }

  @Override
  public EventDetails getDetails() {
    return callDetails;
  }
}
