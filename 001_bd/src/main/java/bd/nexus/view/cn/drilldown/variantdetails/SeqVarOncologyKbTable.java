/*
 * Lists knowledgebase events for a sequence variant using oncology columns. Columns are fixed at
 * construction: label, event type, then the parent's oncology columns. setData copies the rows and
 * sorts them with SeqVarOncologyKbRowComparator against the stored variant before handing them to
 * the parent. getEventPane builds an OncologySeqVarKbEventPane from the row's DTO, the organism,
 * the link handler and the three editor delegates.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

import bd.dbentities.io.iae.gson.IAEVariant;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.view.cn.drilldown.SampleDrillDownWindow;
import bd.nexus.view.cn.drilldown.kb.AbstractKbPane;
import bd.nexus.view.cn.drilldown.kb.OncologySeqVarKbEventPane;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewController;
import bd.uiutil.fxcomponents.BasicKbFormDelegator;
import bd.uiutil.fxcomponents.GeneEditorDelegate;
import bd.uiutil.fxcomponents.PubMedInfoEditorDelegate;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.TableColumn;

import legacy.bd.cgh.model.OrganismInfo;

class SeqVarOncologyKbTable extends AbstractKBTable<OncologyKBTable.OncologyKBRow> {

    /**
     * These fields are only handed on: the variant goes to the comparator, and the delegates go to
     * each event pane.
     */
    private final IAEVariant sequenceVariant;
    private final BasicKbFormDelegator basicKbFormDelegator;
    private final PubMedInfoEditorDelegate pubMedInfoEditorDelegate;
    private final GeneEditorDelegate geneEditorDelegate;

    SeqVarOncologyKbTable(SampleTypeModel sampleTypeModel,
                          OrganismInfo organism,
                          SampleDrillDownWindow.SampleLinkHandler sampleLinkHandler,
                          SampleReviewController sampleReviewController,
                          IAEVariant sequenceVariant,
                          BasicKbFormDelegator basicKbFormDelegator,
                          PubMedInfoEditorDelegate pubMedInfoEditorDelegate,
                          GeneEditorDelegate geneEditorDelegate)
    {
        super(sampleTypeModel, organism, sampleLinkHandler, sampleReviewController);
        this.sequenceVariant = sequenceVariant;
        this.basicKbFormDelegator = basicKbFormDelegator;
        this.pubMedInfoEditorDelegate = pubMedInfoEditorDelegate;
        this.geneEditorDelegate = geneEditorDelegate;
        // Columns are added once, here, after the fields are assigned.
        table.getColumns().addAll(createColumns());
    }

    @Override
    String tableTitle() { return "Knowledgebase Events"; }

    @Override
    AbstractKbPane getEventPane(OncologyKBTable.OncologyKBRow eventRow) {
        // Unlike the constitutional pane, this one receives no sampleTypeModel or HPO accessor but
        // does get a GeneEditorDelegate; the false flag is the same for every row.
        return new OncologySeqVarKbEventPane(eventRow.getDto(),
                organism,
                sampleLinkHandler,
                false,
                basicKbFormDelegator,
                pubMedInfoEditorDelegate,
                geneEditorDelegate);
    }

    private List<TableColumn<OncologyKBTable.OncologyKBRow, ?>> createColumns() {
        List<TableColumn<OncologyKBTable.OncologyKBRow, ?>> columns = new ArrayList<>();
        columns.add(createLabelColumn());
        columns.add(createEventTypeColumn());
        columns.addAll(createOncologyColumns());
        return columns;
    }

    @Override
    void setData(List<OncologyKBTable.OncologyKBRow> data) {
        // Copying leaves the caller's list untouched and allows it to be immutable. Rows scoring
        // 1, 2, 0 reach the parent as 0, 1, 2, with ties in their incoming order.
        List<OncologyKBTable.OncologyKBRow> sortedData = new ArrayList<>(data);
        sortedData.sort(new SeqVarOncologyKbRowComparator(sequenceVariant));
        super.setData(sortedData);
    }

}
