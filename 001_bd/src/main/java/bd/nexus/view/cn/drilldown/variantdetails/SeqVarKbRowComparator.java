/*
 * Captures the query variant's type, begin, end, ref and alt once, then scores KB entries against
 * them for the row comparators. similarityToQuery returns 0 when all five match and 1 when only
 * the event type matches, ignoring case. Every other case scores 2.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

import bd.dbentities.io.iae.gson.IAEVariant;

class SeqVarKbRowComparator {

    private final String queryEventType;
    private final int queryBegin;
    private final int queryEnd;
    private final String queryRef;
    private final String queryAlt;

    SeqVarKbRowComparator(IAEVariant query) {
        queryEventType = query.getVariantType();
        queryBegin = query.getBegin();
        queryEnd = query.getEnd();
        queryRef = query.getRefAllele();
        queryAlt = query.getAltAllele();
    }

    int similarityToQuery(String event, String ref, String alt, int start, int end) {
        int similarity = 2;

        // Positions and alleles are compared only after the type matches, and allele comparison is
        // case-sensitive. For example, the same type and alleles with start off by one scores 1.
        if (this.queryEventType.equalsIgnoreCase(event)) {
            similarity = 1;
            if (this.queryBegin == start &&
                    this.queryEnd == end &&
                    this.queryRef.equals(ref) &&
                    this.queryAlt.equals(alt))
            {
                similarity = 0;
            }
        }

        return similarity;
    }

}
