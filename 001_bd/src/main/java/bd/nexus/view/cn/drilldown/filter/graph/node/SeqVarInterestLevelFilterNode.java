/*
 * Pipeline filter node that splits incoming call indexes into include and exclude lists by the
 * consequence of each sequence variant. setPreference rebuilds the set of consequence names to
 * filter from the checked entries of a boolean property list. basicFilter then looks up each call
 * in the model, picks the highest-ranked consequence of its primary transcript, and excludes the
 * call when that name is in the set. Calls that are not sequence variants, or whose transcript has
 * no consequence, always pass through.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.dbentities.io.iae.gson.IAETranscript;
import bd.nexus.NamedProperty;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.filter.graph.visitor.NodeVisitor;
import bd.nexus.view.cn.drilldown.seqvar.predconseq.SeqVarInterestLevels;
import bd.nexus.view.preferences.EventFilterPreference;
import bd.nexus.view.preferences.PropertyListPreferenceValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import legacy.bd.cgh.model.OrganismInfo;

public class SeqVarInterestLevelFilterNode extends BasicPipelineNode implements PreferenceControlledNode {

  public static final String INTEREST_LINE_ID = "SEQVAR_TRANSCRIPT_INTEREST_LINE";
  /**
   * The only preference name this node reports and accepts; any other name passed to setPreference
   * is ignored.
   */
  public static final String INTEREST_LIST_ID = "SEQVAR_TRANSCRIPT_INTEREST_LIST_FILTER";

  //strings are the names of the elements of SeqVarInterestLevels annotation types

  private Set<String> interestToFilter = new HashSet<String>();//initialized empty, so it has none by default
  private OrganismInfo organismInfo;

  @Override
  public List<String> getPreferenceNames() {
    return Collections.singletonList(INTEREST_LIST_ID);
  }

  @Override
  public <T> void setPreference(String name, EventFilterPreference<T> pref) {
    if (name.equals(INTEREST_LIST_ID)) {
      // Cleared first so each preference update replaces the previous selection instead of adding
      // to it; entries that are unchecked or null are dropped.
      interestToFilter.clear();
      PropertyListPreferenceValue<Boolean> propList = (PropertyListPreferenceValue<Boolean>) pref;
      for (NamedProperty<Boolean> interest : propList.getValue()) {
        if (interest.get() != null && interest.get()) {
          interestToFilter.add(interest.getName());
        }
      }
    }
  }

  /**
   * True only for a sequence variant whose single top-ranked transcript consequence is one of the
   * selected names; lower-ranked consequences of the same transcript are never checked.
   */
  private boolean exclude(CallDetails call){
      if (call.sequenceVariant != null) {
      IAETranscript viewedTranscript = call.primaryTranscript;

      if (viewedTranscript.hasConsequence()) {
          List<String> tConseqs = viewedTranscript.getConsequence();

          return interestToFilter.contains(mostInterestingConseq(tConseqs));
      } else {
          //nothing to compare, don't exclude
          return false;
      }
  } else {
      //not a SeqVar, don't exclude
      return false;
  }
  }

  /**
   * Linear scan that keeps the first consequence with the strictly highest rank, so ties go to the
   * earlier entry: ranks 2, 5, 5 pick the second entry. Returns null for an empty collection or
   * when no rank is above -1.
   */
  private String mostInterestingConseq(Collection<String> transcripts) {
    int highest = -1;
    String highestConseq = null;
    for (String cons : transcripts) {
        int rank = SeqVarInterestLevels.getTranscriptRankOrdinal(cons);
        if (rank > highest) {
            highest = rank;
            highestConseq = cons;
        }
    }
    return highestConseq;
  }

  @Override
  Map<String, List<Integer>> basicFilter(Map<String, List<Integer>> inputs) {
      // Reads the call indexes under the key "indexes" and returns them split under "include" and
      // "exclude", with each index in exactly one list, in input order.
      List<Integer> callIndexes = inputs.get("indexes");
      ArrayList<Integer> incl = new ArrayList<Integer>(callIndexes.size());
      ArrayList<Integer> excl = new ArrayList<Integer>(callIndexes.size());

      for (int detailIndex : callIndexes) {
        CallDetails callDetails = model.getDetail(detailIndex);

        if (exclude(callDetails)) {
            excl.add(detailIndex);
        } else {
            incl.add(detailIndex);
        }
      }

      HashMap<String, List<Integer>> output = new HashMap<String, List<Integer>>();
      output.put("include", incl);
      output.put("exclude", excl);
      return output;
  }

  @Override
  public boolean mightFilterEvents() {
      // With nothing selected no call can be excluded, so the node reports that it has no effect.
      return !interestToFilter.isEmpty();
  }

  @Override
  public <T> T accept(NodeVisitor<T> visitor) {
      return visitor.visitSeqVarInterestLevelFilter(this);
  }

  public void setOrganismInfo(OrganismInfo org){
      this.organismInfo = org;
  }
}
