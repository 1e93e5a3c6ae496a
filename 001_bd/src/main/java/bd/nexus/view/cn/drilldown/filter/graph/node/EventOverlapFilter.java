/*
 * Base for filters that judge each primary call by the calls whose regions overlap it. Subclasses
 * register named EventCorrelationFilterEntry units in initializeEventFilterUnits, and preferences
 * switch those units on by name. eventOverlapFilter sweeps a sorted list of call indexes and
 * gathers each call's overlaps. finishOverlapContext then sends each primary call to the included
 * or excluded list according to eventOverlapExclude.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.filter.graph.visitor.NodeVisitor;
import bd.nexus.view.preferences.EventFilterPreference;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;

public abstract class EventOverlapFilter extends AbstractCorrelationFilter implements PreferenceControlledNode {
    /**
     * An interface for filter units that take a call and the calls overlapping its region and
     * tell whether the call should be excluded.
     */
    public interface EventCorrelationFilter {
        /**
         * @param self The call on which events are overlapping
         * @param others list of overlapping calls
         * @return true if the call should be excluded, false otherwise.
         */
        boolean exclude(CallDetails self, List<CallDetails> others);
    }

    public static class EventCorrelationFilterEntry {
        /**
         * Units start disabled and do nothing until setPreference enables them.
         */
        public boolean enabled;
        public final EventCorrelationFilter filterUnit;

        public EventCorrelationFilterEntry(EventCorrelationFilter filterUnit) {
            this.filterUnit = filterUnit;
            this.enabled = false;
        }
    }

    /**
     * Keys are preference names in registration order. This initializer runs before the
     * constructor body, so the map already exists when initializeEventFilterUnits is called.
     */
    protected LinkedHashMap<String, EventCorrelationFilterEntry> eventFilterUnits = new LinkedHashMap<String, EventCorrelationFilterEntry>();

    public EventOverlapFilter() {
        super();
        // Runs during base construction, before any subclass field initializers, so it can rely on
        // eventFilterUnits but not on subclass fields.
        initializeEventFilterUnits();
    }

    @Override
    public <T> void setPreference(String name, EventFilterPreference<T> pref) {
        // Only the enabled flag is read from the preference; any name the subclass did not
        // register throws.
        if(eventFilterUnits.containsKey(name)) {
            EventCorrelationFilterEntry filterEntry = eventFilterUnits.get(name);
            filterEntry.enabled = pref.isEnabled();
        } else {
            throw new IllegalArgumentException("Unrecognized preference: " + name);
        }
    }

    @Override
    public List<String> getPreferenceNames() {
        return new ArrayList<>(eventFilterUnits.keySet());
    }

    @Override
    public boolean mightFilterEvents() {
        // True as soon as any unit is enabled; with no unit enabled, the node cannot exclude
        // anything.
        for(EventCorrelationFilterEntry filterEntry: eventFilterUnits.values()) {
            if(filterEntry.enabled) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tracks one call in the sweep, together with every call found to overlap it.
     */
    static class OverlapContext {
        public int callIndex;
        public CallDetails details;
        public ArrayList<CallDetails> overlaps;

        protected OverlapContext(int callIndex, CallDetails details) {
            this.callIndex = callIndex;
            this.details = details;
            this.overlaps = new ArrayList<>();
        }
    }

    protected void eventOverlapFilter(List<Integer> sortedIndexes, List<Integer> included, List<Integer> excluded) {
        ArrayList<OverlapContext> openContexts = new ArrayList<>();

        for (Integer curIndex : sortedIndexes) {
            CallDetails curDetails = model.getDetail(curIndex);
            OverlapContext nextContext = new OverlapContext(curIndex, curDetails);

            // Each open context is compared with the current call, and overlapping pairs record
            // each other. A context that does not overlap is finished and dropped, which relies on
            // the sorted order. Example: for sorted calls A 1–100, B 50–150 and C 200–300, A and B
            // record each other; when C is reached both are finished, and C is finished after the
            // loop.
            ListIterator<OverlapContext> contextIterator = openContexts.listIterator();

            while (contextIterator.hasNext()) {
                OverlapContext oc = contextIterator.next();
                if (oc.details.region.overlaps(curDetails.region)) {
                    oc.overlaps.add(curDetails);
                    nextContext.overlaps.add(oc.details);
                } else {
                    finishOverlapContext(oc, included, excluded);
                    contextIterator.remove();
                }
            }
            // The new context is added only after the scan, so a call is never listed as its own
            // overlap.
            openContexts.add(nextContext);
        }

        // Contexts still open when the list ends are finished here.
        for (OverlapContext oc : openContexts) {
            finishOverlapContext(oc, included, excluded);
        }
    }

    public void finishOverlapContext(OverlapContext oc, List<Integer> included, List<Integer> excluded) {
        // Non-primary calls produce no output; they only appear in other calls' overlap lists.
        if (primaryEvent(oc.details)) {
            if (eventOverlapExclude(oc.details, oc.overlaps))
                excluded.add(oc.callIndex);
            else
                included.add(oc.callIndex);
        }
    }

    abstract boolean primaryEvent(CallDetails callDetails);

    public boolean eventOverlapExclude(CallDetails self, List<CallDetails> overlapping)
    {
        boolean excluded = false;
        for(EventCorrelationFilterEntry filterEntry: eventFilterUnits.values()) {
            if(!filterEntry.enabled) continue;

            EventCorrelationFilter filterUnit = filterEntry.filterUnit;
            // Once one unit excludes the call, short-circuit evaluation stops later enabled units
            // from running. With no unit enabled, the call is included.
            excluded = excluded || filterUnit.exclude(self, overlapping);
        }
        return excluded;
    }

    protected abstract void initializeEventFilterUnits();

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visitEventOverlapFilter(this);
    }
}
