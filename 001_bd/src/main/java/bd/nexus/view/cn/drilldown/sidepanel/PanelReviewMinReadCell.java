/*
 * Wraps one region's minimum read depth as a table cell, grading it against a caller-supplied
 * depth threshold as pass, marginal or fail and drawing it in a JTable. The constructor copies the
 * depth and region flags from the coverage result, derives a warning cutoff at 90% of the
 * threshold and grades the depth once, and the Renderer only reads those stored fields. Cells
 * order by observed depth, so sorting the column follows the numbers.
 */
package bd.nexus.view.cn.drilldown.sidepanel;

import bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.PanelBamCoverageResult;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

public class PanelReviewMinReadCell implements Comparable<PanelReviewMinReadCell> {
    private int observedRead, threshold, warnThreshold;
    private boolean regionTooLarge, regionUnqueryable;
    private MinReadResult threshResult;
    private static double WARN_PERCENT = .9;

    /**
     * The grade is computed last because applyThresh reads threshold and warnThreshold; the cutoff
     * is truncated toward zero, so a threshold of 15 gives 13 (13.5 cut down) and one of 30 gives
     * 27.
     */
    PanelReviewMinReadCell(PanelBamCoverageResult coverageResult, int threshold) {
        observedRead = coverageResult.getMinimumReadDepth();
        this.threshold = threshold;
        this.warnThreshold = (int) (threshold*WARN_PERCENT);
        regionTooLarge = coverageResult.isQueryRegionTooLarge();
        regionUnqueryable = coverageResult.isQueryRegionUnqueryable();
        threshResult = applyThresh();
    }

    @Override
    public int compareTo(PanelReviewMinReadCell o) {
        if (o == null)
            return 1;
        // Positive when this cell's depth is higher, so an ascending sort lists the shallowest
        // regions first, and a null other always sorts before this cell.
        return observedRead - o.observedRead;
    }

    /**
     * A depth equal to a cutoff earns the better grade: with threshold 30, depth 30 passes, 27 is
     * marginal and 26 fails.
     */
    MinReadResult applyThresh() {
        if (observedRead >= threshold)
            return MinReadResult.PASS;
        if (observedRead >= warnThreshold)
            return MinReadResult.MARGINAL;
        return MinReadResult.FAIL;
    }

    /**
     * Represent the result of a minimum read depth threshold query as well as attractive colors.
     */
    enum MinReadResult {
        PASS(new Color(191, 255, 128), new Color(51, 102, 0)),
        MARGINAL(new Color(255, 240, 36), new Color(220, 150, 0)),
        FAIL(new Color(255, 0, 0), new Color(179, 0, 0));

        private Color primaryColor, secondaryColor;

        MinReadResult(Color primary, Color secondary) {
            primaryColor = primary;
            secondaryColor = secondary;
        }

        Color getColor(boolean isSelected) {
            return isSelected ? secondaryColor : primaryColor;
        }
    }

    public static class Renderer implements TableCellRenderer {

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {
            // A new default renderer on each call keeps the background and white foreground set
            // below from carrying over to other cells.
            TableCellRenderer defaultRenderer = new DefaultTableCellRenderer();
            if (value != null) {
                PanelReviewMinReadCell actualValue = (PanelReviewMinReadCell)value;

                // Unqueryable is checked before too large, so a region with both flags shows as an
                // empty cell.
                if (actualValue.regionUnqueryable)
                    return defaultRenderer.getTableCellRendererComponent(table, null, isSelected, hasFocus, row, column);
                if (actualValue.regionTooLarge) {
                    String regionTooLargeMessage = "Region too large";
                    JLabel result = (JLabel)defaultRenderer.getTableCellRendererComponent(table, regionTooLargeMessage, isSelected, hasFocus, row, column);
                    result.setToolTipText(regionTooLargeMessage);
                    return result;
                } else {
                    // The depth goes in as a boxed Integer, so the label shows its plain number,
                    // and the tooltip pairs it with the threshold, as in 27 / 30.
                    JLabel result = (JLabel)defaultRenderer.getTableCellRendererComponent(table, actualValue.observedRead, isSelected,
                            hasFocus, row, column);
                    result.setToolTipText(actualValue.observedRead + " / " + actualValue.threshold);
                    MinReadResult threshResult = actualValue.threshResult;
                    result.setBackground(threshResult.getColor(isSelected));
                    if (threshResult == MinReadResult.FAIL)
                        result.setForeground(Color.white);
                    return result;
                }
            }
            return defaultRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        }
    }
}
