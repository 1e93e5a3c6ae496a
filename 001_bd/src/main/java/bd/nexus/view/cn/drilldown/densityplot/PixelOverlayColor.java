/*
 * Holds one parent-of-origin probe's pixel and colour. Once density colours exist, it stamps that
 * colour over the same 3×3 neighbourhood the probe counted into, replacing those cells outright.
 */
package bd.nexus.view.cn.drilldown.densityplot;

class PixelOverlayColor {

    private final int pixX;
    private final int pixY;
    private final int rgb;

    PixelOverlayColor(int pixX, int pixY, int rgb) {
        this.pixX = pixX;
        this.pixY = pixY;
        this.rgb = rgb & 0xffffff;
    }

    void overlayColor(int histWd, int histHt, int[] hist) {
        for (DensityPlotter.HistDelta histDelta : DensityPlotter.HIST_DELTAS_3X3) {
            final int x = pixX + histDelta.deltaPixX;
            final int y = pixY + histDelta.deltaPixY;
            if ((0 <= x) && (x < histWd) && (0 <= y) && (y < histHt)) {
                // Integer arithmetic: a deltaCount of 2 gives 255 and 1 gives 127.
                final int alpha = 255 * histDelta.deltaCount / 2;
                hist[x + histWd * y] = this.rgb | (alpha << 24);
            }
        }
    }
}
