package legacy.bd.cgh.segment;

import legacy.bd.util.Pair;

/**
 * A hidden Markov model over a sequence of observations (probes), decoded for its most likely
 * state sequence.
 */
public interface HMM {

    /** The observations, in sequence order, as log-likelihoods per model state. */
    interface Observations {

        /** Adds to logProb[s] the log-likelihood of observation obsInd in state s. */
        void incorporateLogLikelihood(double[] logProb, int obsInd);

        int size();
    }

    /**
     * The most likely state sequence (Viterbi, in log space): the log-likelihood of that path and
     * the state index of each observation.
     */
    Pair<Double, int[]> logmaxsmall(Observations observations);
}
