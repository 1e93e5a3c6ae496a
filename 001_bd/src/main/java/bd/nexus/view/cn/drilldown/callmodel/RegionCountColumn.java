/*
 * Shows, for each call, an integer computed by the combine function from the region-file entries
 * that overlap the call's region. Region data loads lazily: the first value request passes reg to
 * RegionManager with a callback that stores the genome in data, then clears reg so the request is
 * made only once. setData installs data directly and also clears reg. For an SV event, the counts
 * of its component regions are added together.
 */
package bd.nexus.view.cn.drilldown.callmodel;

import bd.domainentities.newregions.RegionFile;
import bd.nexus.RegionManager;
import bd.nexus.RegionManager.RegionValue;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.sv.callmodel.SvEventDetails;

import java.util.function.Function;

import javax.swing.table.TableColumn;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.DefaultValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.util.Fun;

import org.jdesktop.swingx.table.TableColumnExt;

public class RegionCountColumn extends DataColumn<Integer> {
    
    private SampleCallModel sampleCallModel;
    protected ValuedGenome<RegionValue> data;
    private final Function<ValuedRegionList<RegionManager.RegionValue>,Integer> combine;
    /**
     * Non-null means the region data has not been requested yet. It is cleared after the request
     * or by setData, so getRegion returns null from then on.
     */
    private RegionFile reg;
    private String name;
    
    public RegionFile getRegion() {
        return reg;
    }
    
    /**
     * Returns null until data has arrived, and unlike value reads it does not start loading.
     */
    public ValuedRegionList<RegionValue> getRegions(int chrom) {
        return data == null ? null : data.get(chrom);
    }
    
    /**
     * reg is dereferenced here, so it must be non-null, and column must be a TableColumnExt. The
     * identifier, tooltip and header all get a " Count" suffix.
     */
    public RegionCountColumn(String name,SampleCallModel sampleCallModel, final TableColumn column,
                              Class<Integer> clazz,RegionFile reg, Function<ValuedRegionList<RegionValue>,Integer> combine
                              ) {
        super(column, clazz);
        this.name = name;
        this.sampleCallModel = sampleCallModel;
        this.combine = combine;
        this.reg = reg;
        ((TableColumnExt)column).setToolTipText(reg.fullNameFromBuild() +" Count");
        column.setIdentifier(PrefTree.getRegionPrefId(reg)+" Count");
        ((TableColumnExt)column).setHeaderValue(reg.name()+" Count");
    }

    public String getName() {
        return name;
    }
    
    private void init() {
        init(new Fun<ValuedGenome<RegionValue>, Void>() {
            @Override
            public Void eval(ValuedGenome<RegionValue> val) {
                data = val;
                return null;
            }
        });
    }
    
    /**
     * Does nothing once reg has been cleared, so later callers' callbacks are never invoked.
     */
    public void init(Fun<ValuedGenome<RegionValue>,Void> k) {
        
        if (reg != null) {
            RegionManager.getInstance().getRegion(sampleCallModel.organism, reg, k);
            // reg is cleared right after the request, so data stays null until RegionManager
            // invokes the callback.
            reg = null;
        }
    }
    
    public Integer getValueAt(int row) {
       
        CallDetails detail = sampleCallModel.getDetail(row);
        return getValueForDetail(detail);
    }

    @Override
    public Integer getValueAt(SvEventDetails svDetails) {
        
        // count for all regions
        int totalCount = 0;
        // For example, three component regions with counts 2, 0 and 3 give 5.
        for (ChromosomeRegion reg : svDetails.getRegions()) {
            totalCount += getValueForRegion(reg);
        }

        return totalCount;
    }
    
    public Integer getValueForDetail(CallDetails detail) {
        return getValueForRegion(detail.region);
    }

    private Integer getValueForRegion(ChromosomeRegion region) {
        init();
        if (data == null) {
            // Without loaded data, combine gets an empty list, so the cell shows whatever combine
            // returns for no overlaps.
            return combine.apply(DefaultValuedRegionListBuilder.emptyRegionList(sampleCallModel.organism));
        }

        // Looks up the call's chromosome and keeps the entries overlapping start to end.
        return combine.apply(data
            .get(region.chromosome()).getOverlapping(region.start(), region.end()));
    }

    /**
     * Clearing reg stops a later init from requesting data that would overwrite these values.
     */
    public void setData(ValuedGenome<RegionValue> data) {
        this.data = data;
        reg = null;
    }
    
}
