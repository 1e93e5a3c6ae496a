package bd.nexus.hpo;

import java.util.Collection;
import java.util.Set;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;

/**
 * Read access to a loaded Human Phenotype Ontology release and its gene-to-phenotype annotations.
 */
public interface HPOAccessor {

    /** The term with this id (a current or an alternative id), or null when the id is unknown. */
    Phenotype get(String id);

    /** The root term of the ontology ("All", HP:0000001). */
    Phenotype getRoot();

    /** Every current (non-obsolete) term. */
    Collection<Phenotype> getAllPhenotypes();

    /** The terms a gene (by symbol) is directly annotated with; empty for an unknown gene. */
    Collection<Phenotype> forGene(String gene);

    /** The symbols of the genes directly annotated with the term. */
    Collection<String> genesFor(Phenotype phenotype);

    /** Every gene symbol that has at least one annotation. */
    Set<String> getAnnotatedGenes();

    /** The release date of the loaded ontology, e.g. "2024-04-26". */
    String getOntologyRelease();

    /** The terms of all genes overlapping the region, each term once. */
    Collection<Phenotype> getPhenotypes(ChromosomeRegion region, ValuedGenome<String> genes);

    /**
     * True when a gene overlapping the region is annotated with one of the phenotypes or with one of
     * their subtypes.
     */
    boolean isRelatedToPhenotype(ChromosomeRegion region, Set<Phenotype> phenotypes, ValuedGenome<String> genes);
}
