/*
 * Builds the knowledgebase-event table for oncology entries: each row wraps one oncology record
 * plus a similarity value, and the columns are a label column, the shared basic event columns,
 * then the oncology columns. A row's detail pane is an oncology event pane built from that row's
 * record, passing on the three form and editor delegates this table holds. The base class owns the
 * table, organism and link handler that these methods read.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

import bd.kb.cache.KbId;
import bd.kb.domain.CancerTypeSource;
import bd.kb.dto.OncologyDto;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.view.cn.drilldown.SampleDrillDownWindow;
import bd.nexus.view.cn.drilldown.kb.AbstractKbPane;
import bd.nexus.view.cn.drilldown.kb.OncologyKbEventPane;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewController;
import bd.uiutil.fxcomponents.BasicKbFormDelegator;
import bd.uiutil.fxcomponents.GeneEditorDelegate;
import bd.uiutil.fxcomponents.PubMedInfoEditorDelegate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javafx.scene.control.TableColumn;

import legacy.bd.cgh.model.OrganismInfo;

class OncologyKBTable extends AbstractKBTable<OncologyKBTable.OncologyKBRow> {
    private final BasicKbFormDelegator basicKbFormDelegator;
    private final PubMedInfoEditorDelegate pubMedInfoEditorDelegate;
    private final GeneEditorDelegate geneEditorDelegate;

    OncologyKBTable(SampleTypeModel sampleTypeModel, OrganismInfo organism, SampleDrillDownWindow.SampleLinkHandler sampleLinkHandler,
                    SampleReviewController reviewController,
                    BasicKbFormDelegator basicKbFormDelegator,
                    PubMedInfoEditorDelegate pubMedInfoEditorDelegate,
                    GeneEditorDelegate geneEditorDelegate) {
        super(sampleTypeModel, organism, sampleLinkHandler, reviewController);
        this.basicKbFormDelegator = basicKbFormDelegator;
        this.pubMedInfoEditorDelegate = pubMedInfoEditorDelegate;
        this.geneEditorDelegate = geneEditorDelegate;
        // Columns are built and attached once, at construction; the base constructor has already
        // run, so the inherited table exists by this point.
        table.getColumns().addAll(createColumns());
    }

    @Override
    AbstractKbPane getEventPane(OncologyKBRow row) {
        OncologyDto dto = row.getDto();
        // A new pane is built on each call rather than reused.
        return new OncologyKbEventPane(dto, organism, sampleLinkHandler, false, basicKbFormDelegator, pubMedInfoEditorDelegate, geneEditorDelegate);
    }

    @Override
    String tableTitle() {
        return "Knowledgebase Events";
    }

    private List<TableColumn<OncologyKBRow, ?>> createColumns() {
        ArrayList<TableColumn<OncologyKBRow, ?>> columns = new ArrayList<>();
        columns.add(createLabelColumn());
        columns.addAll(createBasicEventColumns(table));
        columns.addAll(createOncologyColumns());
        setVerticalColumns();
        return columns;
    }

    static class OncologyKBRow extends AbstractOncologyKBRow implements BasicEventKBRow {
        OncologyDto dto;
        /**
         * Similarity is boxed, so it may be null, and getSimilarity returns it exactly as given.
         */
        Double similarity;

        OncologyKBRow(OncologyDto dto, Double similarity) {
            super(dto.getData());
            this.dto = dto;
            this.similarity = similarity;
        }

        @Override
        public String getEventType() {
            // Two event names are renamed for display, for example "High Copy Gain" becomes
            // "Amplification" and "Homozygous Copy Loss" becomes "Homozygous Loss"; any other
            // event name is returned unchanged.
            if (dto.getEvent().equals("High Copy Gain")) {
                return "Amplification";
            }

            if (dto.getEvent().equals("Homozygous Copy Loss")) {
                return "Homozygous Loss";
            }

            return dto.getEvent();
        }

        @Override
        public KbId getKbId() {
            return dto.getRegionId();
        }

        @Override
        Collection<String> getWHOCancerTypes() {
            // Picks the WHO-sourced cancer types from the record; the OncoTree getter below does
            // the same for the ONCOTREE source.
            return dto.getCancerTypes().get(CancerTypeSource.WHO);
        }

        @Override
        Collection<String> getOncoTreeCancerTypes() {
            return dto.getCancerTypes().get(CancerTypeSource.ONCOTREE);
        }

        public OncologyDto getDto() {
            return dto;
        }

        @Override
        public Double getSimilarity() {
            return similarity;
        }
    }
}
