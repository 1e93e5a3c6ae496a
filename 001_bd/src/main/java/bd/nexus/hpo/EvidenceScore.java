package bd.nexus.hpo;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;

/**
 * Phenotype evidence of the sample for the automatic classification: whether an event's genes are
 * annotated with the sample's phenotypes (or their subtypes). Without a loaded ontology, or for a
 * sample without phenotypes, no event has evidence.
 */
public class EvidenceScore {
    private final HPOAccessor accessor;
    private final ValuedGenome<String> genes;
    private final Set<Phenotype> samplePhenotypes;

    /**
     * @param phenotypesFactor the sample's phenotype factor (comma-separated ids), may be null
     * @param accessor the loaded ontology, null when none is available
     * @param genes the organism's genes
     */
    public EvidenceScore(String phenotypesFactor, HPOAccessor accessor, ValuedGenome<String> genes) {
        this.accessor = accessor;
        this.genes = genes;
        Set<Phenotype> phenotypes = new LinkedHashSet<>();
        // Without an ontology the phenotype set stays empty, so isRelatedToPhenotype returns false
        // before touching the null accessor.
        if (accessor != null) {
            for (String id : HPO.deserializePhenotypeIds(phenotypesFactor)) {
                // Ids unknown to the ontology are silently dropped. Alternative ids resolve to
                // their current term, so two ids of one term count once.
                Phenotype p = accessor.get(id);
                if (p != null) {
                    phenotypes.add(p);
                }
            }
        }
        this.samplePhenotypes = Collections.unmodifiableSet(phenotypes);
    }

    public boolean hasPhenotypes() {
        return !samplePhenotypes.isEmpty();
    }

    /** True when a gene of the region is annotated with a sample phenotype or one of its subtypes. */
    public boolean isRelatedToPhenotype(ChromosomeRegion region) {
        // The hasPhenotypes check must come first; it guards the null accessor.
        return hasPhenotypes() && accessor.isRelatedToPhenotype(region, samplePhenotypes, genes);
    }
}
