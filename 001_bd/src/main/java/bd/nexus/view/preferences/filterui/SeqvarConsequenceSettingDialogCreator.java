/*
 * Lays out the consequence filter's settings: a bold "Include the following <nodeName>:" title
 * above a grid of checkboxes, one per consequence preference, wrapped in the standard scroll pane.
 * Checkbox creation and write-back come from the parent's getPrefCheckBox. This class only
 * replaces the label text with names from SeqVarInterestLevels.
 */
package bd.nexus.view.preferences.filterui;

import bd.nexus.view.cn.drilldown.filter.graph.node.SeqVarConsequenceFilter;
import bd.nexus.view.cn.drilldown.seqvar.predconseq.SeqVarInterestLevels;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.EventFilterPreference;
import bd.nexus.view.preferences.EventFilterPreferenceValue;

import java.awt.Container;
import java.awt.Font;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class SeqvarConsequenceSettingDialogCreator extends SeqvarSelectionSettingDialogCreator<SeqVarConsequenceFilter> {


    public SeqvarConsequenceSettingDialogCreator(PrefTree prefTree, SeqVarConsequenceFilter unit, NodeBypassController bypassController) {
        super(prefTree, unit.getName(),unit, bypassController);
    }

    public Container makeContent() {
        JPanel content = new JPanel();
        content.setLayout(new MigLayout());
        final JLabel title = new JLabel("Include the following " + nodeName + ":");
        title.setFont(title.getFont().deriveFont(Font.BOLD));
        content.add(title, "wrap");
        content.add(getConsequenceContainer());
        return makeStandardScrollPane(content);
    }

    /**
     * Preferences arrive in the order prefTree returns them for the node's names. "wrap 3" starts
     * a new row after every third checkbox, so seven consequences give rows of 3, 3 and 1.
     */
    private Container getConsequenceContainer() {
        List<String> consequencePrefNames = unit.getConsequencePreferenceNames();
        List<EventFilterPreference> consequencePrefs = prefTree.getNamedFilterPreferences(consequencePrefNames);
        JPanel result = new JPanel(new MigLayout("wrap 3"));
        for (EventFilterPreference consequence : consequencePrefs) {
            result.add(getPrefCheckBox(consequence));
        }
        return result;
    }

    @Override
    protected String getTextLabelForValue(EventFilterPreferenceValue v) {
        return SeqVarInterestLevels.predictionOrConsequenceName(v.getName(), true);
    }
}
