package bd.nexus.view.cn.drilldown.sidepanel.modelcontroller;

import java.util.Map;

/**
 * Provides info about loaded / Cached panels via exposing existing classes.
 */
public interface ViewablePanelsModel {
    
    /**
     * The model for the panel that is currently selected.
     */
    SinglePanelModel getCurrentPanelModel();
    
    /**
     * @return Map of MetaInfo objects for each compiled / candidate panel.
     * Note that compiled panels include the currently selected one.
     */
    Map<String, PanelMetaData> getCompiledPanelsMetaData();

    /**
     * @return The value that is currently used to derive the phenotype based panel
     * @see #isPhenotypeBasedPanelSelected() 
     */
    double getPhenotypeBasedPanelThreshold();

    /**
     * @return True if the currently selected panel is the phenotype based panel.
     */
    boolean isPhenotypeBasedPanelSelected();

    /**
     * @see #hasSavedCustomPanel() 
     * @return The "name" of the custom panel that is currently saved
     */
    String getCustomPanelName();

    /**
     * @see #getCustomPanelName()
     * @return True if there is a saved custom panel.
     * It is possible for the {@link #getCustomPanelName() } to still state that
     * a custom panel exists, but for this to return false if that panel is no longer 
     * compiled (such a state is a bug.)
     */
    boolean hasSavedCustomPanel();

}
