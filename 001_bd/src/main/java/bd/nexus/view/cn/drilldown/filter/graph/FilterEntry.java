/*
 * Pairs a details filter with an on/off flag, so a filter can be toggled without being rebuilt.
 * Each entry starts disabled.
 */
package bd.nexus.view.cn.drilldown.filter.graph;

import bd.nexus.view.cn.drilldown.filter.DetailsFilter;
import bd.nexus.view.cn.drilldown.filter.FunctionalDetailsFilter;

import java.util.function.BiFunction;

public class FilterEntry<D,V> {
    private final DetailsFilter<D,V> detailsFilter;
    /**
     * Protected so that subclasses can set the flag directly.
     */
    protected boolean enabled;

    public FilterEntry(DetailsFilter<D, V> detailsFilter) {
        this.detailsFilter = detailsFilter;
        enabled = false;
    }


    public DetailsFilter<D, V> getDetailsFilter() {
        return detailsFilter;
    }


    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    /**
     * Builds a new entry, disabled like every other, around a FunctionalDetailsFilter made from
     * the given two-argument function, so a filter can be defined inline without writing a class.
     */
    public static <StaticD,StaticV> FilterEntry<StaticD,StaticV> createFunctional(BiFunction<StaticD,StaticV,Boolean> excludeFunc) {
        return new FilterEntry<>(new FunctionalDetailsFilter<StaticD,StaticV>(excludeFunc));
    }
}
