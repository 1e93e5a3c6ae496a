package bd.domainentities.core;

import bd.dbentities.core.ResourceStore;
import legacy.bd.cgh.model.OrganismInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Gives the genome description ({@link OrganismInfo}) of a species' build, read from the server's
 * resources ({@code Organisms/<species>/<build>/}) once per species, build and whether the
 * mitochondrial chromosome is included, and kept for the session whose resources it read.
 */
public final class SimpleOrganismInfo {
    private static final Map<String, OrganismInfo> CACHE = new ConcurrentHashMap<>();
    /** The resources the cached builds read from; a new session's resources start a new cache. */
    private static ResourceStore cachedStore;

    private SimpleOrganismInfo() {
    }

    /** The resource file of a build listing its genes. */
    public static String REFSEQ_GENE_FILE() {
        return OrganismInfo.REFSEQ_GENE_FILE;
    }

    /** The resource file of a build listing its cytobands. */
    public static String CYTOBAND_FILE() {
        return OrganismInfo.CYTOBAND_FILE;
    }

    /** The build without the mitochondrial chromosome, from the logged-in user's resources. */
    public static OrganismInfo getOrganismInfo(String species, String build) {
        return getOrganismInfo(species, build, false);
    }

    public static OrganismInfo getOrganismInfo(String species, String build, boolean includeChrM) {
        return getOrganismInfo(species, build, NexusUser.user().resourceStore(), includeChrM, false);
    }

    /**
     * The build read from rs. With loadGenes the gene annotation is read now as well (it is
     * otherwise read on first use), for callers that are about to draw or search genes.
     */
    public static OrganismInfo getOrganismInfo(String species, String build, ResourceStore rs, boolean includeChrM,
                                               boolean loadGenes) {
        synchronized (CACHE) {
            if (cachedStore != rs) {
                CACHE.clear();
                cachedStore = rs;
            }
        }
        OrganismInfo info = CACHE.computeIfAbsent(species + "\u0000" + build + "\u0000" + includeChrM,
                k -> OrganismInfo.load(species, build, rs, includeChrM));
        if (loadGenes) {
            info.genes();
        }
        return info;
    }
}
