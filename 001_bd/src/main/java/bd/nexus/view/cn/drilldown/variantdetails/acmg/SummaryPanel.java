/*
 * Shows a fixed-height bar with the ACMG section scores, the total score and its classification,
 * and opens the scoring dialog from its Update button. When the stored interpretation is empty,
 * the bar first shows a progress label while AutoFillTask computes an interpretation in the
 * background, then rebuilds itself marked as auto-filled; otherwise it is built straight from the
 * stored values. Applying the dialog stores the new interpretation through the storage controller
 * and then refreshes the bar on the JavaFX thread, clearing the auto-fill mark.
 * currentInterpretation and isCurrentAutoFill are the state every refresh reads.
 */
package bd.nexus.view.cn.drilldown.variantdetails.acmg;

import bd.kb.domain.AcmgEvidenceCategory;
import bd.nexus.acmg.AcmgInterpretation;
import bd.nexus.acmg.ScoringConfig;
import bd.nexus.acmg.SectionConfig;
import bd.nexus.acmg.autofill.AutoFillCalculator;
import bd.nexus.view.cn.drilldown.AcmgStorageController;
import bd.nexus.view.cn.drilldown.variantdetails.PreloadedAcmgData;
import bd.nexus.view.dialog.ApplyCancelDismissControls;
import bd.nexus.view.dialog.JfxSwingDialog;
import bd.uiutil.JavaFxWorker;

import java.awt.Color;
import java.awt.Window;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;

import javax.swing.SwingUtilities;

import legacy.bd.util.CompletionException;

import org.jdesktop.swingx.color.ColorUtil;

/**
 * The top panel with the score to the ACMG scoring dialog
 */
public class SummaryPanel {
    /**
     * Used as minimum, preferred and maximum height so the bar neither grows nor shrinks.
     */
    private static final double PANEL_HEIGHT = 35.0;

    private final HBox scoreBar = new HBox();
    private final Button updateButton = new Button("Update");
    /**
     * Filled once, in configureComponents, with one entry per configured section; later refreshes
     * update these entries in place.
     */
    private final List<AcmgScoreEntry> scoreEntries = new ArrayList<>();
    private final Label scoreLabel = new Label("");
    private final Label classificationLabel = new Label("");
    private final String callTypeName;
    private final AcmgStorageController storageController;
    private final ScoringConfig scoringConfig;
    private final Map<String, Color> userDefinedClassificationColors;
    private final AutoFillCalculator autoFillCalculator;
    private final Window window;

    /**
     * Replaced by the auto-fill result or by each dialog result the user applies.
     */
    private AcmgInterpretation currentInterpretation;
    /**
     * True only while the shown values come from auto-fill; it selects the auto-fill styling of
     * the total and the entries, and is passed into the dialog's model.
     */
    private boolean isCurrentAutoFill;

    public SummaryPanel(PreloadedAcmgData preloaded, Window window) {
        callTypeName = preloaded.getCallTypeName();
        storageController = preloaded.getStorageController();
        scoringConfig = preloaded.getScoringConfig();
        currentInterpretation = preloaded.getStoredInterpretation();
        userDefinedClassificationColors = preloaded.getClassificationColors();
        autoFillCalculator = preloaded.getAutoFillCalculator();
        this.window = window;
        configureBasePanel();
        // On the empty path the components are not built until the task succeeds, so no Update
        // button appears in the bar before then.
        if (currentInterpretation.isEmpty()) {
            launchAutoFillCalculations();
        } else {
            isCurrentAutoFill = false;
            initComponents();
        }
    }

    public HBox getView() {
        return scoreBar;
    }

    private void configureBasePanel() {
        scoreBar.getStyleClass().add("acmg-panel");
        scoreBar.setMinHeight(PANEL_HEIGHT);
        scoreBar.setPrefHeight(PANEL_HEIGHT);
        scoreBar.setMaxHeight(PANEL_HEIGHT);
    }

    private void launchAutoFillCalculations() {
        String title = "Calculating " + getTitle() + " interpretation...";
        scoreBar.getChildren().add(new Label(title));
        new AutoFillTask().start();
    }

    /**
     * Order matters: the score entries must exist before updateViewToCurrentInterpretation loops
     * over them, and the action is attached after the first refresh.
     */
    private void initComponents() {
        configureComponents();
        updateViewToCurrentInterpretation();
        addUpdateAction();
    }

    private void configureComponents() {
        scoreBar.getChildren().add(new Label(getTitle()));
        scoreBar.getChildren().add(updateButton);
        scoreEntries.addAll(createScoreEntries());
        for (AcmgScoreEntry entry : scoreEntries) {
            scoreBar.getChildren().add(entry.getView());
        }
        scoreBar.getChildren().add(new Label("Score:"));
        scoreLabel.getStyleClass().add("score-field");
        scoreBar.getChildren().add(scoreLabel);
        classificationLabel.getStyleClass().add("classification-label");
        scoreBar.getChildren().add(classificationLabel);
    }

    private void addUpdateAction() {
        // A fresh view, model and controller are built on every click, seeded from the current
        // interpretation, so cancelling the dialog leaves the panel unchanged.
        updateButton.setOnAction(event -> {
            ScoringView scoringView = new ScoringView(scoringConfig, window);
            ScoringModel scoringUiModel = new ScoringModel(scoringConfig, currentInterpretation,
                                                           isCurrentAutoFill);
            ScoringController scoringController = new ScoringController(scoringView, scoringUiModel);
            scoringController.connectModelToView(scoringConfig);

            JfxSwingDialog<AcmgInterpretation> popup = new JfxSwingDialog<>(window,
                                                                            "ACMG Guidelines",
                                                                            scoringView.getUIPane(),
                                                                            new ApplyCancelDismissControls<>(
                                                                                    scoringController));

            // The dialog runs on the Swing thread and storage happens there; only the panel fields
            // and labels are updated back on the JavaFX thread.
            SwingUtilities.invokeLater(() -> {
                Optional<AcmgInterpretation> result = popup.showDialog();
                result.ifPresent(toSet -> {
                    storageController.updateAllInterpretationsAndStore(toSet);
                    Platform.runLater(() -> {
                        currentInterpretation = toSet;
                        isCurrentAutoFill = false;
                        updateViewToCurrentInterpretation();
                    });
                });
            });
        });
    }

    private String getTitle() {
        return "ACMG 2019 " + callTypeName + " Guidelines";
    }

    private List<AcmgScoreEntry> createScoreEntries() {
        List<SectionConfig> sectionConfigs = scoringConfig.getSections();
        ArrayList<AcmgScoreEntry> scoreEntries = new ArrayList<>(sectionConfigs.size());
        for (SectionConfig sectionConfig : sectionConfigs) {
            String sectionId = sectionConfig.getSectionId();
            List<String> evidenceCategoryIds = sectionConfig.getEvidenceCategoryIds();
            scoreEntries.add(new AcmgScoreEntry(sectionId, evidenceCategoryIds));
        }
        return scoreEntries;
    }

    private void updateViewToCurrentInterpretation() {
        Map<String, AcmgEvidenceCategory> selectedEvidenceCategories = currentInterpretation
                .getEvidenceCategories();
        for (AcmgScoreEntry scoreEntry : scoreEntries) {
            scoreEntry.updateToCurrentInterpretation(selectedEvidenceCategories, isCurrentAutoFill);
        }
        // The classification is derived from the same total that is displayed; a NaN total leaves
        // the score label blank.
        double totalScore = currentInterpretation.getTotalScore();
        updateScore(totalScore, isCurrentAutoFill);
        updateClassification(AcmgClassification.fromScore(totalScore));
    }

    private void updateScore(double score, boolean isAutoFill) {
        if (Double.isNaN(score)) {
            scoreLabel.setText("");
        } else {
            scoreLabel.setText(NumberFormat.getInstance().format(score));
        }
        // Removing before adding keeps at most one auto-fill class on the label across repeated
        // refreshes.
        scoreLabel.getStyleClass().remove("auto-fill");
        if (isAutoFill) {
            scoreLabel.getStyleClass().add("auto-fill");
        }
    }

    private void updateClassification(AcmgClassification classification) {
        classificationLabel.setText(classification.displayName);
        // NONE blanks the label's colours; for any other classification a user colour keyed by
        // display name overrides the default colour.
        if (classification == AcmgClassification.NONE) {
            classificationLabel.setStyle("-fx-background-color: none;-fx-text-fill: none;");
        } else if (userDefinedClassificationColors.containsKey(classification.displayName)) {
            setStyleColors(classificationLabel, userDefinedClassificationColors.get(classification.displayName));
        } else {
            setStyleColors(classificationLabel, classification.defaultColor);
        }
    }

    private void setStyleColors(Label label, Color background) {
        String bgHex = ColorUtil.toHexString(background);
        // The text colour is derived from the background colour by the utility, so each background
        // gets a matching foreground.
        String textHex = ColorUtil.toHexString(bd.uiutil.ColorUtil.foregroundColor(background));
        String styleBuilder = "-fx-background-color: " + bgHex + ";-fx-text-fill: " + textHex + ";";
        label.setStyle(styleBuilder);
    }

    public void updateEnabled(boolean enable) {
        updateButton.setDisable(!enable);
    }

    private class AutoFillTask extends JavaFxWorker<AcmgInterpretation> {
        @Override
        protected AcmgInterpretation build() {
            return autoFillCalculator.calculate();
        }

        @Override
        protected void use(AcmgInterpretation interpretation) {
            isCurrentAutoFill = true;
            currentInterpretation = interpretation;
            // Removes the progress label before the full bar is built.
            scoreBar.getChildren().clear();
            initComponents();
        }

        @Override
        protected void failed(Throwable throwable) {
            // Rethrowing lets the catch clauses pick by type: a CompletionException's message is
            // shown in the panel, while any other failure is rethrown unchecked and the panel
            // keeps its progress label.
            String messageForPanel = null;
            try {
                throw throwable;
            } catch (CompletionException e) {
                messageForPanel = throwable.getMessage();
            } catch (Throwable t) {
                throwAsUnchecked(t);
            }
            if (messageForPanel != null) {
                showCompletionMessageInPanel(messageForPanel);
            }
        }

        private void showCompletionMessageInPanel(String message) {
            // Only the first line goes on the bar, e.g. a message "No data\nMore details" shows
            // "No data", while the tooltip carries the full message.
            int endOfLineIndex = message.indexOf('\n');
            String firstLine = endOfLineIndex == -1 ? message : message.substring(0, endOfLineIndex);
            Label label = new Label(firstLine);
            label.setTooltip(new Tooltip(message));
            scoreBar.getChildren().clear();
            scoreBar.getChildren().add(label);
        }
    }
}
