package legacy.bd.nexus;

/** The copy-number program: log-ratio plots around 0, call regions shaded, a vertical ideogram. */
public class CNBehaviors extends ProgramSpecificBehaviors {

    @Override
    public double segmentViewBaseline() {
        // Log ratios center on 0, which is where equal copy number plots.
        return 0.0;
    }

    @Override
    public boolean shadeCallRegions() {
        return true;
    }

    @Override
    public String resizingIdeogramType() {
        return "Vertical";
    }
}
