/*
 * Parent-of-origin result for a UPD call. It maps its inference onto an ISCN inheritance value and
 * builds table text from the base class's descriptions.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import java.math.BigDecimal;

public class UpdParentOfOrigin extends BayesianParentOfOrigin {
    // construction
    UpdParentOfOrigin(final Inference inference,
                      final BigDecimal bayesFactorMatVsPat,
                      final ProbesSummary probesSummary) {
        super(inference, bayesFactorMatVsPat, probesSummary);
    }

    // API
    @Override
    public String getTableText() {
        // Gives the inference followed by the base description and probe summary in parentheses.
        return this.inference + " (" + makeDescription() + ", " + makeProbesDescription() + ")";
    }

    @Override
    public ParentOfOrigin.IscnInheritance getIscnInheritance() {
        final ParentOfOrigin.IscnInheritance iscn;
        // Only FATHER and MOTHER map to a parent; every other inference becomes OTHER.
        if (this.inference == Inference.FATHER)
            iscn = ParentOfOrigin.IscnInheritance.FATHER;
        else if (this.inference == Inference.MOTHER)
            iscn = ParentOfOrigin.IscnInheritance.MOTHER;
        else
            iscn = ParentOfOrigin.IscnInheritance.OTHER;
        return iscn;
    }

    // implementation
    @Override
    String getInferenceString() {
        // Both of these base hooks throw, so this subclass must not reach code paths that call
        // them.
        throw new UnsupportedOperationException();
    }

    @Override
    String getType() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getLabel() {
        return this.inference.toString();
    }
}
