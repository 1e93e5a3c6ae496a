/*
 * Builds the settings panel for a gene-panel filter node: a title, then a combo box of the panels
 * a subclass offers for the current preference, or a message when it offers none. The node's
 * preference names resolve to two preferences, the panel choice first and a lock second; an
 * enabled lock disables the combo box. Choosing a panel writes its name into the panel preference
 * and applies the change. The quick text shows the node's selected panel name.
 */
package bd.nexus.view.preferences.filterui;

import bd.nexus.admin.panels.GenePanel;
import bd.nexus.view.cn.drilldown.filter.graph.node.PanelFilter;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.EventFilterPreference;
import bd.nexus.view.preferences.EventFilterPreferenceValue;
import bd.nexus.view.preferences.GenePanelPrefValue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collection;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

public abstract class PanelFilterContentCreator extends FilterSettingsContentCreator<PanelFilter> {




    PanelFilterContentCreator(PrefTree prefTree, PanelFilter node, NodeBypassController bypassController) {

        super(prefTree,
                node.getName(),
                node,
                bypassController);
    }




    @Override
    public Container makeContent() {

        JPanel content = makeEmptyStandardContent();
        addTitle(content);
        addPanelPrefUI(content, getPref(), getLockPref());
        return content;
    }





    @Override
    public String getQuickText() {
        return unit.getSelectedPanelName();
    }





    /**
     * Relies on the node's preference names listing the panel preference first.
     */
    protected GenePanelPrefValue getPref() {
        List<EventFilterPreference> prefList = prefTree.getNamedFilterPreferences(unit.getPreferenceNames());
        return (GenePanelPrefValue) prefList.get(0);
    }





    /**
     * The second preference name holds the lock flag.
     */
    protected EventFilterPreferenceValue getLockPref() {

        List<EventFilterPreference> prefList = prefTree.getNamedFilterPreferences(unit.getPreferenceNames());
        return (EventFilterPreferenceValue) prefList.get(1);
    }



    /**
     * The subclass decides which panel names are offered; an empty collection makes the UI show a
     * message instead.
     */
    abstract Collection<String> getNamesOfPanelsAvailableForSelection(GenePanelPrefValue panelPref);



    private void addPanelPrefUI(Container content, GenePanelPrefValue panPref, EventFilterPreferenceValue lockPref) {

        Collection<String> panelNames = getNamesOfPanelsAvailableForSelection(panPref);

        if (!panelNames.isEmpty()) {
            JComboBox<String> comboBox = new JComboBox<>(panelNames.toArray(new String[0]));
            // A blank first entry stands for no panel and is rendered as "(No Panel)".
            comboBox.insertItemAt("", 0);

            // A stored name that is not on offer is reset to blank, so the combo box selects the
            // blank entry.
            if (!panelNames.contains(panPref.getValue()))
                panPref.setValue("");

            comboBox.setRenderer(getRenderer());
            comboBox.setSelectedItem(panPref.getValue());
            comboBox.setEnabled(editable && !lockPref.isEnabled());
            // Added after the initial selection, so setting it does not write back or apply a
            // change.
            comboBox.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    // A change also fires a DESELECTED event for the old item; only SELECTED is
                    // handled.
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        String selected = (String)comboBox.getSelectedItem();
                        panPref.setValue(selected);
                        applySettingsChange();
                    }
                }
            });
            content.add(new JLabel(panPref.getDisplayName()));
            content.add(comboBox, "growx, wrap");
        } else {
            content.add(new JLabel("No Panel defined for this Sample Type."), "growx, spanx, wrap");
        }
    }




    protected ListCellRenderer<String> getRenderer() {

        return new ListCellRenderer<String>() {

            private DefaultListCellRenderer def = new DefaultListCellRenderer();

            @Override
            public Component getListCellRendererComponent(JList<? extends String> list,
                                                          String value, int index, boolean isSelected, boolean cellHasFocus) {
                Component result = def.getListCellRendererComponent(
                        list, value, index, isSelected, cellHasFocus);

                // The blank entry gets a readable label.
                if (value.isEmpty())
                    ((JLabel)result).setText("(No Panel)");

                // Special panel names are coloured light grey when selected and blue otherwise.
                if (GenePanel.getSpecialPanelNames().contains(value)) {
                    if (isSelected) {
                        result.setForeground(Color.lightGray);
                    } else {
                        result.setForeground(new Color(30, 138, 195));
                    }
                }
                return result;
            }
        };
    }
}
