package bd.nexus.view.seqvarallelefreqtree;

import bd.dbentities.io.iae.gson.IAEEvs;
import bd.dbentities.io.iae.gson.IAEExAC;
import bd.dbentities.io.iae.gson.IAEGnomADFreqField;
import bd.dbentities.io.iae.gson.IAEOneKg;
import bd.nexus.operations.snv.VariantFilterOperation;

import scala.Option;
import scala.Tuple2;

/**
 * Companion of {@link SeqVarAlleleFreqFilterModel}: the parameter names of the filter keys.
 */
public final class SeqVarAlleleFreqFilterModel$ {
    public static final SeqVarAlleleFreqFilterModel$ MODULE$ = new SeqVarAlleleFreqFilterModel$();

    private SeqVarAlleleFreqFilterModel$() {
    }

    /**
     * The parameter name of a filter key: a name is itself, a population is named after its
     * source ({@link VariantFilterOperation}), a (gnomAD population, exome) pair after the gnomAD
     * part; empty for anything else.
     */
    public Option<String> paramKey(Object key) {
        // A plain name passes through unchanged, so parameter names can serve as keys directly.
        if (key instanceof String) {
            return Option.apply((String) key);
        }
        // Option.apply turns a null parameter name into empty, so an unmapped population reads as
        // having no filter.
        if (key instanceof IAEOneKg.FrequencyField) {
            return Option.apply(VariantFilterOperation.oneKgParam((IAEOneKg.FrequencyField) key));
        }
        if (key instanceof IAEEvs.FrequencyField) {
            return Option.apply(VariantFilterOperation.evsParam((IAEEvs.FrequencyField) key));
        }
        if (key instanceof IAEExAC.FrequencyField) {
            return Option.apply(VariantFilterOperation.exacParam((IAEExAC.FrequencyField) key));
        }
        if (key instanceof IAEGnomADFreqField) {
            return Option.apply(VariantFilterOperation.gnomadParam((IAEGnomADFreqField) key));
        }
        // Only a pair of exactly a gnomAD field and a Boolean counts; any other pair yields empty.
        if (key instanceof Tuple2 && ((Tuple2<?, ?>) key)._1() instanceof IAEGnomADFreqField
                && ((Tuple2<?, ?>) key)._2() instanceof Boolean) {
            Tuple2<?, ?> pair = (Tuple2<?, ?>) key;
            return Option.apply(VariantFilterOperation.gnomadParam((IAEGnomADFreqField) pair._1(), (Boolean) pair._2()));
        }
        return Option.empty();
    }
}
