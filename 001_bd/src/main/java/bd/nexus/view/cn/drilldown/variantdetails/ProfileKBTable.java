/*
 * Lists knowledge-base oncology profile entries in an AbstractKBTable titled "Knowledgebase
 * Profiles". The constructor passes the shared sample context to the superclass, keeps the profile
 * link handler and two form delegates, then adds label, frequency and oncology columns to the
 * inherited table, with frequency registered as the sort key. getEventPane builds a
 * ProfileKbEventPane for a row's entry, passing along the stored handler and delegates.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

import bd.kb.cache.KbId;
import bd.kb.domain.CancerTypeSource;
import bd.kb.dto.OncologyProfileEntry;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.view.cn.drilldown.SampleDrillDownWindow;
import bd.nexus.view.cn.drilldown.kb.AbstractKbPane;
import bd.nexus.view.cn.drilldown.kb.ProfileKbEventPane;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewController;
import bd.nexus.view.profileview.ProfileLinkHandler;
import bd.uiutil.fxcomponents.BasicKbFormDelegator;
import bd.uiutil.fxcomponents.PubMedInfoEditorDelegate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.scene.control.TableColumn;

import legacy.bd.cgh.model.OrganismInfo;

class ProfileKBTable extends AbstractKBTable<ProfileKBTable.ProfileKBRow> {

    /**
     * These three fields are only read by getEventPane, which hands them to each new event pane.
     */
    private final ProfileLinkHandler profileLinkHandler;
    private final BasicKbFormDelegator basicKbFormDelegator;
    private final PubMedInfoEditorDelegate pubMedInfoEditorDelegate;

    ProfileKBTable(SampleTypeModel sampleTypeModel,
                   OrganismInfo organism,
                   SampleDrillDownWindow.SampleLinkHandler sampleLinkHandler,
                   ProfileLinkHandler profileLinkHandler,
                   SampleReviewController reviewController,
                   BasicKbFormDelegator basicKbFormDelegator,
                   PubMedInfoEditorDelegate pubMedInfoEditorDelegate) {
        super(sampleTypeModel, organism, sampleLinkHandler, reviewController);
        this.profileLinkHandler = profileLinkHandler;
        this.basicKbFormDelegator = basicKbFormDelegator;
        this.pubMedInfoEditorDelegate = pubMedInfoEditorDelegate;
        // Runs after super(...) and after the fields are set; createColumns also puts the
        // frequency column into the table's sort order.
        table.getColumns().addAll(createColumns());
    }

    @Override
    AbstractKbPane getEventPane(ProfileKBRow row) {
        // A new pane is created on every call, wrapping the row's OncologyProfileEntry.
        return new ProfileKbEventPane(row.getDto(), false, organism, sampleLinkHandler, profileLinkHandler, basicKbFormDelegator,
                pubMedInfoEditorDelegate);
    }

    @Override
    String tableTitle() {
        return "Knowledgebase Profiles";
    }


    private List<TableColumn<ProfileKBRow, ?>> createColumns() {
        ArrayList<TableColumn<ProfileKBRow, ?>> columns = new ArrayList<>();
        columns.add(createLabelColumn());
        columns.add(createFrequencyColumn());
        columns.addAll(createOncologyColumns());
        // setVerticalColumns is called once the column list is built but before the constructor
        // adds those columns to the table.
        setVerticalColumns();
        return columns;
    }

    private TableColumn<ProfileKBRow, ?> createFrequencyColumn() {
        // Typing the column as Double lets sorting compare numbers instead of text.
        TableColumn<ProfileKBRow, Double> frequencyColumn = makeSimilarityColumn("Frequency");
        frequencyColumn.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<>(cellData.getValue().getFrequency()));
        // Putting the column in the sort order makes frequency the table's sort key as soon as the
        // columns are added.
        table.getSortOrder().add(frequencyColumn);
        return frequencyColumn;
    }


    /**
     * One row per profile entry: the superclass gets the profile's data, and both cancer-type
     * lists are read from the profile's map keyed by source.
     */
    static class ProfileKBRow extends AbstractOncologyKBRow {
        OncologyProfileEntry dto;
        Double frequency;

        ProfileKBRow(OncologyProfileEntry dto, Double frequency) {
            // The entry and its profile must be non-null, or this throws NullPointerException.
            super(dto.getProfile().getData());
            this.dto = dto;
            this.frequency = frequency;
        }

        @Override
        public KbId getKbId() {
            return dto.getKbId();
        }

        @Override
        Collection<String> getWHOCancerTypes() {
            // Map.get returns null when the profile has no WHO entry; the ONCOTREE lookup below
            // behaves the same way.
            return dto.getProfile().getCancerTypes().get(CancerTypeSource.WHO);
        }

        @Override
        Collection<String> getOncoTreeCancerTypes() {
            return dto.getProfile().getCancerTypes().get(CancerTypeSource.ONCOTREE);
        }

        public OncologyProfileEntry getDto() {
            return dto;
        }

        public Double getFrequency() {
            return frequency;
        }
    }
}
