package bd.nexus.view.cn.drilldown.sidepanel;

import bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.PanelBamCoverageResult;

import java.awt.Color;
import java.awt.Component;
import java.text.DecimalFormat;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * This class represents a cell in the copy number panel review table.  It's comparable so the panel review table
 * can determine when a sort request occurs in that column.  It's also designed to be rendered as a cell in the
 * review table (or any other JTable) by a {@link Renderer} instance.
 */
public class PanelReviewCoveragePercentCell implements Comparable<PanelReviewCoveragePercentCell> {
    /**
     * Fractions in the range 0 to 1. A coverage fraction of at least 0.9 passes, at least 0.8 is
     * marginal, and anything below 0.8 fails.
     */
    private static double PASS_PERCENT = .9;
    private static double WARN_PERCENT = .8;
    private long nucAboveThresh;
    /**
     * Kept as a double so that nucAboveThresh / nucTotal is a floating-point division. If nucTotal
     * is zero, that gives NaN, or Infinity when nucAboveThresh is nonzero.
     */
    private double nucTotal;
    private boolean regionTooLarge, regionUnqueryable;

    private CoverageResult threshResult;

    /**
     * Initialize a new review report cell based on the percentage of the covered region that exceeded the minimum read
     * depth requirement.  Note that the number taken from the result is not actually the threshold, but the number of
     * nucleotides along the covered region that exceeded the threshold.
     * @param coverageResult Query result to use as the basis for this gene's coverage.
     */
    public PanelReviewCoveragePercentCell(PanelBamCoverageResult coverageResult) {
        nucAboveThresh = coverageResult.getNucAboveThresh();
        nucTotal = coverageResult.getNucCountTotal();
        // Runs after both counts are set, because the fraction is computed from them. A NaN
        // fraction fails both comparisons in applyThresh and yields FAIL.
        threshResult = applyThresh(getCoveragePercent());
        regionTooLarge = coverageResult.isQueryRegionTooLarge();
        regionUnqueryable = coverageResult.isQueryRegionUnqueryable();
    }

    /**
     * Compare two cells such that sorting of a list of cells corresponds to sorting of the underlying numbers used
     * to make each cell.
     * @param o Other cell to compare with this instance.
     * @return The default comparison of the underlying numbers.
     */
    @Override
    public int compareTo(PanelReviewCoveragePercentCell o) {
        if (o == null)
            return 1;

        // Double.compare orders NaN above every other value, so cells with a zero total sort after
        // all real fractions.
        double thisRatio = nucAboveThresh / nucTotal;
        double thatRatio = o.nucAboveThresh / o.nucTotal;
        return Double.compare(thisRatio, thatRatio);
    }

    /**
     * Fetch the pass/marginal/fail result represented by this cell.
     * @return  The result indicator for the given figures.
     */
    public CoverageResult getCoverageResult() {
        return threshResult;
    }

    /**
     * Retrieve the coverage fraction from this gene's review report.
     * @return Nucleotides above the threshold divided by the total nucleotide count.
     */
    public double getCoveragePercent() {
        return nucAboveThresh / nucTotal;
    }

    /**
     * Apply a coverage threshold to the coverage fraction, to determine a "pass" result, a
     * "warn" result, or a "fail" result.
     * @param covpercent Percent coverage.  Value provided may be in a range from 0 to 1, and likely will be.
     * @return the result that matches the given coverage percentage.
     */
    private CoverageResult applyThresh(double covpercent) {
        // The checks run from the highest band down, so the first band the value reaches wins. For
        // example, 0.85 misses 0.9 but meets 0.8, giving MARGINAL.
        if (covpercent >= PASS_PERCENT)
            return CoverageResult.PASS;
        if (covpercent >= WARN_PERCENT)
            return CoverageResult.MARGINAL;
        return CoverageResult.FAIL;
    }

    public enum CoverageResult {
        /**
         * Each constant carries a display name, a background colour for unselected rows and a
         * darker background colour for selected rows.
         */
        PASS("Pass", new Color(191, 255, 128), new Color(51, 102, 0)), MARGINAL("Marginal", new Color(255, 240, 36), new Color(220, 150, 0)), FAIL("Fail", new Color(255, 0, 0), new Color(179, 0, 0));

        private Color primaryColor, selectedColor;
        private String prettyString;

        CoverageResult(String name, Color primary, Color selected) {
            prettyString = name;
            primaryColor = primary;
            selectedColor = selected;
        }
        Color getColor(boolean isSelected) {
            return isSelected ? selectedColor : primaryColor;
        }

        public String getFormattedName() {
            return prettyString;
        }
    }

    public static class Renderer implements TableCellRenderer {
        /**
         * Percent formatting multiplies the fraction by 100. A value of 0.9234 is shown as
         * "92.34%" and 0.05 as "05.00%".
         */
        private static DecimalFormat percentFormat = new DecimalFormat("00.00%");

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {
            // A new default renderer is made on every call, so colours set on one cell never carry
            // over to the next.
            TableCellRenderer defaultRenderer = new DefaultTableCellRenderer();
            if (value != null) {
                PanelReviewCoveragePercentCell actualValue = (PanelReviewCoveragePercentCell)value;

                if(actualValue.regionUnqueryable) {
                    // Unqueryable regions are rendered as empty cells with the default look and no
                    // tooltip.
                    return defaultRenderer.getTableCellRendererComponent(table, null, isSelected, hasFocus, row, column);
                }
                // The too-large check comes after the unqueryable check, so a region flagged both
                // ways shows as empty.
                if (actualValue.regionTooLarge) {
                    String regionTooLargeMessage = "Region too large";
                    JLabel result = (JLabel)defaultRenderer.getTableCellRendererComponent(table, regionTooLargeMessage, isSelected, hasFocus, row, column);
                    result.setToolTipText(regionTooLargeMessage);
                    return result;
                } else {
                    // This is the same fraction as getCoveragePercent. The colour comes from the
                    // stored result, which was computed from the same counts.
                    Double perc = actualValue.nucAboveThresh/actualValue.nucTotal;
                    CoverageResult covResult = actualValue.threshResult;
                    JLabel result = (JLabel) defaultRenderer.getTableCellRendererComponent(table, percentFormat.format(perc), isSelected,
                            hasFocus, row, column);
                    // The tooltip shows the raw counts behind the percentage, for example "1800 /
                    // 2000".
                    String tip = actualValue.nucAboveThresh + " / " + (long)actualValue.nucTotal;
                    result.setToolTipText(tip);
                    result.setBackground(covResult.getColor(isSelected));
                    // White text keeps the label readable against the red fail backgrounds.
                    if (covResult == CoverageResult.FAIL)
                        result.setForeground(Color.white);
                    return result;
                }
            }
            return defaultRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        }
    }

}
