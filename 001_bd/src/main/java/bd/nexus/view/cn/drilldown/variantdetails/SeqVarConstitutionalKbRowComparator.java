/*
 * Orders constitutional KB rows by how closely each matches the query variant. Event, ref, alt,
 * start and end are read from each row's DTO and scored by the inherited similarityToQuery. Lower
 * scores sort first, so exact matches lead.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

import bd.dbentities.io.iae.gson.IAEVariant;
import bd.kb.domain.SeqVarData;
import bd.kb.dto.ConstitutionalDto;

import java.util.Comparator;

class SeqVarConstitutionalKbRowComparator
        extends SeqVarKbRowComparator
        implements Comparator<ConstitutionalKbTable.ConstitutionalKBRow>
{

    SeqVarConstitutionalKbRowComparator(IAEVariant query) { super(query); }

    @Override
    public int compare(ConstitutionalKbTable.ConstitutionalKBRow row1,
                       ConstitutionalKbTable.ConstitutionalKBRow row2)
    {
        // Sorting is ascending: 0 (exact) before 1 (same event type) before 2 (anything else).
        // Equal scores compare as 0, so a stable sort keeps their input order.
        return Integer.compare(similarityToQuery(row1), similarityToQuery(row2));
    }

    private int similarityToQuery(ConstitutionalKbTable.ConstitutionalKBRow row) {
        ConstitutionalDto dto = row.getDto();
        SeqVarData seqVarData = dto.getData().getSeqVarData();
        String event = dto.getEvent();
        String ref = seqVarData.getRef();
        String alt = seqVarData.getAlt();
        int start = dto.getStart();
        int end = dto.getEnd();
        return similarityToQuery(event, ref, alt, start, end);
    }

}
