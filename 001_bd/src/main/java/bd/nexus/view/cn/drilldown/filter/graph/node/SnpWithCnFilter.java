/*
 * Filters SNP calls by how they sit inside copy-number calls. basicFilter reads the SNP call
 * indexes under "indexes" and the CN call indexes under "indexesCN". It merges them through
 * getSortedCallIndexes and lets the inherited eventOverlapFilter place calls into the include and
 * exclude lists. The two rules registered in initializeEventFilterUnits decide each exclusion from
 * a call and the other calls handed to it.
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

public class SnpWithCnFilter extends EventOverlapFilter implements PreferenceControlledNode {
  private static final String ID_INPUT_INDEXES_CN = "indexesCN";

  /**
   * Built as an instance-initializer subclass of HashSet. The set is static and shared by every
   * instance, so getInputIdentifiers wraps it in an unmodifiable view to keep callers from
   * changing it.
   */
  private static final Set<String> INPUT_IDENTIFIERS = new HashSet<String>() {
    {
      add("indexes");
      add(ID_INPUT_INDEXES_CN);
    }
  };

  @Override
  public Set<String> getInputIdentifiers() {
    return Collections.unmodifiableSet(INPUT_IDENTIFIERS);
  }

  @Override
  public Map<String, List<Integer>> basicFilter(Map<String, List<Integer>> inputs) {
    // Both keys must be present; a missing "indexes" list fails at the size call below.
    List<Integer> snpIndexes = inputs.get("indexes");
    List<Integer> cnIndexes = inputs.get(ID_INPUT_INDEXES_CN);

    ArrayList<Integer> incl = new ArrayList<>(snpIndexes.size());
    ArrayList<Integer> excl = new ArrayList<>(snpIndexes.size());

    // CN indexes go first and SNP indexes second; the third group is passed as an empty list.
    List<Integer> allSortedIndexes = getSortedCallIndexes(cnIndexes, snpIndexes,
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
    // Excludes a value-1 SNP call when some CN call with gain false fully contains its region;
    // partial overlap is not enough. Example: an SNP region 100-200 inside a CN loss at 50-300 is
    // excluded, but against a CN loss at 150-300 it is kept.
    eventFilterUnits.put("Remove AOH regions that are also copy number loss",
        new EventCorrelationFilterEntry(new EventCorrelationFilter() {
          @Override
          public boolean exclude(CallDetails self, List<CallDetails> others) {
            if (self.callType != CallDetails.CallType.SNP || self.value != 1) {
              return false;
            }
            for (CallDetails other : others) {
              if (other.callType == CallDetails.CallType.CN
                  && !other.gain
                  && other.region.contains(self.region)) {
                return true;
              }
            }
            return false;
          }
        })
    );

    // For value-3 SNP calls the CN call's gain flag is not checked, so any containing CN call
    // excludes the call. Calls of other types or values return false before the loop and are never
    // excluded by either rule.
    eventFilterUnits.put("Remove allelic imbalance regions that are also copy number events",
        new EventCorrelationFilterEntry(new EventCorrelationFilter() {
          @Override
          public boolean exclude(CallDetails self, List<CallDetails> others) {
            if (self.callType != CallDetails.CallType.SNP || self.value != 3) {
              return false;
            }
            for (CallDetails other : others) {
              if (other.callType == CallDetails.CallType.CN
                  && other.region.contains(self.region)) {
                return true;
              }
            }
            return false;
          }
        })
    );
  }

  @Override
  public <T> T accept(NodeVisitor<T> visitor) {
    return visitor.visitSnpWithCnFilter(this);
  }
}
