package bd.nexus.view.preferences.filterui;

import bd.nexus.NamedProperty;
import bd.nexus.view.cn.drilldown.SeqVarPopupCellRenderer;
import bd.nexus.view.cn.drilldown.filter.graph.node.SeqVarPredictorFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.SeqVarPredictorFilter.PredictorFilter;
import bd.nexus.view.cn.drilldown.seqvar.predconseq.SeqVarInterestLevels;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.EventFilterPreference;
import bd.nexus.view.preferences.InSilicoInterestLevelPrefValue;
import bd.nexus.view.preferences.InSilicoPredictorPrefValue;
import bd.nexus.view.preferences.LongFilterValue;
import bd.nexus.view.preferences.PropertyListPreferenceValue;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import legacy.bd.ui.IntModel;
import legacy.bd.ui.IntTextField;
import legacy.bd.util.Pair;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.combobox.ListComboBoxModel;

/**
 * The settings panel for the in-silico predictor filter.
 */
public class SeqVarPredictorFilterContentCreator
	extends FilterSettingsContentCreator<SeqVarPredictorFilter> {

	private InSilicoPredictorPrefValue filterCriteriaPrefValue;
	private InSilicoInterestLevelPrefValue interestLevelPrefValue;
	private LongFilterValue minimumCountPrefValue;
	private IntTextField minimumCountField;

	/**
	 * C'tor.
	 *
	 * @param	prefTree Liaison to the preferences in the from of the container
	 * 				tree.
	 * @param	node Container node represents this optional settings panel.
	 * @param	bypassController  The controller responsible for toggling off or on
	 * 				the representative node's filtering ability.
	 */
	SeqVarPredictorFilterContentCreator(PrefTree prefTree, SeqVarPredictorFilter node,
	                                    NodeBypassController bypassController) {
		// The panel's name is taken from the node, so the node must be non-null here.
		super(prefTree, node.getName(), node, bypassController);
	}

	/* (non-Javadoc)
	 * @see bd.nexus.view.preferences.filterui.FilterSettingsContentCreator#makeContent()
	 */
	@Override // FilterSettingsContentCreator
	public Container makeContent() {
		// The three preference fields are filled here and read by every listener built below, so
		// they must be set before any row or count field is created.
		filterCriteriaPrefValue = (InSilicoPredictorPrefValue) getListPref(
			"SEQVAR_TRANSCRIPT_PREDICTOR_FILTERS");
		interestLevelPrefValue = (InSilicoInterestLevelPrefValue) getListPref(
			"SEQVAR_TRANCRIPT_PREDICTOR_INTEREST_LEVELS");
		minimumCountPrefValue = getCountPref();

		JPanel content = new JPanel();
		content.setLayout(new BorderLayout());
		JPanel selectionPanel = new JPanel();
		// Five columns per row: predictor name, one radio button per PredictorFilter value, then
		// the interest level combo box. This wrap count assumes PredictorFilter has exactly three
		// values; a different count would shift cells onto the wrong rows.
		selectionPanel
		      .setLayout(new MigLayout("wrap 5", "[]10[center]20[center]20[center]40[]"));
		selectionPanel.add(headerLabel("Predictor", JLabel.CENTER));
		// Header columns follow PredictorFilter.values() order, which is the same order addRow
		// uses for its radio buttons, keeping headers above their buttons.
		for (PredictorFilter filterPref : PredictorFilter.values())
			selectionPanel
			      .add(headerLabel(filterPref.getName(), filterPref.getDescription(), JLabel.LEFT));
		selectionPanel.add(headerLabel("Minimum Interest Level", JLabel.LEFT));

		addSelectionContent(selectionPanel);

		JPanel countPanel = new JPanel();
		countPanel.setLayout(new FlowLayout());
		addCountContent(countPanel);

		content.add(selectionPanel, BorderLayout.NORTH);
		// BEFORE_LINE_BEGINS is the leading edge (left in left-to-right layouts), so the count
		// sentence sits beside the table rather than under it.
		content.add(countPanel, BorderLayout.BEFORE_LINE_BEGINS);

		return content;
	}

	/**
	 * Make a table header with the given name and alignment in the cell.
	 *
	 * @param	name Name on the table header.
	 * @param	alignment Alignment of the content.
	 *
	 * @return	A JLabel for putting in a table header cell.
	 */
	private JLabel headerLabel(String name, int alignment) {
		return headerLabel(name, null, alignment);
	}

	/**
	 * Make a table header with the given name and alignment in the cell.
	 *
	 * @param	name Name on the table header.
	 * @param	desc Description string.
	 * @param	alignment Alignment of the content.
	 *
	 * @return	A JLabel for putting in a table header cell.
	 */
	private JLabel headerLabel(String name, String desc, int alignment) {
		JLabel label = new JLabel();
		label.setText(name);
		if (desc != null)
			label.setToolTipText(desc);
		// This sets the text position relative to an icon, not the label's alignment within its
		// cell; with no icon it has little visible effect.
		label.setHorizontalTextPosition(alignment);
		label.setFont(label.getFont().deriveFont(Font.BOLD));
		return label;
	}

	/**
	 * Add the selection criteria content to the given content.
	 *
	 * @param	content Panel to add to.
	 */
	private void addSelectionContent(Container content) {
		// One row per entry in the filter preference map, in that map's iteration order.
		for (Map.Entry<String, PredictorFilter> entry : filterCriteriaPrefValue.getFilterPrefs()
		                                                                       .entrySet()) {
			String name = entry.getKey();
			PredictorFilter action = entry.getValue();
			addRow(content, name, action);
		}
	}

	/**
	 * Add a row for a predictor selection row.  Fills in the radio buttons.
	 *
	 * @param	content Panel to add to.
	 * @param	name Name of this row.
	 * @param	selection Desired filter selection.
	 */
	private void addRow(Container content, final String name,
	                    PredictorFilter selection) {
		// A group per row makes the filter choices of one predictor mutually exclusive without
		// touching other rows.
		ButtonGroup group = new ButtonGroup();
		content.add(new JLabel(SeqVarInterestLevels.getDisplayName(name)));
		for (final PredictorFilter filterPref : PredictorFilter.values()) {
			JRadioButton radioButton = new JRadioButton();
			radioButton.setEnabled(editable);
			group.add(radioButton);
			radioButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// The model is updated before applySettingsChange so the range check and count
					// clamp in setFilterPref are already done when the change is applied.
					setFilterPref(name, filterPref);
					applySettingsChange();
				}
			});
			// Selection is set after the listener is attached; setSelected does not fire
			// ActionListeners, so building the row does not write back to preferences.
			radioButton.setSelected(filterPref == selection);
			content.add(radioButton);
		}
		final JComboBox<String> interestLevelComboBox = new JComboBox<>();
		interestLevelComboBox
		     .setModel(new ListComboBoxModel<String>(SeqVarInterestLevels.IN_SILICO_INTEREST_LEVELS
		                                                   .get(name)));
		// The raw List cast reinterprets the preference's element type; a non-String property
		// would fail later at property.get() use, not here.
		for (NamedProperty<String> property : (List<NamedProperty<String>>) (List) interestLevelPrefValue.getValue()) {
			if (property.getName().equals(name)) {
				// This runs before the combo's action listener is added, so the initial selection
				// does not trigger a preference write or settings change.
				interestLevelComboBox.setSelectedItem(property.get());
				interestLevelComboBox.setForeground(SeqVarPopupCellRenderer.colorOf(SeqVarInterestLevels
				                                                                          .calcInterestLevelOfInSilico(property
				                                                                                                             .get())));
			}
		}
		interestLevelComboBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// getSelectedItem is assumed non-null; an empty level list for this name would
				// throw here.
				String interestLevel = interestLevelComboBox.getSelectedItem().toString();
				interestLevelComboBox
				      .setForeground(SeqVarPopupCellRenderer.colorOf(SeqVarInterestLevels
				                                                           .calcInterestLevelOfInSilico(interestLevel)));
				interestLevelPrefValue.setInterestPref(name, interestLevel);
				applySettingsChange();
			}
		});
		interestLevelComboBox.setRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index,
			                                              boolean isSelected, boolean cellHasFocus) {
				Color textColor = SeqVarPopupCellRenderer
				                        .colorOf(SeqVarInterestLevels.calcInterestLevelOfInSilico((String) value));
				// Color is computed from the raw value before it is replaced with its display
				// name, because the interest level lookup needs the raw string.
				value = SeqVarInterestLevels.predictionOrConsequenceName((String) value, false);

				Component renderer =
				    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				renderer.setForeground(textColor);
				return renderer;
			}
		});
		interestLevelComboBox.setMinimumSize(new Dimension(160, 20));
		content.add(interestLevelComboBox);
	}

	/**
	 * Add the number filter UI to the given panel.
	 *
	 * @param	content Panel to add to.
	 */
	private void addCountContent(Container content) {
		minimumCountField = new IntTextField();
		minimumCountField.setModel(new IntModel(0));
		minimumCountField.setPreferredSize(new Dimension(30, 20));

		minimumCountField.setText(minimumCountPrefValue.getValue().toString());
		minimumCountField.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// Text is parsed as int, while the stored preference is a long;
					// out-of-int-range text falls to the NumberFormatException branch and restores
					// the stored value.
					int newCount = Integer.parseInt(minimumCountField.getText());
					Pair<Integer, Integer> validRange = filterCriteriaPrefValue.getValidRange();
					// Valid counts lie in [first, second], the range derived from the current
					// predictor selections; out-of-range input is rejected and the field reverts
					// to the stored value.
					if (newCount < validRange.first) {
						showInvalidCountDialog("The minimum count cannot be less than the number of "
						                             + "required predictors.");
						minimumCountField.setText(Long.toString(minimumCountPrefValue.getValue()));
					} else if (newCount > validRange.second) {
						showInvalidCountDialog("The minimum count cannot be greater than the number of "
						                             + "required and optional predictors.");
						minimumCountField.setText(Long.toString(minimumCountPrefValue.getValue()));
					} else if (newCount != minimumCountPrefValue.getValue()) {
						setCountPref(newCount);
						applySettingsChange();
					}
				} catch (NumberFormatException exception) {
					minimumCountField.setText(Long.toString(minimumCountPrefValue.getValue()));
				}
			}

		});
		content.add(new JLabel(" Filter variant if at least "));
		content.add(minimumCountField);
		content.add(new JLabel(" predictor(s) "
		                             +
		                             "are at or below minimum interest level."));
	}

	/**
	 * Obtain the count pref for the number of predictor matches needed.
	 *
	 * @return	The minimum match count preference.
	 */
	private LongFilterValue getCountPref() {
		final Map<String, EventFilterPreference> allPrefMap =
		    prefTree.getEventFilterPreferencesByName();
		LongFilterValue result =
		    (LongFilterValue) allPrefMap.get("SEQVAR_TRANCRIPT_PREDICTOR_MINIMUM_COUNT");
		return result;
	}

	/**
	 * Get the true list preference for the named preference (interest level
	 * or filter pref).
	 *
	 * @param	prefName Name of the simple preference to check for
	 *
	 * @return	Truth about this preference.
	 */
	private PropertyListPreferenceValue<String> getListPref(String prefName) {
		final Map<String, EventFilterPreference> allPrefMap =
		    prefTree.getEventFilterPreferencesByName();
		PropertyListPreferenceValue<String> result =
		    (PropertyListPreferenceValue<String>) allPrefMap.get(prefName);
		return result;
	}

	/**
	 * Set the preference for filtering out (or not) the given interest
	 * level.  This may require readjustment of the required match count range
	 * limits, as well as readjustment of the match count itself.
	 *
	 * @param	name Interest level name.
	 * @param	filterPref Desired filter pref for that level.
	 */
	private void setFilterPref(String name, PredictorFilter filterPref) {
		filterCriteriaPrefValue.setFilterPref(name, filterPref);

		Pair<Integer, Integer> validRange = filterCriteriaPrefValue.getValidRange();
		// Changing a predictor's filter can move the valid range, so the stored count is clamped
		// into it. For example, range 2..4 with count 5 sets the count to 4. The field text is
		// updated too, because setCountPref does not touch the UI.
		if (minimumCountPrefValue.getValue() < validRange.first) {
			minimumCountField.setText(Integer.toString(validRange.first));
			setCountPref(validRange.first);
		} else if (minimumCountPrefValue.getValue() > validRange.second) {
			minimumCountField.setText(Integer.toString(validRange.second));
			setCountPref(validRange.second);
		}

	}

	/**
	 * Change the preference on the total number of matches against the given
	 * scale is required to filter something out.
	 *
	 * @param	newCount New, minimum count value to take
	 */
	private void setCountPref(long newCount) {
		minimumCountPrefValue.setValue(newCount);
	}

	/**
	 * Illustrate a message dialog showing why the count is invalid.
	 *
	 * @param	message message for the user.
	 */
	private void showInvalidCountDialog(String message) {
		// The dialog is owned by the field's window so it centers over the preferences panel.
		JOptionPane.showMessageDialog(minimumCountField.getTopLevelAncestor(),
		                              message);
	}
}
