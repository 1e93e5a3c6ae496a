/*
 * Shows the regions of one RegionFile for an organism. setEvents asks the RegionManager singleton
 * for the file's regions and passes the resulting ValuedGenome to setRegion through a callback.
 * Each region's RegionValue then supplies its paint color, its label (the annotation) and its link
 * URL.
 */
package bd.nexus.view.cn.drilldown.tracks;

import bd.domainentities.newregions.RegionFile;
import bd.nexus.RegionManager;
import bd.nexus.view.cn.drilldown.SampleReviewUtils;

import java.awt.Paint;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.util.Fun;

public class RegionTrack extends AbstractRegionTrack<RegionManager.RegionValue> {
    
    private final RegionFile reg;
    
    public RegionTrack(RegionFile reg, OrganismInfo organism) {
        super(organism);
        this.reg = reg;
    }

    @Override
    void setEvents() {
        // The regions reach the track only through this callback's setRegion call.
        RegionManager.getInstance().getRegion(organism, reg,
            new Fun<ValuedGenome<RegionManager.RegionValue>, Void>() {
            @Override
            public Void eval(ValuedGenome<RegionManager.RegionValue> val) {
                setRegion(val);
                return null;
            }
        });
    }

    @Override
    public Paint getRegionPaint(int i, ValuedRegion<RegionManager.RegionValue> reg, double x, double y, double height) {
        // The color depends only on the region's value. The index and the drawing geometry are
        // ignored.
        return reg.getValue().getColor();
    }

    @Override
    String getLabel(RegionManager.RegionValue val) {
        return val.getAnnotation();
    }

    @Override
    public void refresh() {
    }

    @Override
    protected String getLink(int i, RegionManager.RegionValue regValue) {
        // The index is ignored, and the link comes from the value alone.
        return regValue.getURL();
    }

    @Override
    protected void handleLinkClicked(RegionManager.RegionValue reg) {
        // Passes 0 as the index, since getLink ignores it.
        SampleReviewUtils.displayURL(getLink(0, reg));
    }
}
