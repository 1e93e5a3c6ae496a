package bd.nexus.view.cn.drilldown.parentalanalysis;

import java.awt.Color;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Optional;

/**
 Classifies a probe (or sample) as belonging to either parent-of-origin based
 on the probes computed "mother Bayes factor".
 <p/>
 The factor measures how much more likely it seems that the mother is the
 parent-of-origin than that the father is.

 @see ParentOfOriginProbeEvaluator
 */
enum Inference {
    FATHER {
        @Override
        String makeBayesFactorDesc(BigDecimal bayesFactorMatVsPat) {
            // Probe values give mother versus father, but here we want
            // father versus mother, so take the inverse.
            BigDecimal patVsMat = BigDecimal.ONE.divide(bayesFactorMatVsPat, ParentOfOriginProbeEvaluator.EVENT_PROB_PRECISION);
            // Example: a mother factor of 0.01 becomes 100, so the text shows the father's odds.
            String ratio = formatBayesFactor(patVsMat);
            return "Likelihood ratio: " + ratio;
        }

        @Override
        int sortRank() {
            return 1;
        }

        @Override
        Optional<Color> probeColor() {
            return Optional.of(ParentOfOriginProbeColors.DAD_FULL_COLOR);
        }
    },
    MOTHER {
        @Override
        String makeBayesFactorDesc(BigDecimal bayesFactorMatVsPat) {
            String ratio = formatBayesFactor(bayesFactorMatVsPat);
            return "Likelihood ratio: " + ratio;
        }

        @Override
        int sortRank() {
            return 2;
        }

        @Override
        Optional<Color> probeColor() {
            return Optional.of(ParentOfOriginProbeColors.MOM_FULL_COLOR);
        }
    },
    INSUFFICIENT_DATA {
        @Override
        String makeBayesFactorDesc(BigDecimal bayesFactorMatVsPat) {
            return "Likelihood ratio < " + BAYES_FACTOR_MOTHER_MIN;
        }

        @Override
        int sortRank() {
            return 3;
        }

        @Override
        Optional<Color> probeColor() {
            return Optional.empty();
        }
    };

    abstract String makeBayesFactorDesc(BigDecimal bayesFactorMatVsPat);

    /**
     * The FATHER cut-off is the reciprocal of this, so the undecided band (0.1, 10) is symmetric
     * on a ratio scale.
     */
    static final BigDecimal BAYES_FACTOR_MOTHER_MIN = BigDecimal.TEN;
    static final BigDecimal BAYES_FACTOR_FATHER_MAX = BigDecimal.ONE.divide(BAYES_FACTOR_MOTHER_MIN, ParentOfOriginProbeEvaluator.EVENT_PROB_PRECISION);

    /**
     * Both bounds are inclusive: exactly 10 gives MOTHER and exactly 0.1 gives FATHER. Anything
     * strictly between them is INSUFFICIENT_DATA.
     */
    static Inference infer(BigDecimal bayesFactorMoVsFa) {
        if (bayesFactorMoVsFa.compareTo(BAYES_FACTOR_MOTHER_MIN) >= 0) {
            return MOTHER;
        } else if (bayesFactorMoVsFa.compareTo(BAYES_FACTOR_FATHER_MAX) <= 0) {
            return FATHER;
        } else {
            return Inference.INSUFFICIENT_DATA;
        }
    }

    /**
     * Lower ranks sort first: FATHER, then MOTHER, then INSUFFICIENT_DATA.
     */
    abstract int sortRank();

    abstract Optional<Color> probeColor();

    private static final BigDecimal ONE_THOUSAND = new BigDecimal("1000");
    private static final BigDecimal ONE_THOUSANDTH = new BigDecimal("0.001");

    private static String formatBayesFactor(BigDecimal bayesFactor) {
        // scientific notation outside the open range (0.001, 1000)
        DecimalFormat sciFormatter = new DecimalFormat("#.###E0");
        DecimalFormat normFormatter = new DecimalFormat("#.###");
        // Both ends are exclusive: 1000 and 0.001 print in scientific form, while 999.5 prints as
        // "999.5".
        return (bayesFactor.compareTo(ONE_THOUSAND) < 0) && (bayesFactor.compareTo(ONE_THOUSANDTH) > 0) ?
                normFormatter.format(bayesFactor) : sciFormatter.format(bayesFactor);
    }
}
