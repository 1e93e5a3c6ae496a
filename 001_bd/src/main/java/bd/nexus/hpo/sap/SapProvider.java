package bd.nexus.hpo.sap;

import java.util.Map;
import java.util.Optional;

/**
 * The sample's phenotype-to-gene significance (SAP) results: the phenotypes used (id to
 * expressivity) and each significant gene's p-value.
 */
public interface SapProvider {

    /** The p-value of the gene, empty when the gene is not significant or not scored. */
    Optional<Double> getSapScore(String gene);

    /** The sample phenotypes (id to expressivity) the scores were computed for. */
    Map<String, Integer> getPhenotypes();
}
