/*
 * Shows OncoPubMedInfo rows in a three-column table: a name column, a column of flag toggles, and
 * a note column that takes whatever width the other two leave. Each flag button reads its flag
 * through a getter and, when its cell is editable, flips it through a setter and repaints itself.
 * The column header holds its own set of the same buttons with tooltips and no action, so it works
 * as a legend. Each FlagCell builds a private set that is refreshed from the row item in
 * updateItem, and makeFlagGraphic lays out both sets in the same equal-width grid so header and
 * rows line up.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.kb.domain.OncoPubMedInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.geometry.Insets;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Control;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.RowConstraints;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;

/**
 * Table in which OncoPubMedInfo objects can be viewed and edited, with a column
 * of toggle buttons for the diagnostic, therapeutic and prognosis flags.
 */
public class OncoPubMedInfoEditorPane extends AbstractPubMedInfoEditorPane<OncoPubMedInfo> {

    /**
     * Starts with no rows; items are supplied later through setItems, as OncologyKbDetailedForm
     * does.
     */
    public OncoPubMedInfoEditorPane(boolean editable, Control headerComponent) {
        this(Collections.emptyList(), editable, headerComponent);
    }

    private OncoPubMedInfoEditorPane(List<OncoPubMedInfo> initialValues, boolean editable, Control headerComponent) {
        super(initialValues, editable, headerComponent);
    }

    /**
     * The flag column's editability follows canEditNote, and the note column receives both flags.
     */
    @Override
    protected void addColumns(TableView<OncoPubMedInfo> table, boolean canEditName, boolean canEditNote) {
        TableColumn<OncoPubMedInfo, OncoPubMedInfo> nameCol = makeNameCol();
        nameCol.setMinWidth(130);

        TableColumn<OncoPubMedInfo, OncoPubMedInfo> flagCol = makeFlagCol(canEditNote);
        flagCol.setMinWidth(100);

        TableColumn<OncoPubMedInfo, OncoPubMedInfo> noteCol = makeNoteCol(canEditName, canEditNote);

        // The note column's preferred width is the table width minus the name and flag widths,
        // kept live by the binding; for example, an 800-pixel table with a 130-pixel name column
        // and a 100-pixel flag column gives a 570-pixel note column.
        DoubleBinding usedWidth = flagCol.widthProperty().add(nameCol.widthProperty());
        noteCol.prefWidthProperty().bind(table.widthProperty().subtract(usedWidth));
        table.getColumns().setAll(Arrays.asList(nameCol, flagCol, noteCol));
        // Sorting is registered on the name column only; makeFlagCol makes the flag column
        // unsortable.
        addComparator(table, nameCol);
    }

    @Override
    public OncoPubMedInfo makeRowItem(Integer id, String note) {
        return OncoPubMedInfo.oncoPubMedInfoBuilder()
                .id(id)
                .note(note)
                .build();
    }

    protected TableColumn<OncoPubMedInfo, OncoPubMedInfo> makeFlagCol(boolean canEdit) {
        TableColumn<OncoPubMedInfo, OncoPubMedInfo> flagCol = new TableColumn<>();
        // The cell value is the whole row item, so each FlagCell receives the OncoPubMedInfo
        // itself and can read and write all four flags.
        flagCol.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<>(cellData.getValue()));
        flagCol.setCellFactory(column -> new FlagCell(canEdit));
        flagCol.setSortable(false);
        // The header gets a separate set of buttons from any cell. They show tooltips but never
        // get an action, and they stay filled because the constructor fills them.
        List<FlagButton> flagButtons = makeFlagButtons();
        flagButtons.forEach(FlagButton::showTooltip);
        flagCol.setGraphic(makeFlagGraphic(flagButtons));
        return flagCol;
    }

    /**
     * Lays out the given flag buttons in a single row of equal-width columns.
     *
     * @param flagButtons the buttons to place
     * @return the grid holding the buttons
     */
    private Node makeFlagGraphic(List<FlagButton> flagButtons) {
        GridPane gridPane = new GridPane();
        RowConstraints rc = new RowConstraints();
        rc.setPercentHeight(100);
        gridPane.getRowConstraints().add(rc);
        // Each button gets a column of 100 / size percent, so four buttons get 25% each. With an
        // empty list the loop never runs, so nothing is divided by zero.
        for (int columnIndex = 0; columnIndex < flagButtons.size(); columnIndex++) {
            ColumnConstraints cc = new ColumnConstraints();
            cc.setPercentWidth(100.0 / flagButtons.size());
            gridPane.getColumnConstraints().add(cc);
            FlagButton flagButton = flagButtons.get(columnIndex);
            GridPane.setFillWidth(flagButton, true);
            GridPane.setFillHeight(flagButton, true);
            gridPane.add(flagButton, columnIndex, 0);

        }
        return gridPane;
    }

    /**
     * The list order fixes the column order D, T, P+, P-. Both the header and every cell call
     * this, so their buttons line up.
     */
    private List<FlagButton> makeFlagButtons() {
        ArrayList<FlagButton> flagButtons = new ArrayList<>();
        flagButtons.add(new FlagButton("D", Color.BLUE, "Diagnostic",
                OncoPubMedInfo::isDiagnostic, OncoPubMedInfo::setDiagnostic));
        flagButtons.add(new FlagButton("T", Color.BROWN, "Therapeutic",
                OncoPubMedInfo::isTherapeutic, OncoPubMedInfo::setTherapeutic));
        flagButtons.add(new FlagButton("P+", Color.GREEN, "Positive Prognosis",
                OncoPubMedInfo::isHasGoodPrognosticOutcome, OncoPubMedInfo::setHasGoodPrognosticOutcome));
        flagButtons.add(new FlagButton("P-", Color.RED, "Negative Prognosis",
                OncoPubMedInfo::isHasBadPrognosticOutcome, OncoPubMedInfo::setHasBadPrognosticOutcome));
        return flagButtons;
    }

    /**
     * Each cell builds its buttons and grid once and reuses them whenever the TableView hands the
     * cell a different row.
     */
    private class FlagCell extends TableCell<OncoPubMedInfo, OncoPubMedInfo> {
        final List<FlagButton> flagButtons;
        final Node graphic;

        FlagCell(boolean canEdit) {
            this.flagButtons = makeFlagButtons();
            this.graphic = makeFlagGraphic(flagButtons);
            if (canEdit) {
                // Buttons get actions only in editable columns; read-only cells just show the flag
                // state.
                flagButtons.forEach(b -> b.establishAction(this));
            }
        }

        @Override
        public void updateItem(OncoPubMedInfo item, boolean empty) {
            super.updateItem(item, empty);

            // Clearing first means empty or null rows show nothing; the graphic is put back only
            // when there is an item.
            setText(null);
            setGraphic(null);
            if (item != null) {
                // The same buttons may last have shown another row, so every fill is resynced from
                // this item's flags.
                flagButtons.forEach(b -> b.updateItem(item));
                setGraphic(graphic);
            }
        }
    }

    /**
     * One button per flag: the label is filled with its colour when the flag is true and drawn as
     * a light-gray outline when it is false.
     */
    private static class FlagButton extends Button {
        final Text text;
        final Color color;
        final String tooltipText;
        final Function<OncoPubMedInfo, Boolean> getter;
        final BiConsumer<OncoPubMedInfo, Boolean> setter;

        FlagButton(String label, Color color, String tooltipText,
                   Function<OncoPubMedInfo, Boolean> getter, BiConsumer<OncoPubMedInfo, Boolean> setter) {
            this.text = new Text(label);
            this.color = color;
            this.tooltipText = tooltipText;
            this.getter = getter;
            this.setter = setter;
            getStyleClass().add("pubmed-flag-button");
            setGraphic(this.text);
            setPadding(Insets.EMPTY);
            setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
            setFilled(true);
        }

        /**
         * Filled draws the label in the button's colour with no stroke; unfilled removes the fill
         * and strokes in light gray, so the label looks hollow.
         */
        void setFilled(boolean filled) {
            text.setFill(filled ? this.color : null);
            text.setStroke(filled ? null : Color.LIGHTGRAY);
        }

        void showTooltip() {
            setTooltip(new Tooltip(this.tooltipText));
        }

        void updateItem(OncoPubMedInfo item) {
            // The getter's Boolean is unboxed when passed to setFilled, so the flag value must not
            // be null.
            setFilled(getter.apply(item));
        }

        void establishAction(final TableCell<OncoPubMedInfo, OncoPubMedInfo> parentCell) {
            // Without a parent cell or a setter no handler is installed, and the button does
            // nothing when clicked.
            if (parentCell != null && setter != null) {
                setOnAction(event -> {
                    // The item is read from the cell at click time, so a recycled cell toggles
                    // whichever row it currently shows.
                    OncoPubMedInfo item = parentCell.getItem();
                    // The button flips the stored value and repaints at once rather than waiting
                    // for the cell's updateItem.
                    boolean newValue = !getter.apply(item);
                    setter.accept(item, newValue);
                    setFilled(newValue);
                });
                // The hand cursor is set only on buttons that received an action.
                setOnMouseEntered(e -> setCursor(Cursor.HAND));
            }
        }
    }

}
