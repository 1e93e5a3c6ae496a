/*
 * Filters sequence-variant calls by zygosity through four filter entries, one per zygosity, keyed
 * by the zygosity descriptions. When the OMIM-matched entry is enabled it alone decides, and its
 * result is inverted. Otherwise a call is excluded as soon as any enabled zygosity filter excludes
 * it. The OMIM filter is given regionMap, which is filled with region-count columns from the model
 * when the model is set and again on each header-row table event.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.dbentities.io.iae.gson.IAESample;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.callmodel.FilterSampleCallModel;
import bd.nexus.view.cn.drilldown.callmodel.RegionCountColumn;
import bd.nexus.view.cn.drilldown.filter.DetailsFilter;
import bd.nexus.view.cn.drilldown.filter.SeqVarOmimZygosityFilter;
import bd.nexus.view.cn.drilldown.filter.SeqVarZygosityFilter;
import bd.nexus.view.cn.drilldown.filter.graph.FilterEntry;
import bd.nexus.view.cn.drilldown.filter.graph.visitor.NodeVisitor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.event.TableModelEvent;

public class SeqVarZygosityFilterNode extends AbstractCallDetailsFilterNode {

   public static final String OMIM_MATCHED = IAESample.Zygosity.OMIM_MATCHED.getDescription();
   public static final String HOMOZYGOUS = IAESample.Zygosity.HOMOZYGOUS.getDescription();
   public static final String HETEROZYGOUS = IAESample.Zygosity.HETEROZYGOUS.getDescription();
	public static final String HEMIZYGOUS = IAESample.Zygosity.HEMIZYGOUS.getDescription();
	
   public static final String DOMINANT_REGION_KEY = "OMIM Morbid Phenotypes Dominant 5kb Extended";
   public static final String RECESSIVE_REGION_KEY = "OMIM Morbid Phenotypes Recessive";
   public static final String OMIM_MORBID_REGION_KEY = "OMIM Morbid Phenotypes";

   public static final List<String> RELEVANT_REGIONS = Arrays.asList(DOMINANT_REGION_KEY, RECESSIVE_REGION_KEY, OMIM_MORBID_REGION_KEY);

   /**
    * The map is refilled in place and never replaced, so the instance given to the OMIM filter in
    * the constructor is the one that gets updated.
    */
   private final Map<String, RegionCountColumn> regionMap = new HashMap<>();

   public SeqVarZygosityFilterNode() {
      // Insertion order fixes the order in which the non-OMIM filters are consulted.
      instancePrefs = new LinkedHashMap<String, FilterEntry<CallDetails, ?>>() {{
         put(OMIM_MATCHED, new FilterEntry<CallDetails, Void>(new SeqVarOmimZygosityFilter(IAESample.Zygosity.OMIM_MATCHED, regionMap)));
         put(HOMOZYGOUS, new FilterEntry<CallDetails, Void>(new SeqVarZygosityFilter(IAESample.Zygosity.HOMOZYGOUS)));
         put(HETEROZYGOUS, new FilterEntry<CallDetails, Void>(new SeqVarZygosityFilter(IAESample.Zygosity.HETEROZYGOUS)));
			put(HEMIZYGOUS, new FilterEntry<CallDetails, Void>(new SeqVarZygosityFilter(IAESample.Zygosity.HEMIZYGOUS)));
      }};
   }

   @SuppressWarnings("Duplicates")
   @Override
   public boolean shouldExclude(CallDetails callDetails) {
      boolean excludeDetail = false;
      FilterEntry<CallDetails, ?> omimEntry = instancePrefs.get(OMIM_MATCHED);
      if (omimEntry.isEnabled()) {
         // The result is inverted: calls the OMIM filter would exclude are kept and the rest are
         // excluded. The other entries are not consulted in this branch.
         excludeDetail = !omimEntry.getDetailsFilter().exclude(callDetails);
      } else {
         for (Map.Entry<String, FilterEntry<CallDetails, ?>> entry : instancePrefs.entrySet()) {
             if (!entry.getKey().equals(SeqVarZygosityFilterNode.OMIM_MATCHED)) {
				     DetailsFilter<CallDetails, ?> cdf = entry.getValue().getDetailsFilter();
                 if (entry.getValue().isEnabled()) {
                     // Once this is true, the short-circuit skips the exclude calls of the
                     // remaining filters.
                     excludeDetail = excludeDetail || cdf.exclude(callDetails);
                 }
             }
         }
      }
      return excludeDetail;
   }

   @Override
   public void setModel(final FilterSampleCallModel model) {
      super.setModel(model);
      model.addTableModelListener(event -> {
         // A header-row event signals a change in table structure, so the region columns are
         // looked up again.
         if (event.getFirstRow() == TableModelEvent.HEADER_ROW) {
            updateColumns();
         }
      });
      // This runs after super.setModel, since updateColumns reads model.
      updateColumns();
   }

   private void updateColumns() {
      for (String name : RELEVANT_REGIONS) {
         // Each of the three relevant region names is looked up by name and stored under that
         // name.
         regionMap.put(name, model.getColumnManager().getRegionCountColumnByName(name));
      }
   }

	@Override
	public <T> T accept(NodeVisitor<T> visitor) {
		return visitor.visitSeqVarZygosityFilter(this);
	}


}
