/*
 * Shows each call row's linked-event inheritance comment, read from its call details, and
 * recomputes that data when the table reports a change to a single row. tableChanged picks the
 * changed call and runs the linked filter calculator for its type, copy number or sequence
 * variant, with the inheritance options and organism. The copy-number calculator also gets a
 * similarity threshold. getValueAt then only joins whatever the calculators left on the details.
 */
package bd.nexus.view.cn.drilldown.callmodel;

import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.SimilarCasesOptions;
import bd.nexus.view.cn.drilldown.filter.LinkedCNFilterCalculator;
import bd.nexus.view.cn.drilldown.filter.LinkedInheritanceFilter;
import bd.nexus.view.cn.drilldown.filter.LinkedSeqVarFilterCalculator;
import bd.nexus.view.sv.callmodel.SvEventDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.table.TableColumn;

import org.apache.commons.lang3.StringUtils;

public class InheritanceCommentsDataColumn extends DataColumn<String> {
    private SampleCallModel callModel;
    private SimilarCasesOptions similarCasesOptions;
    private LinkedCNFilterCalculator linkedCNFilterCalculator;
    private LinkedSeqVarFilterCalculator linkedSeqVarFilterCalculator;
    private EnumSet<LinkedInheritanceFilter> inheritanceOptions;

    public InheritanceCommentsDataColumn(String name, TableColumn col, SampleCallModel sampleCallModel, SimilarCasesOptions similarCasesOptions, LinkedCNFilterCalculator linkedCNFilterCalculator, LinkedSeqVarFilterCalculator linkedSeqVarFilterCalculator, EnumSet<LinkedInheritanceFilter> inheritanceOptions) {
        super(col, String.class);
        this.callModel = sampleCallModel;
        this.similarCasesOptions = similarCasesOptions;
        this.linkedCNFilterCalculator = linkedCNFilterCalculator;
        this.linkedSeqVarFilterCalculator = linkedSeqVarFilterCalculator;
        this.inheritanceOptions = inheritanceOptions;
        col.setIdentifier(name);
        col.setHeaderValue(name);
    }

    /**
     * Only looks at the cached data, without directly querying inheritance;
     * the data is updated on demand in the tableChanged method
     * @param row
     * @return inheritance comment based on calculations from similar cases
     */
    @Override
    public String getValueAt(int row) {
        CallDetails det = callModel.getDetail(row);

        // Entries are joined with ", ". StringUtils.join returns null when the list is null.
        return StringUtils.join(det.linkedEventInheritance, ", ");
    }

    @Override
    public String getValueAt(SvEventDetails svDetails) {
        // SV events never have an inheritance comment.
        return null;
    }

    @Override
    public void tableChanged(TableModelEvent e) {
        int rowIndex = e.getFirstRow();
        // Acts only on a non-delete event whose first row is valid and equal to its last row. An
        // update of row 5 alone qualifies; a multi-row update or a deletion is ignored.
        if(e != null && rowIndex > -1 && rowIndex == e.getLastRow() && e.getType() != TableModelEvent.DELETE) {

            // only single-row changes of non-SV events trigger a recalculation
            if (!callModel.isSvEvent(rowIndex)) {
                CallDetails det = callModel.getDetail(rowIndex);
                runInheritanceCalculation(det);
            }
        }
    }

    private void runInheritanceCalculation(CallDetails details) {
        // The calculators take a list, so the single detail is wrapped in a mutable ArrayList.
        List<CallDetails> detailsList = new ArrayList<>(Collections.singletonList(details));
        // Each calculator is optional: a null one skips its call type, and call types other than
        // CN and SEQVAR run nothing.
        if(details.callType == CallDetails.CallType.CN && linkedCNFilterCalculator != null) {
            Double minimumSimilarityPref = similarCasesOptions.getSimilarityParams().minimumSimilarityScore;
            // When no minimum similarity preference is set, it falls back to 0.75.
            double minimumSimilarityScore = minimumSimilarityPref == null ? 0.75 : minimumSimilarityPref;

            linkedCNFilterCalculator.calculate(detailsList, minimumSimilarityScore, inheritanceOptions, callModel.organism);
        }

        if(details.callType == CallDetails.CallType.SEQVAR && linkedSeqVarFilterCalculator != null) {
            linkedSeqVarFilterCalculator.calculate(detailsList, inheritanceOptions, callModel.organism);
        }
    }
}
