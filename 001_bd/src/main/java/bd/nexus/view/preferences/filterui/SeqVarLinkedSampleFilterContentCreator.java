/*
 * Adds the OMIM inheritance-mode checkbox to the linked sample filter page for sequence variants.
 * The checkbox stays enabled only while the page is editable and at least one inheritance checkbox
 * is selected.
 */
package bd.nexus.view.preferences.filterui;

import bd.nexus.view.cn.drilldown.filter.graph.node.SeqVarLinkedSampleFilter;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.EventFilterPreferenceValue;

import java.util.HashMap;
import java.util.Optional;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;

public class SeqVarLinkedSampleFilterContentCreator extends LinkedSampleFilterContentCreator<SeqVarLinkedSampleFilter> {

    SeqVarLinkedSampleFilterContentCreator(PrefTree prefTree,
                                           SeqVarLinkedSampleFilter node,
                                           NodeBypassController bypassController) {
        super(prefTree, node, bypassController);
    }

    @Override
    Optional<JCheckBox> makeOptionalOmimCheckbox(HashMap<String, JCheckBox> inheritanceCheckBoxes) {
        EventFilterPreferenceValue<?> prefValue = (EventFilterPreferenceValue<?>) prefTree.getEventFilterPreferencesByName().get("Linked Sample Filter Match OMIM Inheritance Mode");
        JCheckBox omimCheckBox = createStandardActivator(prefValue, editable);
        // Each inheritance checkbox checks the rule again on every selection change, and the
        // starting state is set once below.
        for (JCheckBox inheritanceCheckBox : inheritanceCheckBoxes.values()) {
            inheritanceCheckBox.addItemListener(e -> omimCheckBox.setEnabled(shouldEnableOmimCheckBox(inheritanceCheckBoxes)));
        }
        omimCheckBox.setEnabled(shouldEnableOmimCheckBox(inheritanceCheckBoxes));
        return Optional.of(omimCheckBox);
    }

    private boolean shouldEnableOmimCheckBox(HashMap<String, JCheckBox> inheritanceCheckBoxes) {
        // An empty map gives false, so the OMIM checkbox then stays disabled.
        return editable && inheritanceCheckBoxes.values().stream().anyMatch(AbstractButton::isSelected);
    }
}
