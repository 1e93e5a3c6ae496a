package bd.dbentities.io.iae.gson;

/**
 * MetaSVM in-silico prediction of the variant (dbNSFP ensemble score by support vector
 * machine): the score and the prediction ("D" damaging, "T" tolerated).
 */
public class BDIMetaSVM {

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
