/*
 * Holds a name-to-name map of gene bases given at construction, and leaves reading and storing the
 * default gene base to subclasses.
 */
package bd.nexus.view;

import java.util.Map;

public abstract class GeneBaseInfo {
    private final Map<String, String> geneBases;

    GeneBaseInfo(Map<String, String> geneBases) {
        this.geneBases = geneBases;
    }

    public abstract String getDefaultGeneBase();

    public abstract void setDefaultGeneBase(String newDefaultValue);

    public Map<String, String> getGeneBases() {
        return geneBases;
    }
}
