/*
 * Shows each call's parent-of-origin result in a table column, using a
 * ParentOfOriginUserInteraction that is attached after construction and calculates asynchronously.
 * When the table model reports inserted or updated rows, tableChanged collects those rows'
 * CallDetails, splits them by call type and hands them to the interaction. The interaction's
 * listener callbacks start an animated header icon, and when the update ends they notify the
 * CallDataController and stop the icon. While no interaction is attached, or its calculation is
 * pending, every cell reads as the empty value. The header renderer and the listener share one
 * icon, whose repaint hook redraws the whole table header.
 */
package bd.nexus.view.cn.drilldown.callmodel;

import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.parentalanalysis.ParentOfOrigin;
import bd.nexus.view.cn.drilldown.parentalanalysis.ParentOfOriginUserInteraction;
import bd.nexus.view.sv.callmodel.SvEventDetails;
import bd.uiutil.AsyncCalculation;

import java.awt.Component;
import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import legacy.bd.cgh.ChromosomeRegion;

import org.jetbrains.annotations.NotNull;

public class ParentOfOriginDataColumn extends DataColumn<ParentOfOriginDataColumn.CellValue> {

    /**
     * Base type for cell values, so that sorting the column can order empty cells against
     * calculated ones.
     */
    public static abstract class CellValue implements Comparable<CellValue>{
        
    }

    /**
     * Wraps a calculated ParentOfOrigin and displays its table text.
     */
    private static class PresentCellValue extends CellValue {
        
        private final ParentOfOrigin parentOfOrigin;

        private PresentCellValue(@NotNull ParentOfOrigin parentOfOrigin) {
            this.parentOfOrigin = parentOfOrigin;
        }

        @Override
        public String toString() {
            return parentOfOrigin.getTableText();
        }

        @Override
        public int compareTo(@NotNull CellValue o) {
            // The empty value sorts below any present value, so comparing against it always gives
            // a positive result.
            if (o.equals(EMPTY_CELL_VALUE)) {
                return 1;
            }
            if (o instanceof PresentCellValue) {
                PresentCellValue presentCellValue = (PresentCellValue) o;
                return parentOfOrigin.compareTo(presentCellValue.parentOfOrigin);
            }
            
            // Reached only for a CellValue that is neither the empty singleton nor a
            // PresentCellValue.
            throw new UnsupportedOperationException();
            
        }
    }

    /**
     * Singleton shown for rows without a result: it renders as empty text and compares below
     * everything but itself. Equality falls back to identity, because equals is not overridden.
     */
    private static final CellValue EMPTY_CELL_VALUE = new CellValue() {
        @Override
        public String toString() {
            return "";
        }

        @Override
        public int compareTo(@NotNull CellValue o) {
            if (o.equals(this)) {
                return 0;
            }
            return -1;
        }
    };

    /**
     * Shared by the header renderer and the update callbacks, so its running state decides whether
     * the header shows progress.
     */
    private final CalculationPendingIcon icon = new CalculationPendingIcon();
    private final CallDataController callDataController;
    private final JTable table;
    /**
     * Stays null until setParentOfOriginUserInteraction is called, and every use checks for that.
     */
    private ParentOfOriginUserInteraction proc;

    public ParentOfOriginDataColumn(String name, TableColumn col, CallDataController callDataController, JTable table) {
        super(col, CellValue.class);
        this.callDataController = callDataController;
        // The same name serves as the column identifier and as the header text.
        col.setIdentifier(name);
        col.setHeaderValue(name);
        col.setHeaderRenderer(new HeaderCellRenderer());
        this.table = table;
    }

    private class HeaderCellRenderer implements TableCellRenderer {

        /**
         * Reuses the header's default renderer, which must return a JLabel for the cast to hold.
         * If the calculation is pending, it starts the icon here as well, so progress shows even
         * when no updateStarted callback has started it.
         */
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            TableCellRenderer r = table.getTableHeader().getDefaultRenderer();
            JLabel label = (JLabel) r.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            if (proc != null && proc.getCalculationStatus() == AsyncCalculation.AsyncStatus.PENDING && !icon.isRunning()) {
                icon.startProgress();
            }
            if (icon.isRunning()) {
                label.setIcon(icon);
            }
            return label;
        }
    }

    /**
     * Guarded so that repeated start callbacks don't restart an icon that is already running.
     */
    private void updatedStarted() {
        if (!icon.isRunning()) {
            icon.startProgress();
        }
    }

    /**
     * Tells the controller that the column's data changed, then stops the header animation.
     */
    private void updateEnded() {
        callDataController.dataColumnChanged();
        icon.stop();
    }

    @Override
    public CellValue getValueAt(int row) {
        if (proc == null) {
            return EMPTY_CELL_VALUE;
        }
        if (proc.getCalculationStatus() == AsyncCalculation.AsyncStatus.PENDING) {
            return EMPTY_CELL_VALUE;
        } else {
            CallDetails det = callDataController.getDetail(row);
            // The explicit CellValue type witness lets orElse accept EMPTY_CELL_VALUE. A call with
            // no parent-of-origin result shows as empty.
            return det.getParentOfOrigin().<CellValue>map(PresentCellValue::new).orElse(EMPTY_CELL_VALUE);
        }
    }

    @Override
    public CellValue getValueAt(SvEventDetails svDetails) {
        // SV event rows get null from this column.
        return null;
    }

    @Override
    public void tableChanged(TableModelEvent e) {
        if (shouldRunParentOfOrigin(e)) {
            // getLastRow is inclusive, so rows 3 to 5 give range(3, 6) and fetch details for rows
            // 3, 4 and 5.
            List<CallDetails> changedDetails = IntStream.range(e.getFirstRow(), e.getLastRow() + 1).mapToObj(callDataController::getDetail).collect(Collectors.toList());
            runParentOfOrigin(changedDetails);
        }
    }

    private boolean shouldRunParentOfOrigin(TableModelEvent e) {
        // Skips whole-table refreshes, header changes and deletions, since deleted rows can no
        // longer be fetched.
        return !isAllRows(e) && e.getFirstRow() != TableModelEvent.HEADER_ROW && e.getType() != TableModelEvent.DELETE;
    }

    private boolean isAllRows(TableModelEvent e) {
        // This is the form TableModelEvent uses for "all rows changed". Excluding it also keeps
        // getLastRow() + 1 in tableChanged from overflowing to Integer.MIN_VALUE.
        return e.getFirstRow() == 0 && e.getLastRow() == Integer.MAX_VALUE;
    }

    /**
     * Replaces the interaction and registers this column's listener on it. Passing null throws a
     * NullPointerException when the listener is added.
     */
    public void setParentOfOriginUserInteraction(ParentOfOriginUserInteraction poui) {
        this.proc = poui;
        proc.addParentOfOriginUpdateListener(new ParentOfOriginUserInteraction.Listener() {
            public void updateEnded() {
                ParentOfOriginDataColumn.this.updateEnded();
            }

            public void updateStarted() {
                ParentOfOriginDataColumn.this.updatedStarted();
            }
        });
    }

    void runParentOfOrigin(List<CallDetails> detailsList) {
        if (proc != null) {
            // Partitions by call type into three lists. A detail whose type is none of CN, SNP or
            // SEQVAR ends up in no list.
            List<CallDetails> cn = detailsList.stream().filter(det -> det.callType == CallDetails.CallType.CN).collect(Collectors.toList());
            List<CallDetails> snp = detailsList.stream().filter(det -> det.callType == CallDetails.CallType.SNP).collect(Collectors.toList());
            List<CallDetails> seqvar = detailsList.stream().filter(det -> det.callType == CallDetails.CallType.SEQVAR).collect(Collectors.toList());
            proc.populateParentOfOrigin(cn, snp, seqvar);
        }
    }
    
    /**
     * Forwards a reset only when an interaction is attached. Otherwise it does nothing.
     */
    void resetParentOfOrigin(CallDetails.CallType callType, Integer callValue, ChromosomeRegion callRegion) {
        if (proc != null) {
            proc.resetParentOfOrigin(callType, callValue, callRegion);
        }
    }

    private class CalculationPendingIcon extends CompilationIcon {

        /**
         * Counts down once per repaint. With a start of 5000, the warning is logged exactly once,
         * on the 5001st repaint, when the counter reads 0. After that the counter sits at -1 and
         * no further warning follows.
         */
        private int iconRepaintsBeforeWarn = 5000;

        protected void repaint() {
            table.getTableHeader().repaint();
            if (iconRepaintsBeforeWarn >= 0) {
                if (iconRepaintsBeforeWarn == 0) {
                    String msg = "Parent of Origin data column icon is still repainting";
                    // The logger is named after the package of this icon class.
                    Logger.getLogger(getClass().getPackage().getName()).warning(msg);
                }
                iconRepaintsBeforeWarn--;
            }
        }
    }
    
}
