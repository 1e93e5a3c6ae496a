package legacy.bd.cgh.segment;

import legacy.bd.util.Pair;

/**
 * A hidden Markov model with fixed transition probabilities between its states and prior
 * probabilities of the first state.
 */
public class StandardHMM implements HMM {
    private final double[][] logTransitions;
    private final double[] logPriors;

    /**
     * @param transitions transitions[i][j] the probability of going from state i to state j
     * @param priors      priors[i] the probability of starting in state i
     */
    public StandardHMM(double[][] transitions, double[] priors) {
        // priors.length sets the number of states; transitions must be at least that size in both
        // dimensions.
        int k = priors.length;
        this.logPriors = new double[k];
        this.logTransitions = new double[k][k];
        for (int i = 0; i < k; i++) {
            // A zero probability becomes negative infinity, so that start or transition never wins
            // against a path with a finite score.
            logPriors[i] = Math.log(priors[i]);
            for (int j = 0; j < k; j++) {
                logTransitions[i][j] = Math.log(transitions[i][j]);
            }
        }
    }

    @Override
    public Pair<Double, int[]> logmaxsmall(Observations observations) {
        int n = observations.size();
        int k = logPriors.length;
        int[] path = new int[n];
        if (n == 0) {
            // No observations: log-likelihood 0 and an empty path.
            return Pair.create(0d, path);
        }
        // Back pointers as bytes: one per observation and state.
        byte[] from = new byte[n * k];
        double[] score = logPriors.clone();
        observations.incorporateLogLikelihood(score, 0);
        double[] next = new double[k];
        for (int t = 1; t < n; t++) {
            for (int j = 0; j < k; j++) {
                int best = 0;
                double bestScore = score[0] + logTransitions[0][j];
                for (int i = 1; i < k; i++) {
                    double s = score[i] + logTransitions[i][j];
                    // Strict >, so on a tie the lowest state index wins.
                    if (s > bestScore) {
                        bestScore = s;
                        best = i;
                    }
                }
                next[j] = bestScore;
                // A byte holds indices up to 127, so the model must have at most 128 states. The
                // back-pointer row for t = 0 is never written.
                from[t * k + j] = (byte) best;
            }
            // Emissions are added after the predecessor is chosen. They depend only on state j, so
            // the best predecessor is the same either way.
            observations.incorporateLogLikelihood(next, t);
            // Swapping reuses the two arrays instead of allocating one per observation.
            double[] swap = score;
            score = next;
            next = swap;
        }
        int last = 0;
        for (int i = 1; i < k; i++) {
            if (score[i] > score[last]) {
                last = i;
            }
        }
        double logLikelihood = score[last];
        path[n - 1] = last;
        for (int t = n - 1; t > 0; t--) {
            // Follows the back pointers from the last state to the first.
            path[t - 1] = from[t * k + path[t]];
        }
        return Pair.create(logLikelihood, path);
    }
}
