/*
 * Builds a JavaFX tab pane for one event's notes, variant interpretations and audit log, showing
 * only the requested tabs. The constructor creates two controllers over the event's notes and
 * interpretations, then gives each its list box and "+" button. fillCells rebuilds every list from
 * the event. enableButtons, which the constructor also calls, closes any open interpretation edit,
 * refills the lists and enables each "+" button from the lock and privilege state. The static
 * factories wrap a fresh pane in a modal dialog that also works from Swing.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.EventDetails;
import bd.nexus.view.cn.drilldown.NoteElement;
import bd.nexus.view.cn.drilldown.Notes;
import bd.nexus.view.cn.drilldown.SampleDrillDownViewCreator;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegesState;
import bd.nexus.view.dialog.JfxSwingModal;

import java.awt.Window;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Optional;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

/**
 * The notes, variant interpretations and audit log of an event, one tab each. Notes and
 * interpretations can be added, edited and deleted (by their author, while the sample is locked
 * for editing by the current user); the audit log is read only.
 */
public class VariantTabsPane extends TabPane {

    /** The tabs the pane can show. */
    public enum VariantExtensionDataTab {
        /**
         * Each title is the tab's caption, and it is also the dialog title when a dialog shows
         * only that tab.
         */
        NOTES("Notes"),
        VARIANT_INTERPRETATION("Variant Interpretation"),
        AUDIT_LOG("Audit Log");

        private final String title;

        VariantExtensionDataTab(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }
    }

    private final EventDetails details;
    private final int modelIndex;
    private final SampleReviewPrivilegesState lockEditPrivs;
    private final NotesController notesController;
    private final VariantInterpretationController variantInterpController;
    /**
     * Holds only the shown tabs; getCurrentTab and selectTab search this map, so a tab that is not
     * shown can never be reported or selected.
     */
    private final Map<VariantExtensionDataTab, Tab> tabs = new EnumMap<>(VariantExtensionDataTab.class);
    /**
     * Holds only shown tabs other than the audit log, so a lookup for a hidden or read-only tab
     * gives null.
     */
    private final Map<VariantExtensionDataTab, Button> plusButtons = new EnumMap<>(VariantExtensionDataTab.class);
    /**
     * Holds one list box per shown tab, plus any detached box that viewOf creates on demand for a
     * tab that is not shown.
     */
    private final Map<VariantExtensionDataTab, VBox> noteLists = new EnumMap<>(VariantExtensionDataTab.class);

    /** The pane with all three tabs. */
    public VariantTabsPane(EventDetails details, int modelIndex, SampleCallModel sampleCallModel,
                           SampleDrillDownViewCreator creator) {
        this(details, modelIndex, sampleCallModel, creator, EnumSet.allOf(VariantExtensionDataTab.class));
    }

    /**
     * The controllers are built first because the loop below creates the list boxes and buttons
     * they are given, and fillCells then needs both controllers to decide which cells are
     * editable.
     */
    public VariantTabsPane(EventDetails details, int modelIndex, SampleCallModel sampleCallModel,
                           SampleDrillDownViewCreator creator, EnumSet<VariantExtensionDataTab> shownTabs) {
        this.details = details;
        this.modelIndex = modelIndex;
        this.lockEditPrivs = creator.getLockEditPrivs();
        CallDetails.CallType callType = details.getCallType();
        notesController = new NotesController(callType, notesOf(details), sampleCallModel,
                creator.getPersistenceManager(), lockEditPrivs, creator.getSampleReviewController());
        variantInterpController = new VariantInterpretationController(callType, interpretationOf(details),
                sampleCallModel, creator.getPersistenceManager(), lockEditPrivs, creator.getSampleReviewController());
        // Users cannot close tabs, so the set of tabs stays exactly as shownTabs gave it.
        setTabClosingPolicy(TabClosingPolicy.UNAVAILABLE);
        for (VariantExtensionDataTab t : shownTabs) {
            VBox list = new VBox(4);
            list.setPadding(new Insets(4));
            noteLists.put(t, list);
            ScrollPane scroll = new ScrollPane(list);
            scroll.setFitToWidth(true);
            BorderPane content = new BorderPane(scroll);
            // The audit log is read only, so it gets no add button.
            if (t != VariantExtensionDataTab.AUDIT_LOG) {
                Button plus = new Button("+");
                plus.getStyleClass().add("notes-button");
                // Each button captures its own tab, so a click adds to that tab's list.
                plus.setOnAction(e -> addNote(t));
                plusButtons.put(t, plus);
                BorderPane.setMargin(plus, new Insets(2));
                content.setTop(plus);
            }
            Tab tab = new Tab(t.getTitle(), content);
            tabs.put(t, tab);
            getTabs().add(tab);
        }
        // viewOf always returns a box, but plusButtons.get gives null when the tab is not shown,
        // and that null goes to the controller.
        notesController.setView(viewOf(VariantExtensionDataTab.NOTES));
        notesController.setPlusButton(plusButtons.get(VariantExtensionDataTab.NOTES));
        variantInterpController.setView(viewOf(VariantExtensionDataTab.VARIANT_INTERPRETATION));
        variantInterpController.setPlusButton(plusButtons.get(VariantExtensionDataTab.VARIANT_INTERPRETATION));
        // fillCells runs here and again inside enableButtons; each run clears the lists first, so
        // cells are never duplicated.
        fillCells();
        enableButtons();
    }

    /** The notes of the event (those of a sequence variant or call are created when it has none). */
    private static Notes notesOf(EventDetails details) {
        // For a call, note set 0 is fetched or created on the event. Any other event without notes
        // gets a fresh, unattached Notes object, so an empty tab still has something to iterate.
        if (details instanceof CallDetails) {
            return ((CallDetails) details).getOrCreateNote(0);
        }
        return details.getNotes() == null ? new Notes() : details.getNotes();
    }

    private static Notes interpretationOf(EventDetails details) {
        if (details instanceof CallDetails) {
            return ((CallDetails) details).getOrCreateVariantInterpretation();
        }
        return details.getVariantInterpretation() == null ? new Notes() : details.getVariantInterpretation();
    }

    /** The list of a tab (a detached one when the tab is not shown, so controllers always have a view). */
    private VBox viewOf(VariantExtensionDataTab t) {
        // When the pane is built with only the audit log, for example, NOTES has no box, so a new
        // box is stored and returned. The controllers and fill can then still work on it, but
        // nothing shows it.
        return noteLists.computeIfAbsent(t, x -> new VBox());
    }

    /** Fills each shown tab with a cell per note (editable cells where the user may edit the note). */
    private void fillCells() {
        fill(VariantExtensionDataTab.NOTES, notesOf(details), notesController, false);
        fill(VariantExtensionDataTab.VARIANT_INTERPRETATION, interpretationOf(details), variantInterpController, true);
        VBox audit = viewOf(VariantExtensionDataTab.AUDIT_LOG);
        // The list is cleared before refilling so repeated calls replace the cells instead of
        // adding to them. When the event has no audit, the list stays empty.
        audit.getChildren().clear();
        if (details.getAudit() != null) {
            for (NoteElement e : details.getAudit()) {
                audit.getChildren().add(new NoteDisplayCell(e, modelIndex));
            }
        }
    }

    /**
     * A cell is editable when the controller allows either modifying or deleting the note. The
     * interpretation flag picks between the two cell families. For example, a note the user may
     * delete but not change still gets an EditableNoteDisplayCell.
     */
    private void fill(VariantExtensionDataTab t, Notes notes, AbstractNotesController controller, boolean interpretation) {
        VBox list = viewOf(t);
        list.getChildren().clear();
        for (NoteElement e : notes) {
            boolean editable = controller.canModify(e) || controller.canDelete(e);
            list.getChildren().add(interpretation
                    ? (editable ? new EditableInterpretationDisplayCell(e, modelIndex, controller) : new InterpretationDisplayCell(e, modelIndex))
                    : (editable ? new EditableNoteDisplayCell(e, modelIndex, controller) : new NoteDisplayCell(e, modelIndex)));
        }
    }

    private void addNote(VariantExtensionDataTab t) {
        if (t == VariantExtensionDataTab.NOTES) {
            // tryAdd receives a factory for a blank edit cell and may return no cell. The cell is
            // focused only when one comes back.
            notesController.tryAdd(edit -> new NoteEditCell(NoteElement.createNoteElement(""), modelIndex, null,
                    notesController, edit)).ifPresent(NoteEditCell::focus);
        } else if (t == VariantExtensionDataTab.VARIANT_INTERPRETATION) {
            variantInterpController.tryAdd(edit -> new VariantInterpretationEditCell(
                    NoteElement.createVariantInterpretationElement(""), modelIndex, null, variantInterpController, edit))
                    .ifPresent(NoteEditCell::focus);
            // Only the interpretation tab disables its other editable cells after an add attempt.
            variantInterpController.disableOtherEditableCells();
        }
    }

    /**
     * Brings the cells and the add buttons in line with the user's current rights (the sample
     * lock or the privileges changed).
     */
    public void enableButtons() {
        // An open interpretation edit is closed first, because fillCells would otherwise discard
        // its cell while it is in use.
        if (variantInterpController.isInterpretationBeingEdited()) {
            variantInterpController.closeCells();
        }
        fillCells();
        Button notesPlus = plusButtons.get(VariantExtensionDataTab.NOTES);
        if (notesPlus != null) {
            // Adding is allowed only while the current user holds the edit lock and also has the
            // matching privilege. Either missing disables the button.
            notesPlus.setDisable(!(lockEditPrivs.isLockedForEditByMe() && lockEditPrivs.canEditNotes()));
        }
        Button interpPlus = plusButtons.get(VariantExtensionDataTab.VARIANT_INTERPRETATION);
        if (interpPlus != null) {
            interpPlus.setDisable(!(lockEditPrivs.isLockedForEditByMe() && lockEditPrivs.canEditVariantInterpretations()));
        }
    }

    /** The tab shown now, empty when none is. */
    public Optional<VariantExtensionDataTab> getCurrentTab() {
        Tab selected = getSelectionModel().getSelectedItem();
        // Tabs are matched by identity with the selected Tab. The result is empty when nothing is
        // selected.
        return tabs.entrySet().stream().filter(e -> e.getValue() == selected).map(Map.Entry::getKey).findFirst();
    }

    /** Shows a tab (when the pane has it). */
    public void selectTab(VariantExtensionDataTab tab) {
        Tab t = tabs.get(tab);
        if (t != null) {
            getSelectionModel().select(t);
        }
    }

    VariantInterpretationController getVariantInterpController() {
        return variantInterpController;
    }

    /** A modal dialog showing the given tabs of an event, the first of them selected. */
    public static JfxSwingModal createStandaloneModalDialog(Window parent, int modelIndex, EventDetails details,
                                                            SampleCallModel sampleCallModel, SampleDrillDownViewCreator creator,
                                                            EnumSet<VariantExtensionDataTab> shownTabs) {
        return createStandaloneModalDialog(parent, modelIndex, details, sampleCallModel, creator, shownTabs, null);
    }

    /** A modal dialog showing the given tabs of an event, with selectedTab (when not null) selected. */
    public static JfxSwingModal createStandaloneModalDialog(Window parent, int modelIndex, EventDetails details,
                                                            SampleCallModel sampleCallModel, SampleDrillDownViewCreator creator,
                                                            EnumSet<VariantExtensionDataTab> shownTabs,
                                                            VariantExtensionDataTab selectedTab) {
        // With one tab the title is that tab's caption. With several tabs, or none, the title is
        // "Notes".
        String title = shownTabs.size() == 1 ? shownTabs.iterator().next().getTitle() : "Notes";
        return new JfxSwingModal(parent, title) {
            @Override
            protected Pane createContentPane() {
                // The pane is built inside createContentPane, so no pane exists until the dialog
                // asks for its content. The optional tab is selected only after the pane is built.
                VariantTabsPane pane = new VariantTabsPane(details, modelIndex, sampleCallModel, creator, shownTabs);
                if (selectedTab != null) {
                    pane.selectTab(selectedTab);
                }
                pane.getStyleClass().add("variant-notes-pane");
                BorderPane content = new BorderPane(pane);
                // A 700 by 500 preferred size gives the dialog a usable starting size.
                content.setPrefSize(700, 500);
                return content;
            }
        };
    }
}
