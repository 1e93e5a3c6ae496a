package bd.nexus.view.cn.drilldown.table;

import bd.nexus.view.sv.callmodel.SvEventDetails;

import java.util.Map;

/**
 * The SV events the event table currently includes (passes its filter), by model row.
 */
public interface TableSvEvents {

    /** No SV events at all. */
    TableSvEvents EMPTY = new TableSvEventsEmpty();

    /** The included SV events with a break end on the named chromosome, by model row. */
    Map<Integer, SvEventDetails> getIncludedSvEvents(String chrName);

    /** All included SV events, by model row. */
    Map<Integer, SvEventDetails> getIncludedSvEvents();
}
