package legacy.bd.nexus.ui.sampledrilldown;

/**
 * The drill-down horizontal scrollbar ({@link bd.nexus.view.cn.drilldown.HScrollbar}) positioned by
 * fractions of the whole range instead of chromosome coordinates.
 */
public class HScrollbar extends bd.nexus.view.cn.drilldown.HScrollbar {

    /** A power of two, so scaling the fractions by it and back is exact. */
    private static final double SCALE = 1 << 30;

    /** Shows the window starting at fraction dx of the range and covering fraction sx of it. */
    public void setRect(double dx, double sx) {
        // Fractions times SCALE: dx 0.25 and sx 0.5 pass 0.25·SCALE and 0.75·SCALE, with SCALE as
        // the whole.
        setRect(dx * SCALE, (dx + sx) * SCALE, SCALE);
    }
}
