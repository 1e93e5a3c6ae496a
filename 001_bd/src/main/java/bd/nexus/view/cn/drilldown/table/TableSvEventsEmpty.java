package bd.nexus.view.cn.drilldown.table;

import bd.nexus.view.sv.callmodel.SvEventDetails;

import java.util.Collections;
import java.util.Map;

/** Empty implementation of TableSvEvents
 * (Use when you really don't care what the sv events are)
 */
class TableSvEventsEmpty implements TableSvEvents {

    /**
     * Returns an immutable empty map, so callers may iterate it but must not add entries to it.
     */
    @Override
    public Map<Integer,SvEventDetails> getIncludedSvEvents(String chrName)  {
        return Collections.emptyMap();
    }

    @Override
    public Map<Integer,SvEventDetails> getIncludedSvEvents()  {
        return Collections.emptyMap();
    }

}
