/*
 * Holds the single custom gene panel a sample keeps on the server, storing its table data in a
 * GenePanelDbData entity under the CUSTOM_PANEL key. The constructor reloads that entity from the
 * sample and fills the table from it, so the entity passed in is replaced by the stored one.
 * Saving copies another panel into this one and writes it back; deleting removes the stored panel,
 * reloads the entity and clears the table. loadedName is the source name shown in the display
 * string.
 */
package bd.nexus.admin.panels;

import bd.domainentities.core.GenePanelDbData;
import bd.domainentities.core.Sample;
import bd.uiutil.I18nPanelsTabLabel;

import java.util.ArrayList;
import java.util.List;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.OrganismInfo;

public class CustomGenePanel extends GenePanel {

    /**
     * Translated once when the class is loaded and used as this panel's base name.
     */
    public static String SPECIAL_PANEL_NAME = I18nPanelsTabLabel.translate("Saved Panel");
    private String loadedName;
    private GenePanelDbData dbEnt;
    private Sample sample;
    private OrganismInfo organism;

    public CustomGenePanel(GenePanelDbData dbEnt, Sample sample, OrganismInfo organism) {
        super(SPECIAL_PANEL_NAME);
        this.sample = sample;
        this.dbEnt = dbEnt;
        this.loadedName = "";
        this.organism = organism;
        // Runs last so the organism and sample are set before the stored panel is loaded.
        resetFromServer();
    }

    /**
     * True only when the stored entity has a non-empty panel name.
     */
    public boolean hasSavedPanel() {
        String savedName = dbEnt.getPanelName();
        return savedName != null && !savedName.isEmpty();
    }


    /**
     * Order matters: loadedName is set first so getSourceName returns the new name written into
     * the entity, and the table data is copied before it is stored on the sample.
     */
    public void savePanelToServer(GenePanel toSave) {
        this.loadedName = toSave.getSourceName();
        //get rid of whatever we already have and make this a temp copy of the source
        this.copyFrom(toSave);
        dbEnt.setPanelName(getSourceName());
        setDbEntTableData(this, dbEnt);
        sample.storeGenePanel(GenePanelDbData.CUSTOM_PANEL(), dbEnt);
    }

    //copy the entities from the dbEnt. The loadedName will be panelName
    private void resetFromServer() {
        // Reloads the entity before reading its name and table data, so both reflect what the
        // sample currently stores.
        refreshDbEnt();
        loadedName = dbEnt.getPanelName();
        this.loadTableDataFrom(dbEnt, organism);
    }

    private List<ChromosomeRegion> parseServerRegions(List<String> regionStrs) {
        List<ChromosomeRegion> result = new ArrayList<>(regionStrs.size());
        for (String regStr : regionStrs) {
            result.add(ChromosomeRegion.create(organism, regStr));
        }
        return result;
    }

    /**
     * The entity is reloaded after deletion so that later saves start from the server's current
     * state.
     */
    public void deletePanelFromServer() {
        sample.deleteGenePanel(GenePanelDbData.CUSTOM_PANEL());
        refreshDbEnt();
        loadedName = "";
        clearAll();
    }

    private void refreshDbEnt() {
        dbEnt = sample.loadGenePanel(GenePanelDbData.CUSTOM_PANEL());
    }

    @Override
    public String getDisplayString() {
        String srcName = getSourceName();
        // With no saved source the text reads like "Saved Panel - None", both parts translated.
        String subname = (srcName == null || srcName.isEmpty()) ? I18nPanelsTabLabel.translate("None") : srcName;
        return getBaseName() + " - " + subname;
    }

    @Override
    public String getSourceName() {
        return loadedName;
    }
}
