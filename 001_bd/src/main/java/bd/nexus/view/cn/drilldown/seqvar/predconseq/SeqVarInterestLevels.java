/*
 * Sorts sequence-variant annotations into five ordered interest levels and picks the most notable
 * label among a variant's transcripts, ClinVar records and COSMIC records. Four label arrays are
 * loaded lazily, in tier order, into one rank map. That map gives each label its tier and a
 * running position, so any higher-tier label outranks every lower-tier one. Lookup methods
 * normalize raw predictions where needed and consult the map. Unknown labels fall back to
 * NOT_INTERESTING with a logged warning. Per-predictor label lists, score cutoffs and display
 * names are held in static maps filled when the class loads.
 */
package bd.nexus.view.cn.drilldown.seqvar.predconseq;

import bd.dbentities.SeqVarConsequence;
import bd.dbentities.SeqVarConstants;
import bd.dbentities.io.iae.gson.IAEClinVar;
import bd.dbentities.io.iae.gson.IAECosmic;
import bd.dbentities.io.iae.gson.IAETranscript;
import bd.dbentities.io.iae.gson.IAEVariant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import scala.Option;

public class SeqVarInterestLevels {

    /**
     * Reserved keys for the cases of no transcripts and no consequences; they are the first two
     * entries of the rank map, and the name and source lookups return them unchanged.
     */
    private static final String NO_TRANSCRIPT_KEY = "no_transcripts";
    static final String NO_CONSEQ_KEY = "no_consequences";
    /**
     * Seed ordinals for calcLabelForAllTranscripts, set below the smallest rank-map position of 0
     * so that any recognized label beats them; the no-transcript case ranks lower than the
     * no-consequence case, and NO_VARIANT_PREDICTION_ORDINAL lies below both.
     */
    private static final int NO_CONSEQUENCE_ORDINAL = -1;
    private static final int NO_TRANSCRIPT_ORDINAL = -2;
    public static final int NO_VARIANT_PREDICTION_ORDINAL = -3;

    /**
     * Declaration order matters: every comparison in this class uses ordinal(), so UNKNOWN ranks
     * lowest and VERY_INTERESTING highest, and reordering the constants changes every maximum
     * computed here and the result of interestComparator.
     */
    public enum InterestLevel {
        UNKNOWN, 
        NOT_INTERESTING, 
        MAYBE_INTERESTING, 
        INTERESTING, 
        VERY_INTERESTING
    };

    /**
     * Rank-map entry holding a label's tier and its position across all four arrays; positions run
     * from 0 to 62 with no gaps, so every position in a higher tier is larger than every position
     * in a lower one.
     */
    static class LabelRank {

        final InterestLevel interestLevel;
        final int ordinal;

        LabelRank(InterestLevel interestLevel, int ordinal) {
            this.interestLevel = interestLevel;
            this.ordinal = ordinal;
        }
    };

    private static final Pattern REPLACED_SEPARATORS
            = Pattern.compile("[- ]+");
    private static final String UNIFORM_SEPARATOR = "_";
    /**
     * Replaces each run of hyphens and spaces with one underscore, so "probably damaging" becomes
     * "probably_damaging" and "possibly-damaging" becomes "possibly_damaging"; case and all other
     * characters are left as they are.
     */
    public static String uniformWordSeparators(String words) {
        Matcher matcher = REPLACED_SEPARATORS.matcher(words);
        return matcher.replaceAll(UNIFORM_SEPARATOR);
    }

    private static boolean isReservedInternally(String rankLabel) {
        return rankLabel.equals(NO_TRANSCRIPT_KEY)
               || rankLabel.equals(NO_CONSEQ_KEY);
    }


    /**
     * A label's place inside its array sets its order within the tier, and each label may appear
     * only once across all four arrays, or makeRankMap throws.
     */
    private static final String[] NOT_INTERESTING_TRANSCRIPT_LABELS = {
        NO_TRANSCRIPT_KEY,
        NO_CONSEQ_KEY,
        
        "transcript_variant",

        "tolerated",
        "tolerated_low_confidence",
        "benign",

        "MutationAssessor_neutral",
        "FATHMM_tolerated",
        "MetaSVM_tolerated",
        "MetaLR_tolerated",

        "intergenic_variant",
        "upstream_gene_variant",
        "downstream_gene_variant",
        "5_prime_UTR_variant",
        "3_prime_UTR_variant",
        "intron_variant",
        "non_coding_transcript_variant",
        "non_coding_transcript_exon_variant",
        "regulatory_region_variant",
        "feature_elongation",
        "feature_truncation",
        "regulatory_region_amplification",
        "TF_binding_site_variant",
        "TFBS_ablation",
        "TFBS_amplification",

        "mature_miRNA_variant",
        "NMD_transcript_variant",
        "coding_sequence_variant",};

    private static final String[] MAYBE_INTERESTING_TRANSCRIPT_LABELS = {
        "deleterious_low_confidence",
        
        "unknown",
        
        "MutationAssessor_low",

        "synonymous_variant",
               
        "stop_retained_variant",

        "start_retained_variant",

        "incomplete_terminal_codon_variant",
        
        "splice_region_variant",
        "transcript_truncation",

    };
    private static final String[] INTERESTING_TRANSCRIPT_LABELS = {
        "deleterious",
        
        "possibly_damaging",
        
        "MutationAssessor_medium",
        
        "FATHMM_damaging",
        "MetaSVM_damaging",
        "MetaLR_damaging",

        
        "protein_altering_variant",
        "missense_variant",
        "conservative_inframe_insertion",
        "inframe_insertion",
        "disruptive_inframe_insertion",
        "conservative_inframe_deletion",
        "inframe_deletion",
        "disruptive_inframe_deletion",
        "regulatory_region_ablation",};
    private static final String[] VERY_INTERESTING_TRANSCRIPT_LABELS = {
        "probably_damaging",
        "MutationAssessor_high",

        "stop_lost",
        
        "5_prime_UTR_premature_start_codon_gain_variant",
        
        "splice_acceptor_variant",
        "splice_donor_variant",
        "frameshift_variant",
        "stop_gained",
        "start_lost",
        "transcript_amplification",
        "transcript_ablation",
    };

    public static final String POLY_PHEN = "PolyPhen";
    public static final String SIFT = "SIFT";
    public static final String FATHMM = "FATHMM";
    public static final String MUT_ASSESSOR = "Mutation Assessor";
    public static final String META_SVM = "MetaSVM";
    public static final String META_LR = "MetaLR";
    /**
     * Each predictor's labels run from most to least interesting tier; for PolyPhen that is
     * VERY_INTERESTING, INTERESTING, MAYBE_INTERESTING, then NOT_INTERESTING.
     * getAllConsequenceNames removes all of these labels from the rank-map keys.
     */
    public static final Map<String, ArrayList<String>> IN_SILICO_INTEREST_LEVELS
            = new HashMap<>();
    static {
        IN_SILICO_INTEREST_LEVELS.put(POLY_PHEN, new ArrayList<>(Arrays.asList(
                  new String[]{"probably_damaging", "possibly_damaging",
                               "unknown", "benign"})));
        IN_SILICO_INTEREST_LEVELS.put(SIFT, new ArrayList<>(Arrays.asList(
                  new String[]{"deleterious", "deleterious_low_confidence",
                               "tolerated_low_confidence", "tolerated"})));
        IN_SILICO_INTEREST_LEVELS.put(FATHMM, new ArrayList<>(Arrays.asList(
                  new String[]{"FATHMM_damaging", "FATHMM_tolerated"})));
        IN_SILICO_INTEREST_LEVELS.put(MUT_ASSESSOR, new ArrayList<>(Arrays.
                asList(new String[]{"MutationAssessor_high",
                                    "MutationAssessor_medium",
                                    "MutationAssessor_low",
                                    "MutationAssessor_neutral"})));
        IN_SILICO_INTEREST_LEVELS.put(META_SVM, new ArrayList<>(Arrays.asList(
                  new String[]{"MetaSVM_damaging", "MetaSVM_tolerated"})));
        IN_SILICO_INTEREST_LEVELS.put(META_LR, new ArrayList<>(Arrays.asList(
                  new String[]{"MetaLR_damaging", "MetaLR_tolerated"})));
    }
    /**
     * Score boundaries per predictor, each list holding one more value than that predictor's label
     * list (five for the four PolyPhen labels, three for the two FATHMM labels); repeated values
     * are kept here and removed by getScoreBreakpoints.
     */
    private static final Map<String, ArrayList<Double>> IN_SILICO_INTEREST_CUTOFFS
            = new HashMap<>();
    static {
        IN_SILICO_INTEREST_CUTOFFS.put(POLY_PHEN, new ArrayList<>(Arrays.asList(
                  new Double[]{1.0, 0.908, 0.446, 0.446, 0.0})));
        IN_SILICO_INTEREST_CUTOFFS.put(SIFT, new ArrayList<>(Arrays.asList(
                  new Double[]{0.00, 0.05, 0.05, 0.05, 1.0})));
        IN_SILICO_INTEREST_CUTOFFS.put(FATHMM, new ArrayList<>(Arrays.asList(
                  new Double[]{-16.13, -1.5, 10.64})));
        IN_SILICO_INTEREST_CUTOFFS.put(MUT_ASSESSOR, new ArrayList<>(Arrays.
                asList(new Double[]{6.49, 3.5, 1.935, 0.8, -5.17})));
        IN_SILICO_INTEREST_CUTOFFS.put(META_SVM, new ArrayList<>(Arrays.asList(
                new Double[]{3.0, 0.0, -2.0})));
        IN_SILICO_INTEREST_CUTOFFS.put(META_LR, new ArrayList<>(Arrays.asList(
                new Double[]{1.0, 0.5, 0.0})));
    }
    
    private static final Map<String, String> IN_SILICO_DISPLAY_NAMES
            = new HashMap<>();
    static {
        IN_SILICO_DISPLAY_NAMES.put(POLY_PHEN, "PolyPhen-2");
    }
    
    /**
     * Only PolyPhen has its own display name; any other key, including an unknown one, is returned
     * unchanged.
     */
    public static String getDisplayName(String predictor) {
        return IN_SILICO_DISPLAY_NAMES.getOrDefault(predictor, predictor);
    }
    /**
     * Drops repeated boundaries and keeps their order: PolyPhen {1.0, 0.908, 0.446, 0.446, 0.0}
     * yields four values, and SIFT {0.00, 0.05, 0.05, 0.05, 1.0} yields {0.0, 0.05, 1.0}. A
     * predictor with no entry makes get return null, and the stream call then throws
     * NullPointerException.
     */
    public static List<Double> getScoreBreakpoints(String predictor) {
        ArrayList<Double> cutoffs = IN_SILICO_INTEREST_CUTOFFS.get(predictor);
        return cutoffs.stream().distinct().collect(Collectors.toList());
    }

    /**
     * Declared as HashMap but built as a LinkedHashMap, so iteration follows insertion order,
     * which is rank order; the map is filled on first use, not when the class loads.
     */
    private static final HashMap<String, LabelRank> LABEL_RANK_MAP;

    static {
        LABEL_RANK_MAP = new LinkedHashMap<>();
    }

    /**
     * Builds the map on the first call that finds it empty; every lookup in this class goes
     * through this method rather than reading the field.
     */
    static Map<String, LabelRank> getLabelRankMap() {
        if (LABEL_RANK_MAP.isEmpty()) {
            makeRankMap();
        }
        return LABEL_RANK_MAP;
    }

    /**
     * Returns a new set holding every rank-map key, the two reserved keys included, minus each
     * label listed under any in-silico predictor.
     */
    public static Set<String> getAllConsequenceNames() {
        Set<String> consequences
                = new HashSet<>(SeqVarInterestLevels.getLabelRankMap().keySet());
        for (ArrayList<String> interestList 
                 : IN_SILICO_INTEREST_LEVELS.values()) {
            consequences.removeAll(interestList);
        }
        return consequences;
    }

    /**
     * Exact, case-sensitive lookup; an unknown label logs a warning and yields -1, the same value
     * as NO_CONSEQUENCE_ORDINAL.
     */
    public static int getTranscriptRankOrdinal(String transcriptLabel) {
        LabelRank labelRank
                = SeqVarInterestLevels.getLabelRankMap().get(transcriptLabel);
        int result = -1;
        if (labelRank == null) {
            String msg = "Unrecognized transcript: " + transcriptLabel;
            Logger.getLogger(InterestLevel.class.getPackage().getName()).
                    log(Level.WARNING, msg);
        } else {
            result = labelRank.ordinal;
        }
        return result;
    }
    /**
     * Assigns one running index across the four arrays in tier order, so "intron_variant" gets 15
     * and "missense_variant" gets 44. Map.put returns the previous value, so a non-null return
     * means a label was listed twice, and IllegalStateException is thrown.
     */
    private static void makeRankMap() {
        int index = 0;
        for (String label : NOT_INTERESTING_TRANSCRIPT_LABELS) {
            if (LABEL_RANK_MAP.put(label, new LabelRank(InterestLevel.NOT_INTERESTING, index++)) != null) {
                throw new IllegalStateException("Duplicate label (" + label + ")");
            }
        }

        for (String label : MAYBE_INTERESTING_TRANSCRIPT_LABELS) {
            if (LABEL_RANK_MAP.put(label, new LabelRank(InterestLevel.MAYBE_INTERESTING, index++)) != null) {
                throw new IllegalStateException("Duplicate label (" + label + ")");
            }
        }

        for (String label : INTERESTING_TRANSCRIPT_LABELS) {
            if (LABEL_RANK_MAP.put(label, new LabelRank(InterestLevel.INTERESTING, index++)) != null) {
                throw new IllegalStateException("Duplicate label (" + label + ")");
            }
        }

        for (String label : VERY_INTERESTING_TRANSCRIPT_LABELS) {
            if (LABEL_RANK_MAP.put(label, new LabelRank(InterestLevel.VERY_INTERESTING, index++)) != null) {
                throw new IllegalStateException("Duplicate label (" + label + ")");
            }
        }
    }

    /**
     * Normalizes separators and lowercases before the lookup, so "Probably Damaging" matches
     * "probably_damaging"; the raw text is used only in the warning message.
     */
    public static InterestLevel calcInterestLevelOfPolyPhenPrediction(String polyPhenPrediction) {
        String uniformLabel
                = uniformWordSeparators(polyPhenPrediction).toLowerCase();
        return calcInterestLevelOfTranscriptLabel(polyPhenPrediction,
                uniformLabel, "PolyPhen-2 prediction");
    }

    public static InterestLevel calcInterestLevelOfSiftPrediction(String siftPrediction) {
        String uniformLabel
                = uniformWordSeparators(siftPrediction).toLowerCase();
        return calcInterestLevelOfTranscriptLabel(siftPrediction, uniformLabel,
                "SIFT prediction");
    }

    /**
     * Applies the same normalization as the PolyPhen and SIFT methods, then returns the rank
     * position; an unmatched label returns -1.
     */
    public static int getPredictionRankOrdinal(String prediction) {
        String uniformLabel
                = uniformWordSeparators(prediction).toLowerCase();
        return SeqVarInterestLevels.getTranscriptRankOrdinal(uniformLabel);
    }

    /**
     * sanitized=true means the caller has already normalized the label, as with a rank-map key.
     * Reserved keys are returned as they are. Otherwise the consequence lookup runs before the
     * prediction lookup, and a label found by neither is logged and returned in its normalized
     * form.
     */
    public static String predictionOrConsequenceName(String prediction,
            boolean sanitized) {
        if (!sanitized) {
            prediction
                    = uniformWordSeparators(prediction).toLowerCase();
        }
        if (isReservedInternally(prediction)) {
            return prediction;
        }
        Option<SeqVarConsequence> conseqOpt
                = SeqVarConstants.getSeqVarConsequence(prediction);
        if (conseqOpt.isDefined()) {
            return conseqOpt.get().getDisplayName();
        }
        Option<SeqVarConsequence> predOpt
                = SeqVarConstants.getSeqVarPrediction(prediction);
        if (predOpt.isDefined()) {
            return predOpt.get().getDisplayName();
        }
        String msg = "Unrecognized prediction or consequence: " + prediction;
        Logger.getLogger(InterestLevel.class.getPackage().getName()).
                log(Level.WARNING, msg);
        return prediction;
    }

    /**
     * Follows the same steps as predictionOrConsequenceName but yields a source. Consequences and
     * reserved keys get DEFAULT_SRC. A prediction returns its source only when one is defined;
     * every other path logs a warning and returns DEFAULT_SRC.
     */
    public static String predictionOrConsequenceSource(String prediction, boolean sanitized) {
        String DEFAULT_SRC = "";
        if (!sanitized) {
            prediction = uniformWordSeparators(prediction).toLowerCase();
        }

        if (isReservedInternally(prediction)) {
            return DEFAULT_SRC;
        }

        Option<SeqVarConsequence> conseqDef
                = SeqVarConstants.getSeqVarConsequence(prediction);
        if (conseqDef.isDefined()) {
            return DEFAULT_SRC;
        }

        Option<SeqVarConsequence> predOpt
                = SeqVarConstants.getSeqVarPrediction(prediction);
        if (predOpt.isDefined()) {
            Option<String> srcOpt = predOpt.get().getSource();
            if (srcOpt.isDefined()) {
                return srcOpt.get();
            }
        }

        String msg = "Unrecognized prediction or consequence: " + prediction;
        Logger.getLogger(InterestLevel.class.getPackage().getName()).
                log(Level.WARNING, msg);
        return DEFAULT_SRC;
    }

    /**
     * Unlike the PolyPhen and SIFT methods, this does no normalization, so the label must match a
     * rank-map key exactly.
     */
    public static InterestLevel calcInterestLevelOfConsequence(String consequence) {
        return calcInterestLevelOfTranscriptLabel(consequence, consequence,
                "transcript consequence");
    }

    /**
     * Expects a key that is already mapped, such as the InSilicoKeys results passed in by
     * calcInterestLevel, and matches it exactly.
     */
    public static InterestLevel calcInterestLevelOfInSilico(String pred) {
        return calcInterestLevelOfTranscriptLabel(pred, pred,
                "In-Silico prediction");
    }

    /**
     * Returns the highest tier among the PolyPhen, SIFT, FATHMM and Mutation Assessor predictions
     * and every consequence. Null predictions are skipped, so the result is never UNKNOWN and is
     * NOT_INTERESTING when nothing matches. Only the maximum is kept, so the order of the checks
     * does not change the result.
     */
    public static InterestLevel calcInterestLevel(IAETranscript transcript) {
        InterestLevel highestInterestLevel = InterestLevel.NOT_INTERESTING;
        String polyPhenPrediction = transcript.getPolyPhenPrediction();
        if (polyPhenPrediction != null) {
            InterestLevel interestLevel = calcInterestLevelOfPolyPhenPrediction(
                    polyPhenPrediction);
            if (interestLevel.ordinal() > highestInterestLevel.ordinal()) {
                highestInterestLevel = interestLevel;
            }
        }
        String siftPrediction = transcript.getSiftPrediction();
        if (siftPrediction != null) {
            InterestLevel interestLevel = calcInterestLevelOfSiftPrediction(
                    siftPrediction);
            if (interestLevel.ordinal() > highestInterestLevel.ordinal()) {
                highestInterestLevel = interestLevel;
            }
        }
        for (String consequence : transcript.getConsequence()) {
            InterestLevel interestLevel = calcInterestLevelOfConsequence(
                    consequence);
            if (interestLevel.ordinal() > highestInterestLevel.ordinal()) {
                highestInterestLevel = interestLevel;
            }
        }
        String fathmmPrediction = transcript.getFathmmPrediction();
        if (fathmmPrediction != null) {
            // When the key lookup returns null, the prediction is skipped without a warning.
            String predKey = InSilicoKeys.getFathmmKey(fathmmPrediction);
            if (predKey != null) {
                InterestLevel interestLevel
                        = calcInterestLevelOfInSilico(predKey);
                if (interestLevel.ordinal() > highestInterestLevel.ordinal()) {
                    highestInterestLevel = interestLevel;
                }
            }
        }
        String mutasPred = transcript.getMutationAssessorPrediction();
        if (mutasPred != null) {
            String predKey = InSilicoKeys.getMutAssessorKey(mutasPred);
            if (predKey != null) {
                InterestLevel interestLevel
                        = calcInterestLevelOfInSilico(predKey);
                if (interestLevel.ordinal() > highestInterestLevel.ordinal()) {
                    highestInterestLevel = interestLevel;
                }
            }
        }
        return highestInterestLevel;
    }

    /**
     * Shared lookup: uniformLabel is the map key, while rawLabel and labelDescription only add
     * detail to the warning; an unknown label counts as NOT_INTERESTING, not UNKNOWN.
     */
    private static InterestLevel calcInterestLevelOfTranscriptLabel(
            String rawLabel, String uniformLabel, String labelDescription) {
        LabelRank labelRank
                = SeqVarInterestLevels.getLabelRankMap().get(uniformLabel);
        InterestLevel interestLevel;
        if (labelRank == null) {
            interestLevel = InterestLevel.NOT_INTERESTING;
            String msg = "Unrecognized " + labelDescription + ": " + uniformLabel
                    + " (" + rawLabel + ")";
            Logger.getLogger(InterestLevel.class.getPackage().getName()).
                    log(Level.WARNING, msg);
        } else {
            interestLevel = labelRank.interestLevel;
        }
        return interestLevel;
    }

    /**
     * Picks, across all transcripts, the consequence with the highest rank position, breaking ties
     * first in favour of a canonical transcript and then in favour of the first one seen, and
     * attaches how often that label occurred. Example: canonical transcript A with
     * [missense_variant, intron_variant] and non-canonical B with [missense_variant] gives
     * missense_variant (position 44, bold) with count 2.
     */
    public static TranscriptLabel calcLabelForAllTranscripts(IAEVariant variant) {
        // The seed tells no transcripts (-2) apart from transcripts with no recognized consequence
        // (-1); both lie below every map position, so the first recognized label replaces the
        // seed.
        TranscriptLabel highestTranscriptLabel
                = variant.getAllTranscripts().isEmpty()
                ? new TranscriptLabel(InterestLevel.NOT_INTERESTING,
                        NO_TRANSCRIPT_ORDINAL, false, NO_TRANSCRIPT_KEY)
                : new TranscriptLabel(InterestLevel.NOT_INTERESTING,
                        NO_CONSEQUENCE_ORDINAL, false, NO_CONSEQ_KEY);

        HashMap<String, Integer> labelCounts = new HashMap<>();
        ArrayList<String> bareLabels = new ArrayList<>();
        for (IAETranscript transcript : variant.getAllTranscripts()) {
            // A transcript counts as canonical only when its flag is both present and true.
            boolean isBold = transcript.hasIsCanonical() && transcript.getIsCanonical();
            // The buffer is reused and cleared for each transcript, so labels from earlier
            // transcripts are not scanned again.
            bareLabels.clear();
            bareLabels.addAll(transcript.getConsequence());

            for (String bareLabel : bareLabels) {
                LabelRank labelRank
                        = SeqVarInterestLevels.getLabelRankMap().get(bareLabel);
                // Unrecognized labels are logged and are neither ranked nor counted.
                if (labelRank == null) {
                    String msg = "Unrecognized transcript label (" + bareLabel
                            + ")";
                    Logger.getLogger(InterestLevel.class.getPackage().getName()).
                            log(Level.WARNING, msg);
                    continue;
                }
                TranscriptLabel transcriptLabel
                        = new TranscriptLabel(labelRank.interestLevel,
                                labelRank.ordinal, isBold, bareLabel);
                // count is still 0 on both sides here, so the comparison is decided by position
                // and then by the canonical flag; the strict > keeps the earlier label on a full
                // tie.
                if (transcriptLabel.compareTo(highestTranscriptLabel) > 0) {
                    highestTranscriptLabel = transcriptLabel;
                }
                // Counts every occurrence across all transcripts, including repeats within one
                // transcript.
                Integer labelCount = labelCounts.get(bareLabel);
                if (labelCount == null) {
                    labelCounts.put(bareLabel, 1);
                } else {
                    labelCounts.put(bareLabel, labelCount + 1);
                }
            }
        }
        // The count is attached only after the scan; if the seed survives and its key was never
        // counted, count stays 0.
        Integer labelCount = labelCounts.get(highestTranscriptLabel.transcriptKey);
        if (labelCount != null) {
            highestTranscriptLabel.count = labelCount;
        }
        return highestTranscriptLabel;
    }

    /**
     * Takes the maximum over the ClinvarLabel levels, starting from UNKNOWN, so a variant with no
     * ClinVar records yields UNKNOWN.
     */
    public static InterestLevel calcInterestLevelOfClinVarRecords(IAEVariant variant) {
        InterestLevel highestInterestLevel
                = InterestLevel.UNKNOWN;
        for (IAEClinVar clinVarRecord : variant.getClinVar()) {
            InterestLevel interestLevel
                    = ClinvarLabel.calcInterestLevel(clinVarRecord);
            if (interestLevel.ordinal() > highestInterestLevel.ordinal()) {
                highestInterestLevel = interestLevel;
            }
        }
        return highestInterestLevel;
    }

    /**
     * Summarizes COSMIC records as the record count, the highest sample count and the highest
     * study count; a null or empty list gives 0 records and -1 for both maxima.
     */
    public static CosmicLabel calcLabelForAllCosmic(IAEVariant variant) {
        int nRecords
                = variant.getCosmic() == null ? 0 : variant.getCosmic().size();
        long maxSampleCount = -1L;
        long maxStudies = -1L;
        // isAlleleSpecific follows the record with the highest sample count, the first one on
        // ties. The record with the most studies decides it only while maxSampleCount is still -1.
        // Example: record 1 with no sample count and 3 studies sets it, then record 2 with sample
        // count 10 overrides it.
        boolean isAlleleSpecific = false;
        if (variant.getCosmic() != null) {
            for (IAECosmic record : variant.getCosmic()) {
                if (record.hasSampleCount()) {
                    long sampleCount = record.getSampleCount();
                    if (sampleCount > maxSampleCount) {
                        maxSampleCount = sampleCount;
                        isAlleleSpecific = record.hasIsAlleleSpecific()
                                && record.getIsAlleleSpecific();
                    }
                }
                // The study maximum is tracked separately from the sample count, and a tie keeps
                // the earlier record.
                int nStudies = record.getStudies().size();
                if (nStudies > maxStudies) {
                    maxStudies = nStudies;
                    if (maxSampleCount == -1L) {
                        isAlleleSpecific = record.hasIsAlleleSpecific()
                                && record.getIsAlleleSpecific();
                    }
                }

            }
        }
        return new CosmicLabel(nRecords, maxSampleCount,
                maxStudies, isAlleleSpecific);
    }

    /**
     * Orders levels in ascending declaration order, UNKNOWN first; the subtraction cannot overflow
     * because ordinals are small.
     */
    public static Comparator<InterestLevel> interestComparator() {
        return new Comparator<InterestLevel>() {
            @Override
            public int compare(InterestLevel o1,
                    InterestLevel o2) {
                return o1.ordinal() - o2.ordinal();
            }
        };
    }
    
    /**
     * Maps one transcript to a level; calcInterestLevel(IAETranscript) has a matching signature
     * and can be supplied as a method reference.
     */
    public interface InterestEmitter {
        InterestLevel getInterest(IAETranscript element);
    }
}
