package bd.kb.domain;

/**
 * The ontology a cancer type code comes from.
 */
public enum CancerTypeSource {
    /**
     * Constants of an enum compare by identity.
     */
    WHO,
    ONCOTREE
}
