/*
 * Filters CN calls by whether an allelic (SNP) call covers them. basicFilter merges the CN and SNP
 * index inputs into one sorted list and runs the inherited overlap sweep. It returns the CN
 * indexes split into "include" and "exclude" lists. Only CN calls are primary, so SNP indexes
 * never appear in the output and serve only as overlapping context. The two rules, one for gains
 * and one for losses, stay inactive until a preference enables them.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.filter.graph.visitor.NodeVisitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CnWithSnpFilter extends EventOverlapFilter
        implements PreferenceControlledNode
{

    private static final String ID_INPUT_INDEXES_SNP = "indexesSNP";
    private static final Set<String> INPUT_IDENTIFIERS;

    static {
        INPUT_IDENTIFIERS = new HashSet<String>() {{
            add("indexes");
            add(ID_INPUT_INDEXES_SNP);
        }};
    }

    @Override
    public Set<String> getInputIdentifiers() {
        return Collections.unmodifiableSet(INPUT_IDENTIFIERS);
    }

    @Override
    public Map<String, List<Integer>> basicFilter(Map<String, List<Integer>> inputs) {
        // Both input keys must be present, since the lists are used without null checks.
        List<Integer> cnIndexes = inputs.get("indexes");
        List<Integer> snpIndexes = inputs.get(ID_INPUT_INDEXES_SNP);

        ArrayList<Integer> incl = new ArrayList<>(snpIndexes.size());
        ArrayList<Integer> excl = new ArrayList<>(snpIndexes.size());

        // eventOverlapFilter expects the call indexes in sorted order.
        List<Integer> allSortedIndexes = getSortedCallIndexes(cnIndexes, snpIndexes, Collections.emptyList());
        // The sorted list holds CN and SNP calls together, with an empty third input, so each SNP
        // call becomes an overlap of the CN calls it touches.
        eventOverlapFilter(allSortedIndexes, incl, excl);

        HashMap<String,List<Integer>> output = new HashMap<>();
        output.put("include", incl);
        output.put("exclude", excl);
        return output;
    }

    @Override
    boolean primaryEvent(CallDetails callDetails) {
        return callDetails.callType == CallDetails.CallType.CN;
    }

    @Override
    protected void initializeEventFilterUnits() {
        this.eventFilterUnits.put(
                "Remove gains not covered by an allelic event",
                new EventCorrelationFilterEntry(new EventCorrelationFilter() {
                    @Override
                    public boolean exclude(CallDetails self, List<CallDetails> others) {
                        // Only CN gains are judged here; a gain is kept if at least one
                        // overlapping SNP call's region contains its whole region. Example: a gain
                        // over 100–200 is kept when an SNP call spans 50–250, but is removed if
                        // the only SNP call spans 150–300.
                        if (self.callType != CallDetails.CallType.CN || !self.gain)
                            return false;
                        for (CallDetails other : others) {
                            if (other.callType == CallDetails.CallType.SNP && other.region.contains(self.region))
                                return false;
                        }
                        return true;
                    }
                })
        );
        this.eventFilterUnits.put(
                "Remove losses not covered by an allelic event",
                new EventCorrelationFilterEntry(new EventCorrelationFilter() {
                    @Override
                    public boolean exclude(CallDetails self, List<CallDetails> others) {
                        // Same rule as above, applied to CN losses instead of gains.
                        if (self.callType != CallDetails.CallType.CN || self.gain)
                            return false;
                        for (CallDetails other : others) {
                            if (other.callType == CallDetails.CallType.SNP && other.region.contains(self.region))
                                return false;
                        }
                        return true;
                    }
                })
        );
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visitCnWithSnpFilter(this);
    }
}
