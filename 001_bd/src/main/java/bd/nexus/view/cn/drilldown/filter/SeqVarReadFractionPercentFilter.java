/*
 * Excludes sequence-variant details whose read fraction is below the threshold. Details with no
 * variant, or for which no read fraction can be computed, are kept.
 */
package bd.nexus.view.cn.drilldown.filter;

import bd.dbentities.io.iae.gson.IAEVariantPercentages;
import bd.nexus.view.cn.drilldown.CallDetails;

public class SeqVarReadFractionPercentFilter extends SeqVarEventFilter<Double> {


    @Override
    public boolean exclude(CallDetails det) {
        if (det.sequenceVariant != null) {
            // The read fraction is derived from the variant each time and may be null, in which
            // case the detail is kept.
            IAEVariantPercentages percentages = new IAEVariantPercentages(det.sequenceVariant);
            Double readPercent = percentages.getReadFraction();
            if (readPercent != null) {
                // Strictly less than: a detail whose fraction equals the threshold is kept.
                return readPercent < getValue().doubleValue();
            } else return false;
        } else return false;
    }
}
