/*
 * Holds shared captions and a helper that builds a field caption marked as required with a red
 * star.
 */
package bd.nexus.view.cn.drilldown.kb;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Paint;
import javafx.scene.text.Font;

class ViewUtil {

    static final String REGION = "Region";
    static final String EVENT = "Event";

    /**
     * The name and star sit 2 pixels apart and centred vertically; hovering over the name shows
     * Required in 12-point text.
     */
    static HBox createRequiredLabel(String name) {
        Label nameLabel = new Label(name);
        Tooltip tooltip = new Tooltip("Required");
        tooltip.setFont(new Font(12));
        nameLabel.setTooltip(tooltip);
        Label starLabel = new Label("*");
        starLabel.setTextFill(Paint.valueOf("red"));
        HBox labelBox = new HBox(2, nameLabel, starLabel);
        labelBox.setAlignment(Pos.CENTER_LEFT);
        return labelBox;
    }

}
