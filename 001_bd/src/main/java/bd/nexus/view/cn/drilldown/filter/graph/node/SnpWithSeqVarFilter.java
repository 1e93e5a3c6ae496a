/*
 * Filters SNP calls by whether SEQVAR calls accompany them. basicFilter pairs the SNP call indexes
 * under "indexes" with the SEQVAR call indexes under "indexesSeqVar", merges them through
 * getSortedCallIndexes and lets the inherited eventOverlapFilter fill the include and exclude
 * lists. Both rules exclude a value-1 or value-3 SNP call when none of the other calls handed to
 * it is of type SEQVAR. getInputIdentifiers reports the two input keys that basicFilter reads.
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

public class SnpWithSeqVarFilter extends EventOverlapFilter implements PreferenceControlledNode {
  private static final String ID_INPUT_INDEXES_SEQVAR = "indexesSeqVar";

  /**
   * Static and shared by every instance; getInputIdentifiers returns an unmodifiable view so
   * callers cannot change it.
   */
  private static final Set<String> INPUT_IDENTIFIERS = new HashSet<String>() {
    {
      add("indexes");
      add(ID_INPUT_INDEXES_SEQVAR);
    }
  };

  @Override
  public Set<String> getInputIdentifiers() {
    return Collections.unmodifiableSet(INPUT_IDENTIFIERS);
  }

  @Override
  public Map<String, List<Integer>> basicFilter(Map<String, List<Integer>> inputs) {
    List<Integer> snpIndexes = inputs.get("indexes");
    List<Integer> seqVarIndexes = inputs.get(ID_INPUT_INDEXES_SEQVAR);

    ArrayList<Integer> incl = new ArrayList<>(snpIndexes.size());
    ArrayList<Integer> excl = new ArrayList<>(snpIndexes.size());

    // SEQVAR indexes go first and SNP indexes second; no third group is used.
    List<Integer> allSortedIndexes = getSortedCallIndexes(seqVarIndexes, snpIndexes,
        Collections.emptyList());

    eventOverlapFilter(allSortedIndexes, incl, excl);

    HashMap<String,List<Integer>> output = new HashMap<>();
    output.put("include", incl);
    output.put("exclude", excl);
    return output;
  }

  @Override
  boolean primaryEvent(CallDetails callDetails) {
    return callDetails.callType == CallDetails.CallType.SNP;
  }

  @Override
  protected void initializeEventFilterUnits() {
    // Exclusion is the default: the loop returns false as soon as one SEQVAR call appears among
    // the others, so an empty others list excludes the value-1 call. No region check is made; any
    // SEQVAR entry in others keeps the call.
    eventFilterUnits.put("Remove AOH regions that don't have overlapping visible Seq Var event",
        new EventCorrelationFilterEntry(new EventCorrelationFilter() {
          @Override
          public boolean exclude(CallDetails self, List<CallDetails> others) {
            if (self.callType != CallDetails.CallType.SNP || self.value != 1) {
              return false;
            }
            for (CallDetails other : others) {
              if (other.callType == CallDetails.CallType.SEQVAR) {
                return false;
              }
            }
            return true;
          }
        })
    );

    eventFilterUnits.put("Remove Allelic Imbalance regions that don't have overlapping visible"
            + " Seq Var event",
        new EventCorrelationFilterEntry(new EventCorrelationFilter() {
          @Override
          public boolean exclude(CallDetails self, List<CallDetails> others) {
            // Non-SNP calls and values other than 3 return false here and are always kept by this
            // rule.
            if (self.callType != CallDetails.CallType.SNP || self.value != 3) {
              return false;
            }
            for (CallDetails other : others) {
              if (other.callType == CallDetails.CallType.SEQVAR) {
                return false;
              }
            }
            return true;
          }
        })
    );
  }

  @Override
  public <T> T accept(NodeVisitor<T> visitor) {
    return visitor.visitSnpWithSeqVarFilter(this);
  }
}
