/*
 * Sorts oncology KB rows so that entries nearest the query variant come first. Each row's event,
 * ref, alt, start and end are read from its OncologyDto. The inherited similarityToQuery scores
 * them 0 for an exact match, 1 for the same type and 2 otherwise.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

import bd.dbentities.io.iae.gson.IAEVariant;
import bd.kb.domain.SeqVarData;
import bd.kb.dto.OncologyDto;

import java.util.Comparator;

class SeqVarOncologyKbRowComparator
        extends SeqVarKbRowComparator
        implements Comparator<OncologyKBTable.OncologyKBRow>
{

    SeqVarOncologyKbRowComparator(IAEVariant query) { super(query); }

    @Override
    public int compare(OncologyKBTable.OncologyKBRow row1,
                       OncologyKBTable.OncologyKBRow row2)
    {
        // Sorting is ascending by score; equal scores return 0, so rows keep their relative order
        // under a stable sort.
        return Integer.compare(similarityToQuery(row1), similarityToQuery(row2));
    }

    private int similarityToQuery(OncologyKBTable.OncologyKBRow row) {
        OncologyDto dto = row.getDto();
        SeqVarData seqVarData = dto.getData().getSeqVarData();
        String event = dto.getEvent();
        String ref = seqVarData.getRef();
        String alt = seqVarData.getAlt();
        int start = dto.getStart();
        int end = dto.getEnd();
        return similarityToQuery(event, ref, alt, start, end);
    }

}
