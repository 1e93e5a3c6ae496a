/*
 * Builds a human phenotype accessor by loading the genes-to-phenotype and ontology files from a
 * resource store, blocking until loading finishes.
 */
package bd.nexus.hpo;

import bd.dbentities.core.ResourceStore;

import java.io.IOException;
import java.io.InputStream;

public class HpoUiHelper {
    public static final String EXPRESSIVITY_NAME = "Weight";

    /**
     * Returns null rather than throwing when the human genes-to-phenotype file is absent. The OWL
     * file's presence is not checked before it is retrieved.
     */
    public static HPOAccessor loadBlockingFromServer(ResourceStore resourceStore) throws IOException {
        final String HUMAN = "Human";
        if (HPOResources.genesToPhenoTypeFileExists(resourceStore, HUMAN)) {
            InputStream g2pInputStream = HPOResources.retrieveGenesToPhenotypeFile(resourceStore, HUMAN);
            InputStream owlInputStream = HPOResources.retrieveHPOOWLFile(resourceStore, HUMAN);
            HPOAccessorImpl result = new HPOAccessorImpl();
            result.loadBlocking(g2pInputStream, owlInputStream);
            return result;
        } else {
            return null;
        }
    }

}
