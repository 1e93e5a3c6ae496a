/*
 * Builds titled JavaFX tables that show knowledge-base rows and lets subclasses choose the columns
 * from shared factory methods. Construction stacks a grey title label above a table that shows a
 * spinner until setData supplies rows. Those rows are wrapped in a list that the table's column
 * sort keeps ordered. The label column opens a view-only dialog for a row's knowledge-base entry,
 * and the review controller tracks each open dialog by a key built from the entry's id, so a
 * second click raises the existing window. Helper factories set up the cells for similarity,
 * classification, rating, gene and cancer-type values.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

import bd.domainentities.core.CNEventClassificationModel;
import bd.kb.cache.KbId;
import bd.kb.domain.GeneInfo;
import bd.kb.domain.OncoGeneInfo;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.view.cn.drilldown.JFXViewOnlyDialog;
import bd.nexus.view.cn.drilldown.KbDialogManipulator;
import bd.nexus.view.cn.drilldown.KbDialogType;
import bd.nexus.view.cn.drilldown.SampleDrillDownWindow;
import bd.nexus.view.cn.drilldown.kb.AbstractKbPane;
import bd.nexus.view.cn.drilldown.kb.KbProgressObserverKey;
import bd.nexus.view.cn.drilldown.kb.OncoGeneEditorPane;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewController;
import bd.uiutil.UIResources;
import bd.uiutil.fxcomponents.GreenCheckTableCell;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.collections.transformation.SortedList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.text.TextAlignment;

import legacy.bd.cgh.model.OrganismInfo;

import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.color.ColorUtil;

/**
 * For displaying knowledge base information in table form.
 *
 * @param <T> the row type.
 * @see ConstitutionalKbTable
 */
abstract class AbstractKBTable<T extends KBRow> extends VBox {
    /**
     * Read by the classification cells, whose colours come from this model's event
     * classifications.
     */
    SampleTypeModel sampleTypeModel;
    OrganismInfo organism;
    /**
     * Created by the field initializer, which runs before the constructor body, so createView can
     * already add it as a child.
     */
    TableView<T> table = new TableView<>();
    SampleDrillDownWindow.SampleLinkHandler sampleLinkHandler;
    /**
     * Tracks the open entry dialogs, which the label column reuses or registers through this
     * controller.
     */
    SampleReviewController reviewController;

    /**
     * Calls createView last, and through addHeader that calls the abstract tableTitle while this
     * superclass is still being built. Subclass fields are not yet assigned then, so tableTitle
     * must not depend on them.
     */
    AbstractKBTable(SampleTypeModel sampleTypeModel, OrganismInfo organism,
                    SampleDrillDownWindow.SampleLinkHandler sampleLinkHandler, SampleReviewController reviewController) {
        this.sampleTypeModel = sampleTypeModel;
        this.organism = organism;
        this.sampleLinkHandler = sampleLinkHandler;
        this.reviewController = reviewController;
        createView();
    }

    /**
     * Caps the tooltip at 300 pixels wide and turns on wrapping, so a long label or list breaks
     * onto several lines instead of running across the screen.
     */
    static Tooltip makeTooltip(String text) {
        Tooltip t = new Tooltip();
        t.setMaxWidth(300.);
        t.setWrapText(true);
        t.setText(text);
        return t;
    }

    /**
     * Populate the table with data.
     *
     * @param events The rows to display.
     */
    void setData(List<T> events) {
        // The SortedList wraps a new observable copy of the given list, and binding its comparator
        // to the table's comparator makes clicks on column headers reorder the rows. Setting items
        // to a plain list would make the table ignore header sorting.
        SortedList<T> sortedData = new SortedList<>(FXCollections.observableArrayList(events));
        sortedData.comparatorProperty().bind(table.comparatorProperty());
        table.setItems(sortedData);
        // Queued on the FX application thread so that the loading spinner from createView is
        // cleared after the rows are in place, and an empty result no longer looks as if it were
        // still loading.
        Platform.runLater(() -> table.setPlaceholder(null));
    }

    /**
     * @return the title shown in the header above the table.
     */
    abstract String tableTitle();

    /**
     * Returns a pane for viewing the event represented by the row.
     */
    abstract AbstractKbPane getEventPane(T row);

    /**
     * Add the header and a progress indicator for the loading placeholder.
     */
    private void createView() {
        // The header is added before the table, so the title label appears above it in this VBox.
        addHeader();
        table.getStyleClass().add("kb-table");
        ProgressIndicator loadingIndicator = new ProgressIndicator();
        loadingIndicator.setMaxHeight(20);
        // This spinner stays as the table's placeholder until setData runs, showing that rows are
        // still being fetched.
        table.setPlaceholder(loadingIndicator);
        getChildren().add(table);
    }

    /**
     * Creates generic label column.
     */
    TableColumn<T, T> createLabelColumn() {
        TableColumn<T, T> labelColumn = makeLabelColumn();
        // Passes the whole row as the cell value, because the label cell needs the row to read
        // both its label and its KB id.
        labelColumn.setCellValueFactory(data -> new ReadOnlyObjectWrapper<>(data.getValue()));
        return labelColumn;
    }

    /**
     * Creates the event type and similarity columns associated with a
     * {@link BasicEventKBRow}.
     */
    static <T extends BasicEventKBRow> List<TableColumn<T, ?>> createBasicEventColumns(TableView<T> table) {
        // Returns a fixed-size list with the event column first and the similarity column second.
        // Building the similarity column also adds it to the given table's sort order.
        return Arrays.asList(createEventTypeColumn(), createSimilarityColumn(table));
    }


    /**
     * Creates column for the event type associated with a
     * {@link BasicEventKBRow}.
     */
    static <T extends BasicEventKBRow> TableColumn<T, String> createEventTypeColumn() {
        TableColumn<T, String> eventTypeColumn = makeEventTypeColumn();
        // The value factory passes the row's event type string through unchanged; the tooltip cell
        // factory set in makeEventTypeColumn shows it as text and as a tooltip.
        eventTypeColumn.setCellValueFactory(data ->
                new ReadOnlyObjectWrapper<>(data.getValue().getEventType())
        );
        return eventTypeColumn;
    }

    private static <T extends BasicEventKBRow> TableColumn<T, Double> createSimilarityColumn(TableView<T> table) {
        TableColumn<T, Double> similarityColumn = makeSimilarityColumn("Similarity");
        similarityColumn.setCellValueFactory(data ->
                new ReadOnlyObjectWrapper<>(data.getValue().getSimilarity())
        );
        // Puts similarity into the table's sort order, so rows come out sorted by it in the
        // descending direction set by makeSimilarityColumn, without a header click.
        table.getSortOrder().add(similarityColumn);
        return similarityColumn;
    }

    /**
     * Creates columns associated with a {@link ConstitutionalKbTable.ConstitutionalKBRow}.
     */
    List<TableColumn<ConstitutionalKbTable.ConstitutionalKBRow, ?>> createConstitutionalColumns() {
        TableColumn<ConstitutionalKbTable.ConstitutionalKBRow, String> classificationColumn = new TableColumn<>("Classification");
        classificationColumn.setCellValueFactory(data ->
                new ReadOnlyObjectWrapper<>(data.getValue().getClassification())
        );
        // Cells are reused for different rows, so every update first resets the text fill to black
        // and removes the background; otherwise a colour from an earlier row would stay behind.
        classificationColumn.setCellFactory(column -> new TableCell<ConstitutionalKbTable.ConstitutionalKBRow, String>() {
            @Override
            protected void updateItem(String classification, boolean empty) {
                super.updateItem(classification, empty);
                setText(classification);
                setBackground(null);
                setTextFill(Color.BLACK);
                if (classification != null && !classification.isEmpty()) {
                    // Compares the cell text with each classification name in the sample type
                    // model. A match paints the background in that classification's colour,
                    // converted to a hex string for Paint.valueOf, and picks the text colour with
                    // ColorUtil.computeForeground. If several names match, the last one in the
                    // loop decides.
                    for (CNEventClassificationModel eventClassificationModel : sampleTypeModel.getEventClassifications()) {
                        if (eventClassificationModel.name().equals(classification)) {
                            setBackground(new Background(new BackgroundFill(Paint.valueOf(ColorUtil.toHexString(eventClassificationModel.color())), CornerRadii.EMPTY, Insets.EMPTY)));
                            setTextFill(Paint.valueOf(ColorUtil.toHexString(ColorUtil.computeForeground(eventClassificationModel.color()))));
                        }
                    }
                    setTooltip(makeTooltip(classification));
                }
            }
        });
        classificationColumn.setPrefWidth(120);
        TableColumn<ConstitutionalKbTable.ConstitutionalKBRow, Integer> ratingColumn = new TableColumn<>("Rating");
        ratingColumn.setCellValueFactory(data ->
                new ReadOnlyObjectWrapper<>(data.getValue().getRating())
        );
        // A null or zero rating shows no graphic. Any other value n loads the resource
        // "nstar.png", so a rating of 3 shows "3star.png".
        ratingColumn.setCellFactory(column -> new TableCell<ConstitutionalKbTable.ConstitutionalKBRow, Integer>() {
            @Override
            protected void updateItem(Integer rating, boolean empty) {
                super.updateItem(rating, empty);
                if (rating == null || rating == 0) {
                    setGraphic(null);
                } else {
                    setGraphic(new ImageView(new Image(UIResources.getResourceUrl(rating + "star.png").toString())));
                }
            }
        });
        // Descending, so a header click puts the highest ratings first.
        ratingColumn.setSortType(TableColumn.SortType.DESCENDING);
        ratingColumn.setPrefWidth(120);
        TableColumn<ConstitutionalKbTable.ConstitutionalKBRow, Collection<String>> inheritanceColumn = new TableColumn<>("Inheritance");
        inheritanceColumn.setCellValueFactory(data ->
                new ReadOnlyObjectWrapper<>(data.getValue().getInheritanceModes())
        );
        // Joins the inheritance modes with comma and space, so the values AD and AR display as
        // "AD, AR". The same joined text becomes the tooltip.
        inheritanceColumn.setCellFactory(column -> new TableCell<ConstitutionalKbTable.ConstitutionalKBRow, Collection<String>>() {
            @Override
            protected void updateItem(Collection<String> inheritances, boolean empty) {
                super.updateItem(inheritances, empty);
                if (inheritances == null) {
                    setText(null);
                } else {
                    String displayText = StringUtils.join(inheritances, ", ");
                    setText(displayText);
                    setTooltip(makeTooltip(displayText));
                }
            }
        });
        inheritanceColumn.setPrefWidth(120);
        return Arrays.asList(classificationColumn, ratingColumn, inheritanceColumn);
    }

    /**
     * Builds seven columns in this order: clinical significance, relevant genes, WHO cancer types,
     * OncoTree cancer types, then the diagnostic, prognostic and therapeutic check columns. Each
     * value factory reads one getter of the row.
     */
    static <T extends AbstractOncologyKBRow> List<TableColumn<T, ?>> createOncologyColumns() {
        TableColumn<T, String> clinicalSignificanceColumn = makeClinicalSignificanceColumn();
        clinicalSignificanceColumn.setCellValueFactory(data -> new ReadOnlyObjectWrapper<>(data.getValue().getClinicalSignificance()));

        TableColumn<T, Collection<OncoGeneInfo>> genesColumn = makeGenesColumn();
        genesColumn.setCellValueFactory(data -> new ReadOnlyObjectWrapper<>(data.getValue().getRelevantGenes()));

        TableColumn<T, Collection<String>> whoColumn = makeCancerTypeColumn("Cancer Type\n(WHO)");
        whoColumn.setCellValueFactory(data -> new ReadOnlyObjectWrapper<>(data.getValue().getWHOCancerTypes()));

        TableColumn<T, Collection<String>> oncoTreeColumn = makeCancerTypeColumn("Cancer Type\n(OncoTree)");
        oncoTreeColumn.setCellValueFactory(data -> new ReadOnlyObjectWrapper<>(data.getValue().getOncoTreeCancerTypes()));

        TableColumn<T, Boolean> diagnosticColumn = makePubMedColumn("Diagnostic");
        // The boolean wrappers unbox the row's flags into the property type that the check-mark
        // cells display.
        diagnosticColumn.setCellValueFactory(data -> new ReadOnlyBooleanWrapper(data.getValue().getIsDiagnostic()));

        TableColumn<T, Boolean> prognosticColumn = makePubMedColumn("Prognostic");
        prognosticColumn.setCellValueFactory(data -> new ReadOnlyBooleanWrapper(data.getValue().getIsPrognostic()));

        TableColumn<T, Boolean> therapeuticColumn = makePubMedColumn("Therapeutic");
        therapeuticColumn.setCellValueFactory(data -> new ReadOnlyBooleanWrapper(data.getValue().getIsTherapeutic()));

        return Arrays.asList(
                clinicalSignificanceColumn,
                genesColumn,
                whoColumn,
                oncoTreeColumn,
                diagnosticColumn,
                prognosticColumn,
                therapeuticColumn
        );
    }

    ///////// Helper methods to create columns for CN table rows ////////////

    /**
     * Creates a column with text suitable for the row's {@code getLabel} method.
     */
    private TableColumn<T, T> makeLabelColumn() {
        TableColumn<T, T> labelColumn = new TableColumn<>("Label");
        labelColumn.setCellValueFactory(data -> new ReadOnlyObjectWrapper<T>(data.getValue()));
        // The hyperlink is rebuilt on every update, and a null row clears the text, graphic and
        // tooltip, so a reused cell never keeps an old link.
        labelColumn.setCellFactory(column -> new TableCell<T, T>() {
            @Override
            protected void updateItem(T row, boolean empty) {
                super.updateItem(row, empty);
                if (row == null) {
                    setText(null);
                    setGraphic(null);
                    setTooltip(null);
                } else {
                    Hyperlink link = new Hyperlink(row.getLabel());
                    link.setWrapText(true);
                    link.setOnAction(e -> {
                        KbId id = row.getKbId();
                        // The key pairs the VIEW dialog type with the entry's id string, so two
                        // rows that point at the same entry share one key and one dialog.
                        KbProgressObserverKey observerKey = new KbProgressObserverKey(KbDialogType.VIEW, id.toIdString());
                        // If the dialog is already open re-use it
                        KbDialogManipulator preexistingDialog = reviewController.getKbProgress(observerKey);
                        if (preexistingDialog != null) {
                            preexistingDialog.dialogToFront();
                        } else { // otherwise create it and give the dialog to the review controller to be tracked
                            // Builds the pane only when no dialog is tracked for the key. Its
                            // title, content and audit form go to the view-only dialog.
                            AbstractKbPane pane = getEventPane(row);
                            JFXViewOnlyDialog<ButtonType> dialog = new JFXViewOnlyDialog<>(
                                    pane.getWindowTitle(),
                                    pane.build(),
                                    pane.getAuditForm()
                            );
                            registerAndShowKbDialog(dialog, observerKey);
                        }
                    });
                    setGraphic(link);
                    setTooltip(makeTooltip(row.getLabel()));
                }
            }
        });
        labelColumn.setPrefWidth(120);
        return labelColumn;
    }

    private void registerAndShowKbDialog(JFXViewOnlyDialog<ButtonType> dialog, KbProgressObserverKey key) {
        // Both handlers are set before showAndWait because that call shows the dialog and blocks
        // until it closes. The dialog is registered with the controller once shown and removed
        // once hidden, so the lookup in the label column only finds dialogs that are open.
        dialog.setOnShown(event -> reviewController.kbProgressStart(key, new DialogWrapper(dialog)));
        dialog.setOnHidden(event -> reviewController.kbProgressFinish(key));
        dialog.showAndWait();
    }

    /**
     * Creates a column for the event type represented by the row.
     */
    private static <T> TableColumn<T, String> makeEventTypeColumn() {
        TableColumn<T, String> eventTypeColumn = new TableColumn<>("Event");
        setTooltipCellFactory(eventTypeColumn);
        eventTypeColumn.setPrefWidth(120);
        return eventTypeColumn;
    }

    /**
     * Creates a column for similarity scores.
     */
    static <T> TableColumn<T, Double> makeSimilarityColumn(String name) {
        TableColumn<T, Double> similarityColumn = new TableColumn<>(name);
        // Each cell gets a reference to its column when it is created by
        // SimilarityGraphicTableCell.
        similarityColumn.setCellFactory(column -> new SimilarityGraphicTableCell<>(similarityColumn));
        // Descending so that a sort by this column ranks the most similar rows first.
        similarityColumn.setSortType(TableColumn.SortType.DESCENDING);
        similarityColumn.setPrefWidth(120);
        return similarityColumn;
    }

    /**
     * Creates a column for the clinical significance within an oncology table.
     */
    private static <T extends AbstractOncologyKBRow> TableColumn<T, String> makeClinicalSignificanceColumn() {
        TableColumn<T, String> clinicalSignificanceColumn = new TableColumn<>("Clinical Significance");
        setTooltipCellFactory(clinicalSignificanceColumn);
        clinicalSignificanceColumn.setPrefWidth(120);
        return clinicalSignificanceColumn;
    }

    /**
     * Creates a column for listing the genes associated with the clinical information from a relevant gene list.
     */
    private static <T extends AbstractOncologyKBRow> TableColumn<T, Collection<OncoGeneInfo>> makeGenesColumn() {
        TableColumn<T, Collection<OncoGeneInfo>> genesColumn = new TableColumn<>("Relevant Genes");
        // Shows up to five genes, one per line. Each gene name is followed by an oncogene arrow, a
        // tumour-suppressor arrow, or both, each scaled to 70 percent, and only the oncogene arrow
        // is shifted 3 pixels to the right.
        genesColumn.setCellFactory(column -> new TableCell<T, Collection<OncoGeneInfo>>() {
            @Override
            protected void updateItem(Collection<OncoGeneInfo> geneInfos, boolean empty) {
                super.updateItem(geneInfos, empty);
                if (geneInfos != null && !geneInfos.isEmpty()) {
                    VBox vBox = new VBox();
                    int maxToDisplay = 5;
                    for (OncoGeneInfo geneInfo : geneInfos.stream().limit(maxToDisplay).collect(Collectors.toList())) {
                        HBox hBox = new HBox();
                        Label geneLabel = new Label(geneInfo.getName());
                        geneLabel.setPadding(new Insets(0, 3, 0, 0));
                        hBox.getChildren().add(geneLabel);
                        if (geneInfo.isOncoGene()) {
                            OncoGeneEditorPane.Arrow arrow = OncoGeneEditorPane.makeOncoGeneArrow(true);
                            arrow.setScaleX(0.7);
                            arrow.setScaleY(0.7);
                            arrow.setTranslateX(3);
                            hBox.getChildren().add(arrow);
                        }
                        if (geneInfo.isTumorSuppressor()) {
                            OncoGeneEditorPane.Arrow arrow = OncoGeneEditorPane.makeTumorSuppressorArrow(true);
                            arrow.setScaleX(0.7);
                            arrow.setScaleY(0.7);
                            hBox.getChildren().add(arrow);
                        }
                        vBox.getChildren().add(hBox);
                    }
                    // The count of genes not shown: eight genes give 8 - 5 = 3 and the label "(3
                    // more...)", while five or fewer give zero or less and add no label. The
                    // tooltip still lists every gene name.
                    int itemsLeft = geneInfos.size() - maxToDisplay;
                    if (itemsLeft > 0) {
                        vBox.getChildren().add(new Label("(" + Integer.toString(itemsLeft) + " more...)"));
                    }
                    setGraphic(vBox);
                    setTooltip(new Tooltip(geneInfos.stream().map(GeneInfo::getName).collect(Collectors.joining("\n"))));
                } else {
                    // A null or empty gene collection clears the graphic and the tooltip, so a
                    // reused cell does not keep an earlier row's genes.
                    setGraphic(null);
                    setTooltip(null);
                }
            }
        });
        genesColumn.setPrefWidth(120);
        return genesColumn;
    }

    private static <T extends AbstractOncologyKBRow> TableColumn<T, Collection<String>> makeCancerTypeColumn(String name) {
        TableColumn<T, Collection<String>> column = new TableColumn<>(name);
        setListCellFactory(column);
        // Cancer-type columns are 140 wide, while every other column built here gets 120, or 90
        // for the check columns.
        column.setPrefWidth(140);
        return column;
    }

    private static <T extends AbstractOncologyKBRow> TableColumn<T, Boolean> makePubMedColumn(String name) {
        TableColumn<T, Boolean> column = new TableColumn<>(name);
        setBooleanCellFactory(column);
        column.setPrefWidth(90);
        return column;
    }

    //////////////////////// INTERNAL HELPERS //////////////////////////////////

    /**
     * Creates a cell which displays the contents as its
     * text and tooltip contents.
     */
    private static <T> void setTooltipCellFactory(TableColumn<T, String> col) {
        col.setCellFactory(column -> new TableCell<T, String>() {
            @Override
            protected void updateItem(String text, boolean empty) {
                super.updateItem(text, empty);
                // An empty cell or an empty string clears both the text and the tooltip, so no
                // blank tooltip appears on hover.
                if (empty || text.isEmpty()) {
                    setText(null);
                    setTooltip(null);
                } else {
                    setText(text);
                    setTooltip(new Tooltip(text));
                }
            }
        });
    }

    /**
     * Sets a cell factory which displays a checkmark graphic if true.
     */
    private static <T> void setBooleanCellFactory(TableColumn<T, Boolean> col) {
        col.setCellFactory(column -> new GreenCheckTableCell<>());
        // The column's default comparator places false before true. Reversing it makes the first,
        // ascending click list rows with a check mark first.
        col.setComparator(col.getComparator().reversed());
    }

    /**
     * Sets a cell factory which displays a list of text items, showing at most five of them.
     */
    private static <T> void setListCellFactory(TableColumn<T, Collection<String>> col) {
        col.setCellFactory(column -> new TableCell<T, Collection<String>>() {
            @Override
            protected void updateItem(Collection<String> items, boolean empty) {
                super.updateItem(items, empty);
                // Text is always cleared because the values appear only as labels in the graphic.
                setText(null);
                if (empty || items == null) {
                    setGraphic(null);
                } else {
                    VBox vBox = new VBox();
                    int maxToDisplay = 5;
                    // Adds a label for each of the first five items. For seven items, 7 - 5 = 2
                    // gives "(2 more...)", and the tooltip joins all seven with newlines.
                    for (String item : items.stream().limit(maxToDisplay).collect(Collectors.toList())) {
                        vBox.getChildren().add(new Label(item));
                    }
                    int itemsLeft = items.size() - maxToDisplay;
                    if (itemsLeft > 0) {
                        vBox.getChildren().add(new Label("(" + Integer.toString(itemsLeft) + " more...)"));
                    }
                    setTooltip(makeTooltip(String.join("\n", items)));
                    setGraphic(vBox);
                }
            }
        });
        // Reverses the order that the column's default comparator gives for these collections, in
        // the same way as the boolean columns.
        col.setComparator(col.getComparator().reversed());
    }

    private void addHeader() {
        Label label = new Label(tableTitle());
        label.setStyle("-fx-font-weight: bold;");
        // The named colour "gainsboro" gives the title strip its light grey background.
        label.setBackground(new Background(new BackgroundFill(Paint.valueOf("gainsboro"), CornerRadii.EMPTY, Insets.EMPTY)));
        // An unbounded maximum width lets the parent VBox stretch the label across the whole
        // table, so the grey strip and the centred title span the full width.
        label.setMaxWidth(Double.MAX_VALUE);
        label.setPadding(new Insets(0, 1, 0, 1));
        label.setMinHeight(25);
        label.setAlignment(Pos.CENTER);
        getChildren().add(label);
    }

    /**
     * Sets column headers to be vertical.
     */
    void setVerticalColumns() {
        // Only columns already on the table are changed, so this must be called after the subclass
        // adds its columns.
        for (TableColumn column : table.getColumns()) {
            Label label = new Label(column.getText());
            label.getStyleClass().add("bold-text");
            label.setWrapText(true);
            label.setTextAlignment(TextAlignment.CENTER);
            label.setMaxWidth(90);
            // Rotating by -90 degrees makes the text read from bottom to top. The label is set at
            // most 90 pixels wide before rotation, so after rotation the text wraps at 90 pixels
            // of header height.
            label.setRotate(-90);
            label.setPadding(new Insets(5, 5, 5, 5));
            // Wrapping in a Group makes the header size itself to the rotated label, because a
            // Group's bounds include its children's transforms. Clearing the column text stops the
            // header from showing the name twice.
            Group g = new Group(label);
            column.setText(null);
            column.setGraphic(g);
        }
    }

    /**
     * Adapts a view-only dialog to the KbDialogManipulator type that the review controller stores,
     * so the label column can look it up again later and bring it to the front.
     */
    private static class DialogWrapper implements KbDialogManipulator {
        private final JFXViewOnlyDialog<ButtonType> dialog;

        @Override
        public Dialog<?> getDialog() {
            return dialog;
        }

        public DialogWrapper(JFXViewOnlyDialog<ButtonType> dialog) {this.dialog = dialog;}
    }
}
