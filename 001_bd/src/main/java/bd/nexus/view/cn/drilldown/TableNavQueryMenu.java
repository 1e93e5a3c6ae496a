/*
 * Builds a multi-select drop-down of sample types topped by a panel of similar-case query
 * settings, all reading and writing one shared SimilarCasesOptions object. Each sample type
 * becomes a Boolean NamedProperty, and one shared listener rebuilds the selected list from all
 * properties and writes it to the options. The similarity score and result limit are backed by
 * value models, while checkboxes and sort radio buttons write through action listeners, each
 * followed by notifyChanged. Registered as a listener on the options, the menu pulls changed
 * settings back into its controls. A single boolean flag mutes the model and property listeners,
 * and the PreviousSimilarQueryListenerState methods expose it.
 */
package bd.nexus.view.cn.drilldown;

import bd.dbentities.SampleTestType;
import bd.nexus.NamedProperty;
import bd.nexus.Property;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.view.MultiselectionBox;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.ui.DoubleModel;
import legacy.bd.ui.DoubleTextField;
import legacy.bd.ui.LongModel;
import legacy.bd.ui.LongTextField;
import legacy.bd.ui.ValidatingTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Menu that allows user to select sample types and control region
 * query settings in one convenient menu.
 */
class TableNavQueryMenu extends MultiselectionBox implements PreviousSimilarQueryListenerState, SimilarCasesOptions.Listener {

    /**
     * Package-visible shared options; every control writes to it and previousCasesQueryChanged
     * reads from it.
     */
    final SimilarCasesOptions similarCasesOptions;
    /**
     * Its test type decides whether the KB checkbox is created; only ONCOLOGY gets one.
     */
    private final SampleTypeModel currentSampleType;

    /**
     * Seeded from the options' minimum similarity and its bounds; backs the text field built in
     * queryOptionsPanel.
     */
    private final DoubleModel similarityDoubleModel;

    private JCheckBox similarityActivator;
    private ValidatingTextField field;
    private JCheckBox resultLimitActivator;
    private JCheckBox cnQueryModeCB;
    /**
     * Stays null unless the sample's test type is ONCOLOGY, so every use sits behind that same
     * check.
     */
    private JCheckBox kbQueryModeCB;
    private ValidatingTextField resultLimitCountField;
    /**
     * Created with no arguments; the options' count is loaded into it, muted, when
     * queryOptionsPanel runs.
     */
    private final LongModel resultLimitCountModel;

    /**
     * Filled by queryOptionsPanel; the sort sync methods look buttons up here.
     */
    private final EnumMap<SimilarCasesOptions.SortKey, AbstractButton> sortKeyButtons;

    // Map from each sample type property in MultiselectionBox to its SampleType object.
    private final Map<NamedProperty<Boolean>, SampleTypeModel> sampleTypesByProperty;

    // A simple toggle that can disable listeners in this class for quickly updating
    // models for setting up this class from an external caller. Assume false at constructor.
    private boolean muteModelListeners;

    /**
     * NOTE: This query comes from outside; listeners within this class are muted while
     * the controls are updated to prevent update spaghetti.
     */
    @Override
    public void previousCasesQueryChanged(boolean similarityChanged, boolean presentationChanged) {
        // Reads every control field, so queryOptionsPanel must have built them before this runs.
        // The enabled flags and the CN and KB modes are applied directly, because setSelected
        // fires no action event; the score, selection, limit and sort are written only when they
        // differ.
        setSimilarityScoreEnabled(similarCasesOptions.isMinimumSimilarityScoreEnabled());
        double updatedScore = similarCasesOptions.getMinimumSimilarityScore();
        if (isSimilarityScoreDifferent(updatedScore))
            setSimilarityScore(updatedScore);
        List<SampleTypeModel> updatedSelection = similarCasesOptions.getSelectedSampleTypes();
        if (isSelectedSampleTypesDifferent(updatedSelection))
            setSelectedSampleTypes(updatedSelection);
        SimilarCasesOptions.CNQueryMode  updatedMode = similarCasesOptions.getCNQueryModePref();
        // Only SAME_EVENT ticks the box; any other mode leaves it unticked.
        boolean stateToUpdate = updatedMode == SimilarCasesOptions.CNQueryMode.SAME_EVENT;
        cnQueryModeCB.setSelected(stateToUpdate);
        // kbQueryModeCB exists only for oncology tests, so this guard matches the one that created
        // it.
        if(currentSampleType.getTestType()== SampleTestType.ONCOLOGY) {
            SimilarCasesOptions.KbQueryMode updateKbMode = similarCasesOptions.getKBQueryModePref();
            boolean kbCheckState = updateKbMode== SimilarCasesOptions.KbQueryMode.MATCH_CANCER_TYPE;
            kbQueryModeCB.setSelected(kbCheckState);
        }
        setResultLimitEnabled(similarCasesOptions.isResultLimitEnabled());
        long updatedCount = similarCasesOptions.getResultLimitCount();
        if (isResultLimitDifferent(updatedCount))
            setResultLimit(updatedCount);
        SimilarCasesOptions.SortKey updatedSortKey = similarCasesOptions.getSortKey();
        if (isResultSortDifferent(updatedSortKey))
            setResultSort(updatedSortKey);
    }

    /**
     * One instance is shared by every sample-type property and held in a field for the menu's
     * lifetime. Any single toggle rewrites the whole selection from all properties; e.g. ticking B
     * while A is on sends [A, B].
     */
    private final Property.Listener<Boolean> propListener = new Property.Listener<Boolean>() {
        @Override
        public void onChange(Boolean oldValue, Boolean newValue) {
            // Muted while setSelectedSampleTypes flips properties, so an external update does not
            // send one notification per property.
            if (!muteModelListeners) {
                similarCasesOptions.setSelectedSampleTypes(getSelectedSampleTypes());
                similarCasesOptions.notifyChanged();
            }
        }
    };

    /**
     * Creates the models and sample-type properties from the options' current state, then
     * registers this menu as an options listener; the control widgets are created later by
     * queryOptionsPanel.
     */
    TableNavQueryMenu(SimilarCasesOptions similarCasesOptions, SampleTypeModel sampleType) {
        this.similarCasesOptions = similarCasesOptions;
        this.currentSampleType = sampleType;
        this.sampleTypesByProperty = new HashMap<>();

        muteModelListeners = false;

        sortKeyButtons = new EnumMap<>(SimilarCasesOptions.SortKey.class);

        similarityDoubleModel = new DoubleModel(
                this.similarCasesOptions.getMinimumSimilarityScore(),
                this.similarCasesOptions.getMinimumSimilarityScoreLowerBound(),
                this.similarCasesOptions.getMinimumSimilarityScoreUpperBound());
        // Writes user edits of the similarity field to the options; skipped while
        // setSimilarityScore pushes an external value in.
        similarityDoubleModel.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                if (!muteModelListeners) {
                    similarCasesOptions.setMinimumSimilarity(similarityDoubleModel.getValue());
                    similarCasesOptions.notifyChanged();
                }
            }
        });

        resultLimitCountModel = new LongModel();

        // Same guarded write-then-notify for the result count; skipped while setResultLimit runs.
        resultLimitCountModel.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                if (!muteModelListeners) {
                    similarCasesOptions.setResultLimitCount(resultLimitCountModel.getValue());
                    similarCasesOptions.notifyChanged();
                }
            }
        });

        List<NamedProperty<Boolean>> sampleTypeProperties = new ArrayList<>();

        List<SampleTypeModel> selected = this.similarCasesOptions.getSelectedSampleTypes();
        // One property per sample type, labelled with the type and initially true if the options'
        // selection contains it; e.g. types A, B, C with selection [B] give false, true, false.
        // The map translates properties back to types.
        for (SampleTypeModel stm : this.similarCasesOptions.getAllSampleTypes()) {
            NamedProperty<Boolean> newProp = new NamedProperty<>(stm.getLabel(), selected.contains(stm));
            newProp.addWeakListener(propListener);
            sampleTypeProperties.add(newProp);
            sampleTypesByProperty.put(newProp, stm);
        }
        // A raw NamedProperty array is used because Java cannot create a generic array;
        // setProperties receives the properties in sample-type order.
        setProperties(sampleTypeProperties.toArray(new NamedProperty[0]));

        this.similarCasesOptions.addListener(this);
    }

    @Override
    protected JComponent populateMenu(final NamedProperty<Boolean>[] props, final JPanel target, int rows, int cols) {
        // Stacks the query options above the superclass's sample-type checkboxes in one MigLayout
        // column, both stretched to the panel width.
        JPanel result = new JPanel(new MigLayout());
        // Top panel holds the query options...
        result.add(getTopContent(), "growx, wrap");
        result.add(super.populateMenu(props, target, rows, cols), "growx, wrap");
        return result;
    }

    /**
     * Each call builds new controls through queryOptionsPanel and replaces the control fields and
     * sortKeyButtons entries, so the fields refer to the most recently built panel.
     */
    Component getTopContent() {
        JPanel result = new JPanel(new BorderLayout());
        JPanel queryOptionsPanel = queryOptionsPanel();
        result.add(queryOptionsPanel, BorderLayout.CENTER);
        return result;
    }

    JPanel queryOptionsPanel() {
        // Three columns: left-aligned checkboxes flush with the edge, a 100-pixel value column,
        // then a left-aligned column.
        JPanel regionResult = new JPanel(new MigLayout("", "0[left, fill]5[100, center, fill]0[left]", ""));
        regionResult.setBorder(null);
        similarityActivator = new JCheckBox("Minimum region similarity score");
        similarityActivator.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                // Writes only the enabled flag; the score itself stays in the similarity model.
                similarCasesOptions.setMinimumSimilarityScoreEnabled(similarityActivator.isSelected());
                similarCasesOptions.notifyChanged();
            }
        });
        field = new DoubleTextField(similarityDoubleModel);
        field.setFocusable(true);
        field.setEditable(true);
        field.setHorizontalAlignment(SwingConstants.RIGHT);
        setSimilarityScoreEnabled(similarCasesOptions.isMinimumSimilarityScoreEnabled());
        regionResult.add(similarityActivator);
        regionResult.add(field);

        resultLimitActivator = new JCheckBox("Max cases to show");
        resultLimitActivator.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                similarCasesOptions.setResultLimitEnabled(resultLimitActivator.isSelected());
                similarCasesOptions.notifyChanged();
            }
        });
        // Bound to resultLimitCountModel, so a typed count goes through that model's guarded
        // listener.
        resultLimitCountField = new LongTextField(resultLimitCountModel);
        resultLimitCountField.setHorizontalAlignment(SwingConstants.RIGHT);

        JRadioButton resultLimitBySimilarity = new JRadioButton("Similarity");
        JRadioButton resultLimitByDate = new JRadioButton("Processed Date");

        // These entries must exist before setResultSort runs at the end of this method.
        sortKeyButtons.put(SimilarCasesOptions.SortKey.SIMILARITY, resultLimitBySimilarity);
        sortKeyButtons.put(SimilarCasesOptions.SortKey.PROCESSED_DATE, resultLimitByDate);

        // The group keeps at most one sort key selected; programmatic selection clears the other.
        ButtonGroup sortKeyGroup = new ButtonGroup();

        sortKeyGroup.add(resultLimitBySimilarity);
        sortKeyGroup.add(resultLimitByDate);

        resultLimitBySimilarity.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                similarCasesOptions.setSortKey(SimilarCasesOptions.SortKey.SIMILARITY);
                similarCasesOptions.notifyChanged();
            }
        });
        resultLimitByDate.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                similarCasesOptions.setSortKey(SimilarCasesOptions.SortKey.PROCESSED_DATE);
                similarCasesOptions.notifyChanged();
            }
        });

        // newline starts each control row in turn: the limit row, then the Sort by row, which the
        // second radio button's wrap closes.
        regionResult.add(resultLimitActivator, "newline");
        regionResult.add(resultLimitCountField);
        JLabel sortByLabel = new JLabel("Sort by", SwingConstants.TRAILING);
        regionResult.add(sortByLabel, "newline");
        // "span, split" puts both radio buttons together in one cell of this row.
        regionResult.add(resultLimitBySimilarity, "span, split");
        regionResult.add(resultLimitByDate, "wrap");

        // Initial sync runs only after all limit and sort controls exist; setResultLimit mutes, so
        // the initial count is not reported back as an edit.
        setResultLimitEnabled(similarCasesOptions.isResultLimitEnabled());
        setResultLimit(similarCasesOptions.getResultLimitCount());
        setResultSort(similarCasesOptions.getSortKey());
        cnQueryModeCB = new JCheckBox("Limit CNV matches to same type (gain/loss)");
        cnQueryModeCB.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Ticked means SAME_EVENT; unticked always writes COMBINED_CN.
                SimilarCasesOptions.CNQueryMode value = cnQueryModeCB.isSelected() ?
                        SimilarCasesOptions.CNQueryMode.SAME_EVENT
                        : SimilarCasesOptions.CNQueryMode.COMBINED_CN;
                similarCasesOptions.setCnQueryModPref(value);
                similarCasesOptions.notifyChanged();
            }
        });
        // The initial state is set without firing the action listener, since setSelected raises no
        // action event.
        cnQueryModeCB.setSelected(similarCasesOptions.getCNQueryModePref() == SimilarCasesOptions.CNQueryMode.SAME_EVENT);

        regionResult.add(cnQueryModeCB, "wrap");

        // Only show for oncology tests.
        if(currentSampleType.getTestType() == SampleTestType.ONCOLOGY) {
            kbQueryModeCB = new JCheckBox("Match cancer type of sample for KB track");
            kbQueryModeCB.addActionListener(e -> {
                // Ticked writes MATCH_CANCER_TYPE, unticked ALL_KB_MATCHES.
                SimilarCasesOptions.KbQueryMode v = kbQueryModeCB.isSelected()?
                        SimilarCasesOptions.KbQueryMode.MATCH_CANCER_TYPE:
                        SimilarCasesOptions.KbQueryMode.ALL_KB_MATCHES;
                similarCasesOptions.setKbQueryModPref(v);
                similarCasesOptions.notifyChanged();
            });
            kbQueryModeCB.setSelected(similarCasesOptions.getKBQueryModePref()== SimilarCasesOptions.KbQueryMode.MATCH_CANCER_TYPE);
            regionResult.add(kbQueryModeCB, "wrap");
        }
        return regionResult;
    }

    /**
     * Exact comparison; an equal value returns false, so no model event is raised.
     */
    private boolean isSimilarityScoreDifferent(double updatedScore) {
        return similarityDoubleModel.getValue() != updatedScore;
    }

    private void setSimilarityScore(double updatedScore) {
        // Mute listeners so the resulting ChangeEvent doesn't propagate back to the options.
        muteModelListeners = true;
        similarityDoubleModel.setValue(updatedScore);
        muteModelListeners = false;
    }

    /**
     * Requires similarityActivator and field from queryOptionsPanel; disabling the field leaves
     * its value in the model.
     */
    private void setSimilarityScoreEnabled(boolean enabled) {
        similarityActivator.setSelected(enabled);
        field.setEnabled(enabled);
    }

    /**
     * p.get() is unboxed, so this compares boolean values; e.g. property B true while the list
     * lacks B returns true at the first mismatch.
     */
    private boolean isSelectedSampleTypesDifferent(List<SampleTypeModel> selected) {
        for (NamedProperty<Boolean> p : props) {
            SampleTypeModel stm = sampleTypesByProperty.get(p);
            if (p.get() != selected.contains(stm)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects the types whose property is true, in props order, for propListener to write to the
     * options.
     */
    private List<SampleTypeModel> getSelectedSampleTypes() {
        List<SampleTypeModel> selected = new ArrayList<>();
        for (NamedProperty<Boolean> p : props) {
            if (p.get()) {
                SampleTypeModel stm = sampleTypesByProperty.get(p);
                selected.add(stm);
            }
        }
        return selected;
    }

    /**
     * Sets every property, not just changed ones, with the flag set so propListener does no
     * write-back for each one.
     */
    private void setSelectedSampleTypes(final List<SampleTypeModel> selected) {
        muteModelListeners = true;
        for (NamedProperty<Boolean> p : props) {
            SampleTypeModel stm = sampleTypesByProperty.get(p);
            p.set(selected.contains(stm));
        }
        muteModelListeners = false;
    }

    private void setResultLimitEnabled(boolean enabled) {
        resultLimitActivator.setSelected(enabled);
        resultLimitCountField.setEnabled(enabled);
    }

    /**
     * Exact long comparison; equal counts skip setResultLimit.
     */
    private boolean isResultLimitDifferent(long updatedCount) {
        return resultLimitCountModel.getValue() != updatedCount;
    }

    /**
     * Muted so resultLimitCountModel's listener does not write this value back to the options.
     */
    private void setResultLimit(long updatedCount) {
        muteModelListeners = true;
        resultLimitCountModel.setValue(updatedCount);
        muteModelListeners = false;
    }

    /**
     * Different when the key's button is not already selected.
     */
    private boolean isResultSortDifferent(SimilarCasesOptions.SortKey updatedSortKey) {
        AbstractButton button = sortKeyButtons.get(updatedSortKey);
        return !button.isSelected();
    }

    private void setResultSort(SimilarCasesOptions.SortKey updatedSortKey) {
        AbstractButton button = sortKeyButtons.get(updatedSortKey);
        button.setSelected(true);
    }

    /**
     * Sets the same flag that guards this class's model and property listeners, so code holding
     * this object as a PreviousSimilarQueryListenerState mutes those too.
     */
    @Override
    public void muteModelListeners(boolean muted) {
        muteModelListeners = muted;
    }

    @Override
    public boolean modelListenersNotMuted() {
        return !muteModelListeners;
    }

}
