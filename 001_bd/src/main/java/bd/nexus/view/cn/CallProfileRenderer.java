/*
 * Renders one sample's copy-number calls per list cell. The sample name is looked up in a map of
 * profiles, and a scene is built from an invisible extent box, an optional zygosity bar, a zero
 * line and value bars.
 */
package bd.nexus.view.cn;

import bd.uiutil.components.VgRegionPaintedBarElement;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.nexus.data.SampleData;
import legacy.bd.nexus.ui.vis.ValuedGenomeBarsElement;
import legacy.bd.ui.continuous.EmptyViewElement;
import legacy.bd.ui.continuous.InfiniteLineElement;
import legacy.bd.ui.continuous.SceneElement;
import legacy.bd.ui.continuous.ViewElement;

public class CallProfileRenderer extends CNSampleListCellRenderer {

    private boolean showZygosity;
    private Map<String, SampleData> profiles;
    private double low;
    private double high = 2.5;

    public CallProfileRenderer(OrganismInfo org, int leftLabelInset, ViewElement backgroundElement, Map<String, SampleData> callProfiles) {
        super(org, leftLabelInset, backgroundElement);
        this.profiles = callProfiles;
        // Low is -3.2 when showZygosity is set, giving extra room below, and -2.5 otherwise.
        this.low = showZygosity ? -3.2 : -2.5;
        // With low -2.5 and high 2.5, the second argument is 2.5.
        getView().setGlobalYRange(low, high);
    }

    /**
     * Every name passed in must be in profiles, because a missing entry leaves data null and the
     * later read of data.cn fails.
     */
    protected ViewElement getViewElement(String elem) {
        SampleData data = profiles.get(elem);
        List<ViewElement> views = new ArrayList<ViewElement>();
        // Invisible box covering x 0 to 1 and y low to high (a height of 5.0 at -2.5 to 2.5), so
        // the scene always spans the full vertical range.
        views.add(new EmptyViewElement(new Rectangle2D.Double(0, low, 1, high - low)));
        if (showZygosity) {
            VgRegionPaintedBarElement zb = new VgRegionPaintedBarElement(organism, data.zygosity);
            zb.setChromosome(chromosome);
            views.add(zb);
        }
        // Added after the zygosity bar and before the bars, so it is drawn between them in list
        // order.
        views.add(new InfiniteLineElement(0, 0, 1, 0, Color.BLACK));
        ValuedGenomeBarsElement bars = new ValuedGenomeBarsElement(organism, data.cn);
        bars.setChromosome(chromosome);
        views.add(bars);
        return new SceneElement(views);
    }
}
