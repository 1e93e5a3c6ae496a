/*
 * Builds one label-and-score row of the ACMG summary and refreshes it from the selected evidence
 * categories. The constructor puts a title label and a score label in an HBox.
 * updateToCurrentInterpretation narrows the full selection map to this entry's category ids. It
 * then sets the score text, the auto-fill style and the tooltips on both labels, depending on
 * whether zero, one or several ids match. Tooltips wrap at a maximum width of 300.
 */
package bd.nexus.view.cn.drilldown.variantdetails.acmg;

import bd.common.util.StringUtil;
import bd.kb.domain.AcmgEvidenceCategory;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;

class AcmgScoreEntry {

    /**
     * The label text is reset to this value whenever none of this entry's categories is selected.
     */
    private final String sectionTitle;

    private final HBox scoreEntryView = new HBox(3);

    private final Label label = new Label();

    private final Label score = new Label();

    /**
     * Only selected categories whose ids appear here count towards this entry's score; all others
     * in the map are ignored.
     */
    private final List<String> allRelevantEvidenceCategoryIds;

    /**
     *
     * @param sectionTitle The name of this score entry, ex: "PVS1"
     * @param allRelevantEvidenceCategoryIds For sections that have multiple subsections such as "PS", list the sub sections here, ex: PS1, PS2, PS3, PS4
     */
    AcmgScoreEntry(String sectionTitle, List<String> allRelevantEvidenceCategoryIds) {
        this.sectionTitle = sectionTitle;
        this.allRelevantEvidenceCategoryIds = allRelevantEvidenceCategoryIds;

        label.setText(sectionTitle);
        initComponents();
    }

    private void initComponents() {
        scoreEntryView.getChildren().addAll(label, score);
        score.getStyleClass().add("score-field");
    }

    HBox getView() {
        return scoreEntryView;
    }

    /**
     * Updates the displayed score and its tooltip using the current interpretation state maintained by the view.
     * @param allSelectedCategories all selected variant evidence categories. Must include selected evidence categories
     *                              that are relevant to this score as well as those that are irrelevant.
     */
    void updateToCurrentInterpretation(Map<String, AcmgEvidenceCategory> allSelectedCategories, boolean isAutoFill) {
        // The source is a map, so its keys are unique and toMap cannot meet a duplicate key.
        Map<String, AcmgEvidenceCategory> selectedCategories = allSelectedCategories.entrySet().stream()
                .filter(e -> allRelevantEvidenceCategoryIds.contains(e.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        // With no match, NaN makes updateValue blank the score text, and both tooltips are
        // removed.
        if (selectedCategories.size() == 0) {
            updateValue(Double.NaN, isAutoFill);
            clearValueTooltip();
            updateLabelString(sectionTitle);
            updateLabelTooltip(null);
        } else if (selectedCategories.size() == 1) {
            // With one match, the label shows that category's id (for example "PS2") instead of
            // the section title, and its notes, if any, become the score tooltip.
            Map.Entry<String, AcmgEvidenceCategory> singleEvidence = selectedCategories.entrySet().iterator().next();
            double score = singleEvidence.getValue().getScore();
            String notes = singleEvidence.getValue().getNotes();
            updateValue(score, isAutoFill);
            if (StringUtil.emptyOrNull(notes)) {
                clearValueTooltip();
            } else {
                updateValueTooltip(notes);
            }
            updateLabelString(singleEvidence.getKey());
            updateLabelTooltip(null);
        } else {
            // With several matches, the scores are summed and the non-empty notes are joined one
            // per line. For example, PS3 with 1 and PS1 with 2 show "3", the label "PS1..." and
            // the label tooltip "PS1, PS3".
            double sumScore = 0;
            ArrayList<String> allNotes = new ArrayList<>();
            for (AcmgEvidenceCategory evidenceCategory : selectedCategories.values()) {
                sumScore += evidenceCategory.getScore();
                String notes = evidenceCategory.getNotes();
                if (!StringUtil.emptyOrNull(notes)) {
                    allNotes.add(notes);
                }
            }
            // The ids are sorted so that the label always shows the smallest id and the tooltip
            // lists the ids in a stable order.
            List<String> sortedEvidences = selectedCategories.keySet().stream().sorted().collect(Collectors.toList());

            updateValue(sumScore, isAutoFill);
            if (allNotes.isEmpty()) {
                clearValueTooltip();
            } else {
                updateValueTooltip(String.join("\n", allNotes));
            }
            updateLabelString(sortedEvidences.get(0) + "...");
            updateLabelTooltip(String.join(", ", sortedEvidences));
        }
    }

    private void clearValueTooltip() {
        score.setTooltip(null);
    }

    private Tooltip createWrappingTooltip(String text) {
        Tooltip tooltip = new Tooltip(text);
        tooltip.setWrapText(true);
        tooltip.setMaxWidth(300);
        return tooltip;
    }

    private void updateValueTooltip(String text) {
        score.setTooltip(createWrappingTooltip(text));
    }

    /**
     * The text uses the default-locale NumberFormat, so a score of 2.0 displays as "2".
     */
    private void updateValue(double val, boolean isAutoFill) {
        if (Double.isNaN(val)) {
            score.setText("");
        } else {
            score.setText(NumberFormat.getInstance().format(val));
        }
        // The class is removed before it is added so that repeated updates never stack more than
        // one "auto-fill" entry.
        score.getStyleClass().remove("auto-fill");
        if (isAutoFill) {
            score.getStyleClass().add("auto-fill");
        }
    }

    private void updateLabelString(String label) {
        this.label.setText(label);
    }

    private void updateLabelTooltip(String tip) {
        // Both null and empty text remove the tooltip instead of showing an empty one.
        if (StringUtil.emptyOrNull(tip)) {
            label.setTooltip(null);
        } else {
            label.setTooltip(createWrappingTooltip(tip));
        }
    }
}
