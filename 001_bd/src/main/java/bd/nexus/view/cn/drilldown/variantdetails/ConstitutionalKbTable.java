/*
 * Shows knowledgebase events that overlap a call, one row per ConstitutionalDto with an optional
 * similarity value. The superclass gets the sample, organism, link and review objects. The HPO
 * accessor and the three editor delegates are kept only for the event pane that getEventPane
 * builds for a selected row. Columns are created once in the constructor: a label column, then the
 * shared basic-event columns, then the constitutional-specific ones.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

import bd.kb.cache.KbId;
import bd.kb.dto.ConstitutionalDto;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.view.cn.drilldown.SampleDrillDownWindow;
import bd.nexus.view.cn.drilldown.kb.AbstractKbPane;
import bd.nexus.view.cn.drilldown.kb.ConstitutionalKbEventPane;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewController;
import bd.uiutil.fxcomponents.BasicKbFormDelegator;
import bd.uiutil.fxcomponents.GeneEditorDelegate;
import bd.uiutil.fxcomponents.PubMedInfoEditorDelegate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javafx.scene.control.TableColumn;

import legacy.bd.cgh.model.OrganismInfo;

class ConstitutionalKbTable extends AbstractKBTable<ConstitutionalKbTable.ConstitutionalKBRow> {

    /**
     * These four collaborators are passed through unchanged to each ConstitutionalKbEventPane this
     * table creates.
     */
    private final HPOAccessor hpoAccessor;
    private final BasicKbFormDelegator basicKbFormDelegator;
    private final PubMedInfoEditorDelegate pubMedInfoEditorDelegate;
    private final GeneEditorDelegate geneEditorDelegate;

    ConstitutionalKbTable(
        final SampleTypeModel sampleTypeModel,
        final OrganismInfo organism,
        final SampleDrillDownWindow.SampleLinkHandler sampleLinkHandler,
        final SampleReviewController reviewController,
        final HPOAccessor hpoAccessor,
        final BasicKbFormDelegator basicKbFormDelegator,
        final PubMedInfoEditorDelegate pubMedInfoEditorDelegate,
        final GeneEditorDelegate geneEditorDelegate
    ) {
        super(sampleTypeModel, organism, sampleLinkHandler, reviewController);
        this.hpoAccessor = hpoAccessor;
        this.basicKbFormDelegator = basicKbFormDelegator;
        this.pubMedInfoEditorDelegate = pubMedInfoEditorDelegate;
        this.geneEditorDelegate = geneEditorDelegate;

        // The columns are added after the delegate fields are assigned, in case any column factory
        // needs them; the inherited table must already exist by this point.
        table.getColumns().addAll(createColumns());
    }

    @Override
    AbstractKbPane getEventPane(final ConstitutionalKBRow row) {
        final ConstitutionalDto dto = row.getDto();

        // A new pane is built for each call, from the row's DTO and the stored collaborators.
        return new ConstitutionalKbEventPane(
            dto,
            sampleTypeModel,
            organism,
            sampleLinkHandler,
            false,
            hpoAccessor,
            basicKbFormDelegator,
            pubMedInfoEditorDelegate,
            geneEditorDelegate
        );
    }

    @Override
    String tableTitle() {
        return "Knowledgebase Events";
    }

    private List<TableColumn<ConstitutionalKBRow, ?>> createColumns() {
        // The order here sets the left-to-right column order in the table.
        final ArrayList<TableColumn<ConstitutionalKBRow, ?>> columns = new ArrayList<>();

        columns.add(createLabelColumn());
        columns.addAll(createBasicEventColumns(table));
        columns.addAll(createConstitutionalColumns());

        return columns;
    }

    /**
     * Wraps one knowledgebase DTO together with its similarity to the current call; the similarity
     * is boxed and may be null.
     */
    static class ConstitutionalKBRow implements BasicEventKBRow {
        ConstitutionalDto dto;
        Double similarity;

        ConstitutionalKBRow(ConstitutionalDto dto, Double similarity) {
            this.dto = dto;
            this.similarity = similarity;
        }

        @Override
        public String getLabel() {
            return dto.getData().getLabel();
        }

        @Override
        public KbId getKbId() {
            return dto.getRegionId();
        }

        @Override
        public String getEventType() {
            // Two stored event names are renamed for display, "High Copy Gain" to "Amplification"
            // and "Homozygous Copy Loss" to "Homozygous Loss"; any other name passes through
            // unchanged. The event must be non-null, since equals is called on it.
            if (dto.getEvent().equals("High Copy Gain")) {
                return "Amplification";
            } else if (dto.getEvent().equals("Homozygous Copy Loss")) {
                return "Homozygous Loss";
            } else {
                return dto.getEvent();
            }
        }

        /**
         * The classification, rating and inheritance modes are read live from the DTO's data on
         * every call rather than cached.
         */
        String getClassification() {
            return dto.getData().getClassification();
        }

        Integer getRating() {
            return dto.getData().getEvidenceRating();
        }

        Collection<String> getInheritanceModes() {
            return dto.getData().getInheritanceMode();
        }

        public ConstitutionalDto getDto() {
            return dto;
        }

        @Override
        public Double getSimilarity() {
            return similarity;
        }
    }
}
