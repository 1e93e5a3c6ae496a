/*
 * Specializes the sequence-variant details view for oncology samples by overriding three hooks of
 * its parent. The gene table uses the oncology column set, and the gene content stacks only the
 * gene table and a ClinVar table, without the third table the parent adds after ClinVar. The
 * knowledge-base area holds one oncology KB table. The constructor hands every argument to the
 * parent unchanged, so layout, data lookup and the remaining sections all come from
 * SeqvarVariantDetails.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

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
import javafx.scene.layout.VBox;

class SeqvarOncologyVariantDetails extends SeqvarVariantDetails {

    SeqvarOncologyVariantDetails(int modelIndex, CallDataController callDataController, GenePhenotypeSignificancePanel genePanel, EvidenceScoreModel evidenceScoreModel, SampleDrillDownViewCreator creator, Window window, RegionSymbolTracksByBuild.RegionSymbolTracks regionSymbolTracks, List<RegionFile> geneTableRegionFiles, List<RegionFile> overlapTableRegionFiles, EdtJfxBridge edtJfxBridge, RemoteKb remoteKb) {
        super(modelIndex, callDataController, genePanel, evidenceScoreModel, creator, window, regionSymbolTracks, geneTableRegionFiles, overlapTableRegionFiles, edtJfxBridge, remoteKb);
    }

    @Override
    List<GeneColumn> getIncludedGeneFields() {
        return GeneTableManager.ONCOLOGY_GENE_COLUMNS;
    }

    @Override
    Node getGeneContent(String[] genes, ReadOnlyDoubleProperty widthProperty) {
        ClinvarTable clinvarTable = new ClinvarTable(details);
        return new VBox(makeGeneTable(genes, widthProperty), clinvarTable);
    }

    @Override
    List<AbstractKBTable<?>> makeKbTables() {
        // Unlike the parent's constitutional table, this table receives geneEditorDelegate and no
        // HPO accessor; it reads the variant from details.sequenceVariant.
        SeqVarOncologyKbTable table = new SeqVarOncologyKbTable(sampleTypeModel, creator.getOrganism(), creator.getSampleLinkHandler(), creator.getSampleReviewController(), details.sequenceVariant, basicKbFormDelegator, pubMedInfoEditorDelegateAddReference, geneEditorDelegate);
        // The table goes through loadOncologyKbTable before it is returned, so getRegionSection in
        // the parent adds a table that has already been loaded.
        loadOncologyKbTable(table);
        return Collections.singletonList(table);
    }

}
