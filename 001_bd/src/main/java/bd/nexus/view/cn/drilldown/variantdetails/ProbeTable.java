/*
 * Shows a one-row JavaFX table with a call's region length, probe count and median probe value.
 * The constructor fills the items from the call details first, then builds the columns and sizing.
 * Each column reads its cell by property name through PropertyValueFactory, which calls the
 * matching ProbeRow getter, so every cell is a preformatted string.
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

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

public class ProbeTable extends TableView<ProbeTable.ProbeRow> {

    ProbeTable(CallDetails details) {
        buildData(details);
        createView();
    }

    private void createView() {
        this.getStyleClass().add("probe-table");

        this.setMinWidth(300);

        this.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        // The length and probe-count columns are each pinned to one third of the table width; the
        // median column gets what the constrained resize policy leaves.
        TableColumn<ProbeRow, String> lengthCol = new TableColumn<>("Length");
        lengthCol.setCellValueFactory(new PropertyValueFactory<>("length"));
        lengthCol.prefWidthProperty().bind(this.widthProperty().divide(3));
        lengthCol.minWidthProperty().bind(this.widthProperty().divide(3));
        lengthCol.maxWidthProperty().bind(this.widthProperty().divide(3));
        this.getColumns().add(lengthCol);

        TableColumn<ProbeRow, String> countCol = new TableColumn<>("No of Probes");
        countCol.setCellValueFactory(new PropertyValueFactory<>("probeCount"));
        countCol.prefWidthProperty().bind(this.widthProperty().divide(3));
        countCol.minWidthProperty().bind(this.widthProperty().divide(3));
        countCol.maxWidthProperty().bind(this.widthProperty().divide(3));
        this.getColumns().add(countCol);

        TableColumn<ProbeRow, String> medianCol = new TableColumn<>("Probe Median");
        medianCol.setCellValueFactory(new PropertyValueFactory<>("probeMedian"));
        this.getColumns().add(medianCol);

        // Equal minimum and maximum fix the height at 55, so the table never grows with its
        // content.
        this.setMinHeight(55);
        this.setMaxHeight(55);

        // Consuming scroll events in a filter stops their dispatch here, so scroll gestures over
        // the table are not acted on by it or its contents.
        this.addEventFilter(ScrollEvent.ANY, event -> event.consume());
    }

    private void buildData(CallDetails details) {
        ObservableList<ProbeRow> data = FXCollections.observableArrayList();

        // Both ends of the region are counted, hence the +1: start 100 and end 199 give a length
        // of 100.
        int length = (int) (details.region.end() - details.region.start() + 1);
        data.add(new ProbeRow(length, details.probeCount, details.medianProbeValue));

        this.setItems(data);
    }

    @AllArgsConstructor(access = AccessLevel.PACKAGE)
    public static class ProbeRow {
        private final int length;
        private final Integer probeCount;
        private final Double probeMedian;

        /**
         * The integer format uses the default locale's grouping, so 12345 shows as "12,345" in an
         * English locale.
         */
        public String getLength() {
            return NumberFormat.getIntegerInstance().format(length);
        }

        /**
         * A null count or median shows as an empty cell instead of "null".
         */
        public String getProbeCount() {
            if(probeCount != null) {
                return NumberFormat.getIntegerInstance().format(probeCount);
            }
            return "";
        }

        public String getProbeMedian() {
            if(probeMedian != null) {
                // "#.###" keeps at most three decimals and drops trailing zeros: 0.25 shows as
                // "0.25", and 1.23456 as "1.235".
                DecimalFormat df = new DecimalFormat("#.###");
                return df.format(probeMedian);
            }
            return "";
        }
    }
}
