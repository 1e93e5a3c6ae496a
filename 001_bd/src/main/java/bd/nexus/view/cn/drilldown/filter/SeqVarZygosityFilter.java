/*
 * Reports SEQVAR details whose sample zygosity equals the zygosity fixed at construction; the
 * filter's value type is Void because it uses no threshold value. Details of any other call type
 * are never excluded.
 */
package bd.nexus.view.cn.drilldown.filter;

import bd.dbentities.io.iae.gson.IAESample;
import bd.nexus.view.cn.drilldown.CallDetails;

public class SeqVarZygosityFilter extends SeqVarEventFilter<Void> {
    private IAESample.Zygosity zygosity;


    public SeqVarZygosityFilter(IAESample.Zygosity zygosity) {
        this.zygosity = zygosity;
    }

    @Override
    public boolean exclude(CallDetails det) {
        // The call-type check comes first, so getIAESample is reached only for sequence-variant
        // details.
        if (det.callType != CallDetails.CallType.SEQVAR) return false;
        IAESample sample = getIAESample(det);
        return isMatched(det, sample.getZygosity());
    }

    /**
     * Package-private hook that receives the sample's zygosity; SeqVarOmimZygosityFilter overrides
     * it with its region-count rules.
     */
    boolean isMatched(CallDetails det, IAESample.Zygosity zygosity) {
        return (zygosity == this.zygosity);
    }
}
