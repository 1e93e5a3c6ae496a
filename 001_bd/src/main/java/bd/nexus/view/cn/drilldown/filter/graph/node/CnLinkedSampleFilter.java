/*
 * Linked-sample filter for CN calls that takes CN indexes under "indexes" and sequence-variant
 * indexes under "indexesSeqVar" as its other input, and maps each CN call's copy change to a
 * zygosity.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.dbentities.io.iae.gson.IAESample;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.filter.graph.visitor.NodeVisitor;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class CnLinkedSampleFilter extends AbstractLinkedSampleFilter {

    private static final String ID_INPUT_INDEXES_OTHER = "indexesSeqVar";
    /**
     * Shared by all instances; callers only ever receive an unmodifiable view.
     */
    private static final Set<String> INPUT_IDENTIFIERS;

    static {
        INPUT_IDENTIFIERS = new HashSet<>(Arrays.asList(
                ID_INPUT_INDEXES_OTHER,
                "indexes"
        ));
    }

    @Override
    public Set<String> getInputIdentifiers() {
        return Collections.unmodifiableSet(INPUT_IDENTIFIERS);
    }

    @Override
    String getOtherInputId() {
        return ID_INPUT_INDEXES_OTHER;
    }

    @Override
    IAESample.Zygosity getEventZygosity(CallDetails self) {
        // Only CN calls get a zygosity here; any other call type is rejected.
        if (self.callType != CallDetails.CallType.CN) {
            throw new IllegalStateException("self.callType != CallDetails.CallType.CN");
        }
        // Losses of more than one copy count as homozygous: -2 gives HOMOZYGOUS, while -1 and
        // every gain give HETEROZYGOUS.
        return self.value < -1 ? IAESample.Zygosity.HOMOZYGOUS : IAESample.Zygosity.HETEROZYGOUS;
    }

    @Override
    CallDetails.CallType getMainInputCallType() {
        return CallDetails.CallType.CN;
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visitCnLinkedSampleFilter(this);
    }
}
