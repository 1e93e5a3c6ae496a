package bd.nexus.view.cn.drilldown.variantdetails;

import bd.common.util.StringUtil;
import bd.nexus.view.cn.drilldown.NoteElement;
import bd.nexus.view.cn.drilldown.lockedit.EdtEdit;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.ToolBar;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.web.HTMLEditor;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Specialized {@link NoteEditCell} for editing Variant Intepretation classification notes. The text box cell used to
 * enter Variant Interpretation notes is taller than a regular note cell and also allows HTML formatting,
 * which is why the note editor is captured in this specific class.
 */
class VariantInterpretationEditCell extends NoteEditCell {
    /**
     * This field is static and not final, so changing it affects every editor created afterwards.
     */
    static int EDITOR_HEIGHT = 300;

    private final AbstractNotesController notesController;
    private final EditableNoteDisplayCell displayCell;
    private HTMLEditor editor;
    private WebView view;

    /**
     * Create the cell for Variant Interpretation notes.
     *
     * @param elem          a note element containing the note to be edited or a new note to be inserted
     * @param modelIndex    the row index whose Variant Interpretation is being edited in the associated table
     * @param displayCell   the display cell, which is null if the cell being edited corresponds to a new note
     * @param notesController used for notifying notes changes to the data model
     * @param inProgressEdit the in-progress edit
     */
    VariantInterpretationEditCell(final NoteElement elem, final int modelIndex,
                                  final EditableNoteDisplayCell displayCell,
                                  final AbstractNotesController notesController,
                                  final EdtEdit<NoteElement> inProgressEdit) {
        super(elem, modelIndex, displayCell, notesController, inProgressEdit);
        this.notesController = notesController;
        this.displayCell = displayCell;
    }

    /**
     * Make an editor of height {@link #EDITOR_HEIGHT} which allows HTML formatting.
     *
     * @return a new HTMLEditor object for editing notes entries.
     */
    @Override
    Node makeNote() {
        // Read before editing starts, so saveIfNeeded can compare the edited text against the
        // original.
        final String noteText = elem.note;
        editor = new HTMLEditor();
        editor.setPrefHeight(EDITOR_HEIGHT);

        // Some parts of the otherwise non-configurable toolbar are removed once the editor has loaded
        this.view = (WebView) editor.lookup("WebView");
        final WebEngine webEngine = view.getEngine();

        // Keep the editor hidden until the web engine has finished loading
        editor.setHtmlText(noteText);
        editor.setVisible(false);

        // Wait for the web engine to finish loading, then set up the toolbars
        webEngine.getLoadWorker().stateProperty().addListener((observable, oldState, newState) -> {
            // The toolbar nodes are changed only after loading succeeds; other load states leave
            // the editor hidden.
            if (newState == Worker.State.SUCCEEDED) {
                removeNodes();
                editor.setVisible(true);
                final Node node = editor.lookup(".html-editor-copy");
                // Focus listeners are added only when the copy button exists, which shows the
                // toolbars are filled in.
                if (node != null) {
                    final ToolBar topToolbar = (ToolBar) editor.lookup(".top-toolbar");
                    final ToolBar bottomToolbar = (ToolBar) editor.lookup(".bottom-toolbar");
                    addShowingPropListener(topToolbar);
                    addShowingPropListener(bottomToolbar);
                    // Deferred so the focus request runs after the editor becomes visible in this
                    // pulse.
                    Platform.runLater(view::requestFocus);
                }
            }
        });

        // Stop the space bar from propagating to the parent table
        editor.addEventFilter(KeyEvent.KEY_PRESSED, (event) -> {
            if (event.getEventType() == KeyEvent.KEY_PRESSED && event.getCode() == KeyCode.SPACE) {
                event.consume();
            }
        });

        // Save when the focus leaves the editor
        view.focusedProperty().addListener((observable, oldValue, newValue) -> {
            // Reacts only when focus goes from true to false, not on gaining focus.
            if (oldValue && !newValue) {
                // Opening a toolbar combobox moves focus away from the WebView but keeps it in the
                // editor; saving then would end the edit too soon.
                if (!isFocusInEditor()) {
                    //if focus lost from the html editor area
                    saveIfNeeded();
                }
            }
        });

        return editor;
    }

    void saveIfNeeded() {
        final String noteText = elem.note;
        final String newText = editor.getHtmlText();
        // Unchanged text, or HTML with no content between tags, cancels instead of saving, so an
        // empty note is never stored.
        if (!newText.equals(noteText) && StringUtil.htmlContainsContentBetweenTags(newText)) {
            // Disabled so no further typing happens while the save is in progress.
            editor.setDisable(true);
            saveNote(newText);
        } else {
            Platform.runLater(this::cancelEditing);
        }
    }

    @Override
    void cancelEditing() {
        super.cancelEditing();
        Platform.runLater(notesController::enableEditableCells);
    }

    private void removeNodes() {
        // remove toolbar commands that are not offered in this editor
        removeTopToolbarCommands(editor);
        removeBottomToolbarCommands(editor);
    }

    private static void removeTopToolbarCommands(final HTMLEditor editor) {
        final ToolBar topToolbar = (ToolBar) editor.lookup(".top-toolbar");
        final Node[] toolbar1Seps = topToolbar.lookupAll(".separator").toArray(new Node[0]);
        final List<Node> nodesToRemoveT1 = new ArrayList<>(8);
        // The first two separators are removed only when there are more than two, so a toolbar
        // without the expected layout is left alone.
        if (toolbar1Seps.length > 2) {
            final Node node0 = toolbar1Seps[0];
            final Node node1 = toolbar1Seps[1];
            nodesToRemoveT1.add(node0);
            nodesToRemoveT1.add(node1);
        }

        // lookups may return null, so only non-null nodes are collected
        CollectionUtils.addIgnoreNull(nodesToRemoveT1, topToolbar.lookup(".html-editor-align-center"));
        CollectionUtils.addIgnoreNull(nodesToRemoveT1, topToolbar.lookup(".html-editor-align-right"));
        CollectionUtils.addIgnoreNull(nodesToRemoveT1, topToolbar.lookup(".html-editor-align-left"));
        CollectionUtils.addIgnoreNull(nodesToRemoveT1, topToolbar.lookup(".html-editor-align-justify"));
        CollectionUtils.addIgnoreNull(nodesToRemoveT1, topToolbar.lookup(".html-editor-outdent"));
        CollectionUtils.addIgnoreNull(nodesToRemoveT1, topToolbar.lookup(".html-editor-indent"));
        for (final Node node : nodesToRemoveT1) {
            topToolbar.getItems().remove(node);
        }
    }

    private void addShowingPropListener(final ToolBar toolBar) {
        for (final Node node : toolBar.getItems()) {
            if (node instanceof ComboBoxBase) {
                final ComboBoxBase<?> cbb = (ComboBoxBase<?>) node;
                cbb.showingProperty().addListener((observable, wasShowing, isShowing) -> {
                            // When a dropdown closes, focus goes back to the text area so that the
                            // next focus loss can trigger a save.
                            if (wasShowing) {
                                Platform.runLater(view::requestFocus);
                            }
                        }
                );
            }
        }
    }

    private static void removeBottomToolbarCommands(final HTMLEditor editor) {
        final ToolBar bottomToolbar = (ToolBar) editor.lookup(".bottom-toolbar");
        final Node[] toolbar2Seps = bottomToolbar.lookupAll(".separator").toArray(new Node[0]);
        final List<Node> nodesToRemoveT2 = new ArrayList<>(3);
        // The last separator is removed only when there are more than one.
        if (toolbar2Seps.length > 1) {
            final Node node1 = toolbar2Seps[toolbar2Seps.length - 1];
            nodesToRemoveT2.add(node1);
        }

        CollectionUtils.addIgnoreNull(nodesToRemoveT2, bottomToolbar.lookup(".html-editor-strike"));
        CollectionUtils.addIgnoreNull(nodesToRemoveT2, bottomToolbar.lookup(".html-editor-hr"));

        if (bottomToolbar.getItems().size() > 0) {
            // Whatever the first item is, it is removed without checking its type.
            nodesToRemoveT2.add(bottomToolbar.getItems().get(0));
        }
        for (final Node node : nodesToRemoveT2) {
            bottomToolbar.getItems().remove(node);
        }
    }

    /**
     * Checks whether the focus is still inside the HTML editor, for example in a dropdown of one of the toolbar
     * comboboxes.
     *
     * @return true if focus is currently in html editor.
     */
    private boolean isFocusInEditor() {
        final Scene s = editor.getScene();
        // If the window itself has lost focus, focus counts as outside the editor and the note is
        // saved.
        if (s.getWindow().isFocused()) {
            return isNodeContainedInParent(s.getFocusOwner(), editor);
        }
        return false;
    }

    /**
     * Save the Variant Interpretations note.
     */
    @Override
    void saveNote(final String noteText) {
        // A null edit means this cell already saved once, so repeated focus losses or closeCells
        // calls do not save twice.
        if (inProgressEdit == null) {
            return;
        }
        inProgressEdit.proceed(new EdtEdit.Delegate<NoteElement>() {
            @Override
            public NoteElement edit() {
                final NoteElement newElem;
                // A null displayCell means a new note, which is added rather than edited.
                if (displayCell != null) {
                    newElem = notesController.editNote(elem, noteText);
                } else {
                    newElem = notesController.addNote(noteText);
                }
                // Fired inside edit() so the model change and its notice happen in the same step
                // before update() replaces the cell.
                notesController.fireNotesChanged(modelIndex);
                return newElem;
            }

            @Override
            public void update(final NoteElement newElem) {
                // The edit cell is swapped for an interpretation display cell that shows the saved
                // note.
                notesController
                        .replaceNoteCell(VariantInterpretationEditCell.this,
                                new EditableInterpretationDisplayCell(newElem, modelIndex, notesController));
                notesController.enableEditableCells();
            }
        });
        // Cleared right after proceed, so a second call returns at the null check above.
        inProgressEdit = null;
    }

    /**
     * Empty on purpose; focus is requested from the load listener once the editor is ready.
     */
    @Override
    void focus() {
    }

    private boolean isNodeContainedInParent(Node node, final Node parentNode) {
        while (node != null) {
            // The walk goes up through the parents, so the editor itself and any of its children
            // count as inside.
            if (node.equals(parentNode)) {
                return true;
            }
            node = node.getParent();
        }
        return false;
    }

}
