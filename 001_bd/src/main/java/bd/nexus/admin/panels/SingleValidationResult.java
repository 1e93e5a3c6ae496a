package bd.nexus.admin.panels;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import legacy.bd.cgh.ChromosomeRegion;

/**
 * The validation of one panel input row against one region its symbol matched: the official
 * symbol (when the input was an alias), the region, the requested transcripts found there and
 * their exons. An input that matched nothing gives one result without a region.
 */
public class SingleValidationResult {
    private final String symbol;
    private final List<String> transcripts;
    private String actualSymbol;
    private ChromosomeRegion region;
    private boolean alias;
    private boolean searchValid;
    private boolean duplicate;
    private final List<String> actualTranscripts = new ArrayList<>();
    private final List<ChromosomeRegion> exons = new ArrayList<>();

    public SingleValidationResult(String symbol, List<String> transcripts) {
        this.symbol = symbol;
        // The requested transcripts are copied, so later changes to the caller's list do not alter
        // getMissingTranscripts.
        this.transcripts = new ArrayList<>(transcripts);
        // Starts as the given symbol, so a result that is not an alias keeps it.
        this.actualSymbol = symbol;
    }

    /** The symbol as given. */
    public String getSymbol() {
        return symbol;
    }

    /** The official symbol (differs from the given one for an alias). */
    public String getActualSymbol() {
        return actualSymbol;
    }

    public void setActualSymbol(String actualSymbol) {
        this.actualSymbol = actualSymbol;
    }

    public ChromosomeRegion getRegion() {
        return region;
    }

    public void setRegion(ChromosomeRegion region) {
        this.region = region;
    }

    public boolean isAlias() {
        return alias;
    }

    public void setAlias(boolean alias) {
        this.alias = alias;
    }

    /** Whether the symbol was found as a gene, an alias or a region. */
    public boolean isSearchValid() {
        return searchValid;
    }

    public void setSearchValid(boolean searchValid) {
        this.searchValid = searchValid;
    }

    /** Whether the symbol is already in the panel (or earlier in the input). */
    public boolean isDuplicate() {
        return duplicate;
    }

    public void setDuplicate(boolean duplicate) {
        this.duplicate = duplicate;
    }

    public void addActualTranscript(String transcript) {
        actualTranscripts.add(transcript);
    }

    /** The given transcripts found in the region. */
    public List<String> getActualTranscripts() {
        // A read-only view, so transcripts added later show through.
        return Collections.unmodifiableList(actualTranscripts);
    }

    /** The given transcripts not found in the region. */
    public List<String> getMissingTranscripts() {
        List<String> result = new ArrayList<>(transcripts);
        // removeAll drops every occurrence, so a transcript requested twice and found once is not
        // missing. The requested order is kept.
        result.removeAll(actualTranscripts);
        return result;
    }

    public void addExons(List<ChromosomeRegion> found) {
        // Appends without removing repeats.
        exons.addAll(found);
    }

    public List<ChromosomeRegion> getExons() {
        return Collections.unmodifiableList(exons);
    }

    /** Found, with a region, and not a duplicate: it can go into a panel. */
    public boolean isValid() {
        // A duplicate is never valid, even when it was found with a region.
        return searchValid && region != null && !duplicate;
    }
}
