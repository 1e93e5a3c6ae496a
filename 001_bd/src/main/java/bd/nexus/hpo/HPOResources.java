/*
 * Resolves the two phenotype files of a species to paths in the resource store and opens them.
 * Each path is the species folder plus the file name. retrieve turns an absent entry into an
 * IOException naming the path. The returned stream is left for the caller to close, as
 * HPOAccessorImpl.loadBlocking does.
 */
package bd.nexus.hpo;

import bd.common.io.Outputable;
import bd.dbentities.core.ResourceStore;

import java.io.IOException;
import java.io.InputStream;

import scala.Option;

/**
 * Where the phenotype ontology files live in the server's resource store:
 * {@code HPO/<species>/genes_to_phenotype.txt} (the HPO gene annotations) and
 * {@code HPO/<species>/hp.owl} (the ontology in OWL, RDF/XML).
 */
public final class HPOResources {
    public static final String GENES_TO_PHENOTYPE_FILE = "genes_to_phenotype.txt";
    public static final String OWL_FILE = "hp.owl";

    private HPOResources() {
    }

    static String folder(String species) {
        return "HPO/" + species + "/";
    }

    public static boolean genesToPhenoTypeFileExists(ResourceStore resourceStore, String species) {
        // The entry is opened only to test that it exists, and it is released at once so the check
        // holds nothing open.
        Option<?> file = resourceStore.stream(folder(species) + GENES_TO_PHENOTYPE_FILE);
        if (file.isDefined()) {
            ((Outputable) file.get()).release();
            return true;
        }
        return false;
    }

    public static InputStream retrieveGenesToPhenotypeFile(ResourceStore resourceStore, String species) throws IOException {
        return retrieve(resourceStore, folder(species) + GENES_TO_PHENOTYPE_FILE);
    }

    public static InputStream retrieveHPOOWLFile(ResourceStore resourceStore, String species) throws IOException {
        return retrieve(resourceStore, folder(species) + OWL_FILE);
    }

    private static InputStream retrieve(ResourceStore resourceStore, String path) throws IOException {
        Option<?> file = resourceStore.stream(path);
        if (file.isEmpty()) {
            throw new IOException("Missing phenotype resource file: " + path);
        }
        return ((Outputable) file.get()).toStreamable().inputStream();
    }
}
