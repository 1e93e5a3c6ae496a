package bd.domainentities.core;

import bd.dbentities.core.DataStore;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the BAM references of one kind ({@link BamReference#ENTITY_TYPE()} or
 * {@link BamReference#OGM_BAM_ENTITY_TYPE()}).
 */
public class BamReferenceLoader {
    private final String entityType;

    public BamReferenceLoader(String entityType) {
        this.entityType = entityType;
    }

    public String getEntityType() {
        return entityType;
    }

    /** The references of the kind, of every build, with their headers. */
    public BamReference[] loadAllRefsHeaders(DataStore ds) {
        List<BamReference> refs = new ArrayList<>();
        for (String build : CnRefBase.getAllBuilds(ds, entityType)) {
            for (String name : CnRefBase.getRefKeysForBuild(ds, entityType, build)) {
                BamReference r = new BamReference(ds, entityType, build, name);
                // A build can list a name whose header document is not stored. Such names are
                // skipped, so the result can be shorter than the listing.
                if (r.exists()) {
                    refs.add(r);
                }
            }
        }
        return refs.toArray(new BamReference[0]);
    }
}
