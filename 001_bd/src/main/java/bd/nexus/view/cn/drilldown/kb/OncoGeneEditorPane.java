/*
 * Gene table editor for oncology submissions, with name, flag and note columns. The flag column's
 * header shows two filled arrow buttons as a legend. Each row's FlagCell shows outline or filled
 * arrows that mirror the row's oncogene and tumor-suppressor flags, and it toggles those flags on
 * click when editing is allowed. Arrows are Path shapes: blue pointing up for oncogene, red
 * pointing down for tumor suppressor.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.kb.domain.OncoGeneInfo;

import java.util.Collections;
import java.util.List;

import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.geometry.Insets;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;

import legacy.bd.cgh.model.OrganismInfo;

public class OncoGeneEditorPane extends AbstractGeneEditorPane<OncoGeneInfo> {

    public OncoGeneEditorPane(boolean canEdit, OrganismInfo organism) {
        this(Collections.emptyList(), canEdit, organism);
    }

    private OncoGeneEditorPane(List<OncoGeneInfo> initialValues, boolean canEdit, OrganismInfo organism) {
        super(initialValues, canEdit, organism);
    }

    @Override
    public void addColumns(TableView<OncoGeneInfo> table, boolean canEditName, boolean canEditNote) {
        // The flag column's editability follows canEditNote, not canEditName.
        TableColumn<OncoGeneInfo, OncoGeneInfo> flagCol = makeFlagCol(canEditNote);
        flagCol.setMinWidth(43);
        flagCol.setMaxWidth(43);

        TableColumn<OncoGeneInfo, OncoGeneInfo> nameCol = makeNameCol();
        nameCol.setMinWidth(150);
        nameCol.setMaxWidth(150);

        TableColumn<OncoGeneInfo, OncoGeneInfo> noteCol = makeNoteCol(canEditName, canEditNote);

        // The flag and name columns are fixed at 43 and 150 pixels, so the note column's preferred
        // width is the table width left over. For a 600-pixel table that is 600 - 193 = 407.
        DoubleBinding usedWidth = flagCol.widthProperty().add(nameCol.widthProperty());
        noteCol.prefWidthProperty().bind(table.widthProperty().subtract(usedWidth));

        table.getColumns().setAll(nameCol, flagCol, noteCol);
        addComparator(table, nameCol);
    }

    private TableColumn<OncoGeneInfo, OncoGeneInfo> makeFlagCol(boolean canEdit) {
        TableColumn<OncoGeneInfo, OncoGeneInfo> flagCol = new TableColumn<>();
        // Each cell receives the whole row item rather than one property, because FlagCell reads
        // and sets both flags.
        flagCol.setCellValueFactory((TableColumn.CellDataFeatures<OncoGeneInfo, OncoGeneInfo> cellData) ->
                new ReadOnlyObjectWrapper<>(cellData.getValue()));
        flagCol.setCellFactory(column -> new FlagCell(canEdit));
        flagCol.setSortable(false);

        // These header buttons use filled arrows and have no action, so they act only as a legend
        // with tooltips.
        Button oncoGeneButton = makeFlagButton(makeOncoGeneArrow(true));
        Button tumorSuppressorButton = makeFlagButton(makeTumorSuppressorArrow(true));
        oncoGeneButton.setTooltip(new Tooltip("Oncogene"));
        tumorSuppressorButton.setTooltip(new Tooltip("Tumor Suppressor"));
        flagCol.setGraphic(makeFlagGraphic(oncoGeneButton, tumorSuppressorButton));
        return flagCol;
    }

    @Override
    public OncoGeneInfo makeRowItem(String name, String note) {
        return OncoGeneInfo.oncoGeneInfoBuilder()
                .name(name)
                .note(note)
                .build();
    }

    /**
     * Blue and rotated to point up; filled switches between a solid arrow and a light-gray
     * outline.
     */
    public static Arrow makeOncoGeneArrow(boolean filled) {
        Arrow arrow = new Arrow(true, Color.BLUE);
        arrow.setFilled(filled);
        return arrow;
    }

    /**
     * Red, and keeps the path's downward orientation.
     */
    public static Arrow makeTumorSuppressorArrow(boolean filled) {
        Arrow arrow = new Arrow(false, Color.RED);
        arrow.setFilled(filled);
        return arrow;
    }

    private Button makeFlagButton(Arrow arrow) {
        Button button = new Button();
        button.getStyleClass().add("gene-flag-button");
        button.setGraphic(arrow);
        return button;
    }

    private HBox makeFlagGraphic(Button oncoGeneButton, Button tumorSuppressorButton) {
        HBox hbox = new HBox(4, oncoGeneButton, tumorSuppressorButton);
        hbox.setPadding(new Insets(0, 0, 0, 1));
        return hbox;
    }

    /**
     * The table reuses each cell across rows. Its arrows and buttons are built once per cell and
     * only refilled in updateItem.
     */
    private class FlagCell extends TableCell<OncoGeneInfo, OncoGeneInfo> {

        Arrow oncoGeneArrow;
        Arrow tumorSuppressorArrow;
        HBox graphic;
        boolean canEdit;

        private FlagCell(boolean canEdit) {
            this.canEdit = canEdit;
            oncoGeneArrow = makeOncoGeneArrow(false);
            tumorSuppressorArrow = makeTumorSuppressorArrow(false);
            Button oncoGeneButton = makeFlagButton(oncoGeneArrow);
            Button tumorSuppressorButton = makeFlagButton(tumorSuppressorArrow);
            // Each handler acts on getItem(), the row shown at click time, and flips the item's
            // flag and the arrow fill together so model and display stay in step. Read-only cells
            // get no handlers and no hand cursor.
            if (canEdit) {
                oncoGeneButton.setOnAction(event -> {
                    boolean newValue = !getItem().isOncoGene();
                    getItem().setOncoGene(newValue);
                    oncoGeneArrow.setFilled(newValue);
                });
                tumorSuppressorButton.setOnAction(event -> {
                    boolean newValue = !getItem().isTumorSuppressor();
                    getItem().setTumorSuppressor(newValue);
                    tumorSuppressorArrow.setFilled(newValue);
                });

                oncoGeneButton.setOnMouseEntered(me -> oncoGeneButton.setCursor(Cursor.HAND));
                tumorSuppressorButton.setOnMouseEntered(me -> tumorSuppressorButton.setCursor(Cursor.HAND));
            }
            graphic = makeFlagGraphic(oncoGeneButton, tumorSuppressorButton);
        }

        @Override
        public void updateItem(OncoGeneInfo item, boolean empty) {
            super.updateItem(item, empty);
            // Text and graphic are cleared first, so an empty or null row shows nothing left over
            // from a previous item.
            setText(null);
            setGraphic(null);

            if (item != null) {
                // Fill is reset from the item on every update because a reused cell may still show
                // the previous row's state.
                oncoGeneArrow.setFilled(item.isOncoGene());
                tumorSuppressorArrow.setFilled(item.isTumorSuppressor());

                setGraphic(graphic);
            }
        }
    }

    public static class Arrow extends Path {
        Color color;

        Arrow(boolean up, Color color) {
            this.color = color;

            // With JavaFX's y axis growing downward, this outline forms a 6-wide shaft from y 0 to
            // 9 and a 12-wide head ending at the tip (0, 15), so it points down. A 180-degree
            // rotation makes it point up.
            getElements().addAll(new MoveTo(-3, 0),
                    new LineTo(3, 0),
                    new LineTo(3, 9),
                    new LineTo(6, 9),
                    new LineTo(0, 15),
                    new LineTo(-6, 9),
                    new LineTo(-3, 9),
                    new LineTo(-3, 0),
                    new LineTo(-3, 0)
            );

            if (up) {
                setRotate(180);
            }
        }

        /**
         * Filled uses the arrow's color for both fill and outline. Unfilled drops the fill and
         * draws a light-gray outline.
         */
        void setFilled(boolean fill) {
            setFill(fill ? color : null);
            setStroke(fill ? color : Color.LIGHTGRAY);
        }
    }
}
