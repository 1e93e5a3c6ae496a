/*
 * Shared base for sequence-variant selection dialogs whose settings are a set of on/off value
 * preferences. Subclasses lay out their own panel and call getPrefCheckBox for each preference.
 * Each checkbox starts from its preference's enabled flag, and every click writes the new state
 * back and calls applySettingsChange. getTextLabelForValue is the hook for label text and defaults
 * to the preference name.
 */
package bd.nexus.view.preferences.filterui;

import bd.nexus.view.cn.drilldown.filter.graph.node.PipelineFilterNode;
import bd.nexus.view.cn.drilldown.filter.graph.node.PreferenceControlledNode;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.EventFilterPreference;
import bd.nexus.view.preferences.EventFilterPreferenceValue;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

public class SeqvarSelectionSettingDialogCreator<T extends PreferenceControlledNode & PipelineFilterNode> extends FilterSettingsContentCreator<T> {


    public SeqvarSelectionSettingDialogCreator(
            PrefTree prefTree,
            String nodeName,
            T unit,
            NodeBypassController bypassController
    ) {
        super(prefTree, nodeName,unit, bypassController);
    }

    /**
     * A preference that is not an EventFilterPreferenceValue fails the cast and is reported as an
     * IllegalStateException. The ActionListener reacts to clicks, not to the setSelected call
     * above, so the initial state is not written back.
     */
    protected JCheckBox getPrefCheckBox(EventFilterPreference pref) {
        try {
            final EventFilterPreferenceValue prefVal = (EventFilterPreferenceValue) pref;
            final JCheckBox activator = new JCheckBox(getTextLabelForValue(prefVal));
            activator.setSelected(prefVal.isEnabled());
            activator.setEnabled(editable);
            activator.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent actionEvent) {
                    prefVal.setEnabled(activator.isSelected());
                    applySettingsChange();
                }
            });
            return activator;

        } catch (ClassCastException e) {
            throw new IllegalStateException("Seqvar selection preferences must be a EventFilterPreferenceValue");
        }
    }

    protected String getTextLabelForValue(EventFilterPreferenceValue v) {
        return v.getName();
    }
}
