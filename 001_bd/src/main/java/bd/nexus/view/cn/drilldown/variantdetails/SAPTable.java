/*
 * Shows a table of genes with their phenotypes and a significance value, and rebuilds it when
 * notified through two listener interfaces. The constructor builds the columns, hands itself to
 * the bridge, puts the current SAP score in the phenotype header and builds the rows. Which rows
 * are built depends on whether the gene panel's SAP provider has phenotypes. Without them, each
 * gene gets its flat HPO phenotypes and a significance string of 1.0; with them, each gene gets
 * level-grouped phenotypes and a formatted p-value. The cell factory checks the same condition to
 * decide how to draw phenotype cells.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

import bd.nexus.admin.panels.GenePhenotypeSignificancePanel;
import bd.nexus.admin.panels.SAPInfo;
import bd.nexus.admin.panels.SAPPhenotypes;
import bd.nexus.hpo.Phenotype;
import bd.nexus.view.cn.drilldown.EventDetails;
import bd.nexus.view.cn.drilldown.callmodel.EvidenceScoreModel;
import bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.GenePanelController;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

/**
 * TableView implementation to display<br />
 * the information on gene->phenotypes mapping<br />
 * and the associated gene-to-phenotype significance p-value<br />
 *
 */
class SAPTable extends TableView implements GenePanelController.PhenotypePanelUpdateListener, EvidenceScoreModel.SapUpdateListener {

    /**
     * Four significant digits in scientific form, so a p-value of 0.000123 is shown as 1.230E-4;
     * the same format parses values back for sorting.
     */
    static final DecimalFormat SCIENTIFIC_FORMAT = new DecimalFormat("0.000E0");

    private final EventDetails details;
    private final String[] genes;
    private final GenePhenotypeSignificancePanel genePanel;
    private final EvidenceScoreModel evidenceScoreModel;
    private TableColumn phenoCol;

    /**
     *
     * @param details EventDetails
     * @param genes
     * @param genePanel
     * @param evidenceScoreModel
     * @param edtJfxBridge
     */
    SAPTable(EventDetails details, String[] genes, GenePhenotypeSignificancePanel genePanel, EvidenceScoreModel evidenceScoreModel, EdtJfxBridge edtJfxBridge) {
        this.details = details;
        this.genes = genes;
        this.genePanel = genePanel;
        this.evidenceScoreModel = evidenceScoreModel;
        // createView must run before updateSapScore, which sets the text of the phenoCol created
        // there.
        createView();
        edtJfxBridge.setSapTable(this);
        updateSapScore();
        panelUpdated();
        sapScoreUpdated();
    }

    private void createView() {
        getStyleClass().add("sap-table");

        TableColumn geneCol = new TableColumn("Gene");
        geneCol.setCellValueFactory(new PropertyValueFactory<SAPResult, SimpleStringProperty>("gene"));
        geneCol.prefWidthProperty().bind(widthProperty().multiply(0.2));
        geneCol.minWidthProperty().bind(widthProperty().multiply(0.2));
        geneCol.maxWidthProperty().bind(widthProperty().multiply(0.2));
        setCellFactory(geneCol);

        phenoCol = new TableColumn("Phenotypes");
        phenoCol.setCellValueFactory(new PropertyValueFactory<SAPResult, SimpleStringProperty>("phenotypes"));
        phenoCol.prefWidthProperty().bind(widthProperty().multiply(0.6));
        phenoCol.minWidthProperty().bind(widthProperty().multiply(0.6));
        phenoCol.maxWidthProperty().bind(widthProperty().multiply(0.6));
        setCellFactory(phenoCol);

        TableColumn sigCol = new TableColumn("Significance");
        sigCol.setCellValueFactory(new PropertyValueFactory<SAPResult, SimpleStringProperty>("significance"));
        sigCol.prefWidthProperty().bind(widthProperty().multiply(0.2));
        sigCol.minWidthProperty().bind(widthProperty().multiply(0.2));
        sigCol.maxWidthProperty().bind(widthProperty().multiply(0.2));
        setCellFactory(sigCol);

        // Significance strings are parsed back to numbers so that 9.000E-5 sorts before 1.000E-4,
        // which a text comparison would reverse; a pair where either string fails to parse
        // compares as equal.
        sigCol.setComparator(new Comparator<String>() {
            @Override
            public int compare(String v1, String v2) {
                try {
                    //Compare scientific notation values parsed as Doubles
                    return Double.compare(SCIENTIFIC_FORMAT.parse(v1).doubleValue(), SCIENTIFIC_FORMAT.parse(v2).doubleValue());
                }
                catch (Exception e) {
                    return 0;
                }
            }
        });

        getColumns().setAll(geneCol, phenoCol, sigCol);
        // Making sigCol the sort column with the default ascending order lists the smallest
        // significance values first.
        getSortOrder().add(sigCol);

    }
    
    /**
     * One cell factory serves all three columns. Phenotype cells are told apart by header text,
     * which still contains Phenotypes after updateSapScore appends the score.
     */
    private void setCellFactory(TableColumn col) {
        this.heightProperty();

        col.setCellFactory(new Callback<TableColumn<SAPResult, Object>, TableCell<SAPResult, Object>>() {

            @Override
            public TableCell<SAPResult, Object> call(TableColumn<SAPResult, Object> p) {
                return new TableCell<SAPResult, Object>() {
                    @Override
                    public void updateItem(Object t, boolean empty) {
                        super.updateItem(t, empty);
                        // Cells are reused, so a null item clears any text, graphic and tooltip
                        // left from an earlier row.
                        if (t == null) {
                            setTooltip(null);
                            setText(null);
                            setGraphic(null);
                        } else {
                            
                            if(!col.getText().contains("Phenotypes")) {
                                // Gene and significance values are shown as a Label graphic rather
                                // than as cell text.
                                setGraphic(new Label(t.toString()));
                            } else {

                            //store the cell components
                            SAPPhenotypes sapPhenotypes = (SAPPhenotypes)t;
                            VBox cellComponents = new VBox();
                            //create a separate set of labels for the tooltip
                            VBox tooltipComponents = new VBox();
                            //if a phenotype panel has been used, add level components
                            if(!genePanel.getSapProvider().getPhenotypes().isEmpty()) {
                                // Levels are visited in whatever order the map's key set gives.
                                // Each level with phenotypes gets a bold header numbered from 1,
                                // so level 0 shows as Level 1, and empty levels are skipped with
                                // no header.
                                for(int level : sapPhenotypes.getLevelPhenotypes().keySet()) {
                                    List<String> phenoStrings = sapPhenotypes.getLevelPhenotypes().get(level);
                                    if(!phenoStrings.isEmpty()) {
                                        Label levelLabel = new Label("Level " + (level + 1));
                                        //create a separate label for the tooltip
                                        Label tooltipLevelLabel = new Label("Level " + (level + 1));
                                        levelLabel.setStyle("-fx-font-weight: bold");
                                        tooltipLevelLabel.setStyle("-fx-font-weight: bold");
                                        cellComponents.getChildren().add(levelLabel);
                                        tooltipComponents.getChildren().add(tooltipLevelLabel);
                                        for(String phenos : sapPhenotypes.getLevelPhenotypes().get(level)) {
                                            Label phenoLabel = new Label(phenos);
                                            cellComponents.getChildren().add(phenoLabel);
                                            // A JavaFX node can have only one parent, so the
                                            // tooltip gets its own Label instances rather than the
                                            // ones already placed in the cell.
                                            tooltipComponents.getChildren().add(new Label(phenos));
                                        }
                                    }
                                }
                            } else { //not using phenotype panel - display flat Phenotypes
                                // In flat mode, each phenotype is listed by its toString, with no
                                // level headers.
                                Collection<Phenotype> phenos = sapPhenotypes.getFlatPhenotypes();
                                for(Phenotype p : phenos) {
                                    cellComponents.getChildren().add(new Label(p.toString()));
                                    tooltipComponents.getChildren().add(new Label(p.toString()));
                                }
                            }
                            setGraphic(cellComponents);
                            Tooltip tip = new Tooltip();
                            //the tooltip shows only its graphic, a copy of the cell components
                            tip.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                            tip.setGraphic(tooltipComponents);
                            setTooltip(tip);
                            }


                        }
                    }
                };
            }
        });

    }

    @Override
    public void sapScoreUpdated() {
        updateSapScore();
    }

    @Override
    public void panelUpdated() {
        buildData();
    }

    private void updateSapScore() {
        // The score depends on evidenceScoreModel, so it is read again each time sapScoreUpdated
        // fires.
        String sapScore = details.getSapScore(evidenceScoreModel).toString();
        phenoCol.setText("Phenotypes (SAP Score = " + sapScore + ")");
    }

    /**
     * Builds a fresh list on each call and replaces the items, so a panel update discards all
     * earlier rows rather than merging with them.
     */
    void buildData() {
        ObservableList<SAPResult> data = FXCollections.observableList(new ArrayList<SAPResult>());
        //Build Data according to how we're displaying the information - hpo providers or general panels
        if(genePanel.getSapProvider().getPhenotypes().isEmpty()) {
            // In flat mode, each gene whose generated SAPPhenotypes has a non-null flat collection
            // gets a row, with significance set to the string 1.0.
            for (String gene : genes) {
                SAPPhenotypes sapPhenotypes = generateSapPhenotypes(gene);
                if (sapPhenotypes.getFlatPhenotypes() != null) {
                    data.add(new SAPResult(gene, sapPhenotypes, "1.0"));
                }
            }
        } else {
            // In level mode, genes missing from the map or with no level phenotypes get no row;
            // the p-value is formatted with SCIENTIFIC_FORMAT.
            Map<String, SAPInfo> geneToPhenoMap = genePanel.getGeneSapInfo();
            for (String gene : genes) {
                SAPInfo sapInfo = geneToPhenoMap.get(gene);
                if (sapInfo != null && !sapInfo.phenotypes.getLevelPhenotypes().isEmpty()) {
                    data.add(new SAPResult(gene, sapInfo.phenotypes, SCIENTIFIC_FORMAT.format(sapInfo.pValue)));
                }
            }
        }
        //End Building Data

        // Allow sorting and set data
        SortedList<SAPResult> sortedData = new SortedList<>(data);
        // Binding to the table's comparator applies the current sort order, significance by
        // default, to the new rows.
        sortedData.comparatorProperty().bind(this.comparatorProperty());
        this.setItems(sortedData);
    }

    /**
     * Update the Table with a list of SAPResults<br />
     * Uses comparator property bind
     *
     * @param sapResults List of SAPResults
     */
    private void updateTableItems(List<SAPResult> sapResults) {
        // The observable list is backed by sapResults itself rather than a copy.
        ObservableList<SAPResult> data = FXCollections.observableList(sapResults);
        // Allow sorting and set data
        SortedList<SAPResult> sortedData = new SortedList<>(data);
        sortedData.comparatorProperty().bind(this.comparatorProperty());
        this.setItems(sortedData);
    }

    /**
     * Generate SAPPhenotypes for a gene
     *
     * @param g gene
     * @return SAPPhenotypes for this Call/Gene
     */
    private SAPPhenotypes generateSapPhenotypes(String g) {
        // Always returns an object, even for a gene with no HPO phenotypes, in which case nothing
        // is added to it.
        SAPPhenotypes sapPhenotypes = new SAPPhenotypes();
        Collection<Phenotype> genePhenos = genePanel.getHPOAcc().forGene(g);
        if (!genePhenos.isEmpty()) {
            sapPhenotypes.addPhenotypes(genePhenos);
        }
        return sapPhenotypes;
    }


    /**
     * Class for storing 1 row of information for SAPTable
     */
    public class SAPResult {

        private SimpleStringProperty gene;
        /**
         * Held as the SAPPhenotypes object rather than a string, because the phenotype cell casts
         * the item back to SAPPhenotypes to lay out levels.
         */
        private SAPPhenotypes phenotypes;
        private SimpleStringProperty significance;

        SAPResult(String gene, SAPPhenotypes phenotypes, String significance) {
            this.gene = new SimpleStringProperty(gene);
            this.phenotypes = phenotypes;
            this.significance = new SimpleStringProperty(significance);
        }

        public String getGene() {
            return gene.get();
        }

        public void setGene(String s) {
            gene.set(s);
        }

        public SAPPhenotypes getPhenotypes() {
            return phenotypes;
        }

        public void setPhenotypes(SAPPhenotypes s) {
            phenotypes = s;
        }

        public String getSignificance() {
            return significance.get();
        }

        public void setSignificance(String s) {
            significance.set(s);
        }
    }
}
