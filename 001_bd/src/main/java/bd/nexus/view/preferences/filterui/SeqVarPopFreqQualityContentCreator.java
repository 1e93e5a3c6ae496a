/*
 * Builds the settings page of the population frequency and quality filter around a tree-style
 * allele frequency panel. The panel reads and edits two named preferences, the filter values and
 * their enable flags. It does so through a shim model that also receives the unit's SNV processing
 * type. Each change in the panel refreshes its derived state and then applies the settings change.
 */
package bd.nexus.view.preferences.filterui;

import bd.nexus.SNVProcessingType;
import bd.nexus.view.cn.drilldown.filter.graph.node.SeqVarPopFreqAndQualityFilterNode;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.EventFilterPreference;
import bd.nexus.view.preferences.PopFreqQualityFilterEnablePref;
import bd.nexus.view.preferences.PopFreqQualityFilterValuePref;
import bd.nexus.view.seqvarallelefreqtree.SeqVarAlleleFreqFilterModel;
import bd.nexus.view.seqvarallelefreqtree.SeqVarAlleleFreqFilterPanel;
import bd.nexus.view.seqvarallelefreqtree.SeqVarFreqQualNodeListener;
import bd.nexus.view.seqvarallelefreqtree.SeqVarPopFreqRenderModelShim;

import java.awt.Container;
import java.awt.Dimension;
import java.util.Collections;
import java.util.List;

import javax.swing.JPanel;

public class SeqVarPopFreqQualityContentCreator extends FilterSettingsContentCreator<SeqVarPopFreqAndQualityFilterNode> {

    private static final String VALUE_PREF_ID = "POP_FREQ_QUAL_FILTER_VALUES";
    private static final String ENABLE_PREF_ID = "POP_FREQ_QUAL_FILTER_ENABLES";

    public SeqVarPopFreqQualityContentCreator(PrefTree prefTree,SeqVarPopFreqAndQualityFilterNode node, NodeBypassController bypassController) {
        super(prefTree, node.getName(), node, bypassController);
    }

    @Override
    public Container makeContent() {
        JPanel content = makeEmptyStandardContent();
        addTitle(content);

        SNVProcessingType snvTypeOrNull = unit.getSNVProcessingType();
        SeqVarAlleleFreqFilterModel shim = new SeqVarPopFreqRenderModelShim(getValuePref(), getEnablePref(), snvTypeOrNull);
        SeqVarAlleleFreqFilterPanel treePanel = new SeqVarAlleleFreqFilterPanel(shim, editable, false, false);
        treePanel.setTableBg(content.getBackground());
        treePanel.disableExpandCollapse();
        // Sets a minimum width of 700 and no minimum height.
        treePanel.setMinimumSize(new Dimension(700, 0));
        treePanel.addTreeValueListener(new SeqVarFreqQualNodeListener() {
            @Override
            public void changed() {
                // Refreshes the panel's derived state first, then applies the change to the
                // settings.
                treePanel.updateDerived();
                applySettingsChange();
            }
        });

        // "spanx" lets the panel take the remaining columns of its row in the standard content
        // layout.
        content.add(treePanel, "spanx");

        return makeStandardScrollPane(content);
    }

    private PopFreqQualityFilterValuePref getValuePref() {
        // Queries with a one-element name list and takes the first result. An empty result throws
        // IndexOutOfBoundsException, and a preference of another type fails the cast.
        List<EventFilterPreference> singleParam = prefTree.getNamedFilterPreferences(Collections.singletonList(VALUE_PREF_ID));
        return (PopFreqQualityFilterValuePref) singleParam.get(0);
    }

    private PopFreqQualityFilterEnablePref getEnablePref() {
        List<EventFilterPreference> singleParam = prefTree.getNamedFilterPreferences(Collections.singletonList(ENABLE_PREF_ID));
        return (PopFreqQualityFilterEnablePref) singleParam.get(0);
    }
}
