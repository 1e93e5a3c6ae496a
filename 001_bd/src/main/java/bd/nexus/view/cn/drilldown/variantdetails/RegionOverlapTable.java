/*
 * Shows, for one call region, how each of several region files overlaps it, with one row per file
 * holding its best similarity score and a summary value. The constructor stores the call region
 * and starts a JavaFxWorker. The worker's build step loads each file's genome-wide regions and
 * keeps only those overlapping the call, and its use step turns each file's overlaps into a
 * RegionOverlap row. Rows are appended to the data list, which the table shows through a
 * SortedList tied to its own sort order, so rows that arrive after createView are sorted too.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

import bd.dnacomputation.score.EventSimilarity;
import bd.domainentities.newregions.RegionFile;
import bd.nexus.RegionManager;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModelColumnManager;
import bd.uiutil.JavaFxWorker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.util.Callback;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;

import lombok.Data;

class RegionOverlapTable extends TableView<RegionOverlapTable.RegionOverlap> {

    private final String name;
    private final OrganismInfo org;
    /**
     * Backing list in arrival order; the table never shows it directly, only the sorted view built
     * over it in the constructor.
     */
    private final ObservableList<RegionOverlap> data = FXCollections.observableList(new ArrayList<RegionOverlap>());
    private final ChromosomeRegion callRegion;


    RegionOverlapTable(String name, List<RegionFile> regionFiles, OrganismInfo org, ChromosomeRegion callRegion) {
        this.name = name;
        this.org = org;
        this.callRegion = callRegion;
        initData(regionFiles);
        // Binding the SortedList comparator to the table's comparatorProperty lets header clicks
        // and the default sort on the score column reorder the view without reordering data.
        SortedList<RegionOverlap> sortedData = new SortedList<>(data);
        sortedData.comparatorProperty().bind(this.comparatorProperty());
        this.setItems(sortedData);
        createView();
    }

    private void initData(List<RegionFile> regionFiles) {
        new JavaFxWorker<Map<String, ValuedRegionList<RegionManager.RegionValue>>>() {
            @Override
            protected Map<String, ValuedRegionList<RegionManager.RegionValue>> build() {
                // Keyed by file name, so two files with the same name keep only the later file's
                // overlaps.
                Map<String, ValuedRegionList<RegionManager.RegionValue>> namedRegions = new HashMap<>();
                for (RegionFile regFile : regionFiles) {
                    ValuedGenome<RegionManager.RegionValue> val = RegionManager.getInstance().getRegionSynchronous(org, regFile);
                    namedRegions.put(regFile.name(), getOverlappingRegions(val));
                }
                return namedRegions;
            }

            @Override
            protected void use(Map<String, ValuedRegionList<RegionManager.RegionValue>> namedRegions) {
                // Each entry becomes at most one row, because updateTableData drops it if the row
                // is not valid.
                for (Map.Entry<String, ValuedRegionList<RegionManager.RegionValue>> entry : namedRegions.entrySet()) {
                    updateOverlapData(entry.getKey(), entry.getValue());
                }
            }
        }.start();
    }


    private void updateOverlapData(String name, ValuedRegionList<RegionManager.RegionValue> data) {
        int count = SampleCallModelColumnManager.getRegionCount(data);
        String value = SampleCallModelColumnManager.getRegionDataValue(data);
        double score = calculateSimilarityScore(data);
        RegionOverlap overlap = new RegionOverlap(name, score, value, count);
        updateTableData(overlap);
    }


    /**
     * Looks up the call's chromosome in the genome and returns the regions intersecting callRegion
     * between its start and end.
     */
    private ValuedRegionList<RegionManager.RegionValue> getOverlappingRegions(ValuedGenome<RegionManager.RegionValue> data) {
        return data.get(callRegion.chromosome()).getOverlapping(callRegion.start(), callRegion.end());
    }


    /**
     * Keeps the highest regionScore against the call region, starting from 0; for example, scores
     * 0.3 and 0.8 give 0.8, and an empty list gives 0.
     */
    private double calculateSimilarityScore(ValuedRegionList<RegionManager.RegionValue> vrList) {
        double maxScore = 0;
        for (ValuedRegion<RegionManager.RegionValue> vr : vrList) {
            double score = EventSimilarity.regionScore(vr.getRegion(), callRegion);
            if (score > maxScore) maxScore = score;
        }
        return maxScore;
    }


    private void createView() {
        // The style class is the lowercased table name plus a suffix, so a name of Known gives
        // known-table.
        getStyleClass().add(name.toLowerCase() + "-table");

        TableColumn<RegionOverlap, Object> nameCol = new TableColumn<>(name + " Region Overlaps");
        nameCol.setCellValueFactory(new PropertyValueFactory<RegionOverlap, Object>("name"));
        // The width fractions 0.4, 0.2 and 0.4 add up to the table width and are bound to min,
        // pref and max alike, which fixes each column's share; a 500-pixel table gives columns of
        // 200, 100 and 200.
        nameCol.prefWidthProperty().bind(widthProperty().multiply(0.4));
        nameCol.minWidthProperty().bind(widthProperty().multiply(0.4));
        nameCol.maxWidthProperty().bind(widthProperty().multiply(0.4));
        addToolTips(nameCol);

        TableColumn<RegionOverlap, Double> scoreCol = new TableColumn<>("Similarity");
        scoreCol.setCellValueFactory(new PropertyValueFactory<RegionOverlap, Double>("similarity"));
        scoreCol.setCellFactory(column -> new SimilarityGraphicTableCell<>(scoreCol));
        scoreCol.prefWidthProperty().bind(widthProperty().multiply(0.2));
        scoreCol.minWidthProperty().bind(widthProperty().multiply(0.2));
        scoreCol.maxWidthProperty().bind(widthProperty().multiply(0.2));
        // With DESCENDING set and the column added to the sort order below, the highest similarity
        // is listed first.
        scoreCol.setSortType(TableColumn.SortType.DESCENDING);

        TableColumn<RegionOverlap, Object> valueCol = new TableColumn<>("Value");
        valueCol.setCellValueFactory(new PropertyValueFactory<RegionOverlap, Object>("value"));
        valueCol.prefWidthProperty().bind(widthProperty().multiply(0.4));
        valueCol.minWidthProperty().bind(widthProperty().multiply(0.4));
        valueCol.maxWidthProperty().bind(widthProperty().multiply(0.4));
        addToolTips(valueCol);

        getColumns().setAll(Arrays.asList(nameCol, scoreCol, valueCol));
        getSortOrder().add(scoreCol);
    }


    /**
     * Installs cells that show the item's text and repeat it in a wrapping tooltip capped at 400
     * pixels wide.
     */
    private void addToolTips(TableColumn<RegionOverlap, Object> col) {
        col.setCellFactory(new Callback<TableColumn<RegionOverlap, Object>, TableCell<RegionOverlap, Object>>() {
            @Override
            public TableCell<RegionOverlap, Object> call(TableColumn<RegionOverlap, Object> column) {
                return new TableCell<RegionOverlap, Object>() {
                    @Override
                    public void updateItem(Object t, boolean empty) {
                        super.updateItem(t, empty);
                        // Table cells are reused across rows, so a null item must clear both text
                        // and tooltip, or an earlier row's content would stay.
                        if (t == null) {
                            setTooltip(null);
                            setText(null);
                        } else {
                            Tooltip tooltip = new Tooltip();
                            tooltip.setMaxWidth(400);
                            tooltip.setWrapText(true);
                            tooltip.setText(t.toString());
                            setTooltip(tooltip);
                            setText(t.toString());
                        }
                    }
                };
            }
        });
    }


    /**
     * Rows failing isValid are never added, so a file with no usable overlap has no row.
     */
    private void updateTableData(RegionOverlap overlap) {
        if (overlap.isValid()) {
            data.add(overlap);
        }
    }

    @Data
    public static final class RegionOverlap {

        private final String name;

        private final double similarity;

        private final String value;

        /**
         * count has no column and is used only by the validity check.
         */
        private final int count;

        public boolean isValid() {
            return this.value != null && this.count > 0 && SimilarityBar.isValid(this.similarity);
        }
    }
}
