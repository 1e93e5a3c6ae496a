/*
 * Lists knowledgebase events for a constitutional sequence variant. Columns are fixed at
 * construction: label, event type, then the parent's constitutional columns. setData copies the
 * incoming rows and sorts them by similarity to the stored variant before the parent stores them.
 * getEventPane builds a ConstitutionalSeqVarKbEventPane for a row from its DTO and the stored HPO
 * accessor and editor delegates.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

import bd.dbentities.io.iae.gson.IAEVariant;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.view.cn.drilldown.SampleDrillDownWindow;
import bd.nexus.view.cn.drilldown.kb.AbstractKbPane;
import bd.nexus.view.cn.drilldown.kb.ConstitutionalSeqVarKbEventPane;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewController;
import bd.uiutil.fxcomponents.BasicKbFormDelegator;
import bd.uiutil.fxcomponents.PubMedInfoEditorDelegate;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.TableColumn;

import legacy.bd.cgh.model.OrganismInfo;

class SeqVarConstitutionalKbTable extends AbstractKBTable<ConstitutionalKbTable.ConstitutionalKBRow> {

    /**
     * These fields are only handed on: the accessor and the delegates go to each event pane, and
     * the variant goes to the comparator.
     */
    private final HPOAccessor hpoAccessor;
    private final IAEVariant sequenceVariant;
    private final BasicKbFormDelegator basicKbFormDelegator;
    private final PubMedInfoEditorDelegate pubMedInfoEditorDelegate;

    SeqVarConstitutionalKbTable(SampleTypeModel sampleTypeModel,
                                OrganismInfo organism,
                                SampleDrillDownWindow.SampleLinkHandler sampleLinkHandler,
                                SampleReviewController sampleReviewController,
                                HPOAccessor hpoAccessor,
                                IAEVariant sequenceVariant,
                                BasicKbFormDelegator basicKbFormDelegator,
                                PubMedInfoEditorDelegate pubMedInfoEditorDelegate)
    {
        super(sampleTypeModel, organism, sampleLinkHandler, sampleReviewController);
        this.hpoAccessor = hpoAccessor;
        this.sequenceVariant = sequenceVariant;
        this.basicKbFormDelegator = basicKbFormDelegator;
        this.pubMedInfoEditorDelegate = pubMedInfoEditorDelegate;
        // Columns are added once, here, after the fields are set; table comes from
        // AbstractKBTable.
        table.getColumns().addAll(createColumns());
    }

    @Override
    String tableTitle() { return "Knowledgebase Events"; }

    @Override
    AbstractKbPane getEventPane(ConstitutionalKbTable.ConstitutionalKBRow eventRow) {
        // Every pane gets the row's DTO, the inherited sample type, organism and link handler, and
        // the same fixed false flag.
        return new ConstitutionalSeqVarKbEventPane(eventRow.getDto(),
                sampleTypeModel,
                organism,
                sampleLinkHandler,
                false,
                hpoAccessor,
                basicKbFormDelegator,
                pubMedInfoEditorDelegate);
    }

    private List<TableColumn<ConstitutionalKbTable.ConstitutionalKBRow, ?>> createColumns() {
        List<TableColumn<ConstitutionalKbTable.ConstitutionalKBRow, ?>> columns = new ArrayList<>();
        columns.add(createLabelColumn());
        columns.add(createEventTypeColumn());
        columns.addAll(createConstitutionalColumns());
        return columns;
    }

    @Override
    void setData(List<ConstitutionalKbTable.ConstitutionalKBRow> data) {
        // Copying first leaves the caller's list unreordered and lets it be immutable. Rows
        // scoring 2, 0, 1 reach the parent as 0, 1, 2, and ties keep their incoming order because
        // List.sort is stable.
        List<ConstitutionalKbTable.ConstitutionalKBRow> sortedData = new ArrayList<>(data);
        sortedData.sort(new SeqVarConstitutionalKbRowComparator(sequenceVariant));
        super.setData(sortedData);
    }

}
