/*
 * Defines the columns of a JavaFX gene table and the row model they read. Each enum constant
 * builds its own TableColumn over GeneItem rows. A column shows one of: a linked gene name,
 * inheritance modes, OMIM phenotype links, one region symbol picked by priority from a symbol
 * group, or a plain annotation string. A GeneItem works everything out once in its constructor: it
 * pulls phenotypes from the "OMIM Morbid Phenotypes" region values, abbreviates and collects
 * inheritance modes, reads annotation strings keyed by the column display names, and tests every
 * RegionSymbol against the gene's name and aliases. Cell factories then only render these
 * precomputed values and clear what a reused cell may still hold.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

import bd.nexus.RegionManager;
import bd.nexus.RegionSymbolTracksByBuild;
import bd.nexus.view.GeneBaseInfo;
import bd.uiutil.UIResources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import legacy.bd.nexcommon.annotations.ExplicitAnnotationMap;
import legacy.bd.ui.BrowserControl;

import org.apache.commons.lang3.StringUtils;

public enum GeneColumn {
    /**
     * The cell value for this column is the whole GeneItem, so its cell can build the link and
     * also color the row.
     */
    GENE("Gene", ColumnWidth.GENE) {
        @Override
        TableColumn<GeneItem, GeneItem> createTableColumn() {
            return createGeneTableColumn();
        }

    },
    INHERITANCE("Inheritance", ColumnWidth.INHERITANCE) {
        @Override
        TableColumn<GeneItem, List<String>> createTableColumn() {
            return createInheritanceTableColumn();
        }

    },
    OMIM_PHENOTYPES("OMIM Phenotypes") {
        @Override
        TableColumn<GeneItem, List<PhenotypeDisplayInfo>> createTableColumn() {
            return createPhenotypeTableColumn();
        }

    },
    OMIM("OMIM", ColumnWidth.REGION_SYMBOL) {
        @Override
        TableColumn<GeneItem, RegionSymbol> createTableColumn() {
            // Symbols are listed in priority order. A gene carrying both OMIM_MORBID and OMIM
            // shows OMIM_MORBID, because selectRegionSymbol takes the first match.
            return createRegionSymbolTableColumn(RegionSymbol.OMIM_MORBID, RegionSymbol.OMIM);
        }

    },
    HAPLOINSUFFICIENCY("Haplo insufficiency", ColumnWidth.REGION_SYMBOL) {
        @Override
        TableColumn<GeneItem, RegionSymbol> createTableColumn() {
            return createRegionSymbolTableColumn(RegionSymbol.HAPLO_PATH, RegionSymbol.HAPLO_LIKELY_PATH, RegionSymbol.HAPLO_BENIGN);
        }
    },
    TRIPLOSENSITIVITY("Triplo sensitivity", ColumnWidth.REGION_SYMBOL) {
        @Override
        TableColumn<GeneItem, RegionSymbol> createTableColumn() {
            return createRegionSymbolTableColumn(RegionSymbol.TRIPLO_PATH, RegionSymbol.TRIPLO_LIKELY_PATH, RegionSymbol.TRIPLO_BENIGN);
        }
    },
    DDG2P("DDG2P", ColumnWidth.REGION_SYMBOL) {
        @Override
        TableColumn<GeneItem, RegionSymbol> createTableColumn() {
            return createRegionSymbolTableColumn(RegionSymbol.DDG2P_CONF_MONO, RegionSymbol.DDG2P_CONF_BI, RegionSymbol.DDG2P_UNCONF_MONO, RegionSymbol.DDG2P_UNCONF_BI);
        }
    },
    CIVIC("CIViC", ColumnWidth.REGION_SYMBOL) {
        @Override
        TableColumn<GeneItem, RegionSymbol> createTableColumn() {
            return createRegionSymbolTableColumn(RegionSymbol.CIVIC);
        }
    },
    IMPRINTED("Imprinted",  ColumnWidth.REGION_SYMBOL) {
        @Override
        TableColumn<GeneItem, RegionSymbol> createTableColumn() {
            return createRegionSymbolTableColumn(
                    RegionSymbol.IMPRINTED_PATERNAL,
                    RegionSymbol.IMPRINTED_MATERNAL,
                    RegionSymbol.IMPRINTED_ISOFORM_DEPENDENT,
                    RegionSymbol.IMPRINTED_UNKNOWN,
                    RegionSymbol.IMPRINTED_RANDOM,
                    RegionSymbol.IMPRINTED_PROVISIONAL,
                    RegionSymbol.IMPRINTED_PREDICTED);
        }
    },
    /**
     * This and the five string columns after it only show strings that GeneItem.initData fetched,
     * using each constant's display name as the annotation key.
     */
    NAME("Name") {
        @Override
        TableColumn<GeneItem, String> createTableColumn() {
            return createStringTableColumn((data) -> data.getValue().getName());
        }
    },
    DESCRIPTION("Description") {
        @Override
        TableColumn<GeneItem, String> createTableColumn() {
            return createStringTableColumn((data) -> data.getValue().getDescription());
        }
    },
    OTHER_ALIASES("Other Aliases") {
        @Override
        TableColumn<GeneItem, String> createTableColumn() {
            return createStringTableColumn((data) -> data.getValue().getOtherAliases());
        }
    },
    BIO_PROCESS("Biological Process") {
        @Override
        TableColumn<GeneItem, String> createTableColumn() {
            return createStringTableColumn((data -> data.getValue().getBioProcess()));
        }
    },
    MOL_FUNCTION("Molecular Function") {
        @Override
        TableColumn<GeneItem, String> createTableColumn() {
            return createStringTableColumn((data -> data.getValue().getMolFunction()));
        }
    },
    CELL_COMPONENT("Cellular Component") {
        @Override
        TableColumn<GeneItem, String> createTableColumn() {
            return createStringTableColumn(data -> data.getValue().getCellComponent());
        }
    };

    private final String displayName;
    private final ColumnWidth columnWidth;
    /**
     * Key in a GeneItem's data map whose region values carry the phenotype annotations; when the
     * key is absent, the gene keeps empty phenotype and inheritance lists.
     */
    static final String PHENOTYPES_KEY = "OMIM Morbid Phenotypes";
    /**
     * Maps full inheritance wording to its abbreviation. PhenotypeDisplayInfo rewrites phenotype
     * text using the keys, and extractInheritances then searches only for the values, so the two
     * sides must stay in step.
     */
    private static final Map<String, String> INHERITANCE_MAP = new HashMap<String, String>() {{ //abbreviated inheritance states
        put("Autosomal dominant", "AD");
        put("Autosomal recessive", "AR");
        put("X-linked dominant", "XD");
        put("X-linked recessive", "XR");
    }};

    /**
     * Constants built with only a name get ColumnWidth.DEFAULT.
     */
    GeneColumn(String displayName) {
        this(displayName, ColumnWidth.DEFAULT);
    }

    GeneColumn(String displayName, ColumnWidth columnWidth) {
        this.displayName = displayName;
        this.columnWidth = columnWidth;
    }

    /**
     * Exposes the constant's width preset as a plain number; none of the column builders here
     * apply it to the TableColumn.
     */
    double columnWidth() {
        return columnWidth.getValue();
    }

    public String displayName() {
        return displayName;
    }

    /**
     * Returns a new column on each call, with value and cell factories set, plus a comparator for
     * every constant except the six string columns. Header text and width are not set here.
     */
    abstract TableColumn<GeneItem, ?> createTableColumn();

    /**
     * Each row shows at most one symbol from the given group, and sorting goes by the symbol's
     * sort value rather than by its displayed text.
     */
    private static TableColumn<GeneItem, RegionSymbol> createRegionSymbolTableColumn(RegionSymbol... regionSymbols) {
        TableColumn<GeneItem, RegionSymbol> tableColumn = new TableColumn<>();
        tableColumn.setCellValueFactory((data) -> new ReadOnlyObjectWrapper<>(selectRegionSymbol(data.getValue(), regionSymbols)));
        tableColumn.setCellFactory((column -> new RegionSymbolTableCell()));
        tableColumn.setComparator(Comparator.comparingInt(RegionSymbol::getSortValue));
        return tableColumn;
    }

    /**
     * Picks the first choice, in argument order, found in the gene's precomputed symbol set. With
     * no match, or no choices, it returns NONE, which the cell renders as blank.
     */
    private static RegionSymbol selectRegionSymbol(GeneItem geneItem, RegionSymbol... choices) {
        return Arrays.stream(choices)
                .filter(geneItem.regionSymbols::contains)
                .findFirst()
                .orElse(RegionSymbol.NONE);
    }

    /**
     * The getter only reads fields that GeneItem.initData already filled, so no annotation lookup
     * happens while the table renders.
     */
    private static TableColumn<GeneItem, String> createStringTableColumn(Function<TableColumn.CellDataFeatures<GeneItem, String>, String> getter) {
        TableColumn<GeneItem, String> tableColumn = new TableColumn<>();
        tableColumn.setCellValueFactory((data) -> new ReadOnlyStringWrapper(getter.apply(data)));
        setStringCellFactory(tableColumn);
        return tableColumn;
    }

    private static void setStringCellFactory(TableColumn<GeneItem, String> col) {
        col.setCellFactory(column -> new TableCell<GeneItem, String>() {
            @Override
            protected void updateItem(String text, boolean empty) {
                super.updateItem(text, empty);
                setText(text);
                // Non-empty text also gets a wrapping tooltip capped at 400 pixels wide; null or
                // empty text gets no new tooltip.
                if (text!= null && !text.isEmpty()) {
                    Tooltip tooltip = new Tooltip(text);
                    tooltip.setWrapText(true);
                    tooltip.setMaxWidth(400);
                    setTooltip(tooltip);
                }
            }
        });

    }

    /**
     * The gene and phenotype cells both use this, so their tooltips wrap at the same 400-pixel
     * width.
     */
    private static Tooltip makeTooltip(String text) {
        Tooltip tooltip = new Tooltip();
        tooltip.setMaxWidth(400);
        tooltip.setWrapText(true);
        tooltip.setText(text);

        return tooltip;
    }

    private static TableColumn<GeneItem, GeneItem> createGeneTableColumn() {
        TableColumn<GeneItem, GeneItem> tableColumn = new TableColumn<>();
        tableColumn.setCellValueFactory((data) -> new ReadOnlyObjectWrapper<>(data.getValue()));
        tableColumn.setCellFactory((column -> new TableCell<GeneItem, GeneItem>() { //links in gene column
            @Override
            protected void updateItem(GeneItem geneItem, boolean empty) {
                super.updateItem(geneItem, empty);

                setText(null); //default is no text

                if (!empty && geneItem != null) {
                    // The link is rebuilt on every update, so its click handler always captures
                    // the gene the cell currently shows.
                    Hyperlink link = new Hyperlink(geneItem.getGeneName());
                    link.setOnAction(event -> {
                        // The URL is the default gene base prefix with the bare gene name
                        // appended, with no separator added between them.
                        String geneLinkPrefix = geneItem.geneBaseInfo.getDefaultGeneBase();
                        BrowserControl.displayURL(geneLinkPrefix + geneItem.getGeneName());
                    });

                    // Row coloring is driven from this cell because it is the one that receives
                    // the whole GeneItem; an item with no color leaves the row transparent.
                    TableRow row = getTableRow();
                    row.setStyle("-fx-background-color: transparent"); //reset any color left on a reused row
                    if (geneItem.color != null) {
                        row.setStyle("-fx-background-color: " + UIResources.toHexString(geneItem.color));
                    }
                    setTooltip(makeTooltip (geneItem.getGeneName()));
                    setGraphic(link);
                    setText(null);
                } else {
                    setGraphic(null);
                }
            }
        }));

        // Sorting ignores case, so "abc1" and "ABC1" compare equal.
        tableColumn.setComparator((o1, o2) -> String.CASE_INSENSITIVE_ORDER.compare(o1.getGeneName(), o2.getGeneName()));

        return tableColumn;
    }

    private static TableColumn<GeneItem, List<String>> createInheritanceTableColumn() {
        TableColumn<GeneItem, List<String>> tableColumn = new TableColumn<>();
        // Reads the list computed once in initData; the cell stacks one label per mode, aligned to
        // the top.
        tableColumn.setCellValueFactory((data) -> new ReadOnlyObjectWrapper<>(data.getValue().getInheritanceModes()));
        tableColumn.setCellFactory(column -> new TableCell<GeneItem, List<String>>() { //inheritance column
            @Override
            protected void updateItem(List<String> inheritances, boolean empty) {
                super.updateItem(inheritances, empty);

                setText(null); //default is no text

                if (!empty && inheritances != null && !inheritances.isEmpty()) {
                    VBox vbox = new VBox();
                    for (String inheritance : inheritances) {
                        vbox.getChildren().add(new Label(inheritance));
                    }
                    setGraphic(vbox);
                    setAlignment(Pos.TOP_CENTER);
                } else {
                    setGraphic(null);
                }
            }
        });
        // Genes with more inheritance modes sort first. For example, ["AD", "AR"] against ["XR"]
        // returns -1, which puts the two-mode gene ahead in ascending order. Lists of equal size
        // compare only by their first entry, and two empty lists are equal.
        tableColumn.setComparator((o1, o2) -> {
            if (o1.size() < o2.size()) {return 1;}
            else if (o2.size() < o1.size()) {return -1;}
            else if ((o1.size()) == 0) { return 0;}
            else {return o1.get(0).compareTo(o2.get(0));} //compare the first inheritance in each list
        });
        return tableColumn;
    }

    private static TableColumn<GeneItem, List<PhenotypeDisplayInfo>> createPhenotypeTableColumn() {
        TableColumn<GeneItem, List<PhenotypeDisplayInfo>> tableColumn = new TableColumn<>();
        // The cell value is the phenotype list built in initData, and it is empty when the gene
        // had no phenotype data.
        tableColumn.setCellValueFactory((data) -> new ReadOnlyObjectWrapper<>(data.getValue().getPhenotypes()));
        tableColumn.setCellFactory((TableColumn<GeneItem, List<PhenotypeDisplayInfo>> column) -> {
            return new TableCell<GeneItem, List<PhenotypeDisplayInfo>>() {
                @Override
                protected void updateItem(List<PhenotypeDisplayInfo> phenotypes, boolean empty) {
                    super.updateItem(phenotypes, empty);

                    setText(null); //default is no text

                    if (!empty && phenotypes != null && !phenotypes.isEmpty()) {
                        VBox vbox = new VBox();

                        List<String> tooltipItems = new ArrayList<>();

                        for (PhenotypeDisplayInfo phenoInfo : phenotypes) {
                            Hyperlink link = new Hyperlink(phenoInfo.displayPheno);
                            // Each phenotype becomes its own link, which opens the URL of the
                            // region value it was read from.
                            link.setOnAction(event -> BrowserControl.displayURL(phenoInfo.url));
                            vbox.getChildren().add(link);
                            tooltipItems.add(phenoInfo.displayPheno);
                        }

                        setGraphic(vbox);
                        // The tooltip lists every phenotype on its own line, which shows text the
                        // narrow cell may clip.
                        String toolTipText = StringUtils.join(tooltipItems, "\n");
                        setTooltip(makeTooltip(toolTipText));
                    } else {
                        setGraphic(null);
                    }
                }
            };
        });
        // Empty phenotype lists sort after non-empty ones in ascending order. Non-empty lists
        // compare the first phenotype's abbreviated text, case-sensitively.
        tableColumn.setComparator((o1, o2) -> {
            if (o1.size() == 0 && o2.size() == 0) { return 0; }
            else if ((o1.size()) == 0) { return 1; }
            else if ((o2.size()) == 0) { return -1; }
            else { return o1.get(0).displayPheno.compareTo(o2.get(0).displayPheno); }
        });
        return tableColumn;
    }

    /**
     * Row model holding everything the columns show, all computed once in the constructor from the
     * gene's region data, annotations and symbol tracks.
     */
    public static class GeneItem {
        String geneName;
        /**
         * Region values keyed by track name; this includes PHENOTYPES_KEY and the region names
         * that symbol tracks point to.
         */
        Map<String, List<RegionManager.RegionValue>> geneDataMap;
        GeneBaseInfo geneBaseInfo;
        List<PhenotypeDisplayInfo> phenotypes = new ArrayList<>();
        List<String> inheritanceModes = new ArrayList<>();
        /**
         * Holds the primary name plus the annotated aliases. containsGene tries each one, so a
         * symbol matches a gene listed under any of its names.
         */
        Set<String> allAliasSet = new HashSet<>();
        /**
         * initData fills this with every RegionSymbol whose tracks mention the gene;
         * selectRegionSymbol reads only this set.
         */
        final EnumSet<RegionSymbol> regionSymbols = EnumSet.noneOf(RegionSymbol.class);
        RegionSymbolTracksByBuild.RegionSymbolTracks regionSymbolTracks;
        String name;
        String description;
        String otherAliases;
        String bioProcess;
        String molFunction;
        String cellComponent;

        Color color; //row background color

        /**
         * Same as the full constructor but with no row color, which leaves the row transparent.
         */
        GeneItem(String gene, Map<String, List<RegionManager.RegionValue>> geneDataMap, ExplicitAnnotationMap<String> annots, GeneBaseInfo geneBaseInfo, RegionSymbolTracksByBuild.RegionSymbolTracks regionSymbolTracks) {
            this(gene, geneDataMap, annots, geneBaseInfo, regionSymbolTracks, null);
        }

        GeneItem(String gene, Map<String, List<RegionManager.RegionValue>> geneDataMap, ExplicitAnnotationMap<String> annots, GeneBaseInfo geneBaseInfo, RegionSymbolTracksByBuild.RegionSymbolTracks regionSymbolTracks, Color color) {
            this.geneName = gene;
            this.geneDataMap = geneDataMap;
            this.geneBaseInfo = geneBaseInfo;
            this.regionSymbolTracks = regionSymbolTracks;
            this.color = color;

            // Runs last because it reads geneDataMap, geneName and regionSymbolTracks, which are
            // assigned just above.
            initData(annots);
        }

        private void initData(ExplicitAnnotationMap<String> annots) {
            if (geneDataMap.containsKey(PHENOTYPES_KEY)) { //create the phenotypes and inheritances list
                // Phenotypes are built first because inheritance extraction searches the phenotype
                // text after it has been abbreviated.
                phenotypes = getPhenotypesForGene(geneDataMap.get(PHENOTYPES_KEY), geneName);
                inheritanceModes = extractInheritances(phenotypes);
            }

            allAliasSet.add(geneName); //add the primary gene name to the set. allAliasSet is used to search for genes in regions

            // The annotation keys are the enum display names, so changing the display text of
            // NAME, DESCRIPTION, OTHER_ALIASES or the three constants after them also changes
            // which annotation is read.
            name = annots.getValue(geneName, NAME.displayName());
            description = annots.getValue(geneName, DESCRIPTION.displayName());
            otherAliases = annots.getValue(geneName, OTHER_ALIASES.displayName());

            //add the gene's other aliases from the annotations
            allAliasSet.addAll(annots.getAnnotations("Other Aliases", Collections.singleton(geneName)).get(geneName));

            bioProcess = annots.getValue(geneName, BIO_PROCESS.displayName());
            molFunction = annots.getValue(geneName, MOL_FUNCTION.displayName());
            cellComponent = annots.getValue(geneName, CELL_COMPONENT.displayName());

            //add the region symbols for this gene
            for (RegionSymbol regionSymbol : RegionSymbol.values()) {
                // Symbols are tested only after the alias set is complete, because containsGene
                // matches against every alias.
                if (containsGene(regionSymbol)) {
                    regionSymbols.add(regionSymbol);
                }
            }
        }

        /**
         * Takes the text that follows "gene=>" in each annotation, up to the next "=>". For gene
         * ABC and the annotation "ABC=>Disorder X, Autosomal dominant=>DEF=>..." the phenotype is
         * "Disorder X, Autosomal dominant", later shown as "Disorder X, AD". Values with no marker
         * are skipped, and only the first marker in each annotation is used.
         */
        List<PhenotypeDisplayInfo> getPhenotypesForGene(List<RegionManager.RegionValue> genePhenoList, String gene) {
            List<PhenotypeDisplayInfo> phenoList = new ArrayList<>();
            String geneRegex = gene + "=>";
            for (RegionManager.RegionValue val : genePhenoList) {
                int geneLoc = val.getAnnotation().indexOf(geneRegex);
                if (geneLoc >= 0) {
                    String pheno = val.getAnnotation().substring(geneLoc + geneRegex.length()).split("=>")[0]; //text followed by Gene=>
                    String url = val.getURL();
                    phenoList.add(new PhenotypeDisplayInfo(pheno, url));
                }
            }
            return phenoList;
        }

        /**
         * Collects each abbreviation that appears as a whole word in any phenotype, with
         * duplicates removed. Modes keep the order of the phenotype where they first appear;
         * within one phenotype they follow the map's iteration order. The \b boundaries stop "AD"
         * matching inside "ADHD".
         */
        List<String> extractInheritances(List<PhenotypeDisplayInfo> phenotypeInfos) {
            LinkedHashSet<String> inheritanceModes = new LinkedHashSet<>();
            for (PhenotypeDisplayInfo info : phenotypeInfos) {
                for (Map.Entry<String, String> entry : INHERITANCE_MAP.entrySet()) {
                    if (Pattern.compile("\\b" + Pattern.quote(entry.getValue()) + "\\b").matcher(info.displayPheno).find()) {
                        inheritanceModes.add(entry.getValue());
                    }
                }
            }

            //return a list of the inheritances found. An empty set of inheritances will return an empty list
            return new ArrayList<>(inheritanceModes);
        }

        /**
         * Returns true when any region listed for this symbol's track holds a value whose
         * annotation names the gene or one of its aliases, as judged by RegionSymbol.containsGene.
         * NONE never matches. A symbol missing from the loaded tracks is logged and counted as
         * absent, once per gene for each such symbol.
         */
        private boolean containsGene(RegionSymbol symbol) {
            if (symbol != RegionSymbol.NONE) {
                if (regionSymbolTracks.containsSymbol(symbol.name())) {
                    for (String regionName : regionSymbolTracks.getRegionList(symbol.name())) {
                        if (geneDataMap.containsKey(regionName)) {
                            for (RegionManager.RegionValue regionValue : geneDataMap.get(regionName)) {
                                for (String geneOrAlias : allAliasSet) {
                                    if (symbol.containsGene(regionValue.getAnnotation(), geneOrAlias)) { return true; }
                                }
                            }
                        }
                    }
                } else {
                    Logger.getLogger(this.getClass().getName()).warning("Unable to display " + symbol.name() +
                            " information for " + geneName + " gene in variant details table because file containing region symbols is missing the symbol.");
                }
            }
            return false;
        }

        public String getGeneName() {
            return geneName;
        }

        public Map<String, List<RegionManager.RegionValue>> getGeneDataMap() {
            return geneDataMap;
        }

        public GeneBaseInfo getGeneBaseInfo() {
            return geneBaseInfo;
        }

        public List<PhenotypeDisplayInfo> getPhenotypes() {
            return phenotypes;
        }

        public List<String> getInheritanceModes() {
            return inheritanceModes;
        }

        /**
         * These getters hand out the item's own collections, so changes made through them alter
         * what the columns display.
         */
        public Set<String> getAllAliasSet() {
            return allAliasSet;
        }

        public EnumSet<RegionSymbol> getRegionSymbols() {
            return regionSymbols;
        }

        public RegionSymbolTracksByBuild.RegionSymbolTracks getRegionSymbolTracks() {
            return regionSymbolTracks;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public String getOtherAliases() {
            return otherAliases;
        }

        public String getBioProcess() {
            return bioProcess;
        }

        public String getMolFunction() {
            return molFunction;
        }

        public String getCellComponent() {
            return cellComponent;
        }

        public Color getColor() {
            return color;
        }
    }

    /**
     * Holds the phenotype text as displayed, with inheritance wording already abbreviated, plus
     * the link target taken from its region value.
     */
    static class PhenotypeDisplayInfo {
        private final String displayPheno;
        private final String url;

        PhenotypeDisplayInfo(String pheno, String url) {
            this.displayPheno = abbreviateInheritance(pheno);
            this.url = url;
        }

        /**
         * replaceAll treats each key as a regex; the keys hold no special characters, so they
         * match literally. Matching is case-sensitive, so lower-case "autosomal dominant" is left
         * as written.
         */
        private String abbreviateInheritance(String pheno) {
            for (Map.Entry<String, String> entry : GeneColumn.INHERITANCE_MAP.entrySet()) { //abbreviate inheritance if found in the phenotypes
                pheno = pheno.replaceAll(entry.getKey(), entry.getValue());
            }
            return pheno;
        }
    }

    /**
     * Centered, bold cell for one region symbol, with the symbol's meaning as its tooltip and its
     * coloring applied to the background and text.
     */
    private static class RegionSymbolTableCell extends TableCell<GeneItem, RegionSymbol> {
        RegionSymbolTableCell() {
            setStyle("-fx-alignment: center; -fx-font-weight: bold");
        }

        @Override
        protected void updateItem(RegionSymbol regionSymbol, boolean empty) {
            super.updateItem(regionSymbol, empty);
            // Every property is cleared for blank or NONE cells, because JavaFX reuses cells and
            // would otherwise keep a previous row's symbol, tooltip and colors.
            if (empty || regionSymbol == RegionSymbol.NONE) {
                setText(null);
                setTooltip(null);
                setBackground(null);
                setTextFill(null);
            } else {
                setText(regionSymbol.getSymbol());
                // An empty meaning yields no tooltip rather than a blank one.
                setTooltip(regionSymbol.getMeaning().isEmpty() ? null : new Tooltip(regionSymbol.getMeaning()));
                ColumnColoring coloring = regionSymbol.getColoring();
                if (coloring == ColumnColoring.NONE) {
                    setBackground(null);
                    setTextFill(null);
                } else {
                    // Insets of 0, 1, 1, 0 leave one pixel unpainted along the right and bottom
                    // edges of the cell.
                    Insets insets = new Insets(0, 1, 1, 0);
                    setBackground(new Background(new BackgroundFill(coloring.getBackgroundFill(), CornerRadii.EMPTY, insets)));
                    setTextFill(coloring.getTextFill());
                }
            }
        }
    }
}
