package bd.nexus.operations;

import bd.nexus.datatype.ImaGeneFileType;
import bd.nexus.datatype.OgmVcfFileType;

import java.util.Arrays;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.Gender;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;

import scala.Option;

/**
 * Estimates the fraction of cells that carry an event (mosaicism, tumor content). For a CN event
 * the observed copy number is a mix of the normal and the event's copy number:
 * {@code observed = (1 - f) * normal + f * eventCopies}. For an allelic imbalance without copy
 * change the B-allele frequency band moves from 0.5 to {@code (1 + f) / 2}.
 */
public abstract class AberrantCellFractionCalculator {
    protected final OrganismInfo organismInfo;
    protected final Gender gender;
    protected final Gender controlGender;
    protected final double gamma;
    protected final ControlPloidy controlPloidy;
    protected final boolean shouldIgnoreBaf;
    protected final ValuedGenome<Double> bafSegments;
    protected final ValuedGenome<Integer> cnCalls;

    /**
     * Options are unwrapped to nullable fields. A null gender means unknown, and then every region
     * counts as two normal copies.
     */
    protected AberrantCellFractionCalculator(OrganismInfo organismInfo, Option<Gender> genderOption,
                                             Option<Gender> controlGenderOption, double gamma, ControlPloidy controlPloidy,
                                             boolean shouldIgnoreBaf, ValuedGenome<Double> bafSegments,
                                             ValuedGenome<Integer> cnCalls) {
        this.organismInfo = organismInfo;
        this.gender = genderOption.isDefined() ? genderOption.get() : null;
        this.controlGender = controlGenderOption.isDefined() ? controlGenderOption.get() : null;
        this.gamma = gamma;
        this.controlPloidy = controlPloidy;
        this.shouldIgnoreBaf = shouldIgnoreBaf;
        this.bafSegments = bafSegments;
        this.cnCalls = cnCalls;
    }

    /**
     * Data types without B-allele frequencies: two-color CGH (ImaGene) and OGM CN calls.
     */
    public static boolean shouldIgnoreBaf(String fileType) {
        // Compared by name, so a null or unknown file type keeps B-allele frequencies.
        return ImaGeneFileType.NAME().equals(fileType) || OgmVcfFileType.NAME().equals(fileType);
    }

    /**
     * When false, SNP event fractions are always NaN.
     */
    protected abstract boolean hasSnpValues();

    /**
     * The sample's normal copy number in the region.
     */
    private int normalCopies(ChromosomeRegion<?> region) {
        // Outside non-PAR chrX/chrY, and for an unknown gender, every region is diploid.
        if (gender == null || !region.isWithinNonParChrXY()) {
            return 2;
        }
        return gender.chromosomeCopies(region.chromName());
    }

    /**
     * The fraction of aberrant cells of a CN call (1 gain, 2 amplification, -1 loss, -2 homozygous
     * loss) from the median log ratio of the probes inside the region, between 0 and 1; NaN when
     * there are no probes in it.
     */
    public Double calculateCNEventFraction(ChromosomeRegion<?> region, Integer callValue, int[] probeMidpoints, double[] probeValues) {
        // Sized for the case where every probe lies inside; only the first n entries are used.
        double[] inside = new double[probeMidpoints.length];
        int n = 0;
        // Bounded by both arrays, so extra entries in the longer one are ignored.
        for (int i = 0; i < probeMidpoints.length && i < probeValues.length; i++) {
            // A probe counts when its midpoint is in the region, both ends inclusive; NaN values
            // are skipped.
            if (probeMidpoints[i] >= region.start() && probeMidpoints[i] <= region.end() && !Double.isNaN(probeValues[i])) {
                inside[n++] = probeValues[i];
            }
        }
        // A call of 0 is no event, so there is no fraction to estimate.
        if (n == 0 || callValue == null || callValue == 0) {
            return Double.NaN;
        }
        double[] values = Arrays.copyOf(inside, n);
        Arrays.sort(values);
        // Median for an odd or even count, e.g. sorted [0.1, 0.3, 0.5, 0.9] gives (0.3 + 0.5) / 2
        // = 0.4.
        double median = n % 2 == 1 ? values[n / 2] : (values[n / 2 - 1] + values[n / 2]) / 2;
        double observed = CnFractionUtil.calcFractionalCopyNumber(organismInfo, controlPloidy, controlGender, median,
                region.chromosome(), region.start(), region.end(), gamma);
        int normal = normalCopies(region);
        // -2 means all normal copies are lost, so eventCopies is 0. Otherwise the call is added to
        // normal, e.g. normal 2 and call +2 give 4. The max keeps losses from going below zero.
        int eventCopies = Math.max(0, normal + (callValue == -2 ? -normal : callValue));
        // eventCopies equal to normal would divide by zero, e.g. a loss where the normal copy
        // number is already 0.
        if (Double.isNaN(observed) || eventCopies == normal) {
            return Double.NaN;
        }
        // Solves observed = (1 - f) * normal + f * eventCopies for f, e.g. normal 2, a gain to 3
        // and observed 2.4 give 0.4.
        return clamp((observed - normal) / (eventCopies - normal));
    }

    /**
     * The fraction of aberrant cells of an allelic event from the B-allele frequency segments
     * overlapping it (their mean distance from 0.5); NaN when B-allele frequencies are not used or
     * none overlap.
     */
    public double calculateSnpEventFraction(ChromosomeRegion<?> region, Integer callValue) {
        if (shouldIgnoreBaf || bafSegments == null || !hasSnpValues()) {
            return Double.NaN;
        }
        ValuedRegionList<Double> overlapping = bafSegments.getOverlapping(region);
        double sum = 0;
        int n = 0;
        for (ValuedRegion<Double> seg : overlapping) {
            if (seg.getValue() != null && !seg.getValue().isNaN()) {
                // Both mirrored bands lie the same distance from 0.5, e.g. 0.3 and 0.7 both give
                // 0.2.
                sum += Math.abs(seg.getValue() - 0.5);
                n++;
            }
        }
        // Inverts (1 + f) / 2: a mean distance of 0.2 gives f = 0.4.
        return n == 0 ? Double.NaN : clamp(2 * sum / n);
    }

    private static double clamp(double f) {
        return Math.max(0.0, Math.min(1.0, f));
    }
}
