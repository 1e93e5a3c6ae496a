package bd.nexus.admin.panels;

import bd.domainentities.core.GenePanelDbData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.OrganismInfo;

/**
 * A named gene panel: the genes (or regions) a sample type or a sample review looks at, one
 * {@link LoadedGenePanelRow} each.
 * <p>
 * Panels are stored as {@link GenePanelDbData} tables, a row per panel row with the cells label,
 * symbol, region ("chr1:1000-2000", empty when none), transcripts (separated by ","), exons
 * (region strings separated by ";") and coverage threshold.
 * <p>
 * A panel is "regions synced" when every row has a region and that region is still where the
 * organism's current gene data places the symbol; otherwise its rows are to be validated again.
 */
public class GenePanel {
    /**
     * Cell positions of a stored panel row. setDbEntTableData writes and loadTableDataFrom reads
     * by these same indexes, so reordering them misreads tables that are already stored.
     */
    private static final int LABEL = 0;
    private static final int SYMBOL = 1;
    private static final int REGION = 2;
    private static final int TRANSCRIPTS = 3;
    private static final int EXONS = 4;
    private static final int COVERAGE = 5;

    private String baseName;
    private final List<LoadedGenePanelRow> rows = new ArrayList<>();
    /**
     * True for an empty panel. addRow only ever sets it to false, and only clearAll or a load sets
     * it back.
     */
    private boolean regionsSynced = true;

    public GenePanel(String baseName) {
        this.baseName = baseName;
    }

    /**
     * The names of the panels the review makes itself (temporary, saved with the sample,
     * phenotype based); sample type panels may not use them. A new set each call.
     */
    public static Set<String> getSpecialPanelNames() {
        // A LinkedHashSet keeps the names in this order, and a new set is built each call, so a
        // caller may change it.
        return new LinkedHashSet<>(Arrays.asList(LoadedTemporaryGenePanel.SPECIAL_NAME, CustomGenePanel.SPECIAL_PANEL_NAME,
                GenePhenotypeSignificancePanel.SPECIAL_PANEL_NAME));
    }

    /**
     * The panel stored under name.
     */
    public static GenePanel loadTableDataFrom(String name, GenePanelDbData data, OrganismInfo organism) {
        GenePanel result = new GenePanel(name);
        result.loadTableDataFrom(data, organism);
        return result;
    }

    /**
     * Puts the panel's rows into data's table.
     */
    public static void setDbEntTableData(GenePanel panel, GenePanelDbData data) {
        List<String[]> table = new ArrayList<>(panel.rows.size());
        for (LoadedGenePanelRow r : panel.rows) {
            List<String> exons = new ArrayList<>(r.getExons().size());
            for (ChromosomeRegion e : r.getExons()) {
                exons.add(regionString(e));
            }
            // Six cells, placed by the constants above, in the layout that loadTableDataFrom
            // reads.
            String[] cells = new String[6];
            cells[LABEL] = r.getLabel();
            cells[SYMBOL] = r.getSymbol();
            // A row without a region is stored as "", which parseRegion reads back as null.
            cells[REGION] = r.getExplicitRegion() == null ? "" : regionString(r.getExplicitRegion());
            cells[TRANSCRIPTS] = String.join(",", r.getTranscripts());
            cells[EXONS] = String.join(";", exons);
            // Written by Double.toString, for example "0.0" or "20.0", which Double.parseDouble
            // reads back.
            cells[COVERAGE] = Double.toString(r.getCoverageThreshold());
            table.add(cells);
        }
        data.setTableData(table);
    }

    /** "chr1:1000-2000", as ChromosomeRegion.create reads it back. */
    static String regionString(ChromosomeRegion r) {
        // Start and end are rounded to whole positions, so a start of 999.6 is written as 1000.
        return r.chromName() + ":" + Math.round(r.start()) + "-" + Math.round(r.end());
    }

    /**
     * Replaces the rows by those stored in data (regions read for the organism) and checks whether
     * they are still in sync with the organism's genes.
     */
    protected void loadTableDataFrom(GenePanelDbData data, OrganismInfo organism) {
        rows.clear();
        for (String[] cells : data.getTableData()) {
            // cell gives "" for a short or null cell, so rows stored with fewer cells load with no
            // region, no transcripts, no exons and a threshold of 0.
            ChromosomeRegion region = parseRegion(organism, cell(cells, REGION));
            List<ChromosomeRegion> exons = new ArrayList<>();
            // "".split(";") gives [""], and parseRegion turns that into null, so an empty exon
            // cell adds no exon.
            for (String e : cell(cells, EXONS).split(";")) {
                ChromosomeRegion exon = parseRegion(organism, e);
                if (exon != null) {
                    exons.add(exon);
                }
            }
            String transcripts = cell(cells, TRANSCRIPTS);
            String coverage = cell(cells, COVERAGE);
            // An empty transcript cell gives an empty list rather than [""]. A coverage cell that
            // is not a number throws NumberFormatException and stops the load.
            rows.add(new LoadedGenePanelRow(cell(cells, LABEL), cell(cells, SYMBOL), region,
                    transcripts.isEmpty() ? Collections.emptyList() : Arrays.asList(transcripts.split(",")),
                    exons, coverage.isEmpty() ? 0d : Double.parseDouble(coverage)));
        }
        // Checked only after all rows are read, because one row without a region makes the whole
        // panel out of sync.
        regionsSynced = checkSynced(organism);
    }

    private static String cell(String[] cells, int i) {
        return i < cells.length && cells[i] != null ? cells[i].trim() : "";
    }

    private static ChromosomeRegion parseRegion(OrganismInfo organism, String text) {
        return text.isEmpty() ? null : ChromosomeRegion.create(organism, text, false);
    }

    /**
     * False at the first row that has no region. A symbol that is itself a region must contain the
     * row's region. Any other symbol must have exactly the row's region among its gene regions. An
     * empty panel counts as synced.
     */
    private boolean checkSynced(OrganismInfo organism) {
        for (LoadedGenePanelRow r : rows) {
            ChromosomeRegion region = r.getExplicitRegion();
            if (region == null) {
                return false;
            }
            ChromosomeRegion asRegion = ChromosomeRegion.create(organism, r.getSymbol());
            if (asRegion != null) {
                if (!asRegion.contains(region)) {
                    return false;
                }
            } else {
                // The gene region map is looked up by the upper-cased symbol.
                Set<ChromosomeRegion> geneRegions = organism.geneRegionMap().get(r.getSymbol().toUpperCase());
                if (geneRegions == null || !geneRegions.contains(region)) {
                    return false;
                }
            }
        }
        return true;
    }

    public String getBaseName() {
        return baseName;
    }

    protected void setBaseName(String baseName) {
        this.baseName = baseName;
    }

    /** Where the panel's rows came from (the panel itself, a file, a saved panel). */
    public String getSourceName() {
        return baseName;
    }

    /** The name shown in panel choosers. */
    public String getDisplayString() {
        return baseName;
    }

    /** The key of the panel among those of a review (and the panel preference's value). */
    public String getMapKey() {
        return baseName;
    }

    public boolean isRegionsSynced() {
        return regionsSynced;
    }

    public int size() {
        return rows.size();
    }

    /** The rows (the panel's own list: callers read it). */
    public List<LoadedGenePanelRow> getRows() {
        return rows;
    }

    public String getSymbol(int i) {
        return rows.get(i).getSymbol();
    }

    public ChromosomeRegion getExplicitRegion(int i) {
        return rows.get(i).getExplicitRegion();
    }

    public List<String> getTranscripts(int i) {
        return rows.get(i).getTranscripts();
    }

    public boolean containsSymbolIgnoreCase(String symbol) {
        for (LoadedGenePanelRow r : rows) {
            if (r.getSymbol().equalsIgnoreCase(symbol)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends a row. A row without a region leaves the panel out of sync.
     */
    public void addNewRow(String label, String symbol, ChromosomeRegion region, List<String> transcripts,
                          List<ChromosomeRegion> exons, double coverageThreshold) {
        addRow(new LoadedGenePanelRow(label, symbol, region, transcripts, exons, coverageThreshold));
    }

    /**
     * A row with a region never sets the panel back to synced. Only clearAll or a load can do
     * that.
     */
    protected void addRow(LoadedGenePanelRow row) {
        rows.add(row);
        if (row.getExplicitRegion() == null) {
            regionsSynced = false;
        }
    }

    /** Replaces the rows (and the sync state) by rows. */
    protected void setRows(List<LoadedGenePanelRow> newRows) {
        // clearAll resets the flag to true first, so afterwards it only records whether every new
        // row has a region. It is not checked against the organism's gene data.
        clearAll();
        for (LoadedGenePanelRow r : newRows) {
            addRow(r);
        }
    }

    protected void clearAll() {
        rows.clear();
        regionsSynced = true;
    }

    /** Takes over other's rows and sync state (the name stays). */
    protected void copyFrom(GenePanel other) {
        // The list is this panel's own, but the row objects are shared with other.
        rows.clear();
        rows.addAll(other.rows);
        regionsSynced = other.regionsSynced;
    }

    /** A separate panel with the same name and rows. */
    public GenePanel makeCopy() {
        GenePanel copy = new GenePanel(baseName);
        copy.copyFrom(this);
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        // The classes must match exactly, so a subclass never equals a plain GenePanel.
        // regionsSynced takes no part in equality or the hash.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        GenePanel p = (GenePanel) o;
        return Objects.equals(baseName, p.baseName) && rows.equals(p.rows);
    }

    @Override
    public int hashCode() {
        return Objects.hash(baseName, rows);
    }

    @Override
    public String toString() {
        return getDisplayString();
    }
}
