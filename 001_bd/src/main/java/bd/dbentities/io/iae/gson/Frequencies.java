package bd.dbentities.io.iae.gson;

import java.util.EnumMap;
import java.util.function.Function;

/**
 * The per-population frequency maps of the annotation sources (ExAC, 1000 Genomes, EVS, gnomAD).
 */
final class Frequencies {

    private Frequencies() {
    }

    /** The known frequencies by population, in population order; empty when there are none. */
    static <F extends Enum<F>> EnumMap<F, Double> known(Class<F> populations, Function<F, Double> frequency) {
        // Populations without a value are left out rather than mapped to null. The map iterates in
        // enum declaration order.
        EnumMap<F, Double> result = new EnumMap<>(populations);
        for (F f : populations.getEnumConstants()) {
            // Called once per population. For example, with values only for the first and third
            // constants, the map has those two entries.
            Double v = frequency.apply(f);
            if (v != null) {
                result.put(f, v);
            }
        }
        return result;
    }
}
