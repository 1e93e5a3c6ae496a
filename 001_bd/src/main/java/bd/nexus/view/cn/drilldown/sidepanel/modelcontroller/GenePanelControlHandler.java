/*
 * Declares the commands a gene panel control sends to its controller: setting the phenotype
 * significance threshold, sample phenotypes and panel state, and loading, resetting, renaming,
 * deleting or saving a custom panel.
 */
package bd.nexus.view.cn.drilldown.sidepanel.modelcontroller;

import bd.nexus.admin.panels.LoadedGenePanelRow;

import java.util.List;
import java.util.Map;

public interface GenePanelControlHandler {
    void updatePhenotypeSignificanceThreshold(double sigThreshold);
    void updateSamplePhenotype(Map<String, Integer> phenotypes);
    void setPhenotypePanelState(PhenotypePanelState state);

    void loadTempPanel(String tempPanelName, List<LoadedGenePanelRow> newPanelContents);
    void resetCustomPanel();
    void renameCurrentPanel(String newName);
    void deleteCustomPanelSave();
    void saveCustomPanel();
}
