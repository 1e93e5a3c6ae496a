package bd.nexus.view.cn.drilldown.variantdetails.acmg;

import bd.nexus.acmg.AcmgInterpretation;
import bd.nexus.acmg.EvidenceCategoryConfig;
import bd.nexus.acmg.ScoringConfig;
import bd.nexus.acmg.SectionConfig;
import bd.nexus.view.dialog.ResultBuilder;
import bd.uiutil.fxcomponents.DoubleTextFormatter;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TextField;

class ScoringController implements ResultBuilder<AcmgInterpretation> {

    private final ScoringView scoringView;

    private final ScoringModel scoringModel;

    /**
     * Quickly map from evidence category id to model.
     */
    private final Map<String, EvidenceCategoryModel> evidenceCategoryModelsById;

    ScoringController(ScoringView scoringView, ScoringModel scoringModel) {
        this.scoringView = scoringView;
        this.scoringModel = scoringModel;
        evidenceCategoryModelsById = scoringModel.getEvidenceCategoryModelsById();
    }

    /**
     * Connects mutable model properties with corresponding UI properties.
     *
     * @param scoringConfig ACMG scoring configuration. Each editable evidence category in the config will be connected
     *                      to an {@link EditableEvidenceCategoryView} and {@link EvidenceCategoryModel}.
     */
    void connectModelToView(ScoringConfig scoringConfig) {
        for (SectionConfig sectionConfig : scoringConfig.getSections()) {
            for (EvidenceCategoryConfig evidenceCategoryConfig : sectionConfig.getEvidenceCategoryConfigs()) {
                if (evidenceCategoryConfig.isEditable()) {
                    // The row label doubles as the id for both the model map and the view lookup,
                    // so labels must be unique across all sections.
                    String id = evidenceCategoryConfig.getRowLabel();
                    EvidenceCategoryModel evidenceCategoryModel = evidenceCategoryModelsById.get(id);
                    EditableEvidenceCategoryView evidenceCategoryView = scoringView.getView(id);

                    // Order matters: the auto-fill listeners go on last so that binding the
                    // initial model values into the view does not clear the auto-fill flag.
                    connectSelected(evidenceCategoryModel, evidenceCategoryView);
                    connectScore(evidenceCategoryModel, evidenceCategoryView);
                    connectRecommendedScoreListener(evidenceCategoryModel, evidenceCategoryConfig, evidenceCategoryView);
                    connectNotes(evidenceCategoryModel, evidenceCategoryView);
                    connectIncompatible(evidenceCategoryConfig, evidenceCategoryModel);
                    connectAutoFill(evidenceCategoryModel, evidenceCategoryView);
                }
            }
        }
    }

    /**
     * Links the "selected" properties. Disables and enables the score and notes fields when toggling selection.
     */
    private void connectSelected(EvidenceCategoryModel evidenceCategoryModel, EditableEvidenceCategoryView evidenceCategoryView) {
        BooleanProperty modelProperty = evidenceCategoryModel.getIsSelectedProperty();
        BooleanProperty viewProperty = evidenceCategoryView.getSelectedProperty();

        // Two way data binding links the model data with the UI
        viewProperty.bindBidirectional(modelProperty);

        // Bound to the model, so fields follow selection from either the checkbox or programmatic
        // changes such as incompatible deselection.
        evidenceCategoryView.getScoreTextField().disableProperty().bind(modelProperty.not());
        evidenceCategoryView.getNotesTextArea().disableProperty().bind(modelProperty.not());
    }

    /**
     * Keep the score in sync with the view.
     */
    private void connectScore(EvidenceCategoryModel evidenceCategoryModel, EditableEvidenceCategoryView evidenceCategoryView) {
        ObjectProperty<Double> modelProperty = evidenceCategoryModel.getScoreProperty();
        DoubleTextFormatter textFormatter = new DoubleTextFormatter();
        // The model score is bound through the formatter's value instead of the raw text, so only
        // parsed doubles reach the model.
        evidenceCategoryView.getScoreTextField().setTextFormatter(textFormatter);
        textFormatter.valueProperty().bindBidirectional(modelProperty);
    }

    private void connectRecommendedScoreListener(EvidenceCategoryModel evidenceCategoryModel,
                                                 EvidenceCategoryConfig evidenceCategoryConfig,
                                                 EditableEvidenceCategoryView evidenceCategoryView) {
        // recommended score range warning dialog
        ObjectProperty<Double> modelProperty = evidenceCategoryModel.getScoreProperty();
        double min = evidenceCategoryConfig.getEffectiveMinScore();
        double max = evidenceCategoryConfig.getEffectiveMaxScore();
        TextField scoreTextField = evidenceCategoryView.getScoreTextField();
        // The range is checked on focus loss, not on every keystroke, so a warning is not shown
        // for partly typed numbers.
        scoreTextField.focusedProperty().addListener(new RecommendedScoreListener(modelProperty, min, max));
    }

    private void connectNotes(EvidenceCategoryModel evidenceCategoryModel, EditableEvidenceCategoryView evidenceCategoryView) {
        StringProperty modelProperty = evidenceCategoryModel.getNotesProperty();
        StringProperty viewProperty = evidenceCategoryView.getNotesTextArea().textProperty();
        viewProperty.bindBidirectional(modelProperty);
    }

    private void connectIncompatible(EvidenceCategoryConfig evidenceCategoryConfig,
                                     EvidenceCategoryModel evidenceCategoryModel) {
        List<String> incompatibleSelections = evidenceCategoryConfig.getIncompatibleSelections();
        // A row listing itself as incompatible would deselect itself whenever it was selected, so
        // such a config is rejected.
        if (incompatibleSelections.contains(evidenceCategoryConfig.getRowLabel())) {
            throw new IllegalArgumentException("Incompatible with self");
        }
        evidenceCategoryModel.getIsSelectedProperty().addListener(new IncompatibleSelectionListener(evidenceCategoryModel, incompatibleSelections));
    }

    /**
     * Identifies and accepts/rejects incompatible selection conditions.
     */
    private class IncompatibleSelectionListener implements ChangeListener<Boolean> {

        private final EvidenceCategoryModel selectedModel;

        /**
         * Selection ids that will become deselected when the associated {@link #selectedModel} is selected.
         */
        private final List<String> incompatibleSelections;

        /**
         * @param selectedModel that is the one being made selected
         * @param incompatibleSelections that will become deselected when {@link #selectedModel} is being selected.
         */
        IncompatibleSelectionListener(EvidenceCategoryModel selectedModel,
                                             List<String> incompatibleSelections) {
            this.selectedModel = selectedModel;
            this.incompatibleSelections = incompatibleSelections;
        }

        @Override
        public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
            // Only a new selection is checked; deselecting never causes a conflict.
            if (newValue) {
                List<String> selectedIncompatibleModels = incompatibleSelections.stream()
                        .filter(x -> evidenceCategoryModelsById.get(x).getIsSelectedProperty().get())
                        .collect(Collectors.toList());

                if (!selectedIncompatibleModels.isEmpty()) {
                    scoringView.showIncompatibleSectionsWarning(selectedIncompatibleModels, this::resolveIncompatibleSelections);
                }
            }
        }

        /**
         * Deferred with runLater so the deselection happens after the current change notification
         * finishes rather than re-entering listeners while they fire.
         */
        private void resolveIncompatibleSelections(boolean isLatestSelectionApproved) {
            if (isLatestSelectionApproved) {
                // Approval clears every listed incompatible row, not just the ones currently
                // selected; clearing an unselected row changes nothing.
                incompatibleSelections.forEach(id -> Platform.runLater(() -> evidenceCategoryModelsById.get(id).getIsSelectedProperty().setValue(false)));
            } else {
                // Rejection undoes the new selection and leaves the existing incompatible
                // selections in place.
                Platform.runLater(() -> selectedModel.getIsSelectedProperty().setValue(false));
            }
        }
    }

    private class RecommendedScoreListener implements ChangeListener<Boolean> {

        /**
         * Score property inserted into the UI.
         */
        private final ObjectProperty<Double> scoreProperty;

        /**
         * Effective minimum [inclusive] range for a valid score that requires no warning.
         */
        private final double min;

        /**
         * Effective maximum [inclusive] range for a valid score that requires no warning.
         */
        private final double max;

        /**
         * @param min effective minimum [inclusive] range for a valid score that requires no warning.
         * @param max effective maximum [inclusive] range for a valid score that requires no warning.
         */
        RecommendedScoreListener(ObjectProperty<Double> scoreProperty, double min, double max) {
            this.scoreProperty = scoreProperty;
            this.min = min;
            this.max = max;
        }

        @Override
        public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
            if (!newValue) { // lost focus
                // Ensure there is an input value
                if (Double.isNaN(scoreProperty.get())) {
                    scoreProperty.setValue(0d);
                }

                double inputScore = scoreProperty.get();
                // Out-of-range scores are kept as typed; the user only gets a warning, e.g. 5 with
                // range 0 to 4.
                if (inputScore < min || inputScore > max) {
                    scoringView.showRecommendedScoreWarning(inputScore, min, max);
                }
            }
        }
    }

    @Override
    public Optional<AcmgInterpretation> buildResult() {
        return Optional.of(scoringModel.toStorageModel());
    }

    @Override
    public ObservableBooleanValue canBuild() {
        // Always buildable, since every score state has a default and is accepted.
        return new SimpleBooleanProperty(true);
    }

    private void connectAutoFill(EvidenceCategoryModel evidenceCategoryModel,
                                         EditableEvidenceCategoryView evidenceCategoryView) {
        // when any of these properties are modified, this interpretation is no longer in the "auto fill" state
        List<Property<?>> autoFillToFalseProperties = Arrays.asList(evidenceCategoryModel.getIsSelectedProperty(),
                evidenceCategoryModel.getScoreProperty(), evidenceCategoryModel.getNotesProperty());

        // update auto-fill model state
        for (Property<?> property : autoFillToFalseProperties) {
            // Any change, including a programmatic one, clears the auto-fill flag, so auto-fill
            // code must set the flag true after writing these values.
            property.addListener((observable, oldValue, newValue) -> evidenceCategoryModel.getIsAutoFillProperty().set(false));
        }
        // The view's flag drives the auto-fill coloring, so it follows the model in both
        // directions.
        evidenceCategoryView.isAutoFillProperty().bindBidirectional(evidenceCategoryModel.getIsAutoFillProperty());
    }
}
