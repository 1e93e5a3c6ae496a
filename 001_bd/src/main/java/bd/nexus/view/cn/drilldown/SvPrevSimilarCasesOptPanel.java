/*
 * Builds a titled "Breakends" options panel whose controls edit a SimilarCasesOptions object and
 * are resynced from it. Two DoubleModels, seeded with the options' current values and bounds, back
 * the similarity and expansion-length text fields. Their change listeners write the edited value
 * into the options and call notifyChanged unless the shared PreviousSimilarQueryListenerState
 * reports listeners muted. A checkbox and three grouped radio buttons write through action
 * listeners. queryChanged pulls the options back into the controls, muting the model listeners
 * around each model write so the update is not sent back as an edit.
 */
package bd.nexus.view.cn.drilldown;

import java.util.EnumMap;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;

import legacy.bd.ui.DoubleModel;
import legacy.bd.ui.DoubleTextField;
import legacy.bd.ui.ValidatingTextField;

import net.miginfocom.swing.MigLayout;

class SvPrevSimilarCasesOptPanel extends JPanel {

    /**
     * Holds the minimum breakend similarity; created in the constructor before initComponents so
     * the text field can bind to it.
     */
    private final DoubleModel breakendSimilarityDoubleModel;

    private JCheckBox breakendSimilarityActivator;

    private ValidatingTextField breakendSimilarityField;

    private final DoubleModel breakendExpansionLengthDoubleModel;

    /**
     * Maps each combiner to its radio button so the sync methods can select or test the button for
     * an options value; it is filled in initComponents and is null until then.
     */
    private EnumMap<SimilarCasesOptions.FusionScoreCombiner, AbstractButton> fusionScoreCombinerButtons;

    private final SimilarCasesOptions similarCasesOptions;
    /**
     * Both model listeners read this flag, and setBreakendSimilarityScore and setExpansionLength
     * set it around their writes.
     */
    private final PreviousSimilarQueryListenerState previousSimilarQueryListenerState;

    SvPrevSimilarCasesOptPanel(
            SimilarCasesOptions similarCasesOptions,
            PreviousSimilarQueryListenerState previousSimilarQueryListenerState) {
        this.similarCasesOptions = similarCasesOptions;
        // Shared mute state, so updates coming from the query don't echo back into it.
        this.previousSimilarQueryListenerState = previousSimilarQueryListenerState;

        this.breakendSimilarityDoubleModel = new DoubleModel(
                this.similarCasesOptions.getBreakendMinimumSimilarityScore(),
                this.similarCasesOptions.getBreakendMinimumSimilarityScoreLowerBound(),
                this.similarCasesOptions.getBreakendMinimumSimilarityScoreUpperBound());
        // Any value change reaches this listener; the mute check lets only unmuted changes write
        // to the options and notify.
        breakendSimilarityDoubleModel.addChangeListener(e -> {
            if (previousSimilarQueryListenerState.modelListenersNotMuted()) {
                similarCasesOptions.setBreakendMinimumSimilarity(breakendSimilarityDoubleModel.getValue());
                similarCasesOptions.notifyChanged();
            }
        });

        this.breakendExpansionLengthDoubleModel = new DoubleModel(
                similarCasesOptions.getBreakendExpansionLength(),
                similarCasesOptions.getBreakendExpansionLengthLowerBound(),
                similarCasesOptions.getBreakendExpansionLengthUpperBound());
        // The same guarded write-then-notify as the similarity listener, for the expansion length.
        breakendExpansionLengthDoubleModel.addChangeListener(e -> {
            if (previousSimilarQueryListenerState.modelListenersNotMuted()) {
                similarCasesOptions.setBreakendExpansionLength(breakendExpansionLengthDoubleModel.getValue());
                similarCasesOptions.notifyChanged();
            }
        });

        // Runs last because the text fields bind to the two models created above.
        initComponents();
    }

    private void initComponents() {
        // Three columns: a left-aligned checkbox or label column, a 100-pixel value column, and a
        // unit column, with 5-pixel outer gaps and no gap before the unit.
        setLayout(new MigLayout("", "5[left, fill]5[100, center, fill]0[left]", ""));
        breakendSimilarityActivator = new JCheckBox("Minimum breakend similarity score");
        // Toggling writes only the enabled flag; the score itself stays in the model. No mute
        // check is needed, because programmatic setSelected calls do not fire action listeners.
        breakendSimilarityActivator.addActionListener(actionEvent -> {
                similarCasesOptions.setBreakendMinimumSimilarityScoreEnabled(
                        breakendSimilarityActivator.isSelected());
                similarCasesOptions.notifyChanged();
        });
        breakendSimilarityField = new DoubleTextField(breakendSimilarityDoubleModel);
        breakendSimilarityField.setFocusable(true);
        breakendSimilarityField.setEditable(true);
        breakendSimilarityField.setHorizontalAlignment(SwingConstants.RIGHT);
        // Needs both the checkbox and the field to exist already; it ticks the box and enables or
        // disables the field to match the options.
        setBreakendSimilarityScoreEnabled(similarCasesOptions.isBreakendMinimumSimilarityScoreEnabled());

        add(breakendSimilarityActivator);
        add(breakendSimilarityField, "wrap");

        ValidatingTextField breakendExpansionLengthField = new DoubleTextField(breakendExpansionLengthDoubleModel);
        // Loads the options' current length into the model with listeners muted, so this initial
        // sync is not reported back as a change.
        setExpansionLength(similarCasesOptions.getBreakendExpansionLength());

        // gapx 4 0 adds a 4-pixel gap before the label; this row is never wrapped, so the next
        // label starts its own row with newline.
        add(new JLabel("Breakend expansion length"), "gapx 4 0");
        add(breakendExpansionLengthField);
        add(new JLabel("  Kb"));

        JRadioButton fusionScoreCombinerByMinimum = new JRadioButton("Minimum");
        JRadioButton fusionScoreCombinerByAverage = new JRadioButton("Average");
        JRadioButton fusionScoreCombinerByMaximum = new JRadioButton("Maximum");

        fusionScoreCombinerButtons = new EnumMap<>(SimilarCasesOptions.FusionScoreCombiner.class);
        fusionScoreCombinerButtons.put(SimilarCasesOptions.FusionScoreCombiner.MINIMUM, fusionScoreCombinerByMinimum);
        fusionScoreCombinerButtons.put(SimilarCasesOptions.FusionScoreCombiner.AVERAGE, fusionScoreCombinerByAverage);
        fusionScoreCombinerButtons.put(SimilarCasesOptions.FusionScoreCombiner.MAXIMUM, fusionScoreCombinerByMaximum);

        // The group keeps at most one combiner selected, so selecting one button programmatically
        // clears the others.
        ButtonGroup fusionScoreCombinerGroup = new ButtonGroup();

        fusionScoreCombinerGroup.add(fusionScoreCombinerByMinimum);
        fusionScoreCombinerGroup.add(fusionScoreCombinerByAverage);
        fusionScoreCombinerGroup.add(fusionScoreCombinerByMaximum);

        // Assign action listeners...
        fusionScoreCombinerByMinimum.addActionListener(e -> {
            similarCasesOptions.setFusionScoreCombiner(SimilarCasesOptions.FusionScoreCombiner.MINIMUM);
            similarCasesOptions.notifyChanged();
        });
        fusionScoreCombinerByAverage.addActionListener(e -> {
            similarCasesOptions.setFusionScoreCombiner(SimilarCasesOptions.FusionScoreCombiner.AVERAGE);
            similarCasesOptions.notifyChanged();
        });
        fusionScoreCombinerByMaximum.addActionListener(e -> {
            similarCasesOptions.setFusionScoreCombiner(SimilarCasesOptions.FusionScoreCombiner.MAXIMUM);
            similarCasesOptions.notifyChanged();
        });

        // Must follow the map fill above; selecting through setSelected fires no action event, so
        // the options are not notified by this initial sync.
        setFusionCombiner(similarCasesOptions.getFusionScoreCombiner());

        // newline is needed because the expansion-length row was left open after its three cells.
        add(new JLabel("Fusion junction score (combine breakend scores as):"), "gapx 4 0, newline");

        // "span, split" puts the following radio buttons together in one cell of this row.

        add(fusionScoreCombinerByMinimum, "span, split");
        add(fusionScoreCombinerByAverage, "span, split");
        add(fusionScoreCombinerByMaximum, "wrap");

        setBorder(BorderFactory.createTitledBorder("Breakends"));
    }

    /**
     * Exact double comparison; e.g. model 0.75 and options 0.75 give false, so queryChanged skips
     * the write and no model event is raised.
     */
    private boolean isBreakendSimilarityScoreDifferent(double updatedScore) {
        return breakendSimilarityDoubleModel.getValue() != updatedScore;
    }

    /**
     * Mutes through the shared state so the similarity listener skips the write-back; the flag is
     * cleared right after so later user edits are written again.
     */
    private void setBreakendSimilarityScore(double updatedScore) {
        previousSimilarQueryListenerState.muteModelListeners(true);
        breakendSimilarityDoubleModel.setValue(updatedScore);
        previousSimilarQueryListenerState.muteModelListeners(false);
    }

    /**
     * Keeps the text field editable only while the checkbox is ticked; the stored score is left as
     * it is.
     */
    private void setBreakendSimilarityScoreEnabled(boolean enabled) {
        breakendSimilarityActivator.setSelected(enabled);
        breakendSimilarityField.setEnabled(enabled);
    }

    private boolean isExpansionLengthDifferent(double updatedLength) {
        return breakendExpansionLengthDoubleModel.getValue() != updatedLength;
    }

    private void setExpansionLength(double updatedLength) {
        previousSimilarQueryListenerState.muteModelListeners(true);
        breakendExpansionLengthDoubleModel.setValue(updatedLength);
        previousSimilarQueryListenerState.muteModelListeners(false);
    }

    /**
     * The combiner counts as different when its button is not selected; e.g. options holding
     * AVERAGE while Minimum is selected gives true.
     */
    private boolean isFusionCombinerDifferent(SimilarCasesOptions.FusionScoreCombiner updatedCombiner) {
        AbstractButton button = fusionScoreCombinerButtons.get(updatedCombiner);
        return !button.isSelected();
    }

    /**
     * Selecting through the ButtonGroup deselects the previous button; no listener fires, so no
     * mute is needed.
     */
    private void setFusionCombiner(SimilarCasesOptions.FusionScoreCombiner updatedCombiner) {
        AbstractButton button = fusionScoreCombinerButtons.get(updatedCombiner);
        button.setSelected(true);
    }

    /**
     * Needs initComponents to have run, since it reads the checkbox, field and button map. The
     * enabled state is applied unconditionally because setSelected and setEnabled cause no option
     * writes.
     */
    void queryChanged() {
        setBreakendSimilarityScoreEnabled(similarCasesOptions.isBreakendMinimumSimilarityScoreEnabled());
        double updatedBreakendScore = similarCasesOptions.getBreakendMinimumSimilarityScore();
        if (isBreakendSimilarityScoreDifferent(updatedBreakendScore))
            setBreakendSimilarityScore(updatedBreakendScore);
        double updatedExpansionLength = similarCasesOptions.getBreakendExpansionLength();
        if (isExpansionLengthDifferent(updatedExpansionLength))
            setExpansionLength(updatedExpansionLength);
        SimilarCasesOptions.FusionScoreCombiner updatedCombiner = similarCasesOptions.getFusionScoreCombiner();
        if (isFusionCombinerDifferent(updatedCombiner))
            setFusionCombiner(updatedCombiner);
    }

}
