/*
 * Supplies the sample-panel version of the panel filter page by translating between the names
 * stored in the gene panel preference and the keys of the panels model's compiled metadata map.
 * Saved names are converted to map keys. The quick text and each list cell show the metadata
 * display string for a key, or the key itself when the key has no metadata. The panels model is
 * only read, through its compiled metadata map.
 */
package bd.nexus.view.preferences.filterui;

import bd.nexus.view.cn.drilldown.filter.graph.node.PanelFilter;
import bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.PanelMetaData;
import bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.PanelsModel;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.GenePanelPrefValue;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Preference page for when the user needs to pick sample panels.
 *
 */
class SamplePanelFilterContentCreator extends PanelFilterContentCreator {
    /**
     * Source of the compiled metadata map, read on every quick-text call, name listing and cell
     * render, so the shown strings follow the model's current state.
     */
    private final PanelsModel panelsModel;

    SamplePanelFilterContentCreator(PrefTree prefTree,
                                           PanelFilter node,
                                           NodeBypassController bypassController,
                                           PanelsModel panelsModel) {
        super(prefTree, node, bypassController);
        this.panelsModel = panelsModel;
    }

    @Override
    public String getQuickText() {
        // The inherited quick text is treated as a metadata map key, and it is returned unchanged
        // when the model has no entry for it.
        String mapKey = super.getQuickText();
        PanelMetaData metaData = panelsModel.getCompiledPanelsMetaData().get(mapKey);
        if (metaData != null) {
            return metaData.getDisplayString();
        } else {
            return mapKey;
        }
    }

    @Override
    Collection<String> getNamesOfPanelsAvailableForSelection(GenePanelPrefValue panPref) {
        List<String> namesOfAvailablePanels = new ArrayList<>(panPref.getGenePanelNames());
        // Ordered set, so converted saved keys come first in their saved order and duplicates
        // collapse to one entry.
        LinkedHashSet<String> mapKeys = new LinkedHashSet<>(namesOfAvailablePanels.size());
        Map<String, PanelMetaData> compiledMeta = panelsModel.getCompiledPanelsMetaData();
        for (String av : namesOfAvailablePanels) {
            // A saved name with no matching map key gives null and is dropped.
            String mapKey = PanelsModel.getMapKeyFromSaveKey(compiledMeta.values(), av);
            if (mapKey != null) {
                mapKeys.add(mapKey);
            }
        }
        // Every compiled key is appended after the saved ones, and keys already present keep their
        // earlier place. Example: saved names converting to [k1] with compiled keys [k2, k1] give
        // [k1, k2].
        mapKeys.addAll(compiledMeta.keySet());
        return mapKeys;
    }

    /**
     * @return a listcell renderer that uses the model-side meta-data about each panel to customize the listview text.
     */
    @Override
    protected ListCellRenderer<String> getRenderer() {
        return new ListCellRenderer<String>() {
            private ListCellRenderer<String> r = SamplePanelFilterContentCreator.super.getRenderer();

            @Override
            public Component getListCellRendererComponent(JList<? extends String> list, String value, int index, boolean isSelected, boolean cellHasFocus) {
                // Relies on the inherited renderer returning a JLabel, whose text is replaced by
                // the display string only when metadata exists for the value.
                JLabel result = (JLabel) r.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                PanelMetaData metaData = panelsModel.getCompiledPanelsMetaData().get(value);
                if (metaData != null) {
                    result.setText(metaData.getDisplayString());
                }
                return result;
            }
        };
    }
}
