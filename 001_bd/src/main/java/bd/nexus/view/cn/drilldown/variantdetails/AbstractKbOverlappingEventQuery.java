/*
 * Collects knowledge-base events overlapping a call's region. searchOverlappingEvents(build,
 * details) runs one subclass query per event kind from getOverlappingEventKinds. It then runs one
 * call-type-filtered query per entry of overlappingCallTypesToQuery and concatenates all results
 * in that order, with no de-duplication. Subclasses implement both query forms using remoteKb.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

import bd.kb.RemoteKb;
import bd.kb.domain.EventKind;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.EventDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

abstract class AbstractKbOverlappingEventQuery<T> {
    RemoteKb remoteKb;

    AbstractKbOverlappingEventQuery(RemoteKb remoteKb) {
        this.remoteKb = remoteKb;
    }

    abstract List<T> searchOverlappingEvents(
        String build,
        EventKind kind,
        String chromName,
        int start,
        int end
    );

    abstract List<T> searchOverlappingEvents(
        String build,
        EventKind kind,
        List<String> callTypeNames,
        String chromName,
        int start,
        int end
    );

    /**
     * Example: a CN call with value -1 gives two kind queries, CNV and ZYGOSITY, and no filtered
     * query. A SNP call with value 1 gives one query for its own kind plus one CNV query filtered
     * to four call types.
     */
    List<T> searchOverlappingEvents(String build, EventDetails details) {
        String chromName = details.getRegion().chromName();
        // Coordinates are narrowed to int, so positions above Integer.MAX_VALUE would wrap.
        int start = (int) details.getRegion().start();
        int end = (int) details.getRegion().end();

        List<T> results = new ArrayList<>();
        for (EventKind kind : getOverlappingEventKinds(details)) {
            results.addAll(searchOverlappingEvents(build, kind, chromName, start, end));
        }

        results.addAll(
            overlappingCallTypesToQuery(details)
            .entrySet()
            .stream()
            .flatMap(
                e -> searchOverlappingEvents(build, e.getKey(), e.getValue(), chromName, start, end).stream()
            )
            .collect(Collectors.toList())
        );
        return results;
    }

    // a single-copy loss is a CN call with value -1
    private boolean isSingleCopyLoss(EventDetails details) {
        return details.getCallType() == CallDetails.CallType.CN && details.getValue() == -1;
    }

    EventKind[] getOverlappingEventKinds(EventDetails details) {
        // Every other call queries only the event kind mapped from its own call type.
        if (isSingleCopyLoss(details)) {
            // check both CNV and zygosity events
            return new EventKind[] { EventKind.CNV, EventKind.ZYGOSITY };
        } else {
            return new EventKind[] { details.getCallType().getEventKind() };
        }
    }

    // return whether it's an AOH (called SNP with zygosity 1 call)
    private boolean isAOH(EventDetails details) {
        return details.getCallType() == CallDetails.CallType.SNP && details.getValue() == 1;
    }

    /**
     * For every call except AOH the map is empty, so the stream adds nothing to the results.
     */
    Map<EventKind, List<String>> overlappingCallTypesToQuery(EventDetails details) {
        if (isAOH(details)) {
            // check all gains/losses, not just LOH.
            return Collections.singletonMap(
                EventKind.CNV,
                Arrays.asList("One-Copy Loss", "Homozygous Loss", "Any Gain", "Any Loss")
            );
        } else {
            return Collections.emptyMap();
        }
    }
}
