/*
 * Specializes the SNP variant details for oncology calls. It swaps in the oncology gene columns
 * and shows the gene table alone instead of the gene/SAP split. It also builds a single oncology
 * knowledgebase table. Basic fields, the BAF probe table and the empty overlap section are all
 * inherited from SNPVariantDetails.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

import bd.dbentities.core.DataStore;
import bd.domainentities.newregions.RegionFile;
import bd.kb.RemoteKb;
import bd.nexus.RegionSymbolTracksByBuild;
import bd.nexus.admin.panels.GenePhenotypeSignificancePanel;
import bd.nexus.view.cn.drilldown.SampleDrillDownViewCreator;
import bd.nexus.view.cn.drilldown.callmodel.CallDataController;
import bd.nexus.view.cn.drilldown.callmodel.EvidenceScoreModel;

import java.awt.Window;
import java.util.Collections;
import java.util.List;

import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.scene.Node;

public class SNPOncologyVariantDetails extends SNPVariantDetails {

    SNPOncologyVariantDetails(int rowIndex,
                              CallDataController callDataController,
                              GenePhenotypeSignificancePanel genePanel,
                              EvidenceScoreModel evidenceScoreModel,
                              SampleDrillDownViewCreator viewCreator,
                              Window window,
                              RemoteKb remoteKb,
                              DataStore dataStore,
                              RegionSymbolTracksByBuild.RegionSymbolTracks regionSymbolTracks,
                              List<RegionFile> geneTableRegionFiles,
                              List<RegionFile> overlapTableRegionFiles,
                              EdtJfxBridge edtJfxBridge)
    {
        // Every argument passes straight through; this subclass keeps no state of its own.
        super(rowIndex, callDataController, genePanel, evidenceScoreModel, viewCreator, window, remoteKb, dataStore, regionSymbolTracks, geneTableRegionFiles, overlapTableRegionFiles, edtJfxBridge);
    }

    @Override
    public List<GeneColumn> getIncludedGeneFields() {
        return GeneTableManager.ONCOLOGY_GENE_COLUMNS;
    }

    @Override
    public Node getGeneContent(String[] genes, ReadOnlyDoubleProperty widthProperty) {
        // Unlike the parent, no SAP table and no SplitPane are built, so the gene table alone
        // fills the content area.
        return makeGeneTable(genes, widthProperty);
    }

    @Override
    List<AbstractKBTable<?>> makeKbTables() {
        // The oncology table is created and loaded whatever the call's event value. The parent, by
        // contrast, adds a constitutional table only for certain values. The result is an
        // immutable one-element list.
        OncologyKBTable table = createOncologyKbTable();
        loadOncologyKbTable(table);
        return Collections.singletonList(table);
    }

}
