package legacy.bd.nexus.ui.options;

import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.Map;

import legacy.bd.nexus.CNBehaviors;
import legacy.bd.nexus.ProgramSpecificBehaviors;
import legacy.bd.ui.DoubleModel;

/**
 * The display options of the sample drill-down plots. Creating one makes it the current instance;
 * its program-dependent values come from the installed {@link ProgramSpecificBehaviors}.
 */
public class DisplayOptions {

    private static DisplayOptions instance;

    /**
     * A copy of the defaults; nothing in this class changes it.
     */
    private final Map<String, Color> drillDownColors = new LinkedHashMap<>(defaultDrillDownColorMap());
    /** Share of the plot height given to the B-allele frequency plot, in percent. */
    private final DoubleModel ballPlotPercentModel = new DoubleModel(30, 0, 100);
    private final double movingAverageWindowSize = 1000000.0;
    private final int movingAverageLineWidth = 2;
    private final double segmentViewBaseline;
    private final boolean shadeCallRegions;
    private final String resizingIdeogramType;

    public DisplayOptions() {
        ProgramSpecificBehaviors behavior = ProgramSpecificBehaviors.getBehavior();
        // With no behaviour installed, CNBehaviors is installed globally, so later getBehavior
        // calls see it too.
        if (behavior == null) {
            behavior = new CNBehaviors();
            ProgramSpecificBehaviors.setBehavior(behavior);
        }
        segmentViewBaseline = behavior.segmentViewBaseline();
        shadeCallRegions = behavior.shadeCallRegions();
        resizingIdeogramType = behavior.resizingIdeogramType();
        // Each construction becomes the current instance, so getInstance returns the one made
        // last.
        instance = this;
    }

    public static synchronized DisplayOptions getInstance() {
        if (instance == null) {
            // The constructor sets instance itself.
            new DisplayOptions();
        }
        return instance;
    }

    /** The default colours of the drill-down plot parts, by key: Probe_color, Segment_color, Moving_average_line. */
    public static Map<String, Color> defaultDrillDownColorMap() {
        Map<String, Color> m = new LinkedHashMap<>();
        m.put("Probe_color", new Color(96, 96, 96));
        m.put("Segment_color", new Color(255, 128, 0));
        m.put("Moving_average_line", new Color(0, 160, 0));
        return m;
    }

    public Color getDrillDownColor(String key) {
        // Null for any key other than the three default ones.
        return drillDownColors.get(key);
    }

    public DoubleModel getBallPlotPercentModel() {
        return ballPlotPercentModel;
    }

    public Double getMovingAverageWindowSize() {
        return movingAverageWindowSize;
    }

    public Integer getMovingAverageLineWidth() {
        return movingAverageLineWidth;
    }

    public double getSegmentViewBaaseline() {
        return segmentViewBaseline;
    }

    public boolean getShadeCallRegions() {
        return shadeCallRegions;
    }

    public String getResizingIdeogramType() {
        return resizingIdeogramType;
    }
}
