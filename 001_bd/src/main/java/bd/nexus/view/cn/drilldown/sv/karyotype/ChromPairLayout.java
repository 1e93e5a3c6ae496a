/*
 * Lays out rows of chromosome pairs inside a panel and gives each pair its outer rectangle. One
 * nucleotide-to-pixel scale serves every row, so row heights follow each row's longest chromosome.
 * Column widths are shared out by relative width across the panel. The layout is redone only when
 * the panel size changes.
 */
package bd.nexus.view.cn.drilldown.sv.karyotype;

import java.awt.geom.Rectangle2D;
import java.util.Arrays;

class ChromPairLayout {

    private static final double SIDE_MARGIN = 0.01;
    private static final double LOWER_MARGIN = 0.01;
    private static final double UPPER_MARGIN = 0.02;

    private final SvConfig svConfig;
    private int panelWidth = -1;
    private int panelHeight = -1;
    private boolean isLayoutValid = false;

    ChromPairLayout(SvConfig svConfig) {
        this.svConfig = svConfig;
    }

    /**
     * Reports whether the layout is usable. With the same width and height as the last call, it
     * returns the cached result without looking at the given rows.
     */
    boolean updateIfNeeded(ChromPairRow[] chromPairRows, int panelWidth, int panelHeight) {
        if (panelWidth != this.panelWidth || panelHeight != this.panelHeight) {
            this.panelWidth = panelWidth;
            this.panelHeight = panelHeight;

            final double totalChromLen = Arrays.stream(chromPairRows).mapToDouble(ChromPairRow::getMaxEffectiveChromLen).sum();
            // The short-circuit skips `doUpdate` when the size or the total length is not
            // positive, leaving the layout invalid.
            isLayoutValid = panelWidth > 0 && panelHeight > 0 && totalChromLen > 0 &&
                    doUpdate(chromPairRows, panelWidth, panelHeight, totalChromLen);
        }
        return isLayoutValid;
    }

    /**
     * For example, a height of 1000 gives margins of 20 at the top and 10 at the bottom, so 970 is
     * available. Two rows with a pair margin of 35 leave 900, which over 300e6 nucleotides gives
     * 3e-6 px per nucleotide; a row whose longest chromosome is 200e6 is then 635 px tall.
     */
    private boolean doUpdate(ChromPairRow[] chromPairRows, int panelWidth, int panelHeight, double totalChromLen) {
        boolean isAnyPairLayoutValid = false;

        final double sideMargin = SIDE_MARGIN * panelWidth;
        final double lowerMargin = LOWER_MARGIN * panelHeight;
        final double upperMargin = UPPER_MARGIN * panelHeight;

        final double availableHeight = panelHeight - lowerMargin - upperMargin;

        final Rectangle2D.Double pairRegion = new Rectangle2D.Double();

        final double chromPairTotalMargin = svConfig.getChrPairTotalMargin();
        final double totalPairMargins = chromPairRows.length * chromPairTotalMargin;

        final double pixPerNuc = (availableHeight - totalPairMargins) / totalChromLen;

        pairRegion.y = upperMargin;
        for (ChromPairRow row : chromPairRows) {
            pairRegion.height = pixPerNuc * row.getMaxEffectiveChromLen() + chromPairTotalMargin;

            final double totalRelativeWidth = row.getTotalRelativeWidth();
            if (totalRelativeWidth > 0) {
                // For a width of 1000 the side margins are 10 each, so 980 remains. A row of two
                // autosomes and one 0.7-wide pair totals 2.7, which gives about 363 px per
                // autosome and 254 px for the other pair.
                final double colWidth = (panelWidth - 2 * sideMargin) / totalRelativeWidth;

                pairRegion.x = sideMargin;
                for (ChromosomePair chromPair : row.getChromPairs()) {
                    pairRegion.width = colWidth * chromPair.getRelativeWidth();
                    // The single rectangle is reused across pairs, which works because the pair
                    // copies its values with `setRect`.
                    chromPair.setOuterBoundary(pairRegion);

                    isAnyPairLayoutValid = true;
                    pairRegion.x += pairRegion.width;
                }
            }
            // A row with no relative width places no pairs but still takes up its height.
            pairRegion.y += pairRegion.height;
        }
        return isAnyPairLayoutValid;
    }
}
