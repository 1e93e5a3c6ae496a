/*
 * Excludes sequence-variant details whose allele depth is below the threshold. Details with no
 * variant, or with no allele depth, are kept.
 */
package bd.nexus.view.cn.drilldown.filter;

import bd.nexus.view.cn.drilldown.CallDetails;

public class SeqVarAlleleDepthFilter extends SeqVarEventFilter<Long> {
    @Override
    public boolean exclude(CallDetails det) {
        if ( (det.sequenceVariant != null) && det.sequenceVariant.hasAlleleDepth() ) {
            // The comparison is strictly less than, so a depth of 7 with a threshold of 10 is
            // excluded, while a depth of 10 is kept.
            return det.sequenceVariant.getAlleleDepth().intValue() < getValue().longValue();
        } else {
            return false;
        }
    }
}
