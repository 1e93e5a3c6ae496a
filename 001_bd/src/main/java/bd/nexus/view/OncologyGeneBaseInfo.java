/*
 * Exposes an organism's oncology gene bases and keeps the chosen default oncology gene base in
 * user preferences. The organism's own default is passed as the fallback when reading, and setting
 * writes the preference.
 */
package bd.nexus.view;

import bd.domainentities.core.UserPreferences;

import legacy.bd.cgh.model.OrganismInfo;

public class OncologyGeneBaseInfo extends GeneBaseInfo {
    private final OrganismInfo organism;

    public OncologyGeneBaseInfo(OrganismInfo organism) {
        super(organism.getOncoGeneBasesAsMap());
        this.organism = organism;
    }

    @Override
    public String getDefaultGeneBase() {
        return UserPreferences.get(UserPreferences.DEFAULT_ONCO_GENE_BASE(), organism.getDefaultOncoGeneBase());
    }

    @Override
    public void setDefaultGeneBase(String newDefaultValue) {
        UserPreferences.add(UserPreferences.DEFAULT_ONCO_GENE_BASE(), newDefaultValue);
    }
}
