/*
 * Supplies the copy-number (constitutional) settings for the variant detail view by overriding
 * hooks of DefaultVariantDetails; the constructor only forwards its arguments to the superclass.
 * The overrides pick which basic, overlap and gene columns are shown. The gene area becomes a
 * vertical split with the gene table above the SAP table. One overlap table is added per
 * constitutional region type. A single constitutional knowledgebase table is created and loaded
 * before it is handed back.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

import bd.dbentities.SampleTestType;
import bd.dbentities.core.DataStore;
import bd.domainentities.newregions.RegionFile;
import bd.kb.RemoteKb;
import bd.nexus.RegionSymbolTracksByBuild;
import bd.nexus.admin.panels.GenePhenotypeSignificancePanel;
import bd.nexus.admin.vardetail.VariantDetailsRegionSelectionData;
import bd.nexus.view.cn.drilldown.SampleDrillDownViewCreator;
import bd.nexus.view.cn.drilldown.callmodel.CallDataController;
import bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier;
import bd.nexus.view.cn.drilldown.callmodel.EvidenceScoreModel;

import java.awt.Window;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.SplitPane;

class CNVariantDetails extends DefaultVariantDetails {

    /**
     * The eight basic event fields shown for a copy-number call, in display order; Arrays.asList
     * gives a fixed-size list, so add or remove fails while set still works.
     */
    static List<ColumnIdentifier> BASIC_CN_FIELDS = Arrays.asList(
        ColumnIdentifier.EVNT,
        ColumnIdentifier.CLASSIFICATION,
        ColumnIdentifier.PRECLASSIFICATION,
        ColumnIdentifier.MOSAIC,
        ColumnIdentifier.ABER_CELL_FRACTION,
        ColumnIdentifier.COPY_NUMBER,
        ColumnIdentifier.PARENT_OF_ORIGIN,
        ColumnIdentifier.INHERITANCE_COMMENTS
    );

    /**
     * Only the similar-cases count and the CNV similarity score are shown in the overlap section.
     */
    private static final List<ColumnIdentifier> OVERLAP_CN_FIELDS = Arrays.asList(
        ColumnIdentifier.SIMILAR_CASES,
        ColumnIdentifier.CNV_SIMILARITY
    );

    CNVariantDetails(
        int modelIndex,
        CallDataController callDataController,
        GenePhenotypeSignificancePanel genePanel,
        EvidenceScoreModel evidenceScoreModel,
        SampleDrillDownViewCreator creator,
        Window window,
        RemoteKb remoteKb,
        DataStore dataStore,
        RegionSymbolTracksByBuild.RegionSymbolTracks regionSymbolTracks,
        List<RegionFile> geneTableRegionFiles,
        List<RegionFile> overlapTableRegionFiles,
        EdtJfxBridge edtJfxBridge
    ) {
        // Every argument is passed through unchanged; this subclass adds no state of its own.
        super(
            modelIndex,
            callDataController,
            genePanel,
            evidenceScoreModel,
            creator,
            window,
            remoteKb,
            dataStore,
            regionSymbolTracks,
            geneTableRegionFiles,
            overlapTableRegionFiles,
            edtJfxBridge
        );
    }

    @Override
    List<ColumnIdentifier> getIncludedBasicFields() {
        return BASIC_CN_FIELDS;
    }

    @Override
    List<ColumnIdentifier> getIncludedOverlapFields() {
        return OVERLAP_CN_FIELDS;
    }

    /**
     * Gene columns come from the shared constitutional set kept in GeneTableManager.
     */
    @Override
    List<GeneColumn> getIncludedGeneFields() {
        return GeneTableManager.CONSTITUTIONAL_GENE_COLUMNS;
    }

    @Override
    Node getGeneContent(final String[] genes, final ReadOnlyDoubleProperty widthProperty) {
        // The split pane is returned as the gene content, so both tables share the width property
        // passed in.
        final SplitPane splitPane = new SplitPane();

        splitPane.setOrientation(Orientation.VERTICAL);
        // The single divider sits at 60% of the height, so the gene table, added first, takes the
        // upper 60% and the SAP table the rest.
        splitPane.setDividerPositions(0.6);
        splitPane.getItems().addAll(
                makeGeneTable(genes, widthProperty),
                makeSapTable(genes, widthProperty)
        );

        return splitPane;
    }

    @Override
    void addOverlapTables(final SplitPane pane) {
        // The region types for CONSTITUTIONAL samples are walked in order, and each one adds a
        // table to the pane. Each table gets its title by looking up its database key in the
        // display mapping and also receives the raw key.
        for (final String dbK : VariantDetailsRegionSelectionData.getRegionTypes(SampleTestType.CONSTITUTIONAL)) {
            addTableToPane(makeOverlapTable(VariantDetailsRegionSelectionData.dbKeyToDisplayMapping().get(dbK), dbK), pane);
        }
    }

    @Override
    List<AbstractKBTable<?>> makeKbTables() {
        // The table is loaded before it is wrapped, so callers get a filled table. The singleton
        // list cannot be changed.
        final ConstitutionalKbTable table = createConstitutionalKbTable();
        loadConstitutionalKbTable(table);
        return Collections.singletonList(table);
    }
}
