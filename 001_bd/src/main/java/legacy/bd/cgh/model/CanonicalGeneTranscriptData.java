package legacy.bd.cgh.model;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The canonical transcripts of each gene of an organism build (transcript names without version,
 * e.g. NM_000546).
 */
public class CanonicalGeneTranscriptData {
    private final Map<String, List<String>> byGene;

    public CanonicalGeneTranscriptData(Map<String, List<String>> byGene) {
        // The map is stored as given.
        this.byGene = byGene;
    }

    /** The canonical transcripts of the gene, empty when it has none. */
    public List<String> lookup(String geneName) {
        List<String> l = byGene.get(geneName);
        // A gene without an entry gets Collections.emptyList(), which cannot be added to.
        return l != null ? l : Collections.emptyList();
    }
}
