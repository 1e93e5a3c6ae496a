/*
 * Configures the drill-down variant details for SNP calls by overriding DefaultVariantDetails
 * hooks. It uses a fixed set of basic fields, no overlap fields or overlap tables, the
 * constitutional gene columns and a BAF table for probes. Gene content is a vertical split of the
 * gene table over the SAP table. A knowledgebase table is added only for certain event values of
 * the call. The inherited details field feeds both the probe table and that event-value check.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

import bd.dbentities.core.DataStore;
import bd.domainentities.newregions.RegionFile;
import bd.kb.RemoteKb;
import bd.nexus.RegionSymbolTracksByBuild;
import bd.nexus.admin.panels.GenePhenotypeSignificancePanel;
import bd.nexus.view.cn.drilldown.SampleDrillDownViewCreator;
import bd.nexus.view.cn.drilldown.callmodel.CallDataController;
import bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier;
import bd.nexus.view.cn.drilldown.callmodel.EvidenceScoreModel;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableView;

import legacy.bd.cgh.model.SNPSegConstants;

public class SNPVariantDetails extends DefaultVariantDetails {

    /**
     * One shared list is returned to every instance by getIncludedBasicFields. Arrays.asList
     * rejects add and remove, but a set here would change the fields for all SNP details.
     */
    private static final List<ColumnIdentifier> BASIC_FIELDS = Arrays.asList(
            ColumnIdentifier.EVNT,
            ColumnIdentifier.CLASSIFICATION,
            ColumnIdentifier.PRECLASSIFICATION,
            ColumnIdentifier.MOSAIC,
            ColumnIdentifier.ABER_CELL_FRACTION,
            ColumnIdentifier.PARENT_OF_ORIGIN);

    SNPVariantDetails(int rowIndex,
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
        super(rowIndex, callDataController, genePanel, evidenceScoreModel, viewCreator, window, remoteKb, dataStore, regionSymbolTracks, geneTableRegionFiles, overlapTableRegionFiles, edtJfxBridge);
    }

    @Override
    public List<ColumnIdentifier> getIncludedBasicFields() { return BASIC_FIELDS; }

    @Override
    public List<ColumnIdentifier> getIncludedOverlapFields() {
        // With no overlap fields and the empty addOverlapTables below, SNP calls get no overlap
        // section.
        return Collections.emptyList();
    }

    @Override
    public List<GeneColumn> getIncludedGeneFields() {
        return GeneTableManager.SNP_CONSTITUTIONAL_GENE_COLUMNS;
    }

    @Override
    public TableView<?> getProbeTable() {
        // A new BAFTable is built on each call from the inherited details.
        return new BAFTable(details);
    }

    @Override
    public Node getGeneContent(String[] genes, ReadOnlyDoubleProperty widthProperty) {
        SplitPane splitPane = new SplitPane();
        splitPane.setOrientation(Orientation.VERTICAL);
        // The gene table is added first, so 0.6 gives it the top 60% of the height and the SAP
        // table the lower 40%.
        splitPane.setDividerPositions(0.6);

        splitPane.getItems().addAll(
                makeGeneTable(genes, widthProperty),
                makeSapTable(genes, widthProperty));
        return splitPane;
    }

    @Override
    void addOverlapTables(SplitPane sp) { }

    @Override
    List<AbstractKBTable<?>> makeKbTables() {
        List<AbstractKBTable<?>> kbTables = new ArrayList<>();

        // A constitutional KB table is made only when the event value is 1 or a value
        // SNPSegConstants.isUpd accepts. For any other value the returned list is empty, though
        // still mutable.
        if (details.value == 1 || SNPSegConstants.isUpd(details.value)) {
            AbstractKBTable<ConstitutionalKbTable.ConstitutionalKBRow> table =
                    createConstitutionalKbTable();
            loadConstitutionalKbTable(table);
            kbTables.add(table);
        }
        return kbTables;
    }

}
