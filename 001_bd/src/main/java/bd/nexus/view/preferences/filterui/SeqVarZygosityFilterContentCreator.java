/*
 * Builds the settings panel for a sequence-variant zygosity filter node. A two-button radio group
 * chooses between the preference stored under SeqVarZygosityFilterNode.OMIM_MATCHED and a
 * "Remove:" mode. Below the buttons is one indented checkbox for each of the node's other value
 * preferences. The radio button's change listener writes its state into the OMIM_MATCHED
 * preference, enables the checkboxes only in "Remove:" mode when the panel is editable, and then
 * applies the change.
 */
package bd.nexus.view.preferences.filterui;

import bd.nexus.view.cn.drilldown.filter.graph.node.SeqVarZygosityFilterNode;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.EventFilterPreference;
import bd.nexus.view.preferences.EventFilterPreferenceValue;

import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SeqVarZygosityFilterContentCreator   extends FilterSettingsContentCreator<SeqVarZygosityFilterNode> {


    SeqVarZygosityFilterContentCreator(PrefTree prefTree, SeqVarZygosityFilterNode node, NodeBypassController bypassController) {
        super(prefTree, node.getName(),node, bypassController);
    }

    @Override
    public Container makeContent() {
        JPanel content = makeEmptyStandardContent();
        addTitle(content);

		final EventFilterPreferenceValue inheritanceParam =(EventFilterPreferenceValue)prefTree.getEventFilterPreferencesByName().get(SeqVarZygosityFilterNode.OMIM_MATCHED);
		
        JRadioButton inheritanceButton = new JRadioButton(inheritanceParam.getDisplayName());
		JRadioButton removeButton = new JRadioButton("Remove:");
		ButtonGroup radioGroup = new ButtonGroup();
		radioGroup.add(inheritanceButton);
		radioGroup.add(removeButton);
		content.add(inheritanceButton, "spanx 2, wrap");
		content.add(removeButton, "spanx 2, wrap");
		
		// The checkboxes are built before the listener is created so that the listener can capture
		// the finished list.
		final List<JCheckBox> checkboxList = addCheckboxes(content);	
		

		
		inheritanceButton.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent event) {
				inheritanceParam.setEnabled(inheritanceButton.isSelected());
				for (JCheckBox box : checkboxList) {
					// shouldn't be able to control checkbox values if disabled
					box.setEnabled(!inheritanceButton.isSelected() && editable);
				}
				applySettingsChange();
			}
		});
		
		// The listener is already attached here, so when the stored flag is true this setSelected
		// fires it. That sets the checkboxes' enablement and applies settings while the panel is
		// being built. When the flag is false the button's state does not change, and the
		// checkboxes keep the editable state they were created with.
		inheritanceButton.setSelected(inheritanceParam.isEnabled());
		removeButton.setSelected(!inheritanceParam.isEnabled());

        return content;
    }


    /**
     * The OMIM_MATCHED entry is skipped because it is already shown as the radio button, and
     * preferences that are not value preferences are skipped too. The 21-pixel left border indents
     * each checkbox under the "Remove:" button.
     */
    private List<JCheckBox> addCheckboxes(JPanel content){
		List<JCheckBox> checkboxList = new ArrayList<JCheckBox>();

		List<EventFilterPreference> params = prefTree.getNamedFilterPreferences(unit.getPreferenceNames());
		for(EventFilterPreference p : params) {
			if(p instanceof EventFilterPreferenceValue && !p.getName().equals(SeqVarZygosityFilterNode.OMIM_MATCHED)){
                EventFilterPreferenceValue param = (EventFilterPreferenceValue)p;
                JCheckBox activator = createStandardActivator(param, editable);
                checkboxList.add(activator);
                activator.setBorder(BorderFactory.createEmptyBorder(0, 21, 0, 0));
                content.add(activator, "spanx 2, wrap");
            }
		}

		return checkboxList;
	}

    
}
