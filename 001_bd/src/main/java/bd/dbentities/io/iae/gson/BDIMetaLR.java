package bd.dbentities.io.iae.gson;

/**
 * MetaLR in-silico prediction of the variant (dbNSFP ensemble score by logistic regression):
 * the score and the prediction ("D" damaging, "T" tolerated).
 */
public class BDIMetaLR {

    /**
     * Null when the JSON gives no score.
     */
    private Double score;
    /**
     * Null when the JSON gives no prediction.
     */
    private String prediction;

    public Double getScore() {
        return score;
    }

    public String getPrediction() {
        return prediction;
    }
}
