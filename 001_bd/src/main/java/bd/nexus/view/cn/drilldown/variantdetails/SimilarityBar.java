/*
 * Shows a similarity score as a progress bar followed by a three-decimal text label. Each setScore
 * creates a new bar and replaces the children, so setColor styles only the current bar and must
 * come after setScore. isValid rejects scores that format as zero at three decimals.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

import java.text.DecimalFormat;
import java.text.Format;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

class SimilarityBar extends HBox {
    private static final Format SIMILARITY_FORMATTER = new DecimalFormat("0.000");
    /**
     * The formatted zero that isValid compares against.
     */
    private static final String SIMILARITY_ZERO = SIMILARITY_FORMATTER.format(0.0);

    private final Label scoreLabel = new Label();
    private ProgressBar bar;

    SimilarityBar() {
        setPadding(new Insets(1, 0, 0, 0));
        // NEGATIVE_INFINITY is USE_PREF_SIZE, so the label keeps its preferred width while the bar
        // takes the remaining space.
        scoreLabel.setMinWidth(Double.NEGATIVE_INFINITY);
        scoreLabel.setMaxWidth(Double.NEGATIVE_INFINITY);
    }

    /**
     * ProgressBar expects progress in 0..1; for example, 0.4567 fills 45.67% of the bar and shows
     * "0.457".
     */
    void setScore(double score) {
        createSimilarityGraphic(score);
        getChildren().clear();
        getChildren().add(bar);
        scoreLabel.setText(SIMILARITY_FORMATTER.format(score) );
        getChildren().add(scoreLabel);
    }

    void setColor(String color) {
        bar.setStyle("-fx-accent: " + color);
    }

    private void createSimilarityGraphic(double score) {
        bar = new ProgressBar(score);
        bar.getStyleClass().add("progress-bar");

        HBox.setHgrow(bar, Priority.ALWAYS);
    }

    static boolean isValid(double similarity) {
        // For example, 0.0004 formats as "0.000" and is invalid, while 0.0012 formats as "0.001"
        // and is valid.
        return !SIMILARITY_FORMATTER.format(similarity).equals(SIMILARITY_ZERO);
    }

}
