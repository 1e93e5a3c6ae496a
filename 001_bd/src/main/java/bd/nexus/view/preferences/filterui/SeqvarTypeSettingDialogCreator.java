/*
 * Lays out the sequence-variant type filter's settings: a bold title naming the node, then a grid
 * of checkboxes, one per call preference of the filter, inside the standard scroll pane. Checkbox
 * behaviour and labels come from the parent, so the labels are the raw preference names.
 */
package bd.nexus.view.preferences.filterui;

import bd.nexus.view.cn.drilldown.filter.graph.node.SeqVarTypeFilter;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.EventFilterPreference;

import java.awt.Container;
import java.awt.Font;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class SeqvarTypeSettingDialogCreator extends SeqvarSelectionSettingDialogCreator<SeqVarTypeFilter> {


    public SeqvarTypeSettingDialogCreator(PrefTree prefTree, SeqVarTypeFilter unit, NodeBypassController bypassController) {
        super(prefTree, unit.getName(),unit, bypassController);
    }

    public Container makeContent() {
        JPanel content = new JPanel();
        content.setLayout(new MigLayout());
        final JLabel title = new JLabel("Include the following " + nodeName + ":");
        title.setFont(title.getFont().deriveFont(Font.BOLD));
        content.add(title, "wrap");
        content.add(getEventTypeContainer());
        return makeStandardScrollPane(content);
    }

    /**
     * "wrap 2" places the checkboxes two per row, in the order prefTree returns them. For example,
     * five types give rows of 2, 2 and 1.
     */
    private Container getEventTypeContainer() {
        List<String> eventPrefNames = unit.getCallPreferenceNames();
        List<EventFilterPreference> eventPrefs = prefTree.getNamedFilterPreferences(eventPrefNames);
        JPanel result = new JPanel(new MigLayout("wrap 2"));
        for (EventFilterPreference e : eventPrefs) {
            result.add(getPrefCheckBox(e));
        }
        return result;
    }
}
