/*
 * Shows, for each call, a value of type K that combine derives from the region-file entries
 * overlapping the call's region. There are two paths for SV events. getValueAt(int row) merges the
 * overlap lists of all component regions into one list and combines that.
 * getValueAt(SvEventDetails) combines each component's list separately and reduces the results
 * with svCombiner. Region data loads lazily: the first read requests it from RegionManager and
 * clears reg so the request is made once, while setData installs data directly.
 */
package bd.nexus.view.cn.drilldown.callmodel;

import bd.domainentities.newregions.RegionFile;
import bd.nexus.RegionManager;
import bd.nexus.RegionManager.RegionValue;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.sv.callmodel.SvEventDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.table.TableColumn;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.DefaultValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.util.Fun;

import org.jdesktop.swingx.table.TableColumnExt;
import org.jetbrains.annotations.NotNull;

public class RegionDataColumn<K> extends DataColumn<K> {
    
    private SampleCallModel sampleCallModel;
    protected ValuedGenome<RegionValue> data;
    private final Function<ValuedRegionList<RegionManager.RegionValue>,K> combine;
    private final Function<List<K>, K> svCombiner;
    /**
     * Non-null until the data has been requested or set. getRegion returns null after that.
     */
    private RegionFile reg;
    private final String name;
    
    public RegionFile getRegion() {
        return reg;
    }
    
    /**
     * Returns null while data is unloaded, and does not start loading.
     */
    public ValuedRegionList<RegionValue> getRegions(int chrom) {
        return data == null ? null : data.get(chrom);
    }
    
    /**
     * reg must be non-null and column must be a TableColumnExt. The identifier, tooltip and header
     * come from the region file.
     */
    public RegionDataColumn(String name, SampleCallModel sampleCallModel, final TableColumn column,
                              Class<K> clazz,RegionFile reg, Function<ValuedRegionList<RegionManager.RegionValue>,K> combine, Function<List<K>, K>
                                  svCombiner) {
        super(column, clazz);
        this.name = name;
        this.sampleCallModel = sampleCallModel;
        this.combine = combine;
        this.svCombiner = svCombiner;
        this.reg = reg;
        ((TableColumnExt)column).setToolTipText(reg.fullNameFromBuild());
        column.setIdentifier(PrefTree.getRegionPrefId(reg));
        ((TableColumnExt)column).setHeaderValue(reg.name());
    }

    public String getName() {
        return name;
    }
    
    /**
     * For an SV row, the merged list holds the entries of every component region. For a plain call
     * it can be null if data has not arrived.
     */
    public ValuedRegionList<RegionValue> getValuedRegionListAt(int row) {

        if (sampleCallModel.isSvEvent(row)) {
            // the region list for an SV combines the region lists of each of its component regions
            SvEventDetails svDetails = sampleCallModel.getSvEvent(row);
            List<ValuedRegionList<RegionValue>> regionLists = getMultipleData(svDetails.getRegions());
            ValuedRegionListBuilder<RegionValue> vrlBuilder = new DefaultValuedRegionListBuilder(sampleCallModel.organism);
            regionLists.forEach(vrlBuilder::addAll);
            return vrlBuilder.extract();
        } else {

            CallDetails detail = sampleCallModel.getDetail(row);
            return getData(detail.region);
        }
    }

    /**
     * Triggers the lazy load and returns null while the callback has not yet set data.
     */
    public ValuedRegionList<RegionValue> getData(ChromosomeRegion region) {
        init();
        if (data == null) {
            return null;
        }
        
        return data.get(region.chromosome()).getOverlapping(region.start(), region.end());
    }

    @NotNull
    private List<ValuedRegionList<RegionValue>> getMultipleData(List<ChromosomeRegion> regions) {
        List<ValuedRegionList<RegionValue>> regionLists = new ArrayList<>();
        for (ChromosomeRegion reg : regions) {
            ValuedRegionList<RegionValue> vr = getData(reg);
            if (vr == null) {
                vr = DefaultValuedRegionListBuilder.emptyRegionList(sampleCallModel.organism);
            }
            regionLists.add(vr);
        }
        return regionLists;
    }

    public K getValueAt(int row) {
       
        ValuedRegionList<RegionValue> vr = getValuedRegionListAt(row);
        if (vr == null) {
            // Ensures combine always receives a non-null list.
            vr = DefaultValuedRegionListBuilder.emptyRegionList(sampleCallModel.organism);
        }
        return combine.apply(vr);

    }

    @Override
    public K getValueAt(SvEventDetails svDetails) {
        // For example, with a count as combine and a sum as svCombiner, components overlapping 1,
        // 0 and 2 entries give 3.
        List<ValuedRegionList<RegionValue>> regionLists = getMultipleData(svDetails.getRegions());
        List<K> result = regionLists.stream().map(combine).collect(Collectors.toList());
        return svCombiner.apply(result);
    }

    public void setData(ValuedGenome<RegionValue> data) {
        this.data = data;
        // Clearing reg prevents a later init from overwriting these values with a RegionManager
        // result.
        reg = null;
    }
    
    /**
     * Requests the region data at most once and stores it when RegionManager invokes the callback.
     */
    private void init() {
        if (reg != null) {
            RegionManager.getInstance().getRegion(sampleCallModel.organism, reg, new Fun<ValuedGenome<RegionValue>,Void>() {
                @Override
                public Void eval(ValuedGenome<RegionValue> val) {
                    data = val;
                    return null;
                }
            });
            reg = null;
        }
    }
}
