package bd.nexus.view.cn.drilldown.sidepanel;

import bd.domainentities.core.GuidelineVariantDbRow;
import bd.domainentities.core.GuidelineVariantsDbData;
import bd.domainentities.core.Sample;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.admin.guidelines.GuidelineVariants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.Getter;

import scala.Option;
import scala.collection.JavaConversions;

/**
 * Class represents values to be displayed in a guideline variants table component,
 * alongside the name of the guideline.
 */
@Data
public final class GuidelineVarsTableData {

   /** Name of the guideline reference being represented here */
   private final String guidelineName;

   /** List of guideline row data, containing name of variant and its state */
   @Getter
   private final List<GuidelineVarsRowData> rows;

   /**
    * Shared empty instance with no rows; its list is immutable, so it cannot gain rows.
    */
   private static final GuidelineVarsTableData EMPTY_GUIDELINE =
                  new GuidelineVarsTableData("", Collections.emptyList());

   private static GuidelineVarsTableData fromNames(final String name,
                                                   final List<String> guidelineRows) {
      // Rows built from names start with neither detected nor not detected set, so
      // hasIncompleteValues is true unless the list is empty.
      List<GuidelineVarsRowData> data = guidelineRows.stream()
            .map(s -> new GuidelineVarsRowData(s, false, false))
            .collect(Collectors.toList());
      return new GuidelineVarsTableData(name, data);
   }

   private static GuidelineVarsTableData fromDbData(final String name,
                                                    final List<GuidelineVariantDbRow> guidelineVariants) {
      List<GuidelineVarsRowData> data = new ArrayList<>(guidelineVariants.size());
      for (GuidelineVariantDbRow guideline : guidelineVariants) {
         data.add(new GuidelineVarsRowData(guideline.guideline(), guideline.detected(), guideline.notDetected()));
      }
      return new GuidelineVarsTableData(name, data);
   }

   /**
    * Creates data object to represent guideline information for a `sample`.
    * If guideline data exists for this sample, it will be used; otherwise the sample type's model will be checked.
    */
   public static GuidelineVarsTableData loadData(final Sample sample,
                                                 final SampleTypeModel sampleTypeModel) {
      // Saved sample data takes precedence over the sample type's guideline list.
      Option<GuidelineVariantsDbData> sampleGuidelineDataOpt = sample.getGuidelineVariants();
      if (sampleGuidelineDataOpt.isDefined()) { // sample has stored guideline data
         GuidelineVariantsDbData guidelineDbObj = sampleGuidelineDataOpt.get();
         return fromDbData(
               guidelineDbObj.guidelineName(),
               JavaConversions.asJavaList(guidelineDbObj.table()));
      } else { // check sample type
         Optional<GuidelineVariants> loaded = sampleTypeModel.getGuidelineVariants();
         if (loaded.isPresent()) {
            GuidelineVariants guidelineVariants = loaded.get();
            List<String> guidelineVars = guidelineVariants.getGuidelines();
            return fromNames(guidelineVariants.getName(), guidelineVars);
         }
      }

      // Used when neither the sample nor its type has a guideline: the name is empty and there are
      // no rows.
      return EMPTY_GUIDELINE;
   }

   /** Value `true` indicates that one or more entries in this variants table haven't been set (detected/not detected) */
   public boolean hasIncompleteValues() {
      // An empty table counts as complete.
      return rows.stream().anyMatch(rowData -> !rowData.hasSelection());
   }
}
