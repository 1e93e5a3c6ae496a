/*
 * Parent-of-origin result backed by an Inference, a Bayes factor of maternal versus paternal
 * origin, and a probe summary. Inference text, rank, description and colour are delegated to the
 * inference, while subclasses supply the type and the table text.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import java.awt.Color;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public abstract class BayesianParentOfOrigin extends ParentOfOrigin
{
  // member variables ==============================================================================
  final Inference inference;
  private final BigDecimal bayesFactorMatVsPat;
  private final ProbesSummary probesSummary;

  // constants =====================================================================================
  private final static BigDecimal MIN_AVERAGE_RATIO = new BigDecimal("1.8");

  // constructor ===================================================================================
  BayesianParentOfOrigin(Inference inference, BigDecimal bayesFactorMatVsPat, ProbesSummary probesSummary)
  {
    this.inference = inference;
    this.bayesFactorMatVsPat = bayesFactorMatVsPat;
    this.probesSummary = probesSummary;
  }
  
  /**
   * The threshold grows geometrically with the informative probe count. With 3 informative probes
   * it is 1.8^3 = 5.832, so a factor of 0.1 (ratio 1/0.1 = 10) is significant, while a factor of 4
   * is not. With no informative probes the threshold is 1, and any factor other than 1 passes.
   */
  public boolean isRatioSignificant()
  {
    BigDecimal scaledThreshold =  MIN_AVERAGE_RATIO .pow(probesSummary.getInformativeCount());

    // Regardless of type, we want the larger ratio
    BigDecimal ratio = bayesFactorMatVsPat.compareTo(BigDecimal.ONE) > 0 ? bayesFactorMatVsPat : BigDecimal.ONE.divide(bayesFactorMatVsPat, MathContext.DECIMAL128);

    return ratio.compareTo(scaledThreshold) > 0;
  }

  @Override
  String getInferenceString()
  {
    return inference.toString();
  }

  @Override
  public Optional<String> getDescription()
  {
    return Optional.of(makeDescription());
  }

  @NotNull
  String makeDescription()
  {
    return inference.makeBayesFactorDesc(bayesFactorMatVsPat);
  }

  @Override
  public Optional<String> getProbesDescription()
  {
    return Optional.of(makeProbesDescription());
  }

  @NotNull
  String makeProbesDescription()
  {
    // Reports the full count per parent, not the informative count that isRatioSignificant uses.
    return "Informative Probes: Paternal=" + probesSummary.getDadFullCount() + " Maternal="+probesSummary.getMomFullCount();
  }

  @Override
  int getInferenceRank()
  {
    return inference.sortRank();
  }
  
  @Override
  public Optional<Color> getColor()
  {
    return inference.probeColor();
  }

}
