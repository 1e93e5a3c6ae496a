package bd.dbentities.io.iae.gson;

import java.util.ArrayList;
import java.util.List;

/**
 * The transcripts the variant touches ("transcripts"), from RefSeq ("refSeq") and Ensembl
 * ("ensembl").
 */
public class IAETranscripts {

    /**
     * Field names are the JSON keys "refSeq" and "ensembl".
     */
    private List<IAETranscript> refSeq;
    private List<IAETranscript> ensembl;

    /** The RefSeq transcripts; empty when there are none. */
    public List<IAETranscript> getRefSeq() {
        // Creates and keeps the list, so additions through this getter stay with the object.
        if (refSeq == null) {
            refSeq = new ArrayList<>();
        }
        return refSeq;
    }

    /** The Ensembl transcripts; empty when there are none. */
    public List<IAETranscript> getEnsembl() {
        if (ensembl == null) {
            ensembl = new ArrayList<>();
        }
        return ensembl;
    }
}
