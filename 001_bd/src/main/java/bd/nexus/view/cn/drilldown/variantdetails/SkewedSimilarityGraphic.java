package bd.nexus.view.cn.drilldown.variantdetails;

import java.util.Arrays;
import java.util.List;

import javafx.scene.text.Text;

/**
 * Gauge for counts instead of fractions: the arc is compressed so small counts take up most of it.
 */
class SkewedSimilarityGraphic extends SimilarityGraphic {
    @Override
    double centerOffset() {
        return -10.0;
    }

    @Override
    List<Text> arcLabels() {
        return Arrays.asList(makeArcLabel(1.), makeArcLabel(5.), makeArcLabel(10.), makeArcLabel(20.), makeArcLabel(40.));
    }

    @Override
    double transformScore(double x) {
        // A count of 1 maps to 0, so the value counts only others beyond the one being shown.
        double countWithoutSelf = x - 1;
        // logistic curve rescaled so that a count of zero maps to 0 and large counts approach 1
        return 2.0 / (1.0 + Math.exp(-0.098148 * countWithoutSelf)) - 1.0;
    }
}
