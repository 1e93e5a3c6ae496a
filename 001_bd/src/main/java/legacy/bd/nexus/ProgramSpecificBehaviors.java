package legacy.bd.nexus;

/**
 * What differs between the programs built on the older client classes. The running program installs
 * its behaviour once, before the option objects that read it (such as the display options) are made.
 */
public abstract class ProgramSpecificBehaviors {

    /**
     * Null until setBehavior runs. Each call replaces the previous behaviour, so it is installed
     * once, before the objects that read it are made.
     */
    private static ProgramSpecificBehaviors behavior;

    public static void setBehavior(ProgramSpecificBehaviors b) {
        behavior = b;
    }

    /**
     * Returns null if setBehavior has not been called yet.
     */
    public static ProgramSpecificBehaviors getBehavior() {
        return behavior;
    }

    /** The value the segment plot is drawn against (the line shaded call regions start from). */
    public abstract double segmentViewBaseline();

    /** Whether call regions are shaded behind the probes. */
    public abstract boolean shadeCallRegions();

    /** "Vertical" or "Horizontal": how the zooming chromosome ideogram beside the plots is laid out. */
    public abstract String resizingIdeogramType();
}
