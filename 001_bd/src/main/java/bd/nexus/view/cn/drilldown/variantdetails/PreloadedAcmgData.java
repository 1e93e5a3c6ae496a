package bd.nexus.view.cn.drilldown.variantdetails;

import bd.dbentities.SampleTestType;
import bd.domainentities.newregions.RegionFile;
import bd.nexus.acmg.AcmgInterpretation;
import bd.nexus.acmg.ScoringConfig;
import bd.nexus.acmg.autofill.AutoFillCalculator;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.admin.panels.GenePhenotypeSignificancePanel;
import bd.nexus.view.cn.drilldown.AcmgStorageController;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.EventDetails;
import bd.nexus.view.cn.drilldown.SampleDrillDownViewCreator;
import bd.nexus.view.cn.drilldown.callmodel.CallDataController;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;
import bd.nexus.view.cn.drilldown.variantdetails.acmg.UiInputDataManager;

import java.awt.Color;
import java.util.List;
import java.util.Map;

import legacy.bd.cgh.model.OrganismInfo;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Immutable bundle of everything the ACMG section of the variant details needs for one call, built
 * once up front; Lombok supplies the all-fields constructor, getters, equals, hashCode and
 * toString.
 */
@AllArgsConstructor
@Getter
@EqualsAndHashCode
@ToString
public final class PreloadedAcmgData {

    // The string name given to calls of the type dealt with in the class
    private final String callTypeName;
    private final ScoringConfig scoringConfig; // Available scoring criteria
    // Controller providing access to ACMG interpretations
    private final AcmgStorageController storageController;
    // The stored ACMG interpretation for the call
    private final AcmgInterpretation storedInterpretation;
    // Coloring map for classifications
    private final Map<String, Color> classificationColors;
    // Calculator of criteria for the call
    private final AutoFillCalculator autoFillCalculator;

    /**
     * Returns AcmgData for the specified call if ACMG information is relevant for that call. Otherwise, returns
     * null.
     *
     * @param modelIndex         index of the call whose AcmgData is needed
     * @param model              The model of the call table the call was displayed from
     * @param genePanel          The panel providing the SAP provider for the call's genes
     * @param sampleDrillDownViewCreator The creator of the sample drill-down view
     * @param regionFiles        The region files used for the auto-fill input data
     * @return AcmgData, if appropriate for the gene variant, or null otherwise
     */
    static PreloadedAcmgData preloadAcmgDataIfRelevant(int modelIndex,
                                                       CallDataController model,
                                                       GenePhenotypeSignificancePanel genePanel,
                                                       SampleDrillDownViewCreator sampleDrillDownViewCreator,
                                                       List<RegionFile> regionFiles) {

        // Stays null unless both checks below pass, so callers must treat null as "no ACMG
        // section" rather than an error.
        PreloadedAcmgData acmgData = null;
        EventDetails details = model.getEventDetail(modelIndex);

        // The test type comes from the sample's model, not from the call, so every call of a
        // non-constitutional sample gets null.
        SampleTypeModel sampleTypeModel = sampleDrillDownViewCreator.getSampleTypeModel();
        SampleTestType sampleTestType = sampleTypeModel.getTestType();

         // Only gather ACMG data for constitutional calls and CN calls
        if (sampleTestType == SampleTestType.CONSTITUTIONAL &&
            details.getCallType() == CallDetails.CallType.CN) {

            OrganismInfo organism = model.getOrganism();
            SampleCallModel sampleCallModel = model.getCallTableModel();

            // Holds the enum constant name, which the check above fixes to "CN" whenever this
            // branch runs.
            String callTypeName = details.getCallType().name();

            // Scoring config for the call value
            ScoringConfig scoringConfig = new ScoringConfig(details.getValue());

            // Object providing saved interpretation data
            AcmgStorageController storageController =
                    new AcmgStorageController(modelIndex,
                                              details.getAcmgInterpretation(),
                                              sampleCallModel);

            // The stored ACMG interpretation for the call
            AcmgInterpretation storedInterpretation = storageController.getModelSnapshot();

            // Coloring map for classifications
            Map<String, Color> classificationColors = sampleTypeModel.createClassificationColorMap();

            // The copy-number value and region feed both the scoring config and this input
            // manager, so both describe the same call.
            UiInputDataManager uiInputDataManager = new UiInputDataManager(details.getValue(),
                                                                           details.getRegion(),
                                                                           organism,
                                                                           regionFiles,
                                                                           genePanel.getSapProvider());

            // Needs the scoring config built above, so that it offers only the criteria the config
            // allows for this call value.
            AutoFillCalculator autoFillCalculator = new AutoFillCalculator(scoringConfig, uiInputDataManager);

            // The snapshot is taken once at preload time; later edits made through the storage
            // controller do not refresh this field.
            acmgData =
                    new PreloadedAcmgData(callTypeName,
                                          scoringConfig,
                                          storageController,
                                          storedInterpretation,
                                          classificationColors,
                                          autoFillCalculator);
        }

        return acmgData;
    }
}
