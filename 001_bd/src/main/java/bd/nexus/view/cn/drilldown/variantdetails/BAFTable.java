/*
 * Shows a single-row, fixed-height table of B-allele-frequency figures for one call: region
 * length, probe count, BAF segment value and percent heterozygous. buildData turns the CallDetails
 * into one BAFRow, and createView adds columns that read that row's getters by property name. The
 * first three columns are pinned to fixed shares of the table width, and scrolling is blocked.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

import bd.nexus.view.cn.drilldown.CallDetails;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.ScrollEvent;

public class BAFTable extends TableView<BAFTable.BAFRow> {

    BAFTable(CallDetails details) {
        buildData(details);
        createView();
    }

    private void createView() {
        getStyleClass().add("probe-table");
        setMinWidth(450.0);

        final TableColumn<BAFRow, String> lengthCol = new TableColumn<>("Length");
        lengthCol.setCellValueFactory(new PropertyValueFactory<>("length"));
        // Each of the first three columns has min, pref and max bound to the same share (18%, 24%,
        // 30%). The constrained policy gives the remaining width to the heterozygous column.
        lengthCol.prefWidthProperty().bind(widthProperty().multiply(.18d));
        lengthCol.minWidthProperty().bind(widthProperty().multiply(.18d));
        lengthCol.maxWidthProperty().bind(widthProperty().multiply(.18d));
        getColumns().add(lengthCol);

        final TableColumn<BAFRow, String> countCol = new TableColumn<>("No of Probes");
        countCol.setCellValueFactory(new PropertyValueFactory<>("probeCount"));
        countCol.prefWidthProperty().bind(widthProperty().multiply(.24d));
        countCol.minWidthProperty().bind(widthProperty().multiply(.24d));
        countCol.maxWidthProperty().bind(widthProperty().multiply(.24d));
        getColumns().add(countCol);

        final TableColumn<BAFRow, String> segmentCol = new TableColumn<>("BAF Segment Value");
        segmentCol.setCellValueFactory(new PropertyValueFactory<>("segmentValue"));
        segmentCol.prefWidthProperty().bind(widthProperty().multiply(.30d));
        segmentCol.minWidthProperty().bind(widthProperty().multiply(.30d));
        segmentCol.maxWidthProperty().bind(widthProperty().multiply(.30d));
        getColumns().add(segmentCol);

        final TableColumn<BAFRow, String> heterozygousCol = new TableColumn<>("% Heterozygous");
        heterozygousCol.setCellValueFactory(new PropertyValueFactory<>("percentHeterozygous"));
        getColumns().add(heterozygousCol);

        // A height of 55 fits the header plus the single data row.
        setMinHeight(55d);
        setMaxHeight(55d);

        setColumnResizePolicy(CONSTRAINED_RESIZE_POLICY);
        // Consuming every scroll event stops the table from scrolling, including when it sits
        // inside a scrolling parent.
        addEventFilter(ScrollEvent.ANY, ScrollEvent::consume); // prevents scrolling
    }

    private void buildData(CallDetails details) {
        final ObservableList<BAFRow> data = FXCollections.observableArrayList();

        // Length counts both ends. Example: start 100 and end 199 give 100.
        final int length = (int) (details.region.end() - details.region.start() + 1);

        data.add(new BAFRow(length, details.probeCount, details.bafSegmentValue, details.heterFreq));
        setItems(data);
    }

    /**
     * PropertyValueFactory finds these getters by name: "length" calls getLength, and so on.
     * Renaming a getter without changing its column's key leaves that column empty.
     */
    public static class BAFRow {
        private final int length;
        private final Integer probeCount;
        private final Double segmentValue;
        private final Double percentHeterozygous;

        BAFRow(int length, Integer probeCount, Double segmentValue, Double percentHeterozygous ) {
            this.length = length;
            this.probeCount = probeCount;
            this.segmentValue = segmentValue;
            this.percentHeterozygous = percentHeterozygous;
        }

        public String getLength() {
            // Uses the default locale's grouping. Example: 12345 becomes "12,345" in a US locale.
            return NumberFormat.getIntegerInstance().format(length);
        }

        public String getProbeCount() {
            if ( probeCount != null ) {
                return NumberFormat.getIntegerInstance().format(probeCount);
            }
            // Missing values show as blank cells rather than "null".
            return "";
        }

        public String getSegmentValue() {
            if ( segmentValue != null ) {
                // Display as NaN or 3 decimal places should be sufficient.

                if ( Double.isNaN(segmentValue) ) {
                    return segmentValue.toString();
                } else {
                    // Shows at most three decimals with no trailing zeros. Example: 1.23456
                    // becomes "1.235".
                    DecimalFormat df = new DecimalFormat("#.###");
                    return df.format(segmentValue);
                }
            }
            return "";
        }

        public String getPercentHeterozygous() {
            if ( percentHeterozygous != null ) {
                // The value is formatted as stored, without multiplying by 100. Example: 45.678
                // becomes "45.68".
                DecimalFormat df = new DecimalFormat("#.##");
                return df.format(percentHeterozygous);
            }
            return "";
        }
    }
}
