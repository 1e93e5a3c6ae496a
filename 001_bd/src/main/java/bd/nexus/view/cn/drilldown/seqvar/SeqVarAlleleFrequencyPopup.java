/*
 * Shows a variant's population allele frequencies from up to five sources (1000 Genomes, EVS,
 * ExAC, gnomAD genome and gnomAD exome) as a read-only tree table inside an AnnotationPopup.
 * makeFrequencyPanel converts the variant into percentage maps. Each non-empty source becomes a
 * group node whose children are population rows, sorted by descending frequency. gnomAD population
 * rows also carry counts and optional male and female child rows. The node classes and the table
 * model share one column layout: five columns for autosomes, or six (adding Hemizygotes) when the
 * variant lies in non-PAR X/Y. Building the panel with no frequencies throws, so shouldDisplay is
 * the test to run before opening.
 */
package bd.nexus.view.cn.drilldown.seqvar;

import bd.dbentities.io.iae.gson.IAEEvs;
import bd.dbentities.io.iae.gson.IAEExAC;
import bd.dbentities.io.iae.gson.IAEGnomAD;
import bd.dbentities.io.iae.gson.IAEGnomADFreqField;
import bd.dbentities.io.iae.gson.IAEOneKg;
import bd.dbentities.io.iae.gson.IAEVariant;
import bd.dbentities.io.iae.gson.IAEVariantPercentages;
import bd.nexus.view.cn.drilldown.AnnotationPopup;

import java.awt.Dimension;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;

import lombok.Value;

import org.jdesktop.swingx.JXTreeTable;
import org.jdesktop.swingx.treetable.AbstractMutableTreeTableNode;
import org.jdesktop.swingx.treetable.DefaultMutableTreeTableNode;
import org.jdesktop.swingx.treetable.DefaultTreeTableModel;
import org.jdesktop.swingx.treetable.TreeTableModel;
import org.jdesktop.swingx.treetable.TreeTableNode;

public class SeqVarAlleleFrequencyPopup extends AnnotationPopup {
    /**
     * Display labels for each source's population enum; a constant missing from its map gets a
     * null label in its row.
     */
    public static final EnumMap<IAEOneKg.FrequencyField, String> ONE_KG_POPULATION_NAMES = createOneKgPopulationNames();
    public static final EnumMap<IAEEvs.FrequencyField, String> EVS_POPULATION_NAMES = createEvsFieldNames();
    public static final EnumMap<IAEExAC.FrequencyField, String> EXAC_POPULATION_NAMES = createExacFieldNames();
    public static final EnumMap<IAEGnomADFreqField, String> GNOMAD_POPULATION_NAMES = createGnomadFieldNames();

    /**
     * Popup size in pixels, passed to AnnotationPopup.
     */
    private static final int PREFERRED_WIDTH = 750;
    private static final int PREFERRED_HEIGHT = 400;
    /**
     * AUTOSOME_COLUMNS must stay declared before SEX_CHROM_COLUMNS, because createSexChromColumns
     * copies it during static initialization and would fail on a still-null field.
     */
    private static final List<ColumnConfig> AUTOSOME_COLUMNS = createAutosomeColumns();
    private static final List<ColumnConfig> SEX_CHROM_COLUMNS = createSexChromColumns();

    /**
     * The table shown in the popup is supplied through the createDataComponent override below.
     */
    public SeqVarAlleleFrequencyPopup(final Window owner,
                                      final String title,
                                      final IAEVariant iaeVariant,
                                      final boolean isWithinNonParChrXY,
                                      final String humanBuild) {
        super(owner, title, iaeVariant, isWithinNonParChrXY, humanBuild, PREFERRED_WIDTH, PREFERRED_HEIGHT, false);
    }

    /**
     * Checks the raw variant rather than IAEVariantPercentages and is true when any of the five
     * sources lists at least one frequency; a null variant gives false. The nested source objects
     * are dereferenced without checks, so they must be non-null.
     */
    public static boolean shouldDisplay(final IAEVariant iaeVariant) {
        return iaeVariant != null
                && (!iaeVariant.getOneKg().getFrequencies().isEmpty()
                || !iaeVariant.getEvs().getEvsFrequencies().isEmpty()
                || !iaeVariant.getExac().getExacFrequencies().isEmpty()
                || !iaeVariant.getGnomad().getGnomadFrequencies().isEmpty()
                || !iaeVariant.getGnomadExome().getGnomadFrequencies().isEmpty());
    }

    /**
     * Creates and shows the dialog on the Swing event thread, so callers on any thread can use it;
     * the dialog is disposed as soon as setVisible returns.
     */
    public static void showLater(final Window owner,
                                 final String popupTitle,
                                 final IAEVariant iaeVariant,
                                 final boolean isWithinNonParChrXY,
                                 final String build) {
        SwingUtilities.invokeLater(() -> {
            final SeqVarAlleleFrequencyPopup dialog =
                    new SeqVarAlleleFrequencyPopup(owner, popupTitle, iaeVariant, isWithinNonParChrXY, build);
            dialog.setVisible(true);
            dialog.dispose();
        });
    }

    @Override
    protected JComponent createDataComponent(final IAEVariant iaeVariant, final boolean isWithinNonParChrXY) {
        return makeFrequencyPanel(iaeVariant, isWithinNonParChrXY);
    }

    /**
     * Frequencies come from IAEVariantPercentages, but the gnomAD gendered counts are read
     * straight from the variant; each frequency map and its counts map are keyed by the same
     * gnomAD population enum.
     */
    private static JComponent makeFrequencyPanel(final IAEVariant iaeVariant, final boolean isWithinNonParChrXY) {
        final IAEVariantPercentages percentages = new IAEVariantPercentages(iaeVariant);
        final EnumMap<IAEOneKg.FrequencyField, Double> oneKgFrequencies = percentages.getOneKgFrequencies();
        final EnumMap<IAEEvs.FrequencyField, Double> evsFrequencies = percentages.getEvsFrequencies();
        final EnumMap<IAEExAC.FrequencyField, Double> exacFrequencies = percentages.getExacFrequencies();

        final EnumMap<IAEGnomADFreqField, Double> gnomadFrequencies = percentages.getGnomadFrequencies();
        final EnumMap<IAEGnomADFreqField, IAEGnomAD.GenderedCounts> gnomadCounts = iaeVariant.getGnomad().getGenderedCounts();

        final EnumMap<IAEGnomADFreqField, Double> gnomadExomeFrequencies = percentages.getGnomadExomeFrequencies();
        final EnumMap<IAEGnomADFreqField, IAEGnomAD.GenderedCounts> gnomadExomeCounts = iaeVariant.getGnomadExome().getGenderedCounts();

        // A panel with no source would be an empty tree, so that case is rejected here;
        // shouldDisplay is the matching test for callers.
        if (oneKgFrequencies.isEmpty()
                && evsFrequencies.isEmpty()
                && exacFrequencies.isEmpty()
                && gnomadFrequencies.isEmpty()
                && gnomadExomeFrequencies.isEmpty()) {
            throw new IllegalArgumentException("SeqVarAlleleFrequencyPopup: should only pop-up when allele frequencies are available");
        }

        // The root holds no data itself. Each source with data adds one group node in the fixed
        // order below, so an absent source leaves no empty group behind.
        final DefaultMutableTreeTableNode rootNode = new DefaultMutableTreeTableNode();
        if (!oneKgFrequencies.isEmpty()) {
            final AbstractFreqNode oneKgNode = createFreqGroupNode("1000 Genomes Project",
                    oneKgFrequencies,
                    ONE_KG_POPULATION_NAMES,
                    isWithinNonParChrXY);
            rootNode.add(oneKgNode);
        }
        if (!evsFrequencies.isEmpty()) {
            final AbstractFreqNode evsNode = createFreqGroupNode("Exome Sequencing Project",
                    evsFrequencies,
                    EVS_POPULATION_NAMES,
                    isWithinNonParChrXY);
            rootNode.add(evsNode);
        }
        if (!exacFrequencies.isEmpty()) {
            final AbstractFreqNode exacNode = createFreqGroupNode("ExAC",
                    exacFrequencies,
                    EXAC_POPULATION_NAMES,
                    isWithinNonParChrXY);
            rootNode.add(exacNode);
        }
        if (!gnomadFrequencies.isEmpty()) {
            final AbstractFreqNode gnomadGenomesNode = createGnomadFreqGroupNode("gnomAD Genome",
                    gnomadFrequencies,
                    gnomadCounts,
                    isWithinNonParChrXY);
            rootNode.add(gnomadGenomesNode);
        }
        if (!gnomadExomeFrequencies.isEmpty()) {
            final AbstractFreqNode gnomadExomesNode = createGnomadFreqGroupNode("gnomAD Exome",
                    gnomadExomeFrequencies,
                    gnomadExomeCounts,
                    isWithinNonParChrXY);
            rootNode.add(gnomadExomesNode);
        }

        // The same flag also picks the node class in the group builders, so each node's getValueAt
        // indices line up with the model's columns.
        final List<ColumnConfig> columns = isWithinNonParChrXY ? SEX_CHROM_COLUMNS : AUTOSOME_COLUMNS;
        final TreeTableModel treeTableModel = new AlleleFrequencyTreeTableModel(rootNode, columns);
        final JXTreeTable dataTable = new JXTreeTable(treeTableModel);
        dataTable.setSelectionForeground(SELECTION_FOREGROUND_COLOR);
        dataTable.setSelectionBackground(SELECTION_BACKGROUND_COLOR);
        // Null icons drop the tree's folder and leaf icons, so rows show only their labels.
        dataTable.setOpenIcon(null);
        dataTable.setClosedIcon(null);
        dataTable.setLeafIcon(null);
        // Ten pixels of horizontal gap between cells and none between rows.
        dataTable.setIntercellSpacing(new Dimension(10, 0));

        // Preferred widths come from ColumnConfig: 400 for Source and 100 for each numeric column.
        for (int c = 0; c < columns.size(); c++) {
            TableColumn column = dataTable.getColumn(c);
            column.setPreferredWidth(columns.get(c).getWidth());
        }

        // Expanding a row inserts its children directly below it, so walking from the highest
        // index down keeps the rows still to be expanded at their indices. With groups at rows 0,
        // 1 and 2, expanding row 2 first leaves 0 and 1 in place, while expanding row 0 first
        // would push the others down by its child count.
        for (int row = rootNode.getChildCount() - 1 ; row >= 0 ; row--) {
            dataTable.expandRow(row);
        }
        return dataTable;
    }

    /**
     * Sources other than gnomAD only give a frequency per population, so their rows carry a label
     * and a percentage and leave the count columns null. The flag picks the node class whose
     * columns match the table.
     */
    private static <K extends Enum<K>> AbstractFreqNode createFreqGroupNode(final String dbGroupName,
                                                                            final EnumMap<K, Double> frequenciesByPopulation,
                                                                            final EnumMap<K, String> populationNames,
                                                                            final boolean isWithinNonParChrXY) {
        final BiFunction<K, Double, AbstractFreqNode> freqNodeCreator = isWithinNonParChrXY
                ? (population, freqPct) -> new SexChromFreqNode(populationNames.get(population), freqPct)
                : (population, freqPct) -> new AutosomeFreqNode(populationNames.get(population), freqPct);
        return createFreqGroupNode(dbGroupName, frequenciesByPopulation, freqNodeCreator, isWithinNonParChrXY);
    }

    /**
     * Every gnomAD population row is built by createAutosomeFreqNode in either chromosome mode,
     * together with that population's gendered counts. genderedCounts needs an entry for each
     * population that has a frequency, because the counts are dereferenced without a null check.
     */
    private static AbstractFreqNode createGnomadFreqGroupNode(final String dbGroupName,
                                                              final EnumMap<IAEGnomADFreqField, Double> frequenciesByPopulation,
                                                              final EnumMap<IAEGnomADFreqField, IAEGnomAD.GenderedCounts> genderedCounts,
                                                              final boolean isWithinNonParChrXY) {
        final BiFunction<IAEGnomADFreqField, Double, AbstractFreqNode> freqNodeCreator =
                (popKey, freqPct) -> createAutosomeFreqNode(GNOMAD_POPULATION_NAMES.get(popKey),
                        freqPct,
                        genderedCounts.get(popKey),
                        isWithinNonParChrXY);
        return createFreqGroupNode(dbGroupName, frequenciesByPopulation, freqNodeCreator, isWithinNonParChrXY);
    }

    /**
     * Builds one population row from getAll() counts, with male and female child rows; a sex row
     * is left out when its allele frequency is null.
     */
    private static AbstractFreqNode createAutosomeFreqNode(final String populationName,
                                                           final Double freqPct,
                                                           final IAEGnomAD.GenderedCounts genderedCounts,
                                                           final boolean isWithinNonParChrXY) {
        final IAEGnomAD.Counts maleCounts = genderedCounts.getMale();
        final IAEGnomAD.Counts femaleCounts = genderedCounts.getFemale();

        final String maleName = "Male " + populationName;
        final String femaleName = "Female " + populationName;
        final Double maleAfPct = maleCounts.getAfPct();
        final Double femaleAfPct = femaleCounts.getAfPct();

        final AbstractFreqNode allNode;

        // In non-PAR X/Y the hemizygote count of both the population row and the male row is the
        // male allele count, and the female row gets 0. For example, a male AC of 3 shows
        // Hemizygotes 3, 3 and 0.
        if (isWithinNonParChrXY) {
            final Integer hemCounts = maleCounts.getAc();
            allNode = new SexChromFreqNode(populationName, freqPct, genderedCounts.getAll(), hemCounts);
            if (maleAfPct != null) {
                allNode.add(new SexChromFreqNode(maleName, maleAfPct, maleCounts, hemCounts));
            }
            if (femaleAfPct != null) {
                allNode.add(new SexChromFreqNode(femaleName, femaleAfPct, femaleCounts, 0));
            }
        } else {
            allNode = new AutosomeFreqNode(populationName, freqPct, genderedCounts.getAll());
            if (maleAfPct != null) {
                allNode.add(new AutosomeFreqNode(maleName, maleAfPct, maleCounts));
            }
            if (femaleAfPct != null) {
                allNode.add(new AutosomeFreqNode(femaleName, femaleAfPct, femaleCounts));
            }
        }

        return allNode;
    }

    /**
     * Builds a label-only group node for one source and adds one child per population, highest
     * frequency first. Equal frequencies fall back to enum declaration order: {ALL=5.0, AFR=12.5,
     * EUR=5.0} gives AFR, then ALL and EUR in the order their constants are declared. A null
     * frequency value makes the comparator throw NullPointerException, so every value must be
     * non-null.
     */
    private static <K extends Enum<K>> AbstractFreqNode createFreqGroupNode(final String dbGroupName,
                                                                            final EnumMap<K, Double> frequenciesByPopulation,
                                                                            final BiFunction<K, Double, AbstractFreqNode> freqNodeCreator,
                                                                            final boolean isWithinNonParChrXY) {
        final SortedSet<Map.Entry<K, Double>> sortedEntries = entriesSortedByValues(frequenciesByPopulation,
                getDescendingComparator());
        final AbstractFreqNode dbGroupNode = isWithinNonParChrXY
                ? new SexChromFreqNode(dbGroupName)
                : new AutosomeFreqNode(dbGroupName);

        for (Map.Entry<K, Double> entry : sortedEntries) {
            final K population = entry.getKey();
            final Double freqPct = entry.getValue();
            dbGroupNode.add(freqNodeCreator.apply(population, freqPct));
        }

        return dbGroupNode;
    }

    /**
     * Orders entries by value, highest first, then by the key's natural order, so no two distinct
     * keys compare equal; for enum keys that natural order is declaration order.
     */
    public static <K extends Comparable<? super K>, V extends Comparable<? super V>> Comparator<Map.Entry<K, V>> getDescendingComparator() {
        return Map.Entry.<K, V>comparingByValue(Comparator.reverseOrder())
                .thenComparing(Map.Entry.comparingByKey());
    }

    /**
     * Returns a new TreeSet of the map's entries under the given comparator. Entries that the
     * comparator reports as equal are kept only once, so the comparator must separate every key,
     * as the key tie-break in getDescendingComparator does.
     */
    public static <K,V extends Comparable<? super V>> SortedSet<Map.Entry<K,V>> entriesSortedByValues(Map<K,V> map, Comparator<Map.Entry<K,V>> comparator) {
        SortedSet<Map.Entry<K,V>> sortedEntries = new TreeSet<>(comparator);
        sortedEntries.addAll(map.entrySet());

        return sortedEntries;
    }

    /**
     * Headers and column classes both come from one ColumnConfig list, so they stay in the same
     * order. getColumnClass reports Integer or Double for the numeric columns, so the table can
     * choose its renderer by type.
     */
    protected static class AlleleFrequencyTreeTableModel extends DefaultTreeTableModel {
        private final List<Class<?>> columnClasses;

        AlleleFrequencyTreeTableModel(final TreeTableNode root, final List<ColumnConfig> columns) {
            super(root, columns.stream().map(ColumnConfig::getHeader).collect(Collectors.toList()));
            this.columnClasses = columns.stream().map(ColumnConfig::getClazz).collect(Collectors.toList());
        }

        @Override
        public Class<?> getColumnClass(int column) {
            return columnClasses.get(column);
        }
    }

    /**
     * Holds the values of one row. Fields stay null for columns a source has no data for; a group
     * node sets only its name. isEditable returns false for every column, which keeps the table
     * read-only.
     */
    private static abstract class AbstractFreqNode extends AbstractMutableTreeTableNode {
        final String populationName;
        final Integer alleleCount;
        final Integer alleleNumber;
        final Integer homCount;
        final Double freqPct;

        AbstractFreqNode(final String populationName,
                         final Integer alleleCount,
                         final Integer alleleNumber,
                         final Integer homCount,
                         final Double freqPct) {
            this.populationName = populationName;
            this.alleleCount = alleleCount;
            this.alleleNumber = alleleNumber;
            this.homCount = homCount;
            this.freqPct = freqPct;
        }

        public boolean isEditable(int column) {
            return false;
        }
    }

    /**
     * Row for the five autosome columns. The case indices must follow the order in
     * createAutosomeColumns, and any index beyond 4 throws.
     */
    private static class AutosomeFreqNode extends AbstractFreqNode {
        AutosomeFreqNode(final String populationName) {
            super(populationName, null, null, null, null);
        }

        AutosomeFreqNode(final String populationName, final Double freqPct) {
            super(populationName, null, null, null, freqPct);
        }

        /**
         * Copies allele count, allele number and homozygote count from the gnomAD counts, which
         * must be non-null.
         */
        AutosomeFreqNode(final String populationName, final Double freqPct, final IAEGnomAD.Counts counts) {
            super(populationName, counts.getAc(), counts.getAn(), counts.getHc(), freqPct);
        }

        public int getColumnCount() {
            return AUTOSOME_COLUMNS.size();
        }

        public Object getValueAt(final int column) {
            switch (column) {
                case 0:
                    return populationName;
                case 1:
                    return alleleCount;
                case 2:
                    return alleleNumber;
                case 3:
                    return homCount;
                case 4:
                    return freqPct;
                default:
                    final String msg = "Autosome column index out of range (" + column + ")";
                    throw new IllegalArgumentException(msg);
            }
        }
    }

    /**
     * Row for the six sex-chromosome columns. hemCount sits at index 4 because
     * createSexChromColumns inserts Hemizygotes there, which moves Frequency % to index 5.
     */
    private static class SexChromFreqNode extends AbstractFreqNode {
        private final Integer hemCount;

        SexChromFreqNode(final String populationName) {
            super(populationName, null, null, null, null);
            this.hemCount = null;
        }

        SexChromFreqNode(final String populationName, final Double freqPct) {
            super(populationName, null, null, null, freqPct);
            this.hemCount = null;
        }

        SexChromFreqNode(final String populationName, final Double freqPct, final IAEGnomAD.Counts counts, final Integer hemCount) {
            super(populationName, counts.getAc(), counts.getAn(), counts.getHc(), freqPct);
            this.hemCount = hemCount;
        }

        public int getColumnCount() {
            return SEX_CHROM_COLUMNS.size();
        }

        public Object getValueAt(final int column) {
            switch (column) {
                case 0:
                    return populationName;
                case 1:
                    return alleleCount;
                case 2:
                    return alleleNumber;
                case 3:
                    return homCount;
                case 4:
                    return hemCount;
                case 5:
                    return freqPct;
                default:
                    final String msg = "Sex chromosome column index out of range (" + column + ")";
                    throw new IllegalArgumentException(msg);
            }
        }
    }

    @Value
    private static class ColumnConfig {
        private String header;
        private Class<?> clazz;
        private int width;
    }

    /**
     * Arrays.asList returns a fixed-size list, so no column can be inserted into this one;
     * createSexChromColumns copies it before adding.
     */
    private static List<ColumnConfig> createAutosomeColumns() {
        return Arrays.asList(new ColumnConfig("Source", String.class, 400),
                new ColumnConfig("Allele Count", Integer.class, 100),
                new ColumnConfig("Allele Number", Integer.class, 100),
                new ColumnConfig("Homozygotes", Integer.class, 100),
                new ColumnConfig("Frequency %", Double.class, 100));
    }

    /**
     * Inserting at index 4 places Hemizygotes between Homozygotes and Frequency %, giving six
     * columns while AUTOSOME_COLUMNS stays at five.
     */
    private static List<ColumnConfig> createSexChromColumns() {
        final ArrayList<ColumnConfig> sexChromColumns = new ArrayList<>(AUTOSOME_COLUMNS);
        sexChromColumns.add(4, new ColumnConfig("Hemizygotes", Integer.class, 100));
        return sexChromColumns;
    }

    private static EnumMap<IAEOneKg.FrequencyField, String> createOneKgPopulationNames() {
        final EnumMap<IAEOneKg.FrequencyField, String> names = new EnumMap<>(IAEOneKg.FrequencyField.class);
        names.put(IAEOneKg.FrequencyField.AFR, "African (AFR)");
        names.put(IAEOneKg.FrequencyField.ALL, "All (ALL)");
        names.put(IAEOneKg.FrequencyField.AMR, "Ad Mixed American super (AMR)");
        names.put(IAEOneKg.FrequencyField.EAS, "East Asian super (EAS)");
        names.put(IAEOneKg.FrequencyField.EUR, "European super (EUR)");
        names.put(IAEOneKg.FrequencyField.SAS, "South Asian super (SAS)");
        return names;
    }

    private static EnumMap<IAEEvs.FrequencyField, String> createEvsFieldNames() {
        final EnumMap<IAEEvs.FrequencyField, String> names = new EnumMap<>(IAEEvs.FrequencyField.class);
        names.put(IAEEvs.FrequencyField.ALL, "All (ALL)");
        names.put(IAEEvs.FrequencyField.AFR, "African (AFR)");
        names.put(IAEEvs.FrequencyField.EUR, "European (EUR)");
        return names;
    }

    private static EnumMap<IAEExAC.FrequencyField, String> createExacFieldNames() {
        final EnumMap<IAEExAC.FrequencyField, String> names = new EnumMap<>(IAEExAC.FrequencyField.class);
        names.put(IAEExAC.FrequencyField.ALL, "All (ALL)");
        names.put(IAEExAC.FrequencyField.AFR, "African / African American (AFR)");
        names.put(IAEExAC.FrequencyField.AMR, "Latino (AMR)");
        names.put(IAEExAC.FrequencyField.EAS, "East Asian (EAS)");
        names.put(IAEExAC.FrequencyField.FIN, "Finnish (FIN)");
        names.put(IAEExAC.FrequencyField.NFE, "Non-Finnish European (NFE)");
        names.put(IAEExAC.FrequencyField.OTH, "Other (OTH)");
        names.put(IAEExAC.FrequencyField.SAS, "South Asian (SAS)");
        return names;
    }

    /**
     * These labels are also the base of the gnomAD child rows, which prefix them with "Male " or
     * "Female ".
     */
    private static EnumMap<IAEGnomADFreqField, String> createGnomadFieldNames() {
        final EnumMap<IAEGnomADFreqField, String> names = new EnumMap<>(IAEGnomADFreqField.class);
        names.put(IAEGnomADFreqField.ALL, "All (ALL)");
        names.put(IAEGnomADFreqField.AFR, "African / African American (AFR)");
        names.put(IAEGnomADFreqField.AMR, "Latino (AMR)");
        names.put(IAEGnomADFreqField.ASJ, "Ashkenazi Jewish (ASJ)");
        names.put(IAEGnomADFreqField.EAS, "East Asian (EAS)");
        names.put(IAEGnomADFreqField.FIN, "Finnish (FIN)");
        names.put(IAEGnomADFreqField.NFE, "Non-Finnish European (NFE)");
        names.put(IAEGnomADFreqField.OTH, "Other (OTH)");
        names.put(IAEGnomADFreqField.SAS, "South Asian (SAS)");

        return names;
    }
}
