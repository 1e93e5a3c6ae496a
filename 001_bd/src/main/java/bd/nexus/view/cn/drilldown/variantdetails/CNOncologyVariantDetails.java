/*
 * Variant details for copy-number oncology calls. Constructor arguments are passed straight to
 * DefaultVariantDetails; the overrides only choose what the inherited view shows. The basic fields
 * reuse the CN set, overlap columns are limited to CNV similarity, and genes use the oncology
 * column set in a gene table. Overlap tables are added for each region type registered for
 * oncology tests. The knowledge-base tables are an oncology table, loaded before it is returned,
 * followed by a profile table.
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
import java.util.List;

import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.scene.Node;
import javafx.scene.control.SplitPane;

class CNOncologyVariantDetails extends DefaultVariantDetails {

    CNOncologyVariantDetails(final int index,
                             final CallDataController callData,
                             final GenePhenotypeSignificancePanel genePhenotypeSignificancePanel,
                             final EvidenceScoreModel evidenceScoreModel,
                             final SampleDrillDownViewCreator viewCreator,
                             final Window parentWindow,
                             final RemoteKb remoteKb,
                             final DataStore dataStore,
                             final RegionSymbolTracksByBuild.RegionSymbolTracks genePositions,
                             final List<RegionFile> geneRegions,
                             final List<RegionFile> breakpointRegions,
                             final EdtJfxBridge edtJfxBridge
    ) {
        super(index,
                callData,
                genePhenotypeSignificancePanel,
                evidenceScoreModel,
                viewCreator,
                parentWindow,
                remoteKb,
                dataStore,
                genePositions,
                geneRegions,
                breakpointRegions,
                edtJfxBridge
        );
    }

    @Override
    public List<ColumnIdentifier> getIncludedBasicFields() {
        // Shares the same field list as the non-oncology CN details, so changing it affects both.
        return CNVariantDetails.BASIC_CN_FIELDS;
    }

    @Override
    public List<ColumnIdentifier> getIncludedOverlapFields() {
        // CNV similarity is the only overlap column for this call type.
        return Arrays.asList(ColumnIdentifier.CNV_SIMILARITY);
    }

    @Override
    public List<GeneColumn> getIncludedGeneFields() {
        return GeneTableManager.ONCOLOGY_GENE_COLUMNS;
    }

    @Override
    public Node getGeneContent(String[] genes, ReadOnlyDoubleProperty widthProperty) {
        // Genes are always shown as a table sized by the supplied width property.
        return makeGeneTable(genes, widthProperty);
    }

    @Override
    void addOverlapTables(SplitPane pane) {
        // Adds one table per oncology region type, in the order getRegionTypes returns them. Each
        // table's title is looked up from the db key's display mapping.
        for (String dbK : VariantDetailsRegionSelectionData.getRegionTypes(SampleTestType.ONCOLOGY)) {
            addTableToPane(makeOverlapTable(VariantDetailsRegionSelectionData.dbKeyToDisplayMapping().get(dbK), dbK), pane);
        }
    }

    @Override
    List<AbstractKBTable<?>> makeKbTables() {
        // The oncology table is filled before the list is built, so callers receive it already
        // loaded, placed ahead of the profile table.
        OncologyKBTable table = createOncologyKbTable();
        loadOncologyKbTable(table);
        return Arrays.asList(table, makeProfileKbTable());
    }

}
