package bd.nexus.view.cn.drilldown.callmodel;

import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.MatchingSampleCountDataManager;
import bd.nexus.view.sv.callmodel.SvEventDetails;

import javax.swing.JTable;
import javax.swing.table.TableColumn;

/**
 * The number of samples of the project with a similar event (the sample itself included), out of
 * all samples. The counts are queried per chromosome in the background; the table is repainted
 * as they arrive.
 */
public class SimilarCasesDataColumn extends DataColumn<SimilarCasesDataColumn.SimilarCasesCellValue> {

    /** A count of similar cases out of a number of samples; a negative count is not known (yet). */
    public static class SimilarCasesCellValue implements Comparable<SimilarCasesCellValue> {
        private final int count;
        private final int sampleCount;

        public SimilarCasesCellValue(int count, int sampleCount) {
            this.count = count;
            this.sampleCount = sampleCount;
        }

        /** "3 (2.5%)": the count and its share of all samples; empty while the count is not known. */
        @Override
        public String toString() {
            // A negative count means still loading or not counted, and shows as an empty cell.
            if (count < 0) {
                return "";
            }
            // Without a positive sample count there is no share to show, and no division by zero.
            if (sampleCount <= 0) {
                return Integer.toString(count);
            }
            // For example, 1 of 3 samples gives "1 (33.3%)". The decimal separator follows the
            // default locale.
            return String.format("%d (%.1f%%)", count, 100.0 * count / sampleCount);
        }

        @Override
        public int compareTo(SimilarCasesCellValue o) {
            // Only the count is compared, so unknown cells (-1) sort before any known count.
            return Integer.compare(count, o.count);
        }
    }

    private final CallDataController callDataController;
    private final MatchingSampleCountDataManager matchData;
    private final JTable table;
    /** Held here: the match data keeps its listeners weakly. */
    private final MatchingSampleCountDataManager.MatchDataUpdateListener updateListener;

    public SimilarCasesDataColumn(String name, TableColumn column, CallDataController callDataController,
                                  MatchingSampleCountDataManager matchData, JTable table) {
        super(column, SimilarCasesCellValue.class);
        this.callDataController = callDataController;
        this.matchData = matchData;
        this.table = table;
        column.setIdentifier(name);
        column.setHeaderValue(name);
        updateListener = new MatchingSampleCountDataManager.MatchDataUpdateListener() {
            @Override
            public void updateStarted() {
            }

            @Override
            public void updateEnded() {
                SimilarCasesDataColumn.this.table.repaint();
            }

            @Override
            public void dataUpdated(String chrname) {
                // A repaint makes getValueAt query again, which picks up the newly arrived counts.
                SimilarCasesDataColumn.this.table.repaint();
            }
        };
        matchData.addWeakUpdateListener(updateListener);
    }

    @Override
    public SimilarCasesCellValue getValueAt(int rowIndex) {
        CallDetails details = callDataController.getDetail(rowIndex);
        Integer count = matchData.getCountWithSelfincluded(details.region, details.callType);
        // A missing count starts or reuses the load for the whole chromosome. The cell stays empty
        // until an update repaints it.
        if (count == null) {
            matchData.ensureLoadingOrCached(details.region.chromName());
        }
        return new SimilarCasesCellValue(count == null ? -1 : count, matchData.getSampleCount());
    }

    /** Similar cases are not counted for SV events. */
    @Override
    public SimilarCasesCellValue getValueAt(SvEventDetails eventDetails) {
        return new SimilarCasesCellValue(-1, matchData.getSampleCount());
    }
}
