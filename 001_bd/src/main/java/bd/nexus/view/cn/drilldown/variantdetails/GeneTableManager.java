/*
 * Fills a JavaFX table with one row per gene and one column for each entry of the chosen column
 * list. create() first adds the columns, with rotated headers and widths that share the table
 * width in proportion, and then builds the rows. With no region files, the rows are built at once
 * from an empty map. Otherwise a progress indicator is shown as the placeholder while a worker
 * loads each region file, keeps only the values that overlap the call regions and keys them by
 * file name; the rows are then built and the placeholder is cleared. Rows sit in a SortedList
 * bound to the table's comparator, so clicking a header sorts the view.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

import bd.domainentities.newregions.RegionFile;
import bd.nexus.RegionManager;
import bd.nexus.RegionSymbolTracksByBuild;
import bd.nexus.view.GeneBaseInfo;
import bd.nexus.view.cn.drilldown.variantdetails.GeneColumn.GeneItem;
import bd.uiutil.JavaFxWorker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.geometry.Insets;
import javafx.scene.Group;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.text.TextAlignment;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.DefaultValuedRegionListBuilder;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;

/**
 * Handles the display of genes and relevant annotations in a table.
 */
class GeneTableManager {
  /**
   * Column order here is the display order. The annotation columns are appended in the static
   * block below, which is why this is a mutable ArrayList rather than a bare Arrays.asList view.
   */
  static final ArrayList<GeneColumn> CONSTITUTIONAL_GENE_COLUMNS = new ArrayList<>(Arrays.asList(
      GeneColumn.GENE, GeneColumn.INHERITANCE,
      GeneColumn.OMIM_PHENOTYPES, GeneColumn.OMIM, GeneColumn.HAPLOINSUFFICIENCY,
      GeneColumn.TRIPLOSENSITIVITY, GeneColumn.DDG2P));
  /**
   * Assigned in the static block as a copy of the constitutional columns, with DDG2P at index 6
   * swapped for IMPRINTED.
   */
  static final ArrayList<GeneColumn> SNP_CONSTITUTIONAL_GENE_COLUMNS;
  static final List<GeneColumn> ONCOLOGY_GENE_COLUMNS = new ArrayList<>(Arrays.asList(
      GeneColumn.GENE,
      GeneColumn.OMIM,
      GeneColumn.CIVIC));
  /**
   * Must stay above the static block: static initializers run in textual order, and if this list
   * were declared below, it would still be null when the block calls addAll.
   */
  private static final List<GeneColumn> ANNOTATION_GENE_COLUMNS = new ArrayList<>(Arrays.asList(
      GeneColumn.NAME,
      GeneColumn.DESCRIPTION,
      GeneColumn.OTHER_ALIASES,
      GeneColumn.BIO_PROCESS,
      GeneColumn.MOL_FUNCTION,
      GeneColumn.CELL_COMPONENT));

  static {
    // Both appends must happen before the copy on the next lines, so that the SNP list also ends
    // with the annotation columns.
    CONSTITUTIONAL_GENE_COLUMNS.addAll(ANNOTATION_GENE_COLUMNS);
    ONCOLOGY_GENE_COLUMNS.addAll(ANNOTATION_GENE_COLUMNS);
    SNP_CONSTITUTIONAL_GENE_COLUMNS = new ArrayList<>(CONSTITUTIONAL_GENE_COLUMNS);
    // Index 6 holds DDG2P, counting GENE as 0. Reordering the constitutional list changes which
    // column gets replaced.
    SNP_CONSTITUTIONAL_GENE_COLUMNS.set(6, GeneColumn.IMPRINTED);
  }

  private final TableView<GeneItem> table;
  private final List<GeneColumn> includedColumns;
  private final List<RegionFile> regionData;
  private final String[] genes;
  private final List<ChromosomeRegion> callRegions;
  protected final OrganismInfo org;
  protected final RegionSymbolTracksByBuild.RegionSymbolTracks regionSymbolTracks;
  protected final GeneBaseInfo geneBaseInfo;

  /**
   * Instantiates a new gene table manager.
   *
   * @param table              the table
   * @param includedColumns    the included columns
   * @param regionData         the region data
   * @param genes              the genes
   * @param callRegions        the region for a call
   * @param org                the organism info
   * @param regionSymbolTracks the region symbol tracks
   * @param geneBaseInfo       the gene base info
   */
  GeneTableManager(TableView<GeneItem> table, List<GeneColumn> includedColumns,
                   List<RegionFile> regionData, String[] genes,
                   List<ChromosomeRegion> callRegions, OrganismInfo org,
                   RegionSymbolTracksByBuild.RegionSymbolTracks regionSymbolTracks, GeneBaseInfo geneBaseInfo) {
    this.table = table;
    this.includedColumns = includedColumns;
    this.regionData = regionData;
    this.genes = genes;
    this.callRegions = callRegions;
    this.org = org;
    this.regionSymbolTracks = regionSymbolTracks;
    this.geneBaseInfo = geneBaseInfo;
  }

  /**
   * Creates the table and fills it; region data, if any, is loaded in the background first.
   */
  void create() {
    createTableView();
    if (regionData.isEmpty()) {
      // Without region files, the rows are built synchronously, each with an empty region map, and
      // no loading placeholder is ever shown.
      buildTableItems(Collections.emptyMap());
    } else {
      initRegionData();
    }
  }

  /**
   * Builds an item for the table for each gene.
   *
   * @param namedRegions the overlapping region values, keyed by region file name
   */
  private void buildTableItems(Map<String, List<RegionManager.RegionValue>> namedRegions) {
    ObservableList<GeneItem> data = FXCollections
        .observableArrayList();

    for (String gene : genes) {
      data.add(createGeneRow(gene, namedRegions));
    }
    SortedList<GeneItem> sortedData = new SortedList<>(data);
    // Binding the comparator sorts only this view when a header is clicked; the backing list keeps
    // the gene order.
    sortedData.comparatorProperty().bind(table.comparatorProperty());
    table.setItems(sortedData);
  }

  /**
   * Creates a row item for the table for a given gene.
   *
   * @param gene       the gene
   * @param regionData the overlapping region values, keyed by region file name
   */
  GeneItem createGeneRow(String gene, Map<String, List<RegionManager.RegionValue>> regionData) {
    return new GeneItem(gene, regionData, org.getExternalAnnotationMap(), geneBaseInfo, regionSymbolTracks);
  }

  private void updateRegionData(Map<String, List<RegionManager.RegionValue>> namedRegions) {

    table.setPlaceholder(null);

    buildTableItems(namedRegions);
  }

  private void initRegionData() {

    ProgressIndicator loadingIndicator = new ProgressIndicator();
    loadingIndicator.setMaxHeight(20);
    table.setPlaceholder(loadingIndicator);

    // build() loads every region file and returns the map, and use() then passes that map on to
    // fill the table. If a file name appears twice, only the later file's values are kept, because
    // put overwrites the earlier entry.
    new JavaFxWorker<Map<String, List<RegionManager.RegionValue>>>() {
      @Override
      protected Map<String, List<RegionManager.RegionValue>> build() {
        Map<String, List<RegionManager.RegionValue>> namedRegions = new HashMap<>();
        for (RegionFile regFile : regionData) {
          ValuedGenome<RegionManager.RegionValue> val = RegionManager.getInstance().getRegionSynchronous(org, regFile);

          namedRegions.put(regFile.name(), getOverlappingRegions(val).extractValuesAsList());
        }

        return namedRegions;
      }

      @Override
      protected void use(Map<String, List<RegionManager.RegionValue>> namedRegions) {
        updateRegionData(namedRegions);
      }
    }.start();
  }

  /**
   * For each call region, takes the values on that region's chromosome that overlap its start and
   * end, and appends them to a single list in call-region order.
   */
  ValuedRegionList<RegionManager.RegionValue> getOverlappingRegions(ValuedGenome<RegionManager.RegionValue> data) {
    ValuedRegionListBuilder<RegionManager.RegionValue> result = new DefaultValuedRegionListBuilder(org);
    for (ChromosomeRegion region : callRegions) {
      result.addAll(data.get(region.chromosome()).getOverlapping(region.start(), region.end()));
    }
    return result.extract();
  }

  /**
   * Sets up the columns for the table.
   */
  private void createTableView() {
    double sumOfWidths = computeSumOfWidths();
    for (GeneColumn geneCol : includedColumns) {

      TableColumn<GeneItem, ?> column = geneCol.createTableColumn();

      Label label = new Label(geneCol.displayName());
      label.getStyleClass().add("bold-text");
      label.setWrapText(true);
      label.setTextAlignment(TextAlignment.CENTER);
      label.setMaxWidth(90.0);

      // The label is rotated to read vertically and wrapped in a Group, whose layout bounds
      // include the rotation, so the header grows tall rather than wide; the 90-pixel max width
      // therefore caps the header height.
      label.setRotate(-90.0);
      label.setPadding(new Insets(5.0, 5.0, 5.0, 5.0));

      Group g = new Group(label);
      column.setGraphic(g);

      // Each column's preferred width is its share of the summed nominal widths. With nominal
      // widths 100, 50 and 50, the first column takes half the table, e.g. 300 of 600 pixels, and
      // it never shrinks below its own 100.
      column.prefWidthProperty().bind(table.widthProperty().multiply(geneCol.columnWidth() / sumOfWidths));
      column.setMinWidth(geneCol.columnWidth());
      table.getColumns().add(column);
    }
    table.getStyleClass().add("gene-table");
  }

  private double computeSumOfWidths() {
    double sum = 0;
    for (GeneColumn tableCol : includedColumns) {
      sum += tableCol.columnWidth();
    }
    return sum;
  }
}
