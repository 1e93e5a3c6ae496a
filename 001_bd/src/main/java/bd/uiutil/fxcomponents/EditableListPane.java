/*
 * Shows a titled list of strings in a vertical box. When editable, the header carries an add
 * button whose action the caller supplies, and each cell carries a remove button. The contents can
 * be replaced by handing over a list, by copying elements, or through onSubmit. onSubmit replaces
 * the elements in place, so other holders of the same list see the change.
 */
package bd.uiutil.fxcomponents;

import bd.nexus.view.cn.drilldown.ResultSubmitter;
import bd.uiutil.UIResources;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class EditableListPane extends VBox implements ResultSubmitter<Collection<String>> {

    private final ListView<String> table = new ListView<>();
    private final Button addButton = new Button();

    public EditableListPane(String name, boolean canEdit) {
        this(Collections.emptyList(), name, canEdit);
    }

    public EditableListPane(List<String> initialValues, String name, boolean canEdit) {
        table.setItems(FXCollections.observableArrayList(initialValues));
        initComponents(name, canEdit);
    }

    /**
     * Uses the given list itself, so later changes to it show in the view; setElements copies
     * instead.
     */
    public void setItems(ObservableList<String> items) {
        table.setItems(items);
    }

    /**
     * Returns the live items list, so changes made to it alter the view.
     */
    public List<String> getElements() {
        return table.getItems();
    }

    public void setElements(List<String> newElements) {
        table.setItems(FXCollections.observableArrayList(newElements));
    }

    public void setAddAction(EventHandler<ActionEvent> action) {
        addButton.setOnAction(action);
    }

    private void initComponents(String name, boolean canEdit) {
        table.setFocusTraversable(false);
        // Passing canEdit to every cell decides whether each row gets a remove button.
        table.setCellFactory(listView -> new ListEditorCell(canEdit));

        Label label = new Label(name);
        label.setPadding(new Insets(5, 0, 2, 0));
        if (canEdit) {
            addButton.getStyleClass().add("add-remove-button");
            addButton.setGraphic(new ImageView(UIResources.getResourceUrl("plus.png").toString()));
            HBox addPane = new HBox();
            // Negative infinity is the JavaFX marker for using the preferred size as the minimum,
            // so the label is not shrunk when the add button takes space.
            label.setMinWidth(Double.NEGATIVE_INFINITY);
            // The empty flow pane takes all spare width and pushes the add button to the right
            // edge.
            FlowPane expander = new FlowPane();
            HBox.setHgrow(expander, Priority.ALWAYS);
            addPane.getChildren().addAll(label, expander, addButton);
            getChildren().add(addPane);
        } else {
            getChildren().add(label);
        }
        VBox.setVgrow(table, Priority.ALWAYS);
        getChildren().add(table);
    }

    @Override
    public void onSubmit(Collection<String> selection) {
        // setAll keeps the current list object and swaps its elements; runLater defers the change
        // to the JavaFX application thread.
        Platform.runLater(() -> table.getItems().setAll(selection));
    }

    private static class ListEditorCell extends ListCell<String> {

        HBox hbox = new HBox();
        Labeled label;
        Pane pane = new Pane();
        Button button = new Button();

        private ListEditorCell(boolean canRemoveItems) {
            label = new Label();
            this.getStyleClass().add("bordered-list-cell");
            if (canRemoveItems) {
                hbox.getChildren().addAll(label, pane, button);
                HBox.setHgrow(pane, Priority.ALWAYS);
                label.setAlignment(Pos.CENTER_LEFT);
                label.setPadding(new Insets(4, 0, 0, 0));
                button.setOnAction(event -> {
                    // remove(Object) deletes the first equal string, so with duplicate entries the
                    // earliest copy goes, not necessarily the clicked row.
                    getListView().getItems().remove(getItem());
                });
                button.getStyleClass().add("remove-button");
                button.setGraphic(new ImageView(UIResources.getResourceUrl("close.png").toString()));
            } else {
                hbox.getChildren().add(label);
            }
        }

        @Override
        protected void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            if (item != null && !empty) {
                label.setText(item);
                // The text lives in the label inside the box, so only the graphic is set.
                setGraphic(hbox);
            } else {
                // Cells are reused, so an empty cell must drop any graphic left from an earlier
                // item.
                setText(null);
                setGraphic(null);
            }
        }
    }
}
