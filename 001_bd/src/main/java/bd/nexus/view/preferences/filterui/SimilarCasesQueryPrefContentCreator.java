/*
 * Builds the similar-cases query settings panel. It holds a bold title, a similarity-score
 * checkbox with a numeric field, a max-case-count checkbox with a field, a sort-key radio pair,
 * and a scrollable grid of checkboxes for the sample types loaded for the model's build. The
 * score, count and sort-key widgets write into preference values from prefTree and then call
 * applySettingsChange, which fires the previous-cases query change event. The sample-type
 * checkboxes share one listener that pushes the selection to prefTree only when it differs from
 * the last known one. Editability is read as widgets are built, so setEditable must come before
 * makeContent.
 */
package bd.nexus.view.preferences.filterui;

import bd.nexus.admin.SampleTypeModel;
import bd.nexus.view.cn.drilldown.SimilarCasesOptions;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.DoubleFilterValue;
import bd.nexus.view.preferences.EventFilterPreferenceValue;
import bd.nexus.view.preferences.LongFilterValue;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.ui.DoubleModel;
import legacy.bd.ui.DoubleTextField;
import legacy.bd.ui.LongModel;
import legacy.bd.ui.LongTextField;

import net.miginfocom.swing.MigLayout;

public class SimilarCasesQueryPrefContentCreator extends AbstractContentCreator  {

	private String title;
	private SampleTypeModel stm;
	/**
	 * Read when each widget is created, and on every click of the similarity-score checkbox.
	 */
	private boolean editable = true;

	/**
	 * The array the sample-type listener scans. makeProps replaces it each time content is built.
	 */
	private JCheckBox[] sampleTypeProps = new JCheckBox[0];
	/**
	 * The last selection pushed to prefTree. The listener compares against it to avoid repeating
	 * an event when nothing changed.
	 */
	List<SampleTypeModel> currentSampleTypes = new ArrayList<>();

	public SimilarCasesQueryPrefContentCreator(String title, PrefTree prefTree, SampleTypeModel stm) {
		super(prefTree);
		this.title=title;
		this.stm=stm;
	}


	public Container makeContent() {
		JPanel content = new JPanel(new BorderLayout());
		JPanel mainContent = new JPanel();
		// The first column is left-aligned and filled. It is followed by a 5-pixel gap and a
		// 100-pixel centred column, so checkbox labels sit in the first column and numeric fields
		// in the second. Two further columns follow, the last one growing.
		mainContent.setLayout(new MigLayout("", "0[left, fill]5[100, center, fill]0[][grow]"));
		JLabel title = new JLabel(this.title + " Parameters");
		title.setFont(title.getFont().deriveFont(Font.BOLD));
		mainContent.add(title, "span, wrap");



		if(stm.isOgmSv()){
		}
		makeSimilarityScore(mainContent, prefTree.getSimilarityScorePrefFilterValue());
		
		makeResultLimit(mainContent, prefTree); 
		createMultiselectBox(mainContent);
		content.add(mainContent, BorderLayout.CENTER);
		return content;

	}

	/**
	 * The checkbox toggles the preference's enabled flag. The stored flag is the checkbox state
	 * combined with editable, so it is false whenever editable is false at click time.
	 */
	private void makeSimilarityScore(JPanel content, final DoubleFilterValue dv){
		JCheckBox activator = new JCheckBox(dv.getDisplayName());
		activator.setSelected(dv.isEnabled());
		activator.setEnabled(editable);
		activator.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				dv.setEnabled(activator.isSelected() && editable);
				applySettingsChange();
			}
		});

		// The model starts from the preference's value and its lower and upper bounds. Each change
		// it reports is copied into dv and applied.
		final DoubleModel doubleModel = new DoubleModel(dv.getValue(), dv.getLowerBound(), dv.getUpperBound());
		doubleModel.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				dv.setValue(doubleModel.getValue());
				applySettingsChange();
			}
		});

		content.add(activator);
		DoubleTextField field = new DoubleTextField(doubleModel);
		field.setEnabled(editable);
		content.add(field);
	}

	/**
	 * Widgets are laid out and given their stored count, enabled flag and sort key before any
	 * listener is added. Loading the initial state therefore neither writes back nor fires
	 * applySettingsChange.
	 */
	private void makeResultLimit(JPanel content, PrefTree prefTree) {
		final LongFilterValue countPref = prefTree.getResultLimitCountPrefValue();
		final EventFilterPreferenceValue<SimilarCasesOptions.SortKey> sortKeyPref = prefTree.getSortKeyPrefValue();



		JCheckBox limitCountActivator = new JCheckBox("Max cases to show");
		final LongModel limitCountModel = new LongModel();
		final LongTextField limitCountField = new LongTextField(limitCountModel);
		limitCountField.setHorizontalAlignment(JTextField.RIGHT);

		JLabel sortByLabel = new JLabel("Sort by", JLabel.TRAILING);
		JRadioButton resultLimitBySimilarity = new JRadioButton("Similarity");
		JRadioButton resultLimitByDate = new JRadioButton("Processed Date");
		ButtonGroup sortKeyGroup = new ButtonGroup();
		sortKeyGroup.add(resultLimitBySimilarity);
		sortKeyGroup.add(resultLimitByDate);
		// The stored sort key must be one of the two mapped keys. Any other value gives null from
		// get, and selectedButton.setSelected then throws.
		EnumMap<SimilarCasesOptions.SortKey, AbstractButton> sortKeyButtons = new EnumMap<SimilarCasesOptions.SortKey, AbstractButton>(SimilarCasesOptions.SortKey.class);
		sortKeyButtons.put(SimilarCasesOptions.SortKey.SIMILARITY, resultLimitBySimilarity);
		sortKeyButtons.put(SimilarCasesOptions.SortKey.PROCESSED_DATE, resultLimitByDate);


		limitCountActivator.setEnabled(editable);
		limitCountField.setEnabled(editable);
		resultLimitBySimilarity.setEnabled(editable);
		resultLimitByDate.setEnabled(editable);
		content.add(limitCountActivator, "newline");
		content.add(limitCountField);

		content.add(sortByLabel, "newline");
		// "span 2, split" puts both radio buttons into a single cell spanning two columns.
		content.add(resultLimitBySimilarity, "span 2, split");
		content.add(resultLimitByDate);

		limitCountActivator.setSelected(countPref.isEnabled());
		final SimilarCasesOptions.SortKey sortKey = sortKeyPref.getValue();
		final AbstractButton selectedButton = sortKeyButtons.get(sortKey);
		selectedButton.setSelected(true);

		// The count is loaded after layout and before the model's listener exists, so this does
		// not trigger a write-back.
		limitCountModel.setValue(countPref.getValue());

		limitCountActivator.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				countPref.setEnabled(limitCountActivator.isSelected());
				applySettingsChange();
			}
		});

		limitCountModel.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				countPref.setValue(limitCountModel.getValue());
			    applySettingsChange();
			}
		});

		resultLimitBySimilarity.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				sortKeyPref.setValue(SimilarCasesOptions.SortKey.SIMILARITY);
				applySettingsChange();
			}
		});
		resultLimitByDate.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				sortKeyPref.setValue(SimilarCasesOptions.SortKey.PROCESSED_DATE);
				applySettingsChange();
			}
		});
	}



	/**
	 * Adds a row with a label, a bounded numeric field and a "Kb" unit label. Each model change is
	 * written into dv and applied. Unlike the similarity score, there is no enable checkbox here.
	 */
	private void makeBreakendExpansionLength(JPanel content, final DoubleFilterValue dv){

		final DoubleModel doubleModel = new DoubleModel(dv.getValue(), dv.getLowerBound(), dv.getUpperBound());
		doubleModel.addChangeListener(e -> {
			dv.setValue(doubleModel.getValue());
			applySettingsChange();
		});

		DoubleTextField field = new DoubleTextField(doubleModel);
		field.setEnabled(editable);
		content.add(new JLabel(dv.getDisplayName()), "gapx 4 0, newline");
		content.add(field);
		content.add(new JLabel("  Kb"), "");
	}


	/**
	 * Three radio buttons in one group select the fusion score combiner. The stored value picks
	 * the initial button through the EnumMap, so it must be one of the three mapped constants or
	 * setSelected throws. The initial selection happens before the listeners are added, and each
	 * later click stores its constant and applies the change.
	 */
	private void makeFusionJunctionCombiner(JPanel content, final EventFilterPreferenceValue<SimilarCasesOptions.FusionScoreCombiner> pref){

		JLabel fusionCombinerLabel = new JLabel(pref.getDisplayName());
		JRadioButton fusionCombinerByMinimum = new JRadioButton("Minimum");
		JRadioButton fusionCombinerByAverage = new JRadioButton("Average");
		JRadioButton fusionCombinerByMaximum = new JRadioButton("Maximum");
		fusionCombinerByMinimum.setEnabled(editable);
		fusionCombinerByAverage.setEnabled(editable);
		fusionCombinerByMaximum.setEnabled(editable);
		ButtonGroup fusionCombinerGroup = new ButtonGroup();
		fusionCombinerGroup.add(fusionCombinerByMinimum);
		fusionCombinerGroup.add(fusionCombinerByAverage);
		fusionCombinerGroup.add(fusionCombinerByMaximum);
		EnumMap<SimilarCasesOptions.FusionScoreCombiner, AbstractButton> fusionCombinerButtons = new EnumMap<>(SimilarCasesOptions.FusionScoreCombiner.class);
		fusionCombinerButtons.put(SimilarCasesOptions.FusionScoreCombiner.MINIMUM, fusionCombinerByMinimum);
		fusionCombinerButtons.put(SimilarCasesOptions.FusionScoreCombiner.AVERAGE, fusionCombinerByAverage);
		fusionCombinerButtons.put(SimilarCasesOptions.FusionScoreCombiner.MAXIMUM, fusionCombinerByMaximum);

		content.add(fusionCombinerLabel, "gapx 4 0, newline");
		content.add(fusionCombinerByMinimum, "span 2, split");
		content.add(fusionCombinerByAverage, "span 2, split");
		content.add(fusionCombinerByMaximum, "wrap");

		final SimilarCasesOptions.FusionScoreCombiner fusionCombinerKey = pref.getValue();
		final AbstractButton selectedButton = fusionCombinerButtons.get(fusionCombinerKey);
		selectedButton.setSelected(true);

		fusionCombinerByMinimum.addActionListener(e -> {
			pref.setValue(SimilarCasesOptions.FusionScoreCombiner.MINIMUM);
			applySettingsChange();
		});
		fusionCombinerByAverage.addActionListener(e -> {
			pref.setValue(SimilarCasesOptions.FusionScoreCombiner.AVERAGE);
			applySettingsChange();
		});
		fusionCombinerByMaximum.addActionListener(e -> {
			pref.setValue(SimilarCasesOptions.FusionScoreCombiner.MAXIMUM);
			applySettingsChange();
		});
	}



	/**
	 * Rebuilds sampleTypeProps with one checkbox per name, in the order of sts. It preselects each
	 * box whose text equals the label of a sample type currently in prefTree's query. The shared
	 * listener is added after preselection, so building the boxes fires no item events.
	 */
	private JCheckBox[] makeProps(List<String> sts) {
		sampleTypeProps = new JCheckBox[sts.size()];
		currentSampleTypes = prefTree.getCurrentSampleTypesInQuery();
		for(int i = 0; i < sts.size(); i++) {
			JCheckBox newProp = new JCheckBox(sts.get(i));
			newProp.setEnabled(editable);
			sampleTypeProps[i] = newProp;
			for(SampleTypeModel st : currentSampleTypes) {
				if(st.getLabel().equals(newProp.getText())) newProp.setSelected(true);
			}
			newProp.addItemListener(sampleTypeListener);
		}

		return sampleTypeProps;
	}


	/**
	 * "flowy, wrap 10" fills columns top to bottom and starts a new column after every ten boxes,
	 * so 23 sample types give columns of 10, 10 and 3.
	 */
	private void createMultiselectBox(JPanel content) {
		List<String> sampleTypeNames = loadSampleTypesForBuild(stm.getBuild());
		JCheckBox[] allBoxes = makeProps(sampleTypeNames);
		JPanel boxPanel = new JPanel(new MigLayout("flowy, wrap 10"));
		for(JCheckBox box : allBoxes) {
			boxPanel.add(box);
		}
		
		JScrollPane spane = new JScrollPane(boxPanel);
		content.add(spane, "newline, grow, pushy, span");
	}

	/**
	 * A null build gives an empty list and no checkboxes. Otherwise labels are sorted
	 * case-insensitively, so "blood", "Bone" and "cell" stay in that order. The loop variable stm
	 * shadows the field.
	 */
	private List<String> loadSampleTypesForBuild(String build) {
		if (build == null) {
			return new ArrayList<>();
		}
		ArrayList<String> sts = new ArrayList<String>(); 
		for(SampleTypeModel stm : SampleTypeModel.getLoadedSampleTypesByBuild(build)) {	
			sts.add(stm.getLabel());
		}

		Collections.sort(sts, String.CASE_INSENSITIVE_ORDER);
		return sts;
	}

	/**
	 * On any toggle, rebuilds the selected sample types by looking up each checked box's label, in
	 * array order. List.equals compares element by element in order, so the same types in a
	 * different order still count as a change.
	 */
	private ItemListener sampleTypeListener = new ItemListener() {
		public void itemStateChanged(ItemEvent e) {
			List<SampleTypeModel> stms = new ArrayList<SampleTypeModel>();
			for(int i = 0; i < sampleTypeProps.length; i++) {
				JCheckBox p = sampleTypeProps[i];
				if(p.isSelected()) {
					stms.add(SampleTypeModel.getSampleType(p.getText()));
				}
			}

			// ensure that this is a selection change.
			if(!stms.equals(currentSampleTypes)) {
				// The existing list is updated in place rather than replaced.
				currentSampleTypes.clear();
				currentSampleTypes.addAll(stms);


				prefTree.setSampleTypes(stms);
				prefTree.firePreviousCasesQueryPreferencesChanged();
			}
		}
	};




	@Override
	public void setEditable(boolean value) {
		this.editable = value;
	}


	@Override
	protected void applySettingsChange() {
		prefTree.firePreviousCasesQueryPreferencesChanged();
	}

}
