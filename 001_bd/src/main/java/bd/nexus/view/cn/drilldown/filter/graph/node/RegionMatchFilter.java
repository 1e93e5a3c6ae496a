/*
 * Builds two threshold filters over the number of samples that match a call's region and call
 * type, keyed by the two ids passed to the constructor. The frequency filter compares the match
 * count as a percentage of all samples against its value. The count filter compares the raw match
 * count. Both read match data supplied through setRegionMatchData, and the entries are stored in
 * the inherited instancePrefs map.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.MatchingSampleCountDataManager;
import bd.nexus.view.cn.drilldown.filter.AbstractCallDetailsFilter;
import bd.nexus.view.cn.drilldown.filter.graph.FilterEntry;
import bd.nexus.view.cn.drilldown.filter.graph.visitor.NodeVisitor;

import java.util.LinkedHashMap;

public class RegionMatchFilter extends AbstractCallDetailsFilterNode {

    private MatchingSampleCountDataManager regionMatchData;

    public RegionMatchFilter(String maxFrequencyId, String maxCountId) {
        // Double-brace initialization creates an anonymous LinkedHashMap subclass, so the entries
        // keep insertion order: frequency first, then count. The filters read regionMatchData when
        // they run, not at construction.
        instancePrefs = new LinkedHashMap<String, FilterEntry<CallDetails, ?>>() {{
            put(maxFrequencyId, new FilterEntry<>(
                new AbstractCallDetailsFilter<Double>() {

                    @Override
                    public boolean exclude(CallDetails det) {
                        Integer matchCount = regionMatchData.getCountWithSelfincluded(det.region, det.callType);
                        int totalSamples = regionMatchData.getSampleCount();

                        // Calls with no count are never excluded by this filter.
                        if (matchCount == null) {
                            // No count available for this region
                            return false;
                        }

                        // Casting to double before dividing avoids integer division. For example,
                        // 3 matches among 40 samples gives 7.5 percent: excluded at a value of
                        // 5.0, but kept at 7.5 because the test is strictly greater. With zero
                        // samples the result is infinity, which is excluded, or NaN for a zero
                        // count, which is kept.
                        double percent = (double) matchCount / totalSamples * 100.0;
                        return percent > getValue();
                    }
                }
            ));

            put(maxCountId, new FilterEntry<>(
                new AbstractCallDetailsFilter<Long>() {

                    @Override
                    public boolean exclude(CallDetails det) {
                        Integer matchCount = regionMatchData.getCountWithSelfincluded(det.region, det.callType);

                        if (matchCount == null) {
                            // No count available for this region
                            return false;
                        }

                        // Both values are unboxed and compared as longs. A count equal to the
                        // threshold is kept.
                        return matchCount > getValue();
                    }
                }
            ));
        }};
    }

    /**
     * Must be set before either filter runs, because both dereference this field without a null
     * check.
     */
    public void setRegionMatchData(MatchingSampleCountDataManager regionMatchData) {
        this.regionMatchData = regionMatchData;
    }

    @Override
    public <T> T accept( NodeVisitor<T> visitor ) {
        return visitor.visitRegionMatchFilter( this );
    }
}
