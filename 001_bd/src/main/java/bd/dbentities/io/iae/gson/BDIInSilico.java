package bd.dbentities.io.iae.gson;

import java.util.ArrayList;
import java.util.List;

/**
 * The variant-level in-silico predictions ("inSilico"): MetaLR, MetaSVM and Mutation Assessor.
 */
public class BDIInSilico {

    private List<BDIMetaLR> metaLRs;
    private List<BDIMetaSVM> metaSVMs;
    private List<BDIMutAssessor> mutAssessors;

    /** The MetaLR predictions; empty when there are none. */
    public List<BDIMetaLR> getMetaLRs() {
        // Created on first access, so callers never get null when the JSON lacks the key. The
        // returned list is the stored one, so changes to it change this object.
        if (metaLRs == null) {
            metaLRs = new ArrayList<>();
        }
        return metaLRs;
    }

    /** The MetaSVM predictions; empty when there are none. */
    public List<BDIMetaSVM> getMetaSVMs() {
        if (metaSVMs == null) {
            metaSVMs = new ArrayList<>();
        }
        return metaSVMs;
    }

    /** The Mutation Assessor predictions; empty when there are none. */
    public List<BDIMutAssessor> getMutAssessors() {
        if (mutAssessors == null) {
            mutAssessors = new ArrayList<>();
        }
        return mutAssessors;
    }

    /** True when there is no prediction of any kind. */
    public boolean isEmpty() {
        // Calling this also creates any missing lists.
        return getMetaLRs().isEmpty() && getMetaSVMs().isEmpty() && getMutAssessors().isEmpty();
    }
}
