/*
 * A de novo parent-of-origin result whose type text is "Presumed De Novo" and which maps to the
 * OTHER ISCN inheritance category.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import java.math.BigDecimal;

public class PresumedDeNovoParentOfOrigin extends DeNovoParentOfOrigin {

	PresumedDeNovoParentOfOrigin(Inference inference, BigDecimal bayesFactorMatVsPat, ProbesSummary probesSummary) {
		super(inference, bayesFactorMatVsPat, probesSummary);
	}
	
	@Override
	String getType() {
		return "Presumed De Novo";
	}
	
	@Override
	public ParentOfOrigin.IscnInheritance getIscnInheritance() {
		return ParentOfOrigin.IscnInheritance.OTHER;
	}
}
