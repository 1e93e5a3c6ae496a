package bd.domainentities.core;

import bd.dbentities.core.DataStore;

import java.util.ArrayList;
import java.util.List;

/**
 * A methylation array copy number reference: its header is kept as the JSON text the reference
 * file carries ("headerJson"), read according to its file format version (see {@link CnRefBase}).
 */
public class MethCnReference extends CnRefBase {

    public MethCnReference(DataStore ds, String build, String name) {
        // All methylation references share this entity type and are told apart by build and name.
        super(ds, ENTITY_TYPE(), build, name);
    }

    /** The kind of methylation references; also the DNA attribute naming the reference a sample uses. */
    public static String ENTITY_TYPE() {
        return "meth_cn_reference";
    }

    /** The header JSON of the reference file. */
    public String getHeaderJson() {
        // A reference without a stored header reads as the empty JSON object "{}".
        return getString("headerJson", "{}");
    }

    /** All methylation references, of every build. */
    public static MethCnReference[] loadAllRefsHeaders(DataStore ds) {
        List<MethCnReference> refs = new ArrayList<>();
        for (String build : getAllBuilds(ds, ENTITY_TYPE())) {
            for (String name : getRefKeysForBuild(ds, ENTITY_TYPE(), build)) {
                MethCnReference r = new MethCnReference(ds, build, name);
                // Keys listed for a build whose reference does not exist are skipped.
                if (r.exists()) {
                    refs.add(r);
                }
            }
        }
        // An empty array when there are none.
        return refs.toArray(new MethCnReference[0]);
    }
}
