/*
 * Keeps a sequence-variant call only when at least one of its distinct consequences is among the
 * selected consequence names, and passes every other call type through. Preference names are the
 * library's consequence names plus a none-specified entry. Enabling a preference adds its name to
 * the selected set, and disabling removes it. Because the set starts empty, every sequence variant
 * is excluded until some consequence is selected.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.dbentities.SeqVarConstants;
import bd.dbentities.io.iae.gson.IAEVariant;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.filter.graph.visitor.NodeVisitor;
import bd.nexus.view.preferences.EventFilterPreference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import scala.collection.JavaConversions;
import scala.collection.Seq;

public class SeqVarConsequenceFilter extends BasicPipelineNode implements PreferenceControlledNode {
    /**
     * Holds only names from consequenceNames, because setPreference rejects any other name.
     */
    Set<String> selectedConsequences;
    List<String> consequenceNames;

    public SeqVarConsequenceFilter() {
        consequenceNames = buildSeqVarConsequences();
        selectedConsequences = new HashSet<>(consequenceNames.size());
    }

    @Override
    public List<String> getPreferenceNames() {
        // Returns a new list, so callers cannot change consequenceNames through it.
        List<String> allNames = new ArrayList<>(consequenceNames.size());
        allNames.addAll(consequenceNames);

        return allNames;
    }

    @Override
    public <T> void setPreference(String name, EventFilterPreference<T> pref) {
        if (consequenceNames.contains(name)) {
            if (pref.isEnabled())
                selectedConsequences.add(name);
            else
                selectedConsequences.remove(name);
        } else {
            throw new IllegalArgumentException("Unrecognized preference for " + this + ": " + name);
        }
    }

    @Override
    public Map<String, List<Integer>> basicFilter(Map<String, List<Integer>> inputs) {
        // Requires an "indexes" input. Each index lands in exactly one of the two output lists, in
        // input order.
        List<Integer> callIndexes = inputs.get("indexes");

        ArrayList<Integer> incl = new ArrayList<>(callIndexes.size());
        ArrayList<Integer> excl = new ArrayList<>(callIndexes.size());

        for (int detailIndex : callIndexes) {
            CallDetails callDetails = model.getDetail(detailIndex);
            if (exclude(callDetails, selectedConsequences)) {
                excl.add(detailIndex);
            } else {
                incl.add(detailIndex);
            }
        }

        Map<String, List<Integer>> output = new HashMap<>();
        output.put("include", incl);
        output.put("exclude", excl);

        return output;
    }

    /**
     * Unlike getPreferenceNames, this returns the internal list itself.
     */
    public List<String> getConsequencePreferenceNames() {
        return consequenceNames;
    }

    private boolean exclude(CallDetails callDetails, Set<String> selectedConsequences) {
        // Calls that are not sequence variants always pass this node.
        if (callDetails.callType != CallDetails.CallType.SEQVAR)
            return false;

        if (excludeConsequence(callDetails.sequenceVariant, selectedConsequences))
            return true;
        return false;
    }

    private boolean excludeConsequence(IAEVariant variant, Set<String> selectedConsequences) {
        Set<String> variantConsequences = variant.getDistinctConsequences();

        // A variant with no consequences is kept when the none-specified entry is selected.
        // Otherwise its empty set is disjoint from any selection, and it is dropped.
        if (selectedConsequences.contains(SeqVarConstants.CONSEQUENCE_NONE_SPECIFIED()) && variantConsequences.size() == 0)
            return false;

        // For example, consequences {A, B} with selection {B, C} share B and are kept, while
        // selection {C} excludes them.
        if (Collections.disjoint(variantConsequences, selectedConsequences))
            return true;

        return false;
    }

    private List<String> buildSeqVarConsequences() {
        // The Scala sequence is converted to a Java list, and the none-specified name is appended
        // last. The result therefore has one more name than the library list.
        List<String> seqVarConsequences = JavaConversions.asJavaList((Seq) SeqVarConstants.getSeqVarConsequenceNames());
        List<String> consequenceNames = new ArrayList<>(seqVarConsequences.size() + 1);
        consequenceNames.addAll(seqVarConsequences);
        consequenceNames.add(SeqVarConstants.CONSEQUENCE_NONE_SPECIFIED());
        return consequenceNames;
    }

    /**
     * Comparing sizes is enough because the selected set only ever holds names from
     * consequenceNames. Any partial selection reports true, even if no current call would be
     * dropped.
     */
    @Override
    public boolean mightFilterEvents() {
        // If we have all values selected, we are not filtering anything
        if (selectedConsequences.size() == consequenceNames.size())
            return false;

        return true;
    }

    @Override
    public <T> T accept( NodeVisitor<T> visitor) {
        return visitor.visitSeqVarConsequenceFilter( this );
    }
}
