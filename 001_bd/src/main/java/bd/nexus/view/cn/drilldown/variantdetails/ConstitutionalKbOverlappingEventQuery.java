/*
 * Adapts the abstract overlapping-event query to constitutional events by sending both search
 * forms to the matching RemoteKb calls. The remoteKb field comes from the superclass.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

import bd.kb.RemoteKb;
import bd.kb.domain.EventKind;
import bd.kb.dto.ConstitutionalDto;

import java.util.List;

class ConstitutionalKbOverlappingEventQuery extends AbstractKbOverlappingEventQuery<ConstitutionalDto> {
    ConstitutionalKbOverlappingEventQuery(RemoteKb remoteKb) {
        super(remoteKb);
    }

    @Override
    List<ConstitutionalDto> searchOverlappingEvents(String build, EventKind kind, String chromName, int start, int end) {
        return remoteKb.searchOverlappingConstitutionalEvents(build, kind, chromName, start, end);
    }

    @Override
    List<ConstitutionalDto> searchOverlappingEvents(String build, EventKind kind, List<String> callTypes, String chromName, int start, int end) {
        return remoteKb.searchOverlappingConstitutionalEvents(build, kind, callTypes, chromName, start, end);
    }
}
