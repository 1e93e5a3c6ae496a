package bd.nexus.io.sv;

/**
 * Two genome positions joined by an SV; either break end may be absent (null).
 */
public class SvFusion {
    private final SvBreakEnd breakEnd1;
    private final SvBreakEnd breakEnd2;

    /**
     * Either argument may be null. SvEffectiveRegionVisitor skips null ends when it collects break
     * ends.
     */
    public SvFusion(SvBreakEnd breakEnd1, SvBreakEnd breakEnd2) {
        this.breakEnd1 = breakEnd1;
        this.breakEnd2 = breakEnd2;
    }

    public SvBreakEnd getBreakEnd1() {
        return breakEnd1;
    }

    public SvBreakEnd getBreakEnd2() {
        return breakEnd2;
    }
}
