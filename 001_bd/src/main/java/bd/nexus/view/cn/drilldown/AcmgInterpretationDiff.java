package bd.nexus.view.cn.drilldown;

import bd.kb.domain.AcmgEvidenceCategory;
import bd.nexus.acmg.AcmgInterpretation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class AcmgInterpretationDiff
{
   private final Map<String, AcmgCategoryChange> diffMap;

   /**
    * Create new Diff
    * @param before interpretation before
    * @param after interpretation after
    */
   public AcmgInterpretationDiff(AcmgInterpretation before, AcmgInterpretation after)
   {
      diffMap = makeDiff(before, after);
   }

   /**
    * @return sorted list  of all Ids that has changed
    */
   public List<String> getChangedIds()
   {
      // Copied and sorted on each call so callers get a stable order and cannot alter the map.
      List<String> result = new ArrayList<>(diffMap.keySet());
      result.sort(String::compareTo);
      return result;
   }

   /**
    * Getting diff for Id
    * @param id evidence Id
    * @return The AcmgCategoryChange for evidence with id
    */
   public AcmgCategoryChange getChange(String id)
   {
      return diffMap.get(id);
   }

   public int size()
   {
      return diffMap.size();
   }

   /**
    * Make all the diff
    * @param before interpretation before
    * @param after interpretation after
    * @return map of evidence id to comparison
    */
   private Map<String, AcmgCategoryChange> makeDiff(AcmgInterpretation before, AcmgInterpretation after)
   {
      // The union of both key sets, so evidence added or removed between the two interpretations
      // is also included.
      Set<String> allKeys =  new HashSet<>();
      allKeys.addAll(before.getEvidenceCategories().keySet());
      allKeys.addAll(after.getEvidenceCategories().keySet());

      // Ids whose category is equal in both, including null in both, are left out; a missing side
      // appears as null in the change.
      return allKeys.stream()
            .filter(id -> !Objects.equals(before.getEvidenceCategories().get(id),
                                          after.getEvidenceCategories().get(id)))
            .collect(Collectors.toMap(id -> id,
                                      id -> new AcmgCategoryChange(before.getEvidenceCategories().get(id),
                                                                   after.getEvidenceCategories().get(id))));
   }

   /**
    * Representation of two considered AcmgEvidenceCategory for the same Diff
    */
   public static class AcmgCategoryChange
   {
      public final AcmgEvidenceCategory before;
      public final AcmgEvidenceCategory after;

      /**
       * Create new Comparison object
       * @param before representing state before
       * @param after representing state after
       */
      public AcmgCategoryChange(AcmgEvidenceCategory before, AcmgEvidenceCategory after)
      {
         this.before = before;
         this.after = after;
      }
   }
}
