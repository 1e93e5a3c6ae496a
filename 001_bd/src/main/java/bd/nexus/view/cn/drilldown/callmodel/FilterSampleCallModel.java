/*
 * Row-indexed access to a filtered call table. Each row resolves through isSvEvent, getDetail,
 * getSvEvent or getEventDetail, alongside the row count, the column manager and table-change
 * listener registration.
 */
package bd.nexus.view.cn.drilldown.callmodel;

import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.EventDetails;
import bd.nexus.view.sv.callmodel.SvEventDetails;

import javax.swing.event.TableModelListener;

public interface FilterSampleCallModel {
    CallDetails getDetail(int row);

    SvEventDetails getSvEvent(int row);

    boolean isSvEvent(int row);

    EventDetails getEventDetail(int row);

    int getCount();

    SampleCallModelColumnManager getColumnManager();

    void addTableModelListener(TableModelListener listener);
}
