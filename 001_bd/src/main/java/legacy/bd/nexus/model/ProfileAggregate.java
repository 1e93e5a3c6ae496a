package legacy.bd.nexus.model;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.DefaultValuedRegionListBuilder;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.framework.Progress;
import legacy.bd.nexus.data.SampleData;
import legacy.bd.util.Fun;

/**
 * The frequency of call types over a set of samples: for each call type, regions valued with the
 * number of samples having that call there.
 * <ul>
 * <li>{@link #up} high gains (copy-number call 2 or more), {@link #lowUp} gains (above 0),</li>
 * <li>{@link #down} homozygous losses (-2 or less), {@link #lowDown} losses (below 0),</li>
 * <li>{@link #homozygous} absence of heterozygosity, {@link #imbalance} allelic imbalance,
 * {@link #missing} no zygosity call, {@link #anyLoss} allelic loss (a copy-number loss).</li>
 * </ul>
 */
public class ProfileAggregate {

    public final OrganismInfo organism;
    public final ValuedGenome<Integer> up;
    public final ValuedGenome<Integer> down;
    public final ValuedGenome<Integer> lowUp;
    public final ValuedGenome<Integer> lowDown;
    public final ValuedGenome<Integer> homozygous;
    public final ValuedGenome<Integer> missing;
    public final ValuedGenome<Integer> anyLoss;
    public final ValuedGenome<Integer> imbalance;
    /** The number of samples aggregated. */
    public final int count;

    /** An aggregate of counts computed elsewhere (a stored profile, a file). */
    public ProfileAggregate(OrganismInfo organism, ValuedGenome<Integer> up, ValuedGenome<Integer> down,
                            ValuedGenome<Integer> lowUp, ValuedGenome<Integer> lowDown,
                            ValuedGenome<Integer> homozygous, ValuedGenome<Integer> missing,
                            ValuedGenome<Integer> anyLoss, ValuedGenome<Integer> imbalance, int count) {
        this.organism = organism;
        this.up = up;
        this.down = down;
        this.lowUp = lowUp;
        this.lowDown = lowDown;
        this.homozygous = homozygous;
        this.missing = missing;
        this.anyLoss = anyLoss;
        this.imbalance = imbalance;
        this.count = count;
    }

    /** Counts the calls of the given samples; prog follows the eight call types counted. */
    public ProfileAggregate(OrganismInfo organism, Collection<SampleData> profiles, Progress prog) {
        this.organism = organism;
        // count is the number of profiles given, including those whose genome is null.
        this.count = profiles.size();
        Function<SampleData, ValuedGenome<Integer>> cn = s -> s.cn;
        Function<SampleData, ValuedGenome<Integer>> zyg = s -> s.zygosity;
        prog.setText("Aggregating calls");
        // The thresholds nest: every call counted in up is also in lowUp, and every call in down
        // is also in lowDown.
        up = count(profiles, cn, v -> v >= 2);
        // Progress rises by one eighth for each call type counted.
        prog.setProgress(1 / 8.0);
        down = count(profiles, cn, v -> v <= -2);
        prog.setProgress(2 / 8.0);
        lowUp = count(profiles, cn, v -> v > 0);
        prog.setProgress(3 / 8.0);
        lowDown = count(profiles, cn, v -> v < 0);
        prog.setProgress(4 / 8.0);
        homozygous = count(profiles, zyg, homozygousPredicate());
        prog.setProgress(5 / 8.0);
        missing = count(profiles, zyg, missingPredicate());
        prog.setProgress(6 / 8.0);
        // With the default predicate, anyLoss counts the same calls as lowDown (below 0).
        // Subclasses may choose differently.
        anyLoss = count(profiles, cn, anyLossPredicate());
        prog.setProgress(7 / 8.0);
        imbalance = count(profiles, zyg, imbalancePredicate());
        prog.setProgress(1.0);
    }

    /** Zygosity calls counted as absence of heterozygosity: 1 and the parent-of-origin values 4 to 7. */
    protected Fun<Integer, Boolean> homozygousPredicate() {
        // With the default predicates, zygosity value 2 is counted by none of homozygous, missing
        // or imbalance.
        return v -> v == 1 || (v >= 4 && v <= 7);
    }

    /** Zygosity calls counted as missing. */
    protected Fun<Integer, Boolean> missingPredicate() {
        return v -> v == 0;
    }

    /** Copy-number calls counted as allelic loss. */
    protected Fun<Integer, Boolean> anyLossPredicate() {
        return v -> v < 0;
    }

    /** Zygosity calls counted as allelic imbalance. */
    protected Fun<Integer, Boolean> imbalancePredicate() {
        return v -> v == 3;
    }

    /**
     * The counts drawn above (upper) or below the axis: gains and losses for copy number,
     * allelic imbalance and absence of heterozygosity for zygosity (snp).
     */
    public ValuedGenome<Integer> aggregate(boolean upper, boolean snp) {
        // snp selects the zygosity counts. When upper is false it gives absence of heterozygosity.
        if (snp) {
            return upper ? imbalance : homozygous;
        }
        return upper ? lowUp : lowDown;
    }

    /** The largest number of samples with a gain or with a loss at one place. */
    public int getMaxCnMag() {
        // Uses lowUp and lowDown, which already include high gains and homozygous losses.
        return Math.max(max(lowUp), max(lowDown));
    }

    /** The largest number of samples with absence of heterozygosity at one place. */
    public int getMaxAohMag() {
        return max(homozygous);
    }

    private static int max(ValuedGenome<Integer> g) {
        // Starting at 0 means an empty genome gives 0.
        int m = 0;
        for (ValuedRegion<Integer> r : g.allRegions()) {
            m = Math.max(m, r.getValue());
        }
        return m;
    }

    /**
     * Regions valued with the number of profiles having, in the genome which picks, a call value
     * accepted by pred; regions counted by no profile are left out.
     */
    private ValuedGenome<Integer> count(Collection<SampleData> profiles, Function<SampleData, ValuedGenome<Integer>> which,
                                        Fun<Integer, Boolean> pred) {
        DefaultValuedRegionListBuilder<Integer> builder = new DefaultValuedRegionListBuilder<>(organism);
        ChromosomeInfo[] chroms = organism.chromosomes();
        // Chromosomes are walked by index into organism.chromosomes(), the same index g.get(chr)
        // takes.
        for (int chr = 0; chr < chroms.length; chr++) {
            // +1 where a counted call starts, -1 just after it ends (ends are inclusive)
            TreeMap<Long, Integer> deltas = new TreeMap<>();
            for (SampleData p : profiles) {
                ValuedGenome<Integer> g = which.apply(p);
                // A profile without that genome, or without this chromosome, adds nothing.
                if (g == null) {
                    continue;
                }
                ValuedRegionList<Integer> calls = g.get(chr);
                if (calls == null) {
                    continue;
                }
                for (ValuedRegion<Integer> r : calls) {
                    if (pred.eval(r.getValue())) {
                        // merge sums the deltas at one position, so a call ending just where
                        // another starts nets 0 there.
                        deltas.merge(Math.round(r.start()), 1, Integer::sum);
                        deltas.merge(Math.round(r.end()) + 1, -1, Integer::sum);
                    }
                }
            }
            // Example: calls 10..19 and 15..29 give +1 at 10, +1 at 15, -1 at 20 and -1 at 30. The
            // regions are then 10..14 valued 1, 15..19 valued 2 and 20..29 valued 1.
            int current = 0;
            long from = 0;
            for (Map.Entry<Long, Integer> e : deltas.entrySet()) {
                // current > 0 leaves out the stretches no profile counts.
                if (current > 0 && e.getKey() > from) {
                    // A key whose deltas net to 0 splits a stretch, so neighbouring regions can
                    // carry the same count.
                    builder.add(ValuedRegions.create(organism, chroms[chr].name, from, e.getKey() - 1, current));
                }
                current += e.getValue();
                from = e.getKey();
            }
        }
        return new ValuedGenome<>(organism, builder.extract());
    }
}
