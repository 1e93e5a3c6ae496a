package bd.nexus.admin.panels;

import java.util.Collections;

/**
 * A panel row for a gene of the mitochondrial genome, which the review does not analyze: it never
 * gets a region.
 */
public class MitoLoadedGenePanelRow extends LoadedGenePanelRow {

    public MitoLoadedGenePanelRow(String symbol) {
        // No transcripts, a threshold of 0 and never a region.
        super(symbol, Collections.emptyList(), 0d);
    }
}
