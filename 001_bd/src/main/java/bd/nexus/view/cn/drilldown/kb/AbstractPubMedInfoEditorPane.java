/*
 * Edits a table of PubMed references, each shown as a "PMID:" link and paired with a note, by
 * supplying the PubMed-specific behavior that the generic name-and-note editor pane calls back
 * into. A typed ID goes through processEntry, which parses and validates it; on failure it
 * consumes the action event, shows an error dialog and returns null. updateRowItem then writes an
 * accepted ID and note into the same item. Subclasses can add a column whose per-row plus button
 * submits that row's PubMed ID to a reference submitter. The button is enabled only while the
 * shared sample-review privilege state grants event editing and the current user holds the edit
 * lock.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.kb.domain.PubMedInfo;
import bd.nexus.view.cn.drilldown.ResultSubmitter;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegeChangeListener;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegesState;
import bd.nexus.view.cn.drilldown.variantdetails.AddReferenceToSampleSubmitter;
import bd.uiutil.UIResources;
import bd.uiutil.fxcomponents.NameAndNoteEditorPane;

import com.sun.javafx.application.PlatformImpl;

import java.util.List;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;

import legacy.bd.util.Pair;
import legacy.bd.util.UserInputException;

public abstract class AbstractPubMedInfoEditorPane <T extends PubMedInfo> extends NameAndNoteEditorPane<T, Integer> {

    /**
     * The %s slot receives the numeric part of a display label, so "PMID:12345" links to the
     * PubMed page for 12345.
     */
    private static final String PUBMED_LINK_FORMAT = "https://www.ncbi.nlm.nih.gov/pubmed/%s";
    /**
     * getLink strips this prefix by its length, five characters, so it only works on labels built
     * the way getDisplayName builds them.
     */
    private static final String PUBMED_PREFIX = "PMID:";

    /**
     * The single canEdit flag is passed for all three permission arguments of the base pane.
     */
    AbstractPubMedInfoEditorPane(List<T> initialValues, boolean canEdit, Control headerComponent) {
        super(initialValues, canEdit, canEdit, canEdit, headerComponent);
    }

    @Override
    public String getDisplayName(T item) {
        return "PMID:" + item.getPubMedId();
    }

    @Override
    public Pair<Integer, String> getNameAndNote(T item) {
        return new Pair<>(item.getPubMedId(), item.getNote());
    }

    @Override
    public String getColumnName() {
        return "PubMed ID";
    }

    @Override
    public String getLink(String label) {
        return String.format(PUBMED_LINK_FORMAT, label.substring(PUBMED_PREFIX.length()));
    }

    /**
     * Returns null when the entry is rejected; consuming the event stops its further dispatch, and
     * the message from checkEntry is shown in the dialog.
     */
    @Override
    public Integer processEntry(TableView<T> table, ActionEvent e, String name, int rowIndex) {
        Integer result = null;
        try {
            result = checkEntry(name, rowIndex);
        } catch (UserInputException uex) {
            e.consume();
            showConfirmationDialog(uex.getMessage(), "Error");
        }

        return result;
    }

    @Override
    protected void setNameColCellFactory(TableColumn<T, T> col) {
        col.setCellFactory(column -> new HyperlinkedNameCell());
    }

    @Override
    public T updateRowItem(T item, Integer id, String note) {
        item.setPubMedId(id);
        item.setNote(note);
        return item;
    }

    /**
     * Checks run in order: text that does not parse, such as "12a" or "", fails first, then zero
     * or negative values, then duplicates. The non-positive exception is thrown inside the try but
     * is not a NumberFormatException, so it propagates with its own message.
     */
    private Integer checkEntry(String id, int index) throws UserInputException {
        int i;
        try {
            i = Integer.parseInt(id);
            if (i <= 0) {
                throw new UserInputException("PMID must be a positive number.");
            }
        } catch (NumberFormatException e) {
            throw new UserInputException("PMID must be a valid integer.");
        }
        if (isDuplicate(i, index)) {
            throw new UserInputException("This PubMed ID has already been entered.");
        }
        return i;
    }

    /**
     * Scans every current element comparing IDs as ints and skips the row being edited. For
     * example, with IDs [10, 20], changing row 1 to 10 is a duplicate, while re-saving row 1 as 20
     * is not.
     */
    private boolean isDuplicate(Integer value, int indexToIngore) {
        for (int i = 0; i < getElements().size(); i++) {
            T info = getElements().get(i);
            if (info.getPubMedId() == value.intValue() && i != indexToIngore) {
                return true;
            }
        }
        return false;
    }

    /**
     * The cell value is the row item itself, so each cell can read its item when its button is
     * pressed; the column has no title and cannot be sorted.
     */
    protected TableColumn<T, T> makeAddReferenceCol(AddReferenceToSampleSubmitter addReferenceToSampleSubmitter, SampleReviewPrivilegesState lockEditPrivs) {
        final TableColumn<T, T> refSubmitterCol = new TableColumn<>("");
        refSubmitterCol.setCellValueFactory(
                cellData -> new ReadOnlyObjectWrapper<>(cellData.getValue()));
        refSubmitterCol.setCellFactory(column -> new PubMedAddReferenceCell(addReferenceToSampleSubmitter, lockEditPrivs));
        refSubmitterCol.setSortable(false);
        return refSubmitterCol;
    }

    /**
     * The expander pane grows to take all spare width, which pushes the label carrying the button
     * to the right edge of the cell.
     */
    class PubMedAddReferenceCell extends TableCell<T, T> {
        HBox hbox = new HBox();
        Pane expander = new Pane();
        Button button = new Button();
        Label label = new Label("", button);
        SampleReviewPrivilegesState lockEditPrivs;
        /**
         * Kept in a field because it is registered as a weak listener; without this strong
         * reference it could be garbage-collected and the button would stop following privilege
         * changes.
         */
        private final SampleReviewPrivilegeChangeListener sampleReviewPrivilegeChangeListener;

        PubMedAddReferenceCell(ResultSubmitter<String> submitter, SampleReviewPrivilegesState lockEditPrivs) {
            this.lockEditPrivs = lockEditPrivs;
            hbox.setAlignment(Pos.CENTER_LEFT);
            label.setPadding(new Insets(0, 0, 0, 4.0));
            button.setAlignment(Pos.CENTER);
            hbox.getChildren().addAll(expander, label);
            HBox.setHgrow(expander, Priority.ALWAYS);
            updateButtonStatus();
            // Privilege events may arrive off the FX thread, so the refresh runs on the FX
            // application thread and the notifying thread waits for it to finish.
            sampleReviewPrivilegeChangeListener = event -> PlatformImpl.runAndWait(this::updateButtonStatus);
            lockEditPrivs.addWeakListener(sampleReviewPrivilegeChangeListener);
            button.getStyleClass().add("edit-note-button");
            button.setGraphic(new ImageView(UIResources.getResourceUrl("plus.png").toString()));
            button.setOnAction(event -> {
                // Only the PubMed ID of the cell's current item is submitted, as a string; the
                // note is not used.
                Pair<Integer, String> nameAndNote = AbstractPubMedInfoEditorPane.this.getNameAndNote(
                        getItem());
                submitter.onSubmit(nameAndNote.first.toString());
            });
        }

        /**
         * The tooltip goes on the label rather than the button because a disabled JavaFX node
         * receives no mouse events, so a tooltip on the disabled button would never show.
         */
        private void updateButtonStatus() {
            button.setDisable(!isEnabled());
            if (button.isDisabled()) {
                label.setTooltip(new Tooltip("Sample must be in edit mode before reference can be added"));
            } else {
                label.setTooltip(null);
            }
        }

        @Override
        protected void updateItem(T item, boolean empty) {
            // Text and graphic are cleared on every update so reused cells on empty rows show
            // nothing; only rows with an item get the button box.
            super.updateItem(item, empty);
            setText(null);
            setGraphic(null);
            if (item != null && !empty) {
                setGraphic(hbox);
            }
        }

        /**
         * Both conditions must hold: the user must have event edit rights and must hold the
         * sample's edit lock.
         */
        public boolean isEnabled(){
            return lockEditPrivs.canEditEvents() && lockEditPrivs.isLockedForEditByMe();
        }
    }

}
