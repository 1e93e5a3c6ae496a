/*
 * Classifies a probe's mother-versus-father ratio as fully or partly favouring one parent.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

public enum ProbeOriginInterp {
        MOM_FULL,
        MOM_PART,
        DAD_FULL,
        DAD_PART;

        /**
         * The Inference Bayes-factor limits are converted to doubles once, at class
         * initialisation.
         */
        private static final double MOM_FULL_PROB_MIN;
        private static final double DAD_FULL_PROB_MAX;
        static {
            MOM_FULL_PROB_MIN = Inference.BAYES_FACTOR_MOTHER_MIN.doubleValue();
            DAD_FULL_PROB_MAX = Inference.BAYES_FACTOR_FATHER_MAX.doubleValue();
        }

        static ProbeOriginInterp interpret(double probeMomVsDadRatio) {
            ProbeOriginInterp interpretation;
            // Only ratios strictly above 1.0 favour the mother; exactly 1.0 falls to the father
            // branch.
            if (probeMomVsDadRatio > 1.0d) {
                interpretation = probeMomVsDadRatio >= MOM_FULL_PROB_MIN ? MOM_FULL : MOM_PART;
            } else {
                interpretation = probeMomVsDadRatio <= DAD_FULL_PROB_MAX ? DAD_FULL : DAD_PART;
            }
            return interpretation;
        }
    }
