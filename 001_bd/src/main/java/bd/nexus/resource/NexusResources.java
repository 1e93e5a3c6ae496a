/*
 * Reads the folder layout of a ResourceStore and turns it into sorted name lists and nested maps
 * of organisms, builds, manufacturers and platforms. Every listing goes through listFileNames,
 * which sorts entry names, so the maps built from it are filled in that sorted order. getInstance
 * keeps one shared instance tied to the current user's store and replaces it when that store
 * object changes. getPlatformsMap converts the nested Java maps into immutable Scala maps level by
 * level, from the innermost outward.
 */
package bd.nexus.resource;

import bd.dbentities.core.ResourceStore;
import bd.domainentities.core.NexusUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import scala.collection.JavaConverters;
import scala.collection.IndexedSeq;

/**
 * The read-only resources the server hands out, organised by organism and build:
 * <pre>
 * Organisms/&lt;organism&gt;/&lt;build&gt;/...                                 organism builds
 * Organisms/&lt;organism&gt;/&lt;build&gt;/Manufacturers/&lt;manufacturer&gt;/&lt;platform&gt;/&lt;setting&gt;.xml
 * FileTypes/&lt;data type&gt;/&lt;setting&gt;.xml                              file processing settings
 * AgilentRefGenotypes/&lt;file&gt;                                            Agilent reference genotypes
 * </pre>
 */
public class NexusResources {
    public static final String ORGANISMS = "Organisms";
    public static final String PLATFORMS = "Manufacturers";
    public static final String AGILENT_REF_GENOTYPES = "AgilentRefGenotypes";

    /**
     * Shared instance for getInstance. It is read and replaced only inside that synchronized
     * static method, so under the class lock.
     */
    private static NexusResources instance;

    private final ResourceStore store;

    public NexusResources(ResourceStore store) {
        this.store = store;
    }

    /**
     * The resources of the logged-in user's server; a new login gets a new instance.
     */
    public static synchronized NexusResources getInstance() {
        ResourceStore current = NexusUser.user().resourceStore();
        // Stores are compared by identity. A different store object, such as one from a new login,
        // replaces the instance; the same object keeps the cached one.
        if (instance == null || instance.store != current) {
            instance = new NexusResources(current);
        }
        return instance;
    }

    public ResourceStore getStore() {
        return store;
    }

    public static String pathToPlatform(String organism, String build, String manufacturer, String platform) {
        // For example, organism O, build B, manufacturer M and platform P give
        // Organisms/O/B/Manufacturers/M/P.
        return ORGANISMS + "/" + organism + "/" + build + "/" + PLATFORMS + "/" + manufacturer + "/" + platform;
    }

    /**
     * Names of the entries directly under the given resource folder, sorted.
     */
    public List<String> listFileNames(String path) {
        // Sorts a clone, so the array handed back by the store keeps its own order.
        String[] names = store.getFileNamesArray(path).clone();
        Arrays.sort(names);
        return new ArrayList<>(Arrays.asList(names));
    }

    /**
     * Organism name to its builds, both sorted.
     */
    public Map<String, List<String>> getOrganismBuildMap() {
        // The LinkedHashMap keeps organisms in the sorted order that listFileNames returns them.
        Map<String, List<String>> result = new LinkedHashMap<>();
        for (String organism : listFileNames(ORGANISMS)) {
            result.put(organism, listFileNames(ORGANISMS + "/" + organism));
        }
        return result;
    }

    /**
     * organism -> build -> manufacturer -> platforms, for every platform folder in the resources.
     */
    public scala.collection.immutable.Map<String, scala.collection.immutable.Map<String, scala.collection.immutable.Map<String, IndexedSeq<String>>>> getPlatformsMap() {
        Map<String, scala.collection.immutable.Map<String, scala.collection.immutable.Map<String, IndexedSeq<String>>>> organisms = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> orgBuilds : getOrganismBuildMap().entrySet()) {
            String organism = orgBuilds.getKey();
            Map<String, scala.collection.immutable.Map<String, IndexedSeq<String>>> builds = new LinkedHashMap<>();
            for (String build : orgBuilds.getValue()) {
                // Each build lists its manufacturers under
                // Organisms/<organism>/<build>/Manufacturers, and the entries of each manufacturer
                // folder become its platforms.
                String platformsPath = ORGANISMS + "/" + organism + "/" + build + "/" + PLATFORMS;
                Map<String, IndexedSeq<String>> manufacturers = new LinkedHashMap<>();
                for (String manufacturer : listFileNames(platformsPath)) {
                    List<String> platforms = listFileNames(platformsPath + "/" + manufacturer);
                    manufacturers.put(manufacturer, JavaConverters.asScalaBufferConverter(platforms).asScala().toIndexedSeq());
                }
                builds.put(build, toScala(manufacturers));
            }
            organisms.put(organism, toScala(builds));
        }
        return toScala(organisms);
    }

    public List<String> getAgilentRefGenotypes() {
        return listFileNames(AGILENT_REF_GENOTYPES);
    }

    private static <V> scala.collection.immutable.Map<String, V> toScala(Map<String, V> map) {
        // Starts from an empty ListMap and adds the entries one at a time. Each addition yields a
        // new immutable map, so the variable is reassigned and the last map is returned.
        scala.collection.immutable.Map<String, V> result = new scala.collection.immutable.ListMap<>();
        for (Map.Entry<String, V> e : map.entrySet()) {
            result = result.$plus(new scala.Tuple2<>(e.getKey(), e.getValue()));
        }
        return result;
    }
}
