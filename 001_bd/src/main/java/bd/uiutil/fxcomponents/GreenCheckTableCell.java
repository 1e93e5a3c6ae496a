/*
 * Renders a Boolean table column as a small green check for true and a blank for false, with all
 * cells sharing one lazily loaded image.
 */
package bd.uiutil.fxcomponents;

import bd.uiutil.UIResources;

import javafx.geometry.Pos;
import javafx.scene.control.TableCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public class GreenCheckTableCell<T> extends TableCell<T, Boolean> {

    private static Image checkImage = null;

    @Override
    protected void updateItem(Boolean flag, boolean empty) {
        super.updateItem(flag, empty);
        // Text is always cleared because the cell shows only a graphic.
        setText(null);
        if (!empty && flag != null) {
            ImageView imageView;
            if (flag) {
                imageView = new ImageView(getCheckImage());
            } else {
                // An empty image view keeps false rows laid out like true ones.
                imageView = new ImageView();
            }
            imageView.setTranslateY(5d);
            setGraphic(imageView);
            setAlignment(Pos.TOP_CENTER);
        } else {
            setGraphic(null);
        }
    }

    private Image getCheckImage() {
        if (checkImage == null) {
            // Loaded once at 10 by 10, with aspect ratio preservation and smoothing both turned
            // off.
            checkImage = new Image(UIResources.getResourceUrl("greencheck.png").toString(), 10d, 10d, false, false);
        }
        return checkImage;
    }

}
