package legacy.bd.nexus.data;

import java.util.Map;

import legacy.bd.cgh.ValuedGenome;

/** Genome regions carrying named annotations, such as the DGV copy-number variants. */
public final class AnnotatedRegions {

    private final ValuedGenome<RegionData> valuedGenome;

    public AnnotatedRegions(ValuedGenome<RegionData> valuedGenome) {
        this.valuedGenome = valuedGenome;
    }

    /** The regions with their annotations. */
    public ValuedGenome<RegionData> valuedGenome() {
        return valuedGenome;
    }

    /** The annotations of one region, by column name (for DGV: variation id, gains, losses, platform...). */
    public static class RegionData {

        /**
         * This is the map passed to the constructor, kept as it is, so later changes to that map
         * show here.
         */
        public final Map<String, Object> map;

        public RegionData(Map<String, Object> map) {
            this.map = map;
        }

        @Override
        public String toString() {
            return map.toString();
        }
    }
}
