package bd.nexus.view.cn.drilldown.variantdetails;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;

/**
 * Custom table cells must extend from TableCell
 */
public class SimilarityGraphicTableCell<S> extends TableCell<S, Double> {
    /**
     * Stored but not read by this class.
     */
    private TableColumn column;

    private SimilarityBar similarityGraphic;

    SimilarityGraphicTableCell(TableColumn column) {
        this.column = column;
        similarityGraphic = new SimilarityBar();
    }

    /**
     * By overriding the updateItem method, we can set the properties of the
     * graphic control based on the value of the table cell
     */
    @Override
    public void updateItem(Double score, boolean empty) {
        super.updateItem(score, empty);
        // Any null score, including empty cells, clears the graphic.
        if (score != null) {
            similarityGraphic.setScore(score);
            setGraphic(similarityGraphic);
        } else {
            // reused cells must not keep showing a previous score
            setGraphic(null);
        }
    }
}
