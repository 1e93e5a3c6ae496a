/*
 * Defines two sequence-variant preference entries, a read-fraction percentage filter and an
 * allele-depth filter, under fixed names in the inherited instancePrefs map.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.filter.SeqVarAlleleDepthFilter;
import bd.nexus.view.cn.drilldown.filter.SeqVarReadFractionPercentFilter;
import bd.nexus.view.cn.drilldown.filter.graph.FilterEntry;
import bd.nexus.view.cn.drilldown.filter.graph.visitor.NodeVisitor;

import java.util.LinkedHashMap;

public class SeqVarFrequencyFilter extends AbstractCallDetailsFilterNode {

    public SeqVarFrequencyFilter() {
        // Double-brace initialization builds an anonymous LinkedHashMap subclass, so the frequency
        // entry stays ahead of the allele-depth entry.
        instancePrefs = new LinkedHashMap<String, FilterEntry<CallDetails, ?>>() {{
            put("Remove events with frequency less than", new FilterEntry<>(
                new SeqVarReadFractionPercentFilter()));

            put("SEQVAR_ALLELE_DEPTH_FILTER", new FilterEntry<>(
                    new SeqVarAlleleDepthFilter()));
        }};
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visitSeqVarFrequencyFilter(this);
    }
}
