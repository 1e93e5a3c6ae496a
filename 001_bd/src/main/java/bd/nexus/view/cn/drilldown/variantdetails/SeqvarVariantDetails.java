/*
 * Builds the drill-down panels for one sequence variant call. getVariantSection assembles the
 * upper area: a header with transcript and HGVS notation, the basic-details pane with a Mastermind
 * link, allele and overlap graphics, region fields and the notes tabs. getRegionSection stacks the
 * knowledge-base tables, an optional population-frequency table and an in-silico table, and
 * getGeneContent stacks the gene, ClinVar and SAP tables. Cell values are read from the inherited
 * details and sampleCallModel through SampleCallModel.getSeqVarColumnValue. Building the variant
 * section also assigns the inherited basicDetailsPane and notesPane fields and registers the notes
 * pane with edtJfxBridge.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

import bd.dbentities.io.iae.gson.IAETranscript;
import bd.domainentities.newregions.RegionFile;
import bd.kb.RemoteKb;
import bd.nexus.RegionSymbolTracksByBuild;
import bd.nexus.admin.panels.GenePhenotypeSignificancePanel;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.EventSectionBuilder;
import bd.nexus.view.cn.drilldown.SampleDrillDownViewCreator;
import bd.nexus.view.cn.drilldown.SeqVarPopupCellRenderer;
import bd.nexus.view.cn.drilldown.callmodel.CallDataController;
import bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier;
import bd.nexus.view.cn.drilldown.callmodel.EvidenceScoreModel;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;
import bd.nexus.view.cn.drilldown.seqvar.SeqVarTranscriptDetailCellRenderer;
import bd.uiutil.fxcomponents.TableViewSkinSizedToRows;

import java.awt.Window;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Paint;
import javafx.scene.text.Font;

import legacy.bd.ui.BrowserControl;

/**
 * Details view for a single sequence variant call.
 */
class SeqvarVariantDetails extends AbstractVariantDetails<CallDetails> {

    SeqvarVariantDetails(int modelIndex, CallDataController callDataController, GenePhenotypeSignificancePanel genePanel, EvidenceScoreModel evidenceScoreModel, SampleDrillDownViewCreator creator, Window window, RegionSymbolTracksByBuild.RegionSymbolTracks regionSymbolTracks, List<RegionFile> geneTableRegionFiles, List<RegionFile> overlapTableRegionFiles, EdtJfxBridge edtJfxBridge, RemoteKb remoteKb) {
        super(modelIndex, callDataController, genePanel, evidenceScoreModel, creator, window, regionSymbolTracks, geneTableRegionFiles, overlapTableRegionFiles, edtJfxBridge, remoteKb);
    }

    @Override
    List<ColumnIdentifier> getIncludedBasicFields() {
        // Field list handed to SeqVarBasicDetailsPane in getVariantSection; subclasses override it
        // to change the basic fields shown.
        return Arrays.asList(ColumnIdentifier.CLASSIFICATION, ColumnIdentifier.SV_TRANSCRIPTS_ID, ColumnIdentifier.SV_TRANSCRIPTS_CONSEQUENCE, ColumnIdentifier.SV_GENOTYPE, ColumnIdentifier.PARENT_OF_ORIGIN, ColumnIdentifier.INHERITANCE_COMMENTS);
    }

    /**
     * Private, so subclasses cannot change these fields; the list goes to the RegionDetailsPane
     * built in getVariantSection.
     */
    private List<ColumnIdentifier> getIncludedRegionFields() {
        return Arrays.asList(ColumnIdentifier.CALL_REG, ColumnIdentifier.SV_TRANSCRIPTS_CDNA_POSITION, ColumnIdentifier.SV_TRANSCRIPTS_PROTEIN_POSITION, ColumnIdentifier.SV_TRANSCRIPTS_PROTEIN_ID, ColumnIdentifier.CYTO, ColumnIdentifier.SV_TRANSCRIPTS_CDS_POSITION, ColumnIdentifier.SV_TRANSCRIPTS_EXONS, ColumnIdentifier.SV_TRANSCRIPTS_CODONS);
    }

    @Override
    List<ColumnIdentifier> getIncludedOverlapFields() {
        // Passed to makeOverlapDetails, so the overlap area shows only the similar-cases field.
        return Collections.singletonList(ColumnIdentifier.SIMILAR_CASES);
    }

    @Override
    List<GeneColumn> getIncludedGeneFields() {
        // Constitutional gene columns by default; the oncology subclass returns its own set.
        return GeneTableManager.CONSTITUTIONAL_GENE_COLUMNS;
    }

    @Override
    VBox getVariantSection(int selectedIndex) {
        VBox pane = new VBox();
        pane.getStyleClass().add("variant-details-pane");
        pane.setSpacing(5);

        HBox variantHeader = getVariantHeader();
        variantHeader.getStyleClass().addAll("variant-details-header", "variant-section-constrained-width");
        pane.getChildren().add(variantHeader);

        // Assigns the inherited basicDetailsPane field; it must exist before its event-type pane
        // is fetched on the next line.
        basicDetailsPane = new SeqVarBasicDetailsPane(getIncludedBasicFields(), modelIndex, details, callDataController, sampleCallModel, sampleTypeModel, window, editListener, edtJfxBridge, creator.getParentOfOriginCalculation());
        HBox eventTypePane = basicDetailsPane.getEventTypePane();
        // Built from the HGVS p., HGVS c. and HGNC values, any of which may be null.
        MastermindLinker mastermindLinker = new MastermindLinker(getHgvspVal(), getHgvscVal(), getHgncVal());
        // A filler that grows without limit pushes the Mastermind button to the right end of the
        // event-type row.
        Region filler = new Region();
        HBox.setHgrow(filler, Priority.ALWAYS);
        eventTypePane.getChildren().add(filler);
        eventTypePane.getChildren().add(mastermindLinker.getButton());
        // The event-type row is added before the basic pane that supplies it, so it appears above
        // that pane.
        pane.getChildren().add(eventTypePane);

        pane.getChildren().add(basicDetailsPane);

        HBox graphicsPane = new HBox(25, new AlleleDetailsPane(details.sequenceVariant), makeOverlapDetails(getIncludedOverlapFields()));
        graphicsPane.setPadding(new Insets(0, 15, 0, 2));
        pane.getChildren().add(graphicsPane);

        // The notes pane is created and registered with the bridge here but added to the layout
        // only after the region pane, so it sits at the bottom.
        notesPane = new VariantTabsPane(details, modelIndex, sampleCallModel, creator);
        notesPane.getSelectionModel().select(selectedIndex);
        notesPane.getStyleClass().addAll("variant-section-constrained-width", "variant-notes-pane");
        edtJfxBridge.setNotesPane(notesPane);

        RegionDetailsPane regionPane = new RegionDetailsPane(getIncludedRegionFields(), details, sampleCallModel);
        // The region pane follows the section's width.
        regionPane.prefWidthProperty().bind(pane.widthProperty());
        pane.getChildren().add(regionPane);

        Pane notesWrapper = wrapNotesPane(notesPane);
        // The minimum height keeps the interpretation editor fully visible; the notes area then
        // takes all extra vertical space.
        notesWrapper.setMinHeight(VariantInterpretationEditCell.EDITOR_HEIGHT);
        pane.getChildren().add(notesWrapper);
        VBox.setVgrow(notesWrapper, Priority.ALWAYS);

        return pane;
    }

    /**
     * Header labels are added to the pane from initializeVariantHeader: the c. notation first,
     * then the p. notation.
     */
    private HBox getVariantHeader() {
        HBox headerPane = initializeVariantHeader();

        // get transcript of event
        Object transcript = SampleCallModel.getSeqVarColumnValue(ColumnIdentifier.SV_TRANSCRIPTS_ID, details, sampleCallModel.organism);
        // A transcript value T gives the prefix "T: "; with no transcript the prefix is empty.
        String prefix = (transcript == null) ? "" : transcript.toString() + ": ";

        Object hgvscVal = getHgvscVal();
        // The transcript prefix appears only with a non-empty c. value, so a transcript alone adds
        // no label.
        if(hgvscVal != null && !hgvscVal.toString().isEmpty()) {
            String url = SeqVarTranscriptDetailCellRenderer.getHgvscUrlOrNull(details);
            String hgvscString = hgvscVal.toString();
            // The label is a hyperlink when the renderer supplies an HGVS c. URL, and plain text
            // otherwise.
            Labeled label = (url != null) ?
                            makeHeaderHyperlink(prefix + hgvscString, url) :
                            makeHeaderLabel(prefix + hgvscString);
            // The c. label is capped at 65% of the header width, leaving room for the p. label;
            // for example a 400 px header caps it at 260 px.
            label.maxWidthProperty().bind(headerPane.widthProperty().multiply(.65));
            addHeaderLabel(headerPane, label);
        }
        Object hgvspVal = getHgvspVal();
        // The p. label has no transcript prefix and no width cap.
        if(hgvspVal != null && !hgvspVal.toString().isEmpty()) {
            Labeled label = makeHeaderLabel(hgvspVal.toString());
            addHeaderLabel(headerPane, label);
        }

        return headerPane;
    }

    /**
     * Each accessor queries the model again on every call and may return null.
     */
    private Object getHgvscVal() {
        return SampleCallModel.getSeqVarColumnValue(ColumnIdentifier.SV_TRANSCRIPTS_HGVSC, details, sampleCallModel.organism);
    }

    private Object getHgvspVal() {
        return SampleCallModel.getSeqVarColumnValue(ColumnIdentifier.SV_TRANSCRIPTS_HGVSP, details, sampleCallModel.organism);
    }

    private Object getHgncVal() {
        return SampleCallModel.getSeqVarColumnValue(ColumnIdentifier.SV_TRANSCRIPTS_HGNC, details, sampleCallModel.organism);
    }

    private Labeled makeHeaderLabel(String val) {
        Label label = new Label(val);
        HBox.setMargin(label, new Insets(0, 0, 0, 8));
        return label;
    }

    private Labeled makeHeaderHyperlink(String val, String url) {
        Hyperlink label = new Hyperlink(val);
        HBox.setMargin(label, new Insets(-1, 0, 2, 8));
        // Clicking opens the URL through BrowserControl.
        label.setOnMouseClicked(event -> BrowserControl.displayURL(url));
        return label;
    }

    private void addHeaderLabel(HBox headerPane, Labeled label) {
        // The tooltip repeats the full text, which stays readable when the width cap cuts the
        // label short.
        label.setTooltip(new Tooltip(label.getText()));
        HBox.setHgrow(label, Priority.ALWAYS);
        label.setFont(new Font(12));
        headerPane.getChildren().add(label);
    }

    @Override
    VBox getRegionSection() {
        VBox vBox = new VBox();
        vBox.setSpacing(5);
        // KB tables come first and come from the overridable makeKbTables, so subclasses supply
        // their own.
        vBox.getChildren().addAll(makeKbTables());

        Optional<VBox> optionalPopFreqTable = optionalPopFreqTable();
        optionalPopFreqTable.ifPresent(popFreqTable -> {
            vBox.getChildren().add(popFreqTable);
            VBox.setVgrow(popFreqTable, Priority.SOMETIMES);
        });

        InSilicoTable inSilico = new InSilicoTable(details, sampleCallModel.organism);
        // The in-silico table is added only when it has child nodes.
        if(!inSilico.getChildren().isEmpty()) {
            vBox.getChildren().add(inSilico);
            VBox.setVgrow(inSilico, Priority.SOMETIMES);
        }

        return vBox;
    }

    @Override
    String[] getGenes() {
        IAETranscript transcript = details.primaryTranscript;
        // Yields the primary transcript's HGNC symbol as a one-element array, or an empty array
        // when it has none; details.primaryTranscript must be non-null.
        return transcript.hasHgnc() ? new String[] {transcript.getHgnc()} : new String[] {};
    }

    @Override
    Node getGeneContent(String[] genes, ReadOnlyDoubleProperty widthProperty) {
        ClinvarTable clinvarTable = new ClinvarTable(details);
        return new VBox(makeGeneTable(genes, widthProperty), clinvarTable, makeSapTable(genes, widthProperty));
    }

    @Override
    TableView makeGeneTable(String[] genes, ReadOnlyDoubleProperty widthProperty) {
        TableView<GeneColumn.GeneItem> table = new TableView<>();
        // This skin sizes the table to its rows.
        table.setSkin(new TableViewSkinSizedToRows<>(table));
        table.prefWidthProperty().bind(widthProperty);
        // GeneTableManager fills the table using the call's single region and the configured gene
        // columns.
        new GeneTableManager(table, getIncludedGeneFields(), geneTableRegionFiles, genes, Collections.singletonList(details.getRegion()), sampleCallModel.organism, regionSymbolTracks, creator.getGeneBaseInfo()).create();
        // Sorting is turned off only after create() has added the columns; run earlier, the loop
        // would find no columns.
        for (Object col : table.getColumns()) {
            ((TableColumn) col).setSortable(false);
        }
        return table;
    }

    private Optional<VBox> optionalPopFreqTable() {
        SeqVarPopupCellRenderer.AlleleFrequenciesCellValue val = new SeqVarPopupCellRenderer.AlleleFrequenciesCellValue(details.sequenceVariant);

        Optional<VBox> optionalPopFreqTable;
        // No maximum frequency means no population data, so the section is left out entirely.
        if(val.getMaxFrequency() == null) {
            optionalPopFreqTable = Optional.empty();
        } else {
            VBox freqPane = new VBox();
            // Whether the region lies in non-PAR X/Y is passed to PopFreqTable.
            boolean isWithinNonParChrXY = details.region.isWithinNonParChrXY();
            PopFreqTable popFreqTable = new PopFreqTable(details.sequenceVariant, isWithinNonParChrXY);
            VBox.setVgrow(popFreqTable, Priority.ALWAYS);
            freqPane.getChildren().add(makePopFreqHeader());
            freqPane.getChildren().add(popFreqTable);
            optionalPopFreqTable = Optional.of(freqPane);
        }
        return optionalPopFreqTable;
    }

    private HBox makePopFreqHeader() {
        HBox header = new HBox();
        header.setBackground(new Background(new BackgroundFill(Paint.valueOf("lightgray"), CornerRadii.EMPTY, Insets.EMPTY)));
        header.setMaxWidth(Double.MAX_VALUE);
        header.setAlignment(Pos.CENTER);
        header.getChildren().add(makeBoldLabel("Population Frequencies"));
        List<String> rsids = details.sequenceVariant.getDbsnp().get();
        // Parentheses appear only when rsids exist; for example, ids a and b give "Population
        // Frequencies (a, b)".
        if(rsids.size() != 0)
            header.getChildren().add(makeBoldLabel(" ("));
        // onFirst puts a comma separator before every id except the first.
        boolean onFirst = true;
        for(String rsid : rsids) {
            if(!onFirst)
                header.getChildren().add(new Label(", "));
            Hyperlink dbSnpLink = new Hyperlink();
            dbSnpLink.setStyle("-fx-font-weight: bold;");
            dbSnpLink.setText(rsid);
            // Each link opens the dbSNP URL for its own rsid.
            dbSnpLink.setOnAction(event -> BrowserControl.displayURL(EventSectionBuilder.makeDbSnpUrl(rsid)));
            header.getChildren().add(dbSnpLink);
            onFirst = false;
        }
        if(rsids.size() != 0)
            header.getChildren().add(makeBoldLabel(")"));
        return header;
    }

    private Label makeBoldLabel(String text) {
        Label label = new Label(text);
        label.setStyle("-fx-font-weight: bold;");
        return label;
    }

    /**
     * Default constitutional KB table; the table is loaded before it is returned, and the oncology
     * subclass overrides this method.
     */
    List<AbstractKBTable<?>> makeKbTables() {
        SeqVarConstitutionalKbTable table = new SeqVarConstitutionalKbTable(sampleTypeModel, creator.getOrganism(), creator.getSampleLinkHandler(), creator.getSampleReviewController(), creator.getHpoAccessor(), details.sequenceVariant, basicKbFormDelegator, pubMedInfoEditorDelegateAddReference);
        loadConstitutionalKbTable(table);
        return Collections.singletonList(table);
    }

}
