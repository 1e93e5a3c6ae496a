/*
 * Creates fresh step definitions. Each is a StepAdapter holding common parameters and one or more
 * operation types, whose parameters carry default values. dnaSteps assembles the three copy-number
 * steps, seqVarFilterStep builds one filter step under a name the caller chooses, and
 * selfRefBamStep builds a single depth-ratio step. The private helpers op and step wrap parameter
 * arrays with Params.of and pass the same string for both name arguments. Nothing is cached, so
 * each call returns new objects that callers can fill with stored values.
 */
package bd.nexus.settings;

import bd.nexus.operations.snv.VariantFilterOperation;
import bd.nexus.settings.seqvar.variantfilter.optype.SeqVarFilterOpType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import legacy.bd.nexcommon.settings.OperationType;
import legacy.bd.nexcommon.settings.StepAdapter;
import legacy.bd.nexus.settings.CnLrCallThresholds;
import legacy.bd.ui.table.ParamValue;

import scala.collection.JavaConverters;

/**
 * Builds the steps of the processing types with their parameters and default values; stored
 * settings are then read into them.
 */
public final class StepAdapterBuilder {
    /**
     * Step names used to build the steps here. SNVProcessingTypes$ uses FILTER_VARIANTS_STEP as
     * the filter step name unless the data type is the one that takes SNV_FILTER_STEP().
     */
    public static final String SYSTEMATIC_CORRECTION_STEP = "Systematic Correction";
    public static final String RECENTER_STEP = "Recenter Probes";
    public static final String ANALYSIS_STEP = "Analysis";
    public static final String FILTER_VARIANTS_STEP = "Filter Variants";
    public static final String SR_BAM_STEP = "CN from BAM Self-Reference";

    public static final String HOMOZYGOUS_LOW = "Homozygous Low";
    public static final String HOMOZYGOUS_HIGH = "Homozygous High";
    public static final String IMBALANCE = "Imbalance";
    public static final String SIGNIFICANCE_THRESHOLD = "Significance Threshold";
    public static final String MINIMUM_LOH_LENGTH = "Minimum LOH Length";
    public static final String INNER_PROBE_BOUND = "Inner Probe Bound";

    private StepAdapterBuilder() {
    }

    /**
     * The variant filter step of a SeqVar processing type for GxA Cyto (Nirvana) data.
     */
    public static String SNV_FILTER_STEP() {
        return "SeqVar Filter";
    }

    /**
     * Boolean parameter of the "Recenter Probes" step: whether users may recenter by hand.
     */
    public static String MANUAL_RECENTER() {
        return "Manual Recentering";
    }

    private static <T> OperationType<T> op(String name, String desc, ParamValue... params) {
        return new OperationType<>(name, name, desc, Params.of(params));
    }

    @SafeVarargs
    private static <T> StepAdapter<T> step(String name, ParamValue[] common, OperationType<T>... ops) {
        // The operation list is built from the varargs, so operations keep the order in which they
        // are passed.
        return new StepAdapter<>(name, name, Params.of(common), Arrays.asList(ops), null);
    }

    /**
     * The steps of a CN (array/NGS) processing type: systematic correction, recentering and the
     * segmentation and calling analysis with its log-ratio and B-allele thresholds.
     */
    public static List<StepAdapter<?>> dnaSteps() {
        List<StepAdapter<?>> steps = new ArrayList<>();
        // Systematic correction has no common parameters; only the linear correction operation
        // takes a file, which defaults to empty.
        steps.add(step(SYSTEMATIC_CORRECTION_STEP, new ParamValue[0],
                op("None", "Probe values are used as loaded."),
                op("Linear Correction", "Removes GC-content and fragment-length trends from probe values.",
                        Params.param("Correction File", ""))));
        // Manual recentering is a common parameter of the step and is on by default, next to the
        // two recentering operations.
        steps.add(step(RECENTER_STEP, new ParamValue[]{Params.param(MANUAL_RECENTER(), Boolean.TRUE)},
                op("Median", "Shifts probe values so that their median is 0."),
                op("Diploid Peak", "Shifts probe values so that the most frequent diploid level is 0.")));

        List<ParamValue> analysis = new ArrayList<>();
        // Defaults are matched to CnLrCallThresholds.values() by position, so thresholds[i] takes
        // defaults[i]. The array needs an entry for every threshold, in enum order.
        double[] defaults = {-1.1, -0.18, -0.6, 0.13, 0.7, -1.1, 0.3, 0.45, 0.6, 0.8};
        CnLrCallThresholds[] thresholds = CnLrCallThresholds.values();
        for (int i = 0; i < thresholds.length; i++) {
            // Unlike Params.param, these parameters keep the threshold's separate name and
            // displayName.
            analysis.add(new ParamValue(thresholds[i].name, thresholds[i].displayName, defaults[i]));
        }
        // After the thresholds come the segmentation and B-allele settings, in fixed order; these
        // are defaults that stored settings are later read over.
        analysis.add(Params.param(SIGNIFICANCE_THRESHOLD, 1.0E-6));
        analysis.add(Params.param("Max Contiguous Probe Spacing (Kbp)", 1000.0));
        analysis.add(Params.param("Min Number of Probes per Segment", 3));
        analysis.add(Params.param(MINIMUM_LOH_LENGTH, 5000000.0));
        analysis.add(Params.param(INNER_PROBE_BOUND, Boolean.FALSE));
        analysis.add(Params.param(HOMOZYGOUS_LOW, 0.2));
        analysis.add(Params.param(HOMOZYGOUS_HIGH, 0.8));
        analysis.add(Params.param(IMBALANCE, 0.4));
        steps.add(step(ANALYSIS_STEP, new ParamValue[0],
                op("SNP-FASST3 Segmentation", "Hidden Markov model segmentation of log ratios and B-allele frequencies.",
                        analysis.toArray(new ParamValue[0]))));
        return steps;
    }

    /**
     * The variant filter step of SeqVar processing types, under the given step name.
     */
    public static StepAdapter<Object> seqVarFilterStep(String stepName) {
        List<ParamValue> filters = new ArrayList<>();
        // The qcParam, readDepthParam and gafParam limits come first, then two ClinVar flags that
        // default to true.
        filters.add(Params.param(VariantFilterOperation.qcParam(), 50.0));
        filters.add(Params.param(VariantFilterOperation.readDepthParam(), 20.0));
        filters.add(Params.param(VariantFilterOperation.gafParam(), 1.0));
        filters.add(Params.param(VariantFilterOperation.clinvarPathogenicParam(), Boolean.TRUE));
        filters.add(Params.param(VariantFilterOperation.clinvarDrugResponseParam(), Boolean.TRUE));
        // Each name in allFilterNames gets a default of 1.0, in the iteration order of that Scala
        // set seen through a Java view.
        for (String n : JavaConverters.setAsJavaSetConverter(VariantFilterOperation.allFilterNames()).asJava()) {
            filters.add(Params.param(n, 1.0));
        }
        // Uses SeqVarFilterOpType instead of the generic OperationType.
        OperationType<Object> op = new SeqVarFilterOpType("Population Frequency and Quality", "Population Frequency and Quality",
                "Removes variants below the quality or read depth minimums or above an allele frequency maximum.",
                Params.of(filters.toArray(new ParamValue[0])));
        // The step has no common parameters and holds exactly this one operation, in an immutable
        // one-element list.
        return new StepAdapter<>(stepName, stepName, Params.of(), Collections.singletonList(op), null);
    }

    /**
     * The copy-number step of self-reference BAM data types.
     */
    public static StepAdapter<?> selfRefBamStep() {
        // A Bin Size of 10000 is common to the step; its one operation adds a minimum mapping
        // quality of 30.
        return step(SR_BAM_STEP, new ParamValue[]{Params.param("Bin Size", 10000)},
                op("Depth Ratio", "Copy number from read depth relative to the sample's own genome-wide depth.",
                        Params.param("Minimum Mapping Quality", 30)));
    }
}
