/*
 * De novo parent-of-origin result: it labels itself De Novo and maps to the DENOVO ISCN
 * inheritance. Its table text joins the inference, the type, the Bayes factor description and the
 * probe counts, as in "X - De Novo (description, Informative Probes: Paternal=4 Maternal=1)".
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import java.math.BigDecimal;

public class DeNovoParentOfOrigin extends BayesianParentOfOrigin
{
  DeNovoParentOfOrigin(Inference inference, BigDecimal bayesFactorMatVsPat, ProbesSummary probesSummary)
  {
    super(inference, bayesFactorMatVsPat, probesSummary);
  }

  @Override
  String getType()
  {
    return "De Novo";
  }

  @Override
  public String getTableText()
  {
    return inference + " - " + getType() + " (" + makeDescription() + ", " + makeProbesDescription() + ")";
  }

  @Override
  public IscnInheritance getIscnInheritance()
  {
    return IscnInheritance.DENOVO;
  }
}
