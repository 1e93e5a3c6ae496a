/*
 * Provides a reusable JavaFX editor with a header above a multi-select table. The header holds a
 * label and, optionally, add and remove buttons. The table shows a name column and a notes column.
 * Subclasses supply how a row item maps to a display name and to a name-and-note pair, and how new
 * or updated row items are built. Adding and editing both go through the modal EntryDialog. An
 * event filter on its OK button calls processEntry, and a non-null result becomes a row item that
 * is either appended and sorted or written back at the edited index. Removing asks for
 * confirmation, then deletes every selected item.
 */
package bd.uiutil.fxcomponents;

import bd.nexus.NexusMainFrame;
import bd.uiutil.UIResources;

import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Control;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import legacy.bd.ui.BrowserControl;
import legacy.bd.util.Pair;

/**
 * Editable table of Name/Note fields with Add/Delete button.
 * 
 *
 * @param <T>  TableColumn row item type
 * @param <S>  name type
 */
public abstract class NameAndNoteEditorPane<T, S> extends VBox {
    /**
     * The table's item list is what getElements returns and what setItems replaces, so adds and
     * edits always go to whichever list is currently installed.
     */
    private final TableView<T> table = new TableView<>();
    /**
     * The buttons are public, but they are only styled, wired and placed in the header when the
     * constructor's canAdd flag is true.
     */
    public Button plusButton = new Button();
    public Button minusButton = new Button();
    
    /**
     * makeComponents receives the second and third flags as canEditId and canEditName. These
     * decide whether the dialog's name field is enabled and whether each notes cell gets an edit
     * button. The initial values are copied into a new observable list, so later changes to the
     * passed list do not reach the table.
     */
    public NameAndNoteEditorPane(List<T> initialValues, boolean canAdd,
            boolean canEditName, boolean canEditNote, Control labelComponent) {
        super();
        table.setItems(FXCollections.observableArrayList(initialValues));
        makeComponents(canAdd, canEditName, canEditNote, labelComponent);
    }
    
    public void setItems(ObservableList<T> value) { table.setItems(value); }
    public List<T> getElements() { return table.getItems(); }
    /**
     * Only the add button is enabled or disabled here. The remove button keeps following the
     * selection, and the per-row edit buttons are unaffected.
     */
    public void setEditable(boolean value) { plusButton.setDisable(!value);}
    
    /**
     * Returns name displayed in table for given row item.
     * @param item
     * @return 
     */
    protected abstract String getDisplayName(T item);
    
    /**
     * Returns name and note of table row item.
     * 
     * @param item
     * @return 
     */
    protected abstract Pair<S,String> getNameAndNote(T item);
    
    /** Return Name Column Header.*/
    protected abstract String getColumnName();
    
    /**
     * Called after Add button or Edit Note button clicked.
     * 
     * @param table  the TableView
     * @param event  ActionEvent from Add or Edit Notes button
     * @param entryName text of Name field
     * @param index index of table row or -1 for Add button
     * @return The entryName returned by dialog.getName if input is valid, null if not
     */
    protected abstract S processEntry(TableView<T> table, ActionEvent event, 
            String entryName, int index);
    
    /**
     * Handle Cell Property and Alignment of Name Column
     * @param col the TableColumn
     */
    protected abstract void setNameColCellFactory(TableColumn<T,T> col);
    
    /**
     * If not null, hyperlink displayed in table.
     * 
     * @param name the name displayed
     * @return 
     */
    public String getLink(String name) { return null; }
    
    /**
     * This hook has an empty default. addColumns calls it with the name column after the columns
     * are installed, so subclasses can set up sorting there.
     */
    public void addComparator(TableView<T> table, TableColumn<T,T> col) { }
    
    /** For Delete Confirmation message. */
    protected String itemNamePlural() { return "items"; }
    
    private void makeComponents(boolean canAdd, boolean canEditId, 
            boolean canEditName, Control labelComponent) {
        // Multiple selection is needed because the remove button deletes all selected rows at
        // once.
        table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        addColumns(table, canEditId, canEditName);
        
        if (canAdd) {
            plusButton.getStyleClass().add("add-remove-button");
            plusButton.setGraphic(new ImageView(UIResources.getResourceUrl("plus.png").toString()));
            plusButton.setOnAction(event -> {
                // Index -1 marks an add, so initializeDialog builds a new row item instead of
                // updating an existing one.
                EntryDialog dialog = new EntryDialog(canEditId);
                initializeDialog(dialog, table, -1);
                dialog.showAndWait();
            });
            minusButton.getStyleClass().add("add-remove-button");
            minusButton.setGraphic(new ImageView(UIResources.getResourceUrl("minus.png").toString()));
            minusButton.setOnAction((ActionEvent event) -> {
                // At most five names are listed. For example, with eight rows selected the message
                // shows five display names followed by "3 more items".
                final int MAX_ITEMS_TO_LIST = 5;
                StringBuilder builder = new StringBuilder();
                builder.append("Are you sure you want to remove the following ").append(itemNamePlural()).append("?\n");
                table.getSelectionModel().getSelectedItems().stream()
                        .limit(MAX_ITEMS_TO_LIST).forEach(p -> {
                    builder.append(getDisplayName(p));
                    builder.append("\n");
                });
                int totalItems = table.getSelectionModel().getSelectedItems().size();
                if (totalItems > MAX_ITEMS_TO_LIST)
                    builder.append(totalItems - MAX_ITEMS_TO_LIST).append(" more ").append(itemNamePlural());
                Optional<ButtonType> buttonClicked = showConfirmationDialog(builder.toString(), "Warning", true);
                // Rows are removed only on an explicit OK. Cancel or closing the alert leaves the
                // table unchanged.
                if (buttonClicked.isPresent() && buttonClicked.get() == ButtonType.OK)
                    table.getItems().removeAll(table.getSelectionModel().getSelectedItems());
            });
            // The button starts disabled because nothing is selected yet. The listener below
            // re-enables it whenever a selected item exists.
            minusButton.setDisable(true);
            table.getSelectionModel().selectedItemProperty().addListener((obs, oldSelection, newSelection) -> {
                minusButton.setDisable(newSelection == null);
            });
        }
        getChildren().add(makeHeader(labelComponent, canAdd));
        getChildren().add(table);
        // This lets the table take all the vertical space left under the header.
        VBox.setVgrow(table, Priority.ALWAYS);
    }
    
    protected void addColumns(TableView<T> table, boolean canEditId, boolean canEditName) {
        TableColumn<T,T> nameCol = makeNameCol();
        // Name gets 30% and notes 70% of this pane's width, so a 1000 px wide pane gives columns
        // of 300 px and 700 px.
        adjustWidthProperty(nameCol, .3);
        TableColumn<T,T> noteCol = makeNoteCol(canEditId, canEditName);
        adjustWidthProperty(noteCol, .7);
        table.getColumns().setAll(nameCol, noteCol);
        addComparator(table, nameCol);
    }
    
    protected void adjustWidthProperty(TableColumn<T,T> col, double width) {
        // Binding min, pref and max to the same value fixes the width. The user cannot drag the
        // column, and it follows the pane as the window resizes.
        col.prefWidthProperty().bind(widthProperty().multiply(width));
        col.minWidthProperty().bind(widthProperty().multiply(width));
        col.maxWidthProperty().bind(widthProperty().multiply(width));
    }
    
    protected TableColumn<T,T> makeNameCol() {
        TableColumn<T,T> col = new TableColumn<>(getColumnName());
        // Each cell receives the whole row item rather than one field, so the cell factories
        // decide what to show from it.
        col.setCellValueFactory(cellData -> 
                new ReadOnlyObjectWrapper<>(cellData.getValue()));
        setNameColCellFactory(col);
        return col;
    }
    
    protected TableColumn<T,T> makeNoteCol(boolean canEditId, 
            boolean canEditName) {
        TableColumn<T,T> col = new TableColumn<>("Notes");
        col.setCellValueFactory(cellData -> 
                new ReadOnlyObjectWrapper<>(cellData.getValue()));
        // Each new NoteCell carries the edit flags, so every row shares the same edit permission.
        col.setCellFactory(column -> { return new NoteCell(canEditId, canEditName); });
        col.setSortable(false);
        return col;
    }
    
    private void initializeDialog(EntryDialog dialog, 
                TableView<T> table, int index) {
        // The filter runs before the dialog closes. This lets processEntry inspect the typed
        // values and consume the event to keep the dialog open. The row is added or updated only
        // when processEntry returns a non-null name.
        dialog.getDialogPane().lookupButton(ButtonType.OK)
                .addEventFilter(ActionEvent.ACTION, event -> {
                    S entryName = processEntry(table, event, 
                            dialog.getName(), index);
                    if (entryName != null) {
                        // For an edit, the existing item at that index is passed to updateRowItem
                        // so the replacement can be built from it.
                        T newItem = (index < 0) ? 
                                makeRowItem(entryName, dialog.getNote()) :
                                updateRowItem(table.getItems().get(index), 
                                entryName, dialog.getNote());
                        setTableRow(table, newItem, index);
                    }
         });
    }
    
    protected abstract T makeRowItem(S entryName, String entryNotes);
    protected abstract T updateRowItem(T item, S entryName, String entryNotes);
    
    private void setTableRow(TableView<T> table, T newItem, int index) {
        // New items are appended, the table is re-sorted by any active sort order, and it scrolls
        // so the new row is visible. Edits replace the item in place at its index.
        if (index < 0) {
            getElements().add(newItem);
            table.sort();
            table.scrollTo(newItem);
        } else
            getElements().set(index, newItem);
    }
    
    protected HBox makeHeader(Control labelComponent, boolean canEdit) {
        HBox headerPane = new HBox();
        headerPane.setAlignment(Pos.CENTER_LEFT);
        labelComponent.setPadding(new Insets(3.0, 0.0, 5.0, 0.0));
        labelComponent.setMinWidth(150);
        headerPane.getChildren().add(labelComponent);
        // The growing spacer pushes the add and remove buttons to the right edge of the header.
        FlowPane expander = new FlowPane();
        HBox.setHgrow(expander, Priority.ALWAYS);
        headerPane.getChildren().add(expander);
        if (canEdit) {
            headerPane.getChildren().add(plusButton);
            headerPane.getChildren().add(minusButton);
        }
        return headerPane;
    }
    
    protected static Optional<ButtonType> showConfirmationDialog(
                String contentText, String title) {
        return showConfirmationDialog(contentText, title, false);
    }  
    
    protected static Optional<ButtonType> showConfirmationDialog(
                String contentText, String title, boolean includeCancelButton) {
        // An alert of type NONE starts with no buttons, so OK and the optional Cancel are added
        // explicitly.
        Alert alert = new Alert(Alert.AlertType.NONE);
        Stage dialogStage = (Stage) alert.getDialogPane().getScene().getWindow();
        dialogStage.getIcons().add(new Image(NexusMainFrame.ICON.toString()));
        alert.getButtonTypes().add(ButtonType.OK);
        if (includeCancelButton)
            alert.getButtonTypes().add(ButtonType.CANCEL);
        Button b = (Button)alert.getDialogPane().lookupButton(ButtonType.OK);
        // OK is made non-default so that pressing Enter does not confirm the action.
        b.setDefaultButton(false);
        alert.setTitle(title);
        Label label = new Label(contentText);
        label.setWrapText(true);
        label.setPrefWidth(300);
        label.setPadding(new Insets(15.0, 10.0, 10.0, 10.0));
        alert.getDialogPane().setContent(label);
        return alert.showAndWait();
    }
    
    /**
     * The same modal dialog serves for both adding and editing. The caller must wire OK through
     * initializeDialog before showing it.
     */
    private class EntryDialog extends Dialog {
        TextField nameField = new TextField();
        TextArea noteField = new TextArea();
        
        private EntryDialog(boolean canEditId) {
            initComponents(canEditId);
        }
        
        /** For editing note on Edit Note button click. */
        private EntryDialog(S idValue, String noteValue, boolean canEditId) {
            this(canEditId);
            // The name field is prefilled from the name's toString. getName later reads it back as
            // text for processEntry.
            nameField.setText(idValue.toString());
            noteField.setText(noteValue);
        }
        
        /**
         * Both values are trimmed, so surrounding whitespace never reaches processEntry or the row
         * item.
         */
        public String getName() {return nameField.getText().trim(); }
        public String getNote() {return noteField.getText().trim();}
        
        private void initComponents(boolean canEditId) {
            this.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
            // The binding is true while the trimmed name is empty, which keeps OK disabled until a
            // non-blank name is typed. A name made only of spaces therefore cannot be submitted.
            BooleanBinding isNameValid = Bindings.createBooleanBinding(()-> {
                return getName().equals("");
            }, nameField.textProperty());
            this.getDialogPane().lookupButton(ButtonType.OK)
                    .disableProperty().bind(isNameValid);
            setTitle("Add Entry");
            Stage dialogStage = (Stage) getDialogPane().getScene().getWindow();
            dialogStage.getIcons().add(new Image(NexusMainFrame.ICON.toString()));
            this.initModality(Modality.APPLICATION_MODAL);
            Label nameLabel = new Label(NameAndNoteEditorPane.this.getColumnName() + ": ");
            Label noteLabel = new Label("Notes: ");
            nameField.setMaxWidth(100);
            // When names may not be edited, the field stays visible but disabled, so an edit can
            // change only the note.
            nameField.setDisable(!canEditId);
            noteField.setPrefHeight(100);
            noteField.setPrefWidth(300);
            noteField.setWrapText(true);
            GridPane pane = new GridPane();
            pane.setHgap(5);
            pane.setVgap(5);
            pane.addRow(0, nameLabel, nameField);
            pane.addRow(1, noteLabel, noteField);
            GridPane.setValignment(nameLabel, VPos.TOP);
            GridPane.setValignment(noteLabel, VPos.TOP);
            GridPane.setHgrow(nameField, Priority.NEVER);
            this.getDialogPane().setContent(pane);
        }
    }
    
    private class NoteCell extends TableCell<T, T> {
        HBox hbox = new HBox();
        Label label = new Label();
        Pane expander = new Pane();
        Button button = new Button();
        private NoteCell(boolean canEditId, boolean canEditName) {
            super();
            hbox.setAlignment(Pos.CENTER_LEFT);
            label.setPadding(new Insets(0.0, 0.0, 0.0, 3.0));
            label.setWrapText(true);
            // When the wrapped label changes height, the box follows with 7 px of extra room. The
            // row layout is requested on a later pulse so the row grows or shrinks to fit the
            // note.
            label.heightProperty().addListener((observable, oldValue, newValue) -> {
                hbox.setPrefHeight(newValue.doubleValue() + 7);
                Platform.runLater(() -> {
                    getTableRow().requestLayout();
                });
            });
            // The edit button is added only when either flag allows editing. Otherwise the cell
            // shows just the note text.
            if (canEditId || canEditName) {
                button.setAlignment(Pos.CENTER);
                hbox.getChildren().addAll(label, expander, button);
                HBox.setHgrow(expander, Priority.ALWAYS);                
                button.getStyleClass().add("edit-note-button");
                button.setGraphic(new ImageView(UIResources.getResourceUrl("edit.png").toString()));
                button.setOnAction(event -> {
                    Pair<S,String> nameAndNote = getNameAndNote(getItem());
                    EntryDialog dialog = new EntryDialog(nameAndNote.first, 
                            nameAndNote.second, canEditId);
                    // getIndex is this row's position in the table's items, which setTableRow uses
                    // to replace the item after a valid edit.
                    initializeDialog(dialog, getTableView(), getIndex());
                    dialog.showAndWait();
                });
            } else
                hbox.getChildren().add(label);
        }
        
        @Override
        protected void updateItem(T item, boolean empty) {
            super.updateItem(item, empty);
            // Text and graphic are cleared first because cells are reused. Without this, an empty
            // row would keep a previous row's note.
            setText(null);   
            setGraphic(null);
            if (item != null && !empty) {
                label.setText(getNameAndNote(item).second);
                setGraphic(hbox);
            }
        }
    }
    
    /**
     * Subclasses can install this cell as the name column's cell factory. It shows a clickable
     * link when getLink returns non-null for the display name, and plain padded text otherwise.
     */
    public class HyperlinkedNameCell extends TableCell<T, T> {
        @Override
        public void updateItem(T item, boolean empty) {
            super.updateItem(item, empty);
            setText(null);
            setGraphic(null);  
            if (item != null) {
                String link = getLink(getDisplayName(item));
                Labeled label;
                if (link != null) {
                    label = new Hyperlink("");
                    label.setOnMouseClicked(event -> BrowserControl.displayURL(link));
                } else {
                    label = new Label();
                    label.setPadding(new Insets(0.0, 0.0, 0.0, 2.0));
                    setAlignment(Pos.CENTER_LEFT);
                }
                label.setText(getDisplayName(item));
                setGraphic(label);
            }
        }
    }
}
