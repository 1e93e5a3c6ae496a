/*
 * Builds one editable EvidenceCategoryModel per evidence category row label in the scoring config,
 * fills those models from a stored interpretation, and later turns the selected models back into a
 * stored interpretation. The constructor must create the models before loading values, because
 * stored categories whose id has no model are skipped. The map of models is handed out through its
 * getter, so edits made through it are what toStorageModel reads.
 */
package bd.nexus.view.cn.drilldown.variantdetails.acmg;

import bd.kb.domain.AcmgEvidenceCategory;
import bd.nexus.acmg.AcmgInterpretation;
import bd.nexus.acmg.EvidenceCategoryConfig;
import bd.nexus.acmg.ScoringConfig;
import bd.nexus.acmg.SectionConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * This class contains the logic for transforming between a
 * {@link AcmgInterpretation}, and a map from evidence category id to
 * {@link EvidenceCategoryModel}
 */
class ScoringModel {
    /**
     * Keyed by row label; a row label repeated across sections ends up with a single model,
     * because each later put replaces the earlier one.
     */
    private final Map<String, EvidenceCategoryModel> evidenceCategoryModelsById = new HashMap<>();

    ScoringModel(ScoringConfig scoringConfig, AcmgInterpretation storedValues, boolean isAutoFill) {
        generateModelsById(scoringConfig);
        loadStoredValues(storedValues.getEvidenceCategories(), isAutoFill);
    }

    /**
     * Only selected categories are written, so a category deselected in the UI disappears from the
     * stored map together with its score and notes.
     */
    AcmgInterpretation toStorageModel() {
        Map<String, AcmgEvidenceCategory> resultMap = new HashMap<>();
        for (Map.Entry<String, EvidenceCategoryModel> entry : evidenceCategoryModelsById.entrySet()) {
            EvidenceCategoryModel uiCat = entry.getValue();
            if (uiCat.getIsSelectedProperty().getValue()) {
                resultMap.put(entry.getKey(), new AcmgEvidenceCategory(uiCat.getScoreProperty().getValue(),
                                                                       uiCat.getNotesProperty().getValue()));
            }
        }
        AcmgInterpretation result = new AcmgInterpretation();
        result.setEvidenceCategories(resultMap);
        return result;
    }

    /**
     * Every loaded category is marked selected, and the same isAutoFill flag is applied to all of
     * them; ids with no model from the config are ignored rather than added.
     */
    private void loadStoredValues(Map<String, AcmgEvidenceCategory> valueMap, boolean isAutoFill) {
        for (var entryToLoad : valueMap.entrySet()) {
            String id = entryToLoad.getKey();
            AcmgEvidenceCategory categoryToLoad = entryToLoad.getValue();
            if (evidenceCategoryModelsById.containsKey(id)) {
                var categoryToSet = evidenceCategoryModelsById.get(id);
                categoryToSet.getIsSelectedProperty().setValue(true);
                categoryToSet.getScoreProperty().setValue(categoryToLoad.getScore());
                categoryToSet.getNotesProperty().setValue(categoryToLoad.getNotes());
                categoryToSet.getIsAutoFillProperty().set(isAutoFill);
            }
        }
    }

    private void generateModelsById(ScoringConfig scoringConfig) {
        for (SectionConfig sectionConfig : scoringConfig.getSections()) {
            for (EvidenceCategoryConfig evidenceConfig : sectionConfig.getEvidenceCategoryConfigs()) {
                EvidenceCategoryModel eModel = new EvidenceCategoryModel();
                evidenceCategoryModelsById.put(evidenceConfig.getRowLabel(), eModel);
            }
        }
    }

    public Map<String, EvidenceCategoryModel> getEvidenceCategoryModelsById() {
        return evidenceCategoryModelsById;
    }
}
