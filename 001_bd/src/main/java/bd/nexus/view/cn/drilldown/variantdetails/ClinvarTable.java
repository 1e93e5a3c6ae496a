/*
 * Shows one table row for each ClinVar entry of the call's sequence variant. The rows are built
 * once in the constructor from details.sequenceVariant. createView then adds four columns: rating
 * as stars, significance as a hyperlink, review status split over lines, and allele specificity.
 * Each column is locked to a quarter of the table width. The initial sort puts the highest rating
 * first, then orders by significance in reverse.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

import bd.dbentities.io.iae.gson.IAEClinVar;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.SeqVarPopupCellRenderer;
import bd.nexus.view.cn.drilldown.seqvar.predconseq.ClinvarLabel;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Comparator;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Paint;
import javafx.scene.text.Font;

import javax.swing.SwingUtilities;

import legacy.bd.util.CompletionException;

class ClinvarTable extends TableView<ClinvarTable.ClinvarRow> {
    /**
     * Read only while the rows are built in the constructor.
     */
    private CallDetails details;

    ClinvarTable(CallDetails details) {
        this.details = details;

        // Rows are copied into a new observable list at this point, so later changes to the
        // variant's ClinVar list do not reach the table.
        buildData();
        createView();
    }

    private void createView() {
        getStyleClass().add("clinvar-table");

        // The value factory wraps the row's int rating in a read-only property, so this column's
        // cells only see null when they are empty.
        final TableColumn<ClinvarRow, Integer> ratingCol = new TableColumn<>("ClinVar Rating");
        ratingCol.setCellValueFactory(data ->
                new ReadOnlyObjectWrapper<>(data.getValue().getRating())
        );
        ratingCol.setCellFactory(column -> new TableCell<ClinvarRow, Integer>() {
            @Override
            protected void updateItem(Integer rating, boolean empty) {
                super.updateItem(rating, empty);

                // Empty or reused cells get a null item and are cleared here.
                if (rating == null) {
                    setText(null);
                } else {
                    StringBuilder sb = new StringBuilder();
                    // The rating is repeated as star characters; a rating of 3 shows three stars,
                    // and 0 shows an empty string.
                    for(int s = 0; s < rating; s++) {
                        sb.append("\u2605");
                    }
                    setText(sb.toString());
                    setFont(new Font(11));
                }
            }
        });
        // Preferred, minimum and maximum width are all bound to 25% of the table width, so the
        // column stays at exactly a quarter. The other three columns do the same.
        ratingCol.prefWidthProperty().bind(widthProperty().multiply(0.25));
        ratingCol.minWidthProperty().bind(widthProperty().multiply(0.25));
        ratingCol.maxWidthProperty().bind(widthProperty().multiply(0.25));
        // Reverse order makes higher ratings sort first.
        ratingCol.setComparator(Comparator.reverseOrder());

        getColumns().add(ratingCol);

        final TableColumn<ClinvarRow, ClinvarLabel> significanceCol = new TableColumn<>("Significance");
        significanceCol.setCellValueFactory(data ->
                new ReadOnlyObjectWrapper<>(data.getValue().getClinvarLabel())
        );
        significanceCol.setCellFactory(column ->
                new TableCell<ClinvarRow, ClinvarLabel>() {
                    @Override
                    protected void updateItem(ClinvarLabel label, boolean empty) {
                        super.updateItem(label, empty);

                        // Empty cells clear the graphic; the text is never used by this column.
                        if (label == null) {
                            setGraphic(null);
                        } else {
                            Hyperlink link = new Hyperlink(label.getSignificance());
                            // set the color in the table
                            link.setTextFill(Paint.valueOf(SeqVarPopupCellRenderer.hexColorOf(label.getInterestLevel())));

                            // Only labels with an id get a click action. Without an id the link is
                            // disabled and shows as plain text.
                            if (label.getId() != null) {
                                link.setOnMouseClicked(new EventHandler<MouseEvent>() {
                                    @Override
                                    public void handle(MouseEvent event) {
                                        // The browse call is moved off the JavaFX application
                                        // thread onto the Swing event thread. Any exception raised
                                        // there is thrown on that thread, not back into this
                                        // handler.
                                        SwingUtilities.invokeLater(() -> {
                                            try {
                                                // The ClinVar page address is formed by appending
                                                // the label id to a fixed base address.
                                                Desktop.getDesktop().browse(new URI("https://www.ncbi.nlm.nih.gov/clinvar/"
                                                        + label.getId()));
                                            } catch (URISyntaxException urlSyntax) {
                                                // A malformed address is wrapped in an unchecked
                                                // RuntimeException; an IO failure from browse is
                                                // rethrown as a CompletionException carrying only
                                                // its message.
                                                throw new RuntimeException(urlSyntax);
                                            } catch (IOException ioe) {
                                                throw new CompletionException(ioe.getMessage());
                                            }
                                        });
                                    }
                                });
                            } else {
                                link.setDisable(true);
                            }

                            link.setWrapText(true);
                            setGraphic(link);
                            // The tooltip repeats the full significance text, since the wrapped
                            // link may be cut off in a narrow cell.
                            setTooltip(new Tooltip(label.getSignificance()));
                        }
                    }
                });
        significanceCol.prefWidthProperty().bind(widthProperty().multiply(0.25));
        significanceCol.minWidthProperty().bind(widthProperty().multiply(0.25));
        significanceCol.maxWidthProperty().bind(widthProperty().multiply(0.25));
        significanceCol.setComparator(Comparator.reverseOrder());

        getColumns().add(significanceCol);

        final TableColumn<ClinvarRow, String> reviewStatusCol = new TableColumn<>("Review Status");
        reviewStatusCol.setCellValueFactory(data ->
                new ReadOnlyObjectWrapper<>(data.getValue().getReviewStatus())
        );
        reviewStatusCol.setCellFactory(column ->
                new TableCell<ClinvarRow, String>() {
                    @Override
                    protected void updateItem(String reviewStatus, boolean empty) {
                        super.updateItem(reviewStatus, empty);

                        if (reviewStatus == null) {
                            setGraphic(null);
                        } else {
                            // The comma-separated status is split, and each trimmed part is placed
                            // on its own line. For example, "a, b" becomes two labels, "a" and
                            // "b".
                            String[] statuses = reviewStatus.split(",");
                            VBox vbox = new VBox();
                            for(String status: statuses) {
                                vbox.getChildren().add(new Label(status.trim()));
                            }
                            setGraphic(vbox);
                            // The tooltip keeps the unsplit status string.
                            setTooltip(new Tooltip(reviewStatus));
                        }
                    }
                });
        reviewStatusCol.prefWidthProperty().bind(widthProperty().multiply(0.25));
        reviewStatusCol.minWidthProperty().bind(widthProperty().multiply(0.25));
        reviewStatusCol.maxWidthProperty().bind(widthProperty().multiply(0.25));

        getColumns().add(reviewStatusCol);

        final TableColumn<ClinvarRow, Boolean> alleleSpecificCol = new TableColumn<>("Allele Specific?");
        alleleSpecificCol.setCellValueFactory(data ->
                new ReadOnlyObjectWrapper<>(data.getValue().isAlleleSpecific())
        );
        alleleSpecificCol.setCellFactory(column ->
                new TableCell<ClinvarRow, Boolean>() {
                    @Override
                    protected void updateItem(Boolean alleleSpecific, boolean empty) {
                        super.updateItem(alleleSpecific, empty);

                        if (alleleSpecific == null) {
                            setText(null);
                        } else {
                            // A Boolean value is shown as yes or no; empty cells show nothing.
                            setText(alleleSpecific ? "yes" : "no");
                        }
                    }
                });
        alleleSpecificCol.prefWidthProperty().bind(widthProperty().multiply(0.25));
        alleleSpecificCol.minWidthProperty().bind(widthProperty().multiply(0.25));
        alleleSpecificCol.maxWidthProperty().bind(widthProperty().multiply(0.25));

        getColumns().add(alleleSpecificCol);

        // The initial sort is by rating first and significance second, each using the reverse
        // comparators set above.
        getSortOrder().addAll(ratingCol, significanceCol);

        // The minimum height keeps the header and at least part of a row visible. The constrained
        // policy shares the width among the columns instead of adding a filler column.
        setMinHeight(65);
        setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
    }

    private void buildData() {
        final ObservableList<ClinvarRow> data = FXCollections.observableArrayList();

        // Each IAEClinVar entry becomes exactly one row, in the order the variant returns them.
        for (IAEClinVar entry: details.sequenceVariant.getClinVar()) {
            data.add(new ClinvarRow(entry));
        }

        setItems(data);
    }

    /**
     * Holds the values for one ClinVar entry, computed once when the row is built and then served
     * to the column value factories.
     */
    public static class ClinvarRow {
        IAEClinVar clinvarEntry;
        ClinvarLabel clinvarLabel;

        int rating;
        String reviewStatus;
        boolean isAlleleSpecific;

        ClinvarRow(IAEClinVar entry) {
            this.clinvarEntry = entry;
            // The label is derived from the entry, and the star rating is then read from that
            // label rather than from the entry.
            this.clinvarLabel = ClinvarLabel.createLabel(entry);

            this.rating = clinvarLabel.getNStars();
            this.reviewStatus = clinvarEntry.getReviewStatus();
            this.isAlleleSpecific = clinvarEntry.getIsAlleleSpecific();
        }

        public IAEClinVar getClinvarEntry() {
            return clinvarEntry;
        }

        public ClinvarLabel getClinvarLabel() {
            return clinvarLabel;
        }

        public int getRating() {
            return rating;
        }

        public String getReviewStatus() {
            return reviewStatus;
        }

        public boolean isAlleleSpecific() {
            return isAlleleSpecific;
        }
    }
}
