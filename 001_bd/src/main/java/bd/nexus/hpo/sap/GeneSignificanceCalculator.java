package bd.nexus.hpo.sap;

import bd.nexus.hpo.HPO;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.hpo.Phenotype;

import java.util.Collections;
import java.util.Set;

/**
 * Phenotype-to-gene significance: the probability of a gene sharing at least as many annotated
 * terms with the sample's phenotypes as it does by chance (one-sided Fisher's exact test, i.e. the
 * upper tail of the hypergeometric distribution over the annotated terms).
 */
public class GeneSignificanceCalculator {

    /**
     * Cache of ln(n!) indexed by n. Entry 0 is ln(0!) = 0, and the array grows on demand.
     */
    private double[] logFactorials = new double[]{0.0};

    /**
     * The terms below (down = true) or above (down = false) the term with this id, not including
     * it; empty for an unknown id.
     */
    public static Set<Phenotype> traverseNodes(HPOAccessor accessor, String id, boolean down) {
        Phenotype p = accessor.get(id);
        if (p == null) {
            return Collections.emptySet();
        }
        return down ? HPO.descendants(p) : HPO.ancestors(p);
    }

    private double logFactorial(int n) {
        if (n >= logFactorials.length) {
            int from = logFactorials.length;
            // Grows to at least n + 1 and at least doubles. Each new entry adds ln(i) to the
            // previous one, e.g. ln 3! = ln 2! + ln 3.
            double[] grown = new double[Math.max(n + 1, from * 2)];
            System.arraycopy(logFactorials, 0, grown, 0, from);
            for (int i = from; i < grown.length; i++) {
                grown[i] = grown[i - 1] + Math.log(i);
            }
            logFactorials = grown;
        }
        return logFactorials[n];
    }

    /**
     * ln C(n, k). Needs 0 <= k <= n, which the k bounds in hypergeometricUpperTail keep.
     */
    private double logChoose(int n, int k) {
        return logFactorial(n) - logFactorial(k) - logFactorial(n - k);
    }

    /**
     * P(X >= observed) for X hypergeometric: drawing {@code draws} of {@code population} items of
     * which {@code successes} are successes.
     */
    public double hypergeometricUpperTail(int population, int successes, int draws, int observed) {
        // X can only lie between minK and maxK. At or below minK the tail is certain, and above
        // maxK it is impossible. Example: population 10, successes 4, draws 8 gives minK 2 and
        // maxK 4.
        int maxK = Math.min(successes, draws);
        int minK = Math.max(0, draws - (population - successes));
        if (observed <= minK) {
            return 1.0;
        }
        if (observed > maxK) {
            return 0.0;
        }
        // Terms are formed in log space so large factorials do not overflow. Rounding can push the
        // sum just above 1, hence the cap.
        double logTotal = logChoose(population, draws);
        double sum = 0.0;
        for (int k = observed; k <= maxK; k++) {
            sum += Math.exp(logChoose(successes, k) + logChoose(population - successes, draws - k) - logTotal);
        }
        return Math.min(1.0, sum);
    }
}
