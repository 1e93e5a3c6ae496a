/*
 * Holds one transcript-level annotation that Gson fills from the JSON members named like the
 * private fields, and exposes them through getters and presence checks. Presence checks on text
 * fields treat both null and the empty string as absent, while checks on scores and flags test
 * only for null. The FATHMM and Mutation Assessor values also have setters, so they can be filled
 * or replaced after reading.
 */
package bd.dbentities.io.iae.gson;

import java.util.ArrayList;
import java.util.List;

/**
 * The variant's effect on one transcript (an entry of "transcripts" → "refSeq" or "ensembl"),
 * with the transcript-level predictions (SIFT, PolyPhen, FATHMM, Mutation Assessor).
 */
public class IAETranscript {

    /** Stands for "no transcript"; callers compare with it by identity. */
    public static final IAETranscript EMPTY = new IAETranscript();

    /**
     * Versioned id as read; getTranscriptWithoutVer and toString both derive from it.
     */
    private String transcript;
    private String bioType;
    private String aminoAcids;
    private String cDnaPos;
    private String codons;
    private String cdsPos;
    private String exons;
    private String introns;
    private String geneId;
    private String hgnc;
    private List<String> consequence;
    private String hgvsc;
    private String hgvsp;
    /**
     * Boxed so that a member absent from the JSON stays null, which hasIsCanonical tells apart
     * from false.
     */
    private Boolean isCanonical;
    private Double polyPhenScore;
    private String polyPhenPrediction;
    private String proteinId;
    private String proteinPos;
    private Double siftScore;
    private String siftPrediction;
    private Double fathmmScore;
    private String fathmmPrediction;
    private Double mutationAssessorScore;
    private String mutationAssessorPrediction;

    /**
     * Shared test for the text has-methods: null and "" both count as not given.
     */
    private static boolean present(String s) {
        return s != null && !s.isEmpty();
    }

    /** The transcript id with its version, e.g. "NM_000059.3". */
    public String getTranscript() {
        return transcript;
    }

    /** The transcript id without its version suffix: "ENST00000123456.1" gives "ENST00000123456". */
    public String getTranscriptWithoutVer() {
        if (transcript == null) {
            return null;
        }
        // lastIndexOf strips only the final suffix, so "A.B.2" gives "A.B".
        int dot = transcript.lastIndexOf('.');
        // A dot at index 0 or no dot leaves the id whole, so ".3" and "NM_000059" come back
        // unchanged.
        return dot > 0 ? transcript.substring(0, dot) : transcript;
    }

    public String getAminoAcids() {
        return aminoAcids;
    }

    public String getCDnaPos() {
        return cDnaPos;
    }

    public String getCodons() {
        return codons;
    }

    public String getCdsPos() {
        return cdsPos;
    }

    public String getExons() {
        return exons;
    }

    /** The gene symbol. */
    public String getHgnc() {
        return hgnc;
    }

    public boolean hasHgnc() {
        return present(hgnc);
    }

    /** The consequence terms (Sequence Ontology); empty when none were given. */
    public List<String> getConsequence() {
        // The new list is stored, not just returned, so later calls give the same instance and
        // anything added to it stays.
        if (consequence == null) {
            consequence = new ArrayList<>();
        }
        return consequence;
    }

    public boolean hasConsequence() {
        // Reads the field directly so no list is created; an empty list counts as no consequence,
        // even after getConsequence has created one.
        return consequence != null && !consequence.isEmpty();
    }

    public String getHgvsc() {
        return hgvsc;
    }

    public boolean hasHgvsc() {
        return present(hgvsc);
    }

    public String getHgvsp() {
        return hgvsp;
    }

    public Boolean getIsCanonical() {
        return isCanonical;
    }

    public boolean hasIsCanonical() {
        return isCanonical != null;
    }

    public Double getPolyPhenScore() {
        return polyPhenScore;
    }

    public boolean hasPolyPhenScore() {
        return polyPhenScore != null;
    }

    public String getPolyPhenPrediction() {
        return polyPhenPrediction;
    }

    public boolean hasPolyPhenPrediction() {
        return present(polyPhenPrediction);
    }

    public String getProteinId() {
        return proteinId;
    }

    public boolean hasProteinId() {
        return present(proteinId);
    }

    public String getProteinPos() {
        return proteinPos;
    }

    public Double getSiftScore() {
        return siftScore;
    }

    public boolean hasSiftScore() {
        return siftScore != null;
    }

    public String getSiftPrediction() {
        return siftPrediction;
    }

    public boolean hasSiftPrediction() {
        return present(siftPrediction);
    }

    public Double getFathmmScore() {
        return fathmmScore;
    }

    /**
     * Stores the score without validation; hasFathmmScore then reflects whatever was set,
     * including null.
     */
    public void setFathmmScore(Double fathmmScore) {
        this.fathmmScore = fathmmScore;
    }

    public boolean hasFathmmScore() {
        return fathmmScore != null;
    }

    public String getFathmmPrediction() {
        return fathmmPrediction;
    }

    public void setFathmmPrediction(String fathmmPrediction) {
        this.fathmmPrediction = fathmmPrediction;
    }

    public boolean hasFathmmPrediction() {
        return present(fathmmPrediction);
    }

    public Double getMutationAssessorScore() {
        return mutationAssessorScore;
    }

    /**
     * Unlike the other scores there is no has-method for this one, so callers test the getter for
     * null.
     */
    public void setMutationAssessorScore(Double mutationAssessorScore) {
        this.mutationAssessorScore = mutationAssessorScore;
    }

    public String getMutationAssessorPrediction() {
        return mutationAssessorPrediction;
    }

    public void setMutationAssessorPrediction(String mutationAssessorPrediction) {
        this.mutationAssessorPrediction = mutationAssessorPrediction;
    }

    public boolean hasMutationAssessorPrediction() {
        return present(mutationAssessorPrediction);
    }

    @Override
    public String toString() {
        // Gives "" rather than "null" when there is no id, which is the case for EMPTY.
        return transcript == null ? "" : transcript;
    }
}
