/*
 * Oncology form of the overlapping-event query: both search overloads hand the genome build, event
 * kind, chromosome name and start/end coordinates straight to the remote knowledgebase's oncology
 * search, and the second also passes a list of call types to narrow it.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

import bd.kb.RemoteKb;
import bd.kb.domain.EventKind;
import bd.kb.dto.OncologyDto;

import java.util.List;

public class OncologyKbOverlappingEventQuery extends AbstractKbOverlappingEventQuery<OncologyDto> {
    OncologyKbOverlappingEventQuery(RemoteKb remoteKb) {
        super(remoteKb);
    }


    @Override
    List<OncologyDto> searchOverlappingEvents(String build, EventKind kind, String chromName, int start, int end) {
        return remoteKb.searchOverlappingOncologyEvents(build, kind, chromName, start, end);
    }

    @Override
    List<OncologyDto> searchOverlappingEvents(String build, EventKind kind, List<String> callTypes, String chromName, int start, int end) {
        return remoteKb.searchOverlappingOncologyEvents(build, kind, callTypes, chromName, start, end);
    }
}
