/*
 * Lays out one SectionView per configured section in a vertical box inside a scroll pane, and
 * keeps a merged lookup from evidence category id to each editable row view so callers can reach
 * every row. It also shows two Swing dialogs, queued onto the Swing event thread: a yes/no
 * confirmation about incompatible selections whose answer is passed to a callback, and an
 * information message when a score lies outside a recommended range.
 */
package bd.nexus.view.cn.drilldown.variantdetails.acmg;

import bd.nexus.acmg.ScoringConfig;
import bd.nexus.acmg.SectionConfig;
import bd.uiutil.UIResources;

import java.awt.Window;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

import javafx.scene.control.ScrollPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Contains all of the UI elements including the layout shown in the scoring dialog
 */
class ScoringView {
    private final ScrollPane scrollPane = new ScrollPane();
    /**
     * Filled during construction by merging each section's map; if two sections share an id, the
     * later section's view wins.
     */
    private final HashMap<String, EditableEvidenceCategoryView> evidenceCategoryViewsById = new HashMap<>();
    private final Window window;

    ScoringView(ScoringConfig scoringConfig, Window window) {
        this.window = window;
        // The stylesheet is attached to the scroll pane so its style classes reach every section
        // nested inside it.
        scrollPane.getStylesheets().add(UIResources.getResourceUrl("stylesheets/variantdetails.css").toString());
        populate(scoringConfig);
    }

    Region getUIPane() {
        return scrollPane;
    }

    /**
     * @return the {@link EditableEvidenceCategoryView} for the given ACMG evidence category id,
     * or null if there is none
     */
    EditableEvidenceCategoryView getView(String id) {
        return evidenceCategoryViewsById.get(id);
    }

    private void populate(ScoringConfig scoringConfig) {
        VBox pane = new VBox(10);
        for (SectionConfig section : scoringConfig.getSections()) {
            SectionView table = new SectionView(section);
            pane.getChildren().add(table);
            evidenceCategoryViewsById.putAll(table.getEvidenceCategoryViewsById());
        }
        scrollPane.setContent(pane);
        scrollPane.setPrefHeight(600);
        scrollPane.setPrefWidth(920);
        scrollPane.setFitToWidth(true);
    }

    /**
     * The answer arrives asynchronously: the callback runs later on the Swing thread and receives
     * true only when the user picks Yes, so closing the dialog counts as No.
     */
    void showIncompatibleSectionsWarning(List<String> selectedIncompatibleModels,
                                         Consumer<Boolean> resolveIncompatibleSections) {
        SwingUtilities.invokeLater(() -> {
            int option = JOptionPane.showConfirmDialog(window,
                                                       "Enabling this selection will automatically " +
                                                               "deselect the following incompatible " +
                                                               "selections: " +
                                                               String.join(", ", selectedIncompatibleModels) +
                                                               "\n" + "\nDo you want to continue?",
                                                       "Incompatible selections",
                                                       JOptionPane.YES_NO_OPTION);
            boolean isLatestSelectionApproved = option == JOptionPane.YES_OPTION;
            resolveIncompatibleSections.accept(isLatestSelectionApproved);
        });
    }

    void showRecommendedScoreWarning(double inputScore, double min, double max) {
        String valueMessage = "The entered value " + inputScore;
        String message;
        // With equal bounds, e.g. min 1.0 and max 1.0, the message names a single recommended
        // score; otherwise, e.g. 0.5 and 2.0, it reads as the range 0.5-2.0.
        if (min == max) {
            message = valueMessage + " differs from the recommended score of " + max;
        } else {
            message = valueMessage + " is outside the recommended range " + min + "-" + max;
        }
        // The message is fully built before the hand-off, so the queued lambda only displays a
        // fixed string.
        SwingUtilities.invokeLater(() -> {
            JOptionPane.showMessageDialog(window, message, "Recommended Range",
                                          JOptionPane.INFORMATION_MESSAGE);
        });
    }
}
