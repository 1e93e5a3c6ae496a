/*
 * Builds one titled table for a section: a grid with six fixed columns, a header row, and one row
 * per evidence category config in list order. Editable configs get an EditableEvidenceCategoryView
 * that is also recorded by row label for callers; other configs get a HeaderEvidenceCategoryView
 * that fills the same cells but is not recorded. Rows alternate between even and odd style
 * classes.
 */
package bd.nexus.view.cn.drilldown.variantdetails.acmg;

import bd.nexus.acmg.EvidenceCategoryConfig;
import bd.nexus.acmg.SectionConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

/**
 * Represents the UI for an ACMG table which is a grid pane containing all of the Evidence Categories
 */
class SectionView extends VBox {
    private static final String[] COLUMN_HEADERS = {
            "Select",
            "Evidence",
            "Suggested Points",
            "Max Score",
            "Points",
            "Notes"};

    /**
     * Each value serves both as the column's minimum pixel width and as its percent width, and
     * column i lines up with header i, so this array and COLUMN_HEADERS must keep the same length
     * and order.
     */
    private static final int[] COLUMN_WIDTHS = {
            80,
            300,
            150,
            95,
            60,
            200};

    private final SectionConfig sectionConfig;
    /**
     * Holds only editable rows, keyed by row label; a repeated label keeps the view of the last
     * row with that label.
     */
    private final Map<String, EditableEvidenceCategoryView> views = new HashMap<>();

    SectionView(SectionConfig sectionConfig) {
        this.sectionConfig = sectionConfig;
        populate();
    }

    private void populate() {
        setSpacing(5);
        setAlignment(Pos.CENTER);
        getChildren().add(makeTitle());
        getChildren().add(makeSectionTable());
    }

    private Label makeTitle() {
        Label title = new Label(sectionConfig.getTitle());
        title.getStyleClass().add("acmg-section-title");
        return title;
    }

    private GridPane makeSectionTable() {
        GridPane table = new GridPane();
        table.setBackground(null);
        table.setHgap(0);

        Arrays.stream(COLUMN_WIDTHS).forEach(width -> {
            ColumnConstraints c = new ColumnConstraints();
            c.setPercentWidth(width);
            c.setMinWidth(width);
            table.getColumnConstraints().add(c);
        });
        addHeaderRow(table);
        addTableRows(table);
        return table;
    }

    /**
     * Headers occupy grid row 0, which is why category rows are placed one row lower.
     */
    private void addHeaderRow(GridPane table) {
        for (int i = 0; i < COLUMN_HEADERS.length; i++) {
            Label headerLabel = new Label(COLUMN_HEADERS[i]);
            headerLabel.getStyleClass().add("acmg-header-label");
            table.add(headerLabel, i, 0);
        }
    }

    private void addTableRows(GridPane table) {
        // Row index i drives both the grid row (i + 1, below the header) and the striping, so the
        // first category row gets the even style.
        for (int i = 0; i < sectionConfig.getEvidenceCategoryConfigs().size(); i++) {
            EvidenceCategoryConfig rowConfig = sectionConfig.getEvidenceCategoryConfigs().get(i);
            EvidenceCategoryView view;
            if (rowConfig.isEditable()) {
                EditableEvidenceCategoryView editableView = new EditableEvidenceCategoryView(rowConfig);
                views.put(rowConfig.getRowLabel(), editableView);
                view = editableView;
            } else {
                view = new HeaderEvidenceCategoryView(rowConfig);
            }

            // Every view, editable or not, supplies all six cells, one per column in header order.
            table.add(setCellStyle(view.getSelection(), i), 0, i + 1);
            table.add(setCellStyle(view.getEvidence(), i), 1, i + 1);
            table.add(setCellStyle(view.getSuggestedPoints(), i), 2, i + 1);
            table.add(setCellStyle(view.getMaxScoreLabel(), i), 3, i + 1);
            table.add(setCellStyle(view.getScoreField(), i), 4, i + 1);
            table.add(setCellStyle(view.getNotesField(), i), 5, i + 1);
        }
    }

    /**
     * @return a map from ACMG evidence category id to an {@link EditableEvidenceCategoryView} for
     * field keyed by their evidence id
     */
    Map<String, EditableEvidenceCategoryView> getEvidenceCategoryViewsById() {
        return views;
    }

    /**
     * Zero-based rows 0 and 2 get the even class and row 1 the odd one; the node is returned so it
     * can be passed straight into GridPane.add.
     */
    private Node setCellStyle(Node node, int row) {
        node.getStyleClass().add(row % 2 == 0 ? "acmg-table-cell-even" : "acmg-table-cell-odd");
        return node;
    }
}
