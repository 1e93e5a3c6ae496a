package bd.domainentities.query;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import scala.Option;
import scala.collection.JavaConversions;

/**
 * The answer of a matched-samples count query on one chromosome: for each event type, the
 * sample's events of that type with how many other samples have a similar event.
 */
public class NumberOfMatchedSamples {

    /** An event of the sample and its number of matching samples. */
    public static final class RegionWithMatches {
        private final int start;
        private final int end;
        private final int count;

        public RegionWithMatches(int start, int end, int count) {
            this.start = start;
            this.end = end;
            this.count = count;
        }

        public int start() {
            return start;
        }

        public int end() {
            return end;
        }

        public int count() {
            return count;
        }
    }

    /** Iterates the events of one event type. */
    public static final class DataIterator implements Iterator<RegionWithMatches> {
        private final Iterator<RegionWithMatches> regions;

        /**
         * Wraps the list's own iterator without copying, so each call to getDataIterator starts
         * again at the first event.
         */
        DataIterator(List<RegionWithMatches> regions) {
            this.regions = regions.iterator();
        }

        public boolean hasNext() {
            return regions.hasNext();
        }

        public RegionWithMatches next() {
            return regions.next();
        }
    }

    /**
     * Only the types present as keys are reported by getEventTypes; any other type gives None from
     * getDataIterator.
     */
    private final Map<String, List<RegionWithMatches>> byEventType;

    NumberOfMatchedSamples(Map<String, List<RegionWithMatches>> byEventType) {
        this.byEventType = byEventType;
    }

    /** The event types with events ("loss", "gain", "aoh", ...). */
    public scala.collection.Set<String> getEventTypes() {
        // Wraps the map's key set instead of copying it.
        return JavaConversions.asScalaSet(byEventType.keySet());
    }

    public Option<DataIterator> getDataIterator(String eventType) {
        List<RegionWithMatches> r = byEventType.get(eventType);
        // None only for a type with no entry; an empty list still gives an iterator that has no
        // elements.
        return r == null ? Option.empty() : Option.apply(new DataIterator(r));
    }
}
