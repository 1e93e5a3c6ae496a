/*
 * Exposes an organism's constitutional gene bases and keeps the chosen default gene base in user
 * preferences. The organism's own default is passed as the fallback when reading, and setting
 * writes the preference.
 */
package bd.nexus.view;

import bd.domainentities.core.UserPreferences;

import legacy.bd.cgh.model.OrganismInfo;

public class ConstitutionalGeneBaseInfo extends GeneBaseInfo {
    private final OrganismInfo organism;

    public ConstitutionalGeneBaseInfo(OrganismInfo organism) {
        super(organism.getGeneBasesAsMap());
        this.organism = organism;
    }

    @Override
    public String getDefaultGeneBase() {
        return UserPreferences.get(UserPreferences.DEFAULT_GENE_BASE(), organism.getDefaultGeneBase());
    }

    @Override
    public void setDefaultGeneBase(String newDefaultValue) {
        UserPreferences.add(UserPreferences.DEFAULT_GENE_BASE(), newDefaultValue);
    }
}
