/*
 * Builds a Swing panel of checkboxes, one for each named boolean property held by the VCF filter
 * tag preference that the node refers to. The constructor fixes that preference's name once,
 * taking it from the node. makeContent looks the preference up in the pref tree by that name and
 * reads the current values. Each checkbox's action writes its new state back into its property and
 * then calls applySettingsChange, so every click is applied at once.
 */
package bd.nexus.view.preferences.filterui;

import bd.nexus.NamedProperty;
import bd.nexus.Property;
import bd.nexus.view.cn.drilldown.filter.graph.node.AbstractDetailsFilterNode;
import bd.nexus.view.cn.drilldown.filter.graph.node.VcfFilterTagFilterNode;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.VcfFilterTagFilterPreference;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * Content creator for {@link bd.nexus.view.cn.drilldown.filter.graph.node.VcfFilterTagFilterNode}
 */
public class VcfFilterTagFilterContentCreator<D> extends FilterSettingsContentCreator<AbstractDetailsFilterNode<D>> {

    /**
     * Name of the single filter preference this panel edits, resolved from the node when the
     * creator is built.
     */
    private final String prefName;

    /**
     * Build a panel to change node options
     *
     * @param prefTree         - global pref tree
     * @param unit             - node to make content for
     * @param bypassController - bypass controller
     */
    VcfFilterTagFilterContentCreator(PrefTree prefTree, VcfFilterTagFilterNode<D> unit, NodeBypassController bypassController) {
        super(prefTree, "Remove all events with the following VCF filter values", unit, bypassController);
        // Throws IllegalArgumentException here if the node reports zero or several preference
        // names.
        this.prefName = getPrefName(unit);
    }

    @Override
    public Container makeContent() {
        JPanel container = makeEmptyStandardContent();

        addTitle(container);
        // Fetched fresh from the pref tree on each call, so the checkboxes show the values stored
        // when the panel is built.
        VcfFilterTagFilterPreference filterPreference = getPreference();

        List<NamedProperty<Boolean>> properties = filterPreference.getValue();
        for (NamedProperty<Boolean> p : properties) {
            JCheckBox checkBox = new JCheckBox();
            // The action supplies the checkbox label from the property name; setSelected then
            // copies the stored value without running the action.
            checkBox.setAction(new PropertyCheckboxAction(p, checkBox));
            checkBox.setSelected(p.get());
            container.add(checkBox, "wrap");
        }

        return container;
    }

    /**
     * Links one checkbox to one property; the property is kept by reference, so writes go straight
     * into the preference's value list.
     */
    private class PropertyCheckboxAction extends AbstractAction {
        private final Property<Boolean> property;
        private final JCheckBox checkBox;

        private PropertyCheckboxAction(NamedProperty<Boolean> property, JCheckBox checkBox) {
            super(property.getName());
            this.property = property;
            this.checkBox = checkBox;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Swing toggles the box before firing the action, so isSelected already holds the new
            // state here.
            property.set(checkBox.isSelected());
            applySettingsChange();
        }
    }

    /**
     * A node with preference names ["X"] yields "X"; an empty list or ["X","Y"] is rejected.
     */
    private String getPrefName(VcfFilterTagFilterNode<D> unit) {
        List<String> prefNames = unit.getPreferenceNames();
        if (prefNames.size() != 1) {
            throw new IllegalArgumentException("Expected exactly 1 pref name");
        }
        return prefNames.get(0);
    }

    private VcfFilterTagFilterPreference getPreference() {
        return (VcfFilterTagFilterPreference) prefTree.getNamedFilterPreference(prefName);
    }

}
