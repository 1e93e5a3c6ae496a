/*
 * Draws a half-circle gauge filled with a red-to-green gradient and a needle running from the
 * arc's center. setScore maps the score through transformScore to a fraction in 0..1 and moves the
 * needle tip to that point on the arc. Subclasses override transformScore, arcLabels and
 * centerOffset to change the scale, the tick labels and the inner cut-out offset.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

import java.awt.geom.Point2D;
import java.util.Arrays;
import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.Group;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Stop;
import javafx.scene.shape.Arc;
import javafx.scene.shape.Line;
import javafx.scene.shape.Path;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

class SimilarityGraphic extends HBox {
    private static double ARC_RADIUS = 50.0;

    /**
     * The needle has zero length until setScore is called.
     */
    private Line arrow = new Line(0.0, 0.0, 0.0, 0.0);

    SimilarityGraphic() {
        createView();
    }

    void setScore(double score) {
        Point2D.Double point = getEndPoint(transformScore(score), ARC_RADIUS);
        arrow.setEndX(point.getX());
        arrow.setEndY(point.getY());
    }

    private void createView() {

        setPadding(new Insets(0, 0, 0, 8));
        setMaxWidth(Double.NEGATIVE_INFINITY);
        arrow.setStrokeWidth(2);

        // create linear gradient from red to green
        Stop[] stops = {
                new Stop(0, Color.RED),
                new Stop(.3, Color.ORANGE),
                new Stop(.5, Color.YELLOW),
                new Stop(1, Color.GREEN),
        };
        // Proportional coordinates spread the gradient horizontally across the arc's bounds.
        LinearGradient gradient = new LinearGradient(0, 0, 1, 0, true, CycleMethod.NO_CYCLE, stops);

        // create colored arc
        Arc outerArc = new Arc(0, 0, ARC_RADIUS, ARC_RADIUS, 0, 180);
        outerArc.setFill(gradient);
        // Subtracting an inner arc of radius 37 leaves a 13 px colored band, shifted by
        // centerOffset.
        Arc innerArc = new Arc(centerOffset(), 1, ARC_RADIUS - 13, ARC_RADIUS - 13, 0, 180);
        outerArc.setClip(Path.subtract(outerArc, innerArc));

        Group arcGraphic = new Group(outerArc, arrow);

        // add labels
        arcGraphic.getChildren().addAll(arcLabels());

        getChildren().add(arcGraphic);

    }

    Text makeArcLabel(double angle) {
        String label;
        // Whole numbers print without decimals: 1.0 gives "1", while 0.5 stays "0.5".
        if(Math.round(angle) == angle)
            label = String.valueOf(Math.round(angle));
        else
            label = String.valueOf(angle);
        double fraction = transformScore(angle);
        // Labels sit just outside the arc, at radius 54.
        Point2D.Double point = getEndPoint(fraction, ARC_RADIUS + 4);
        // Labels on the left shift further left by their text length; for example, fraction 0 with
        // "0" shifts 6 px, and fraction 1 shifts none.
        double xOffset = (1 - fraction) * 6 * label.length();
        Text text = new Text(point.getX() - xOffset, point.getY(), label);
        text.setFont(new Font(12));
        return text;
    }

    private Point2D.Double getEndPoint(double fraction, double radius) {
        // The angle runs from 180° at fraction 0 to 0° at fraction 1, so 0 gives (-r, 0), 0.5
        // gives (0, -r) and 1 gives (r, 0); y is negated because screen y grows downward.
        double x = Math.cos(Math.toRadians(180 * (1 - fraction))) * radius;
        double y = -Math.sin(Math.toRadians(180 * (1 - fraction))) * radius;
        return new Point2D.Double(x, y);
    }

    double centerOffset() {
        return 0;
    }

    List<Text> arcLabels() {
        return Arrays.asList(makeArcLabel(0.), makeArcLabel(.5), makeArcLabel(1.));
    }

    double transformScore(double x) {
        return x;
    }


}
