package bd.nexus.view.preferences.filterui;

import bd.nexus.NamedProperty;
import bd.nexus.view.cn.drilldown.filter.graph.node.SeqVarInterestLevelFilterNode;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.EventFilterPreference;
import bd.nexus.view.preferences.EventFilterPreferenceValue;
import bd.nexus.view.preferences.SeqVarInterestListFilterPrefValue;

import java.awt.Container;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

/**
 * The settings panel for the transcript interest level filter.
 */
class SeqVarTranscriptFilterContentCreator
	extends FilterSettingsContentCreator<SeqVarInterestLevelFilterNode> {

	/**
	 * C'tor.
	 *
	 * @param	prefTree Liaison to the preferences in the from of the container
	 * 				tree.
	 * @param	node Container node represents this optional settings panel.
	 * @param	bypassController  The controller responsible for toggling off or on
	 * 				the representative node's filtering ability.
	 */
	SeqVarTranscriptFilterContentCreator(PrefTree prefTree, SeqVarInterestLevelFilterNode node,
	                                     NodeBypassController bypassController) {
		super(prefTree, node.getName(), node, bypassController);
	}

	/* (non-Javadoc)
	 * @see bd.nexus.view.preferences.filterui.FilterSettingsContentCreator#makeContent()
	 */
	@Override
	public Container makeContent() {
		JPanel content = new JPanel(new MigLayout());

		addTitle(content);

		content.add(new JLabel("Remove events with the following transcript "
		                             +
		                             "interest levels:"), "spanx, wrap");

		// The list and line preferences are looked up by name each time the content is built, so
		// both must be registered in the pref tree.
		addInterestLevelPrefUI(content, getListPref(), getLinePref());

		return content;
	}

	/**
	 * Obtain the single transcript filter line pref that all SeqVar Interest
	 * level UIs depend on meaningfully.
	 *
	 * @return	The preference that keeps track of the filter line value.
	 */
	private EventFilterPreferenceValue<String> getLinePref() {
		final Map<String, EventFilterPreference> allPrefMap =
		    prefTree.getEventFilterPreferencesByName();
		EventFilterPreferenceValue<String> result =
		    (EventFilterPreferenceValue<String>) allPrefMap.get("SEQVAR_TRANSCRIPT_INTEREST_LINE");
		return result;
	}

	/**
	 * Obtain transcript source interest level prefs.
	 *
	 * @return	transcript source interest level prefs.
	 */
	private SeqVarInterestListFilterPrefValue getListPref() {
		final Map<String, EventFilterPreference> allPrefMap =
		    prefTree.getEventFilterPreferencesByName();
		SeqVarInterestListFilterPrefValue result =
		    (SeqVarInterestListFilterPrefValue) allPrefMap.get("SEQVAR_TRANSCRIPT_INTEREST_LIST_FILTER");
		return result;
	}

	/**
	 * Add a list UI for all filterable interest levels.
	 *
	 * @param	content Where to add the UI
	 * @param	transVal Object to hold the transcript values for removal.
	 * @param	lineVal Object to hold the value of the line.
	 */
	private void addInterestLevelPrefUI(Container content,
	                                    final SeqVarInterestListFilterPrefValue transVal,
	                                    EventFilterPreferenceValue<String> lineVal) {
		SeqVarTranscriptFilterSelectionList selectionList =
		    new SeqVarTranscriptFilterSelectionList(transVal, lineVal, editable) {

			@Override
			void listChanged(List<NamedProperty<Boolean>> afterChange) {
				// The edited list is stored back into the preference before listeners are
				// notified, so they see the new values.
				transVal.setValue(afterChange);
				// This fires through the pref tree directly rather than applySettingsChange.
				prefTree.fireFilterPreferencesChanged();
			}

		};
		JScrollPane scrollPane = new JScrollPane(selectionList);
		content.add(scrollPane, "spanx, grow");
	}
}
