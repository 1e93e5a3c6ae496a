package bd.dbentities.io.iae.gson;

/**
 * A Mutation Assessor prediction for the variant on one protein: score, rank score,
 * prediction ("H" high, "M" medium, "L" low, "N" neutral), UniProt id and protein variant
 * (e.g. "R175H"). One can also stand for the prediction a transcript carries, which is then its
 * associated transcript (not part of the JSON).
 */
public class BDIMutAssessor {

    private Double score;
    private Double rankscore;
    private String prediction;
    private String uniprotId;
    private String variant;
    /**
     * Being transient, Gson neither writes nor reads this field.
     */
    private transient IAETranscript associatedTranscript;

    /**
     * Used by Gson; all fields start as null.
     */
    public BDIMutAssessor() {
    }

    /** The prediction the transcript carries. */
    public BDIMutAssessor(IAETranscript transcript) {
        // Only the score and prediction come from the transcript. The rank score, UniProt id and
        // protein variant stay null.
        this.score = transcript.getMutationAssessorScore();
        this.prediction = transcript.getMutationAssessorPrediction();
        this.associatedTranscript = transcript;
    }

    public Double getScore() {
        return score;
    }

    public Double getRankscore() {
        return rankscore;
    }

    public String getPrediction() {
        return prediction;
    }

    public String getUniprotId() {
        return uniprotId;
    }

    public String getVariant() {
        return variant;
    }

    /** The transcript the prediction was taken from, null for a variant-level prediction. */
    public IAETranscript getAssociatedTranscript() {
        return associatedTranscript;
    }
}
