package bd.nexus.admin.panels;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import legacy.bd.cgh.ChromosomeRegion;

/**
 * One row of a gene panel: a gene symbol (or a region string such as "chr1:1000-2000") with the
 * label shown for it, the region it was validated to (null when it is looked up by symbol), the
 * transcripts and their exons whose coverage is checked, and the minimum read count (coverage
 * threshold) wanted over them.
 */
public class LoadedGenePanelRow {
    private final String label;
    private final String symbol;
    private final ChromosomeRegion explicitRegion;
    private final List<String> transcripts;
    private final List<ChromosomeRegion> exons;
    private final double coverageThreshold;

    public LoadedGenePanelRow(String label, String symbol, ChromosomeRegion explicitRegion, List<String> transcripts,
                              List<ChromosomeRegion> exons, double coverageThreshold) {
        this.label = label;
        this.symbol = symbol;
        this.explicitRegion = explicitRegion;
        // The lists are copied, so later changes to the caller's lists do not reach the row, and
        // the getters return read-only lists. Null lists throw here.
        this.transcripts = Collections.unmodifiableList(new ArrayList<>(transcripts));
        this.exons = Collections.unmodifiableList(new ArrayList<>(exons));
        this.coverageThreshold = coverageThreshold;
    }

    /**
     * A row as read from a list: labelled by its symbol, not validated yet.
     */
    public LoadedGenePanelRow(String symbol, List<String> transcripts, double coverageThreshold) {
        // Label and symbol are the same; there is no region and there are no exons.
        this(symbol, symbol, null, transcripts, Collections.emptyList(), coverageThreshold);
    }

    public String getLabel() {
        return label;
    }

    public String getSymbol() {
        return symbol;
    }

    /** The validated region, null when the symbol is to be looked up. */
    public ChromosomeRegion getExplicitRegion() {
        return explicitRegion;
    }

    public List<String> getTranscripts() {
        return transcripts;
    }

    public List<ChromosomeRegion> getExons() {
        return exons;
    }

    public double getCoverageThreshold() {
        return coverageThreshold;
    }

    @Override
    public boolean equals(Object o) {
        // The classes must match exactly, so a MitoLoadedGenePanelRow never equals a plain row
        // with the same fields.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        LoadedGenePanelRow r = (LoadedGenePanelRow) o;
        return Objects.equals(label, r.label) && Objects.equals(symbol, r.symbol) && Objects.equals(explicitRegion, r.explicitRegion)
                && transcripts.equals(r.transcripts) && exons.equals(r.exons) && coverageThreshold == r.coverageThreshold;
    }

    @Override
    public int hashCode() {
        return Objects.hash(label, symbol, explicitRegion, transcripts, exons, coverageThreshold);
    }

    @Override
    public String toString() {
        // Gives only the symbol, so rows differing in label or region print alike.
        return symbol;
    }
}
