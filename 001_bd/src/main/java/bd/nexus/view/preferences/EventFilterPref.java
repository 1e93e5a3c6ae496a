/*
 * Builds the default filter preferences for each event category: copy number, allelic (SNP),
 * sequence variant, structural variant, linked-sample, region-match, panel, VCF filter tag and
 * string search. Every factory method takes a PrefTree and hands it to each preference object it
 * constructs, together with an identifier string taken from the public constants or from a
 * literal. Each call builds new preference objects and a new list or array, and nothing here
 * caches them. The one piece of shared state is the static bypassDefaults map, which
 * getBypassPreference passes, as the same map object on every call, to a new BypassPreference.
 */
package bd.nexus.view.preferences;

import bd.dbentities.SeqVarConsequence;
import bd.dbentities.SeqVarConstants;
import bd.dbentities.SeqVarEvent;
import bd.nexus.io.bionano.BngType;
import bd.nexus.view.cn.drilldown.elements.sv.SvUiConstants;
import bd.nexus.view.cn.drilldown.filter.graph.BuiltinFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.SeqVarZygosityFilterNode;
import bd.nexus.view.cn.preftree.PrefTree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;

/**
 * Deals with the preference filter definitions, deals with filter types and initialisation
 */
public class EventFilterPref
{
    /**
     * Identifiers for the per-category show/hide entries, used as the first string of the leading
     * entry in the CN, SNP, Seq Var and SV factories; STRING_SEARCH identifies the entry from
     * initStringSearchFilterPreference. The string value, not the constant's name, is what the
     * preference objects receive.
     */
    public static final String CN_EVENTS = "CN_EVENTS";
    public static final String SNP_EVENTS = "SNP_EVENTS";
    public static final String SEQVAR_EVENTS = "SEQVAR_EVENTS";
    public static final String SV_EVENTS = "SV_EVENTS";
    public static final String STRING_SEARCH = "STRING_SEARCH";

    /**
     * Allelic (SNP) filter identifiers used by initSNPFilterPreferences; the _ID suffix appears
     * only in the Java names, so the strings handed over are, for example, "SNP_EVENT_REMOVE_HUPD"
     * without it.
     */
    public static final String SNP_EVENT_REMOVE_HUPD_ID = "SNP_EVENT_REMOVE_HUPD";
    public static final String SNP_EVENT_REMOVE_ISOUPD_ID = "SNP_EVENT_REMOVE_ISOUPD";
    public static final String SNP_EVENT_REMOVE_MOSAIC = "SNP_EVENT_REMOVE_MOSAIC";
    public static final String SNP_SIZE_REMOVE_HUPD_LESS_ID = "SNP_SIZE_REMOVE_HUPD_LESS";
    public static final String SNP_SIZE_REMOVE_ISOUPD_LESS_ID = "SNP_SIZE_REMOVE_ISOUPD_LESS";
    public static final String SNP_SIZE_REMOVE_HUPD_GREATER_ID = "SNP_SIZE_REMOVE_HUPD_GREATER";
    public static final String SNP_SIZE_REMOVE_ISOUPD_GREATER_ID = "SNP_SIZE_REMOVE_ISOUPD_GREATER";
    public static final String SNP_PROBES_REMOVE_HUPD_LESS_ID = "SNP_PROBES_REMOVE_HUPD_LESS";
    public static final String SNP_PROBES_REMOVE_ISOUPD_LESS_ID = "SNP_PROBES_REMOVE_ISOUPD_LESS";

    /**
     * Structural-variant type-toggle identifiers; unlike the size identifiers below, their string
     * values keep the "_ID" suffix, so the value must be copied exactly wherever it is matched.
     */
    public static final String SV_EVENT_REMOVE_INSERTION_ID = "SV_EVENT_REMOVE_INSERTION_ID";
    public static final String SV_EVENT_REMOVE_DELETION_ID = "SV_EVENT_REMOVE_DELETION_ID";
    public static final String SV_EVENT_REMOVE_FUSION_ID = "SV_EVENT_REMOVE_FUSION_ID";
    public static final String SV_EVENT_REMOVE_TANDEM_DUP_ID = "SV_EVENT_REMOVE_TANDEM_DUP_ID";
    public static final String SV_EVENT_REMOVE_INVERTED_DUP_ID = "SV_EVENT_REMOVE_INVERTED_DUP_ID";
    public static final String SV_EVENT_REMOVE_INVERSION_ID = "SV_EVENT_REMOVE_INVERSION_ID";
    public static final String SV_EVENT_REMOVE_TRANSLOCATION_ID = "SV_EVENT_REMOVE_TRANSLOCATION_ID";
    public static final String SV_EVENT_REMOVE_UNDEFINED_ID = "SV_EVENT_REMOVE_UNDEFINED_ID";
    /**
     * Size-threshold identifiers for SV types, in LESS and GREATER pairs; only insertion,
     * deletion, tandem duplication, inverted duplication and inversion have them, so fusion,
     * translocation and undefined types get a type toggle but no size filter.
     */
    public static final String SV_REMOVE_INSERTION_LESS_ID = "SV_REMOVE_INSERTION_LESS";
    public static final String SV_REMOVE_DELETION_LESS_ID = "SV_REMOVE_DELETION_LESS";
    public static final String SV_REMOVE_TANDEM_DUP_LESS_ID = "SV_REMOVE_TANDEM_DUP_LESS";
    public static final String SV_REMOVE_INVERTED_DUP_LESS_ID = "SV_REMOVE_INVERTED_DUP_LESS";
    public static final String SV_REMOVE_INVERSION_LESS_ID = "SV_REMOVE_INVERSION_LESS";
    public static final String SV_REMOVE_INSERTION_GREATER_ID = "SV_REMOVE_INSERTION_GREATER";
    public static final String SV_REMOVE_DELETION_GREATER_ID = "SV_REMOVE_DELETION_GREATER";
    public static final String SV_REMOVE_TANDEM_DUP_GREATER_ID = "SV_REMOVE_TANDEM_DUP_GREATER";

    /**
     * Paired with SV_REMOVE_INVERTED_DUP_LESS_ID to bound inverted duplications from both sides in
     * initSvFilterPreferences.
     */
    public static final String SV_REMOVE_INVERTED_DUP_GREATER_ID = "SV_REMOVE_INVERTED_DUP_GREATER";
    public static final String SV_REMOVE_INVERSION_GREATER_ID = "SV_REMOVE_INVERSION_GREATER";
    /**
     * SV_PCNT_BNG_ID is paired with a 0 to 100 percent range, while the two VAF identifiers are
     * paired with a 0 to 1 range, so the two kinds of value use different scales.
     */
    public static final String SV_PCNT_BNG_ID = "SV_PCNT_BNG_ID";
    public static final String SV_VAF_LESS_ID = "SV_VAF_LESS";
    public static final String SV_VAF_GREATER_ID = "SV_VAF_GREATER";

    /**
     * Copy-number identifiers used by initCNFilterPreferences; the confidence entry is the only
     * DoubleFilterValue in that array.
     */
    public static final String CN_CONFIDENCE_SCORE_ID = "CN_CONFIDENCE_SCORE";
    public static final String CN_EVENT_REMOVE_MOSAIC = "CN_EVENT_REMOVE_MOSAIC";

    /**
     * Identifier handed to the VcfFilterTagFilterPreference built in
     * initFilterTagFilterPreference.
     */
    public static final String VCF_FILTER_TAG = "VCF_FILTER_TAG";

    /**
     * Region-match identifiers, one frequency and one count per data type (CN, SNP, Seq Var);
     * regionMatchFilters uses all six.
     */
    public static final String CN_REGION_MATCH_MAX_FREQUENCY_ID = "CN_REGION_MATCH_MAX_FREQUENCY";
    public static final String CN_REGION_MATCH_MAX_COUNT_ID = "CN_REGION_MATCH_MAX_COUNT";
    public static final String SNP_REGION_MATCH_MAX_FREQUENCY_ID = "SNP_REGION_MATCH_MAX_FREQUENCY";
    public static final String SNP_REGION_MATCH_MAX_COUNT_ID = "SNP_REGION_MATCH_MAX_COUNT";
    public static final String SEQVAR_REGION_MATCH_MAX_FREQUENCY_ID = "SEQVAR_REGION_MATCH_MAX_FREQUENCY";
    public static final String SEQVAR_REGION_MATCH_MAX_COUNT_ID = "SEQVAR_REGION_MATCH_MAX_COUNT";

    /**
     * Gene-padding identifiers for the compound-only filter; their values are readable phrases
     * rather than upper-case keys, and they are used only in initSeqVarFilterPreferences.
     */
    public static final String COMPOUND_ONLY_GENE_PADDING_UPSTREAM_FOR_CNV = "Compound Only Filter Gene Padding Upstream For CNV";
    public static final String COMPOUND_ONLY_GENE_PADDING_UPSTREAM_FOR_SEQVAR = "Compound Only Filter Gene Padding Upstream For SeqVar";
    public static final String COMPOUND_ONLY_GENE_PADDING_DOWNSTREAM_FOR_CNV = "Compound Only Filter Gene Padding Downstream For CNV";
    public static final String COMPOUND_ONLY_GENE_PADDING_DOWNSTREAM_FOR_SEQVAR = "Compound Only Filter Gene Padding Downstream For SeqVar";

    /**
     * Linked-sample padding identifiers mirror the compound-only ones but hold different strings,
     * so the two sets of padding entries stay distinct even though they share defaults and text.
     */
    public static final String LINKED_SAMPLE_GENE_PADDING_UPSTREAM_FOR_CNV = "Linked Sample Filter Gene Padding Upstream For CNV";
    public static final String LINKED_SAMPLE_GENE_PADDING_UPSTREAM_FOR_SEQVAR = "Linked Sample Filter Gene Padding Upstream For SeqVar";
    public static final String LINKED_SAMPLE_GENE_PADDING_DOWNSTREAM_FOR_CNV = "Linked Sample Filter Gene Padding Downstream For CNV";
    public static final String LINKED_SAMPLE_GENE_PADDING_DOWNSTREAM_FOR_SEQVAR = "Linked Sample Filter Gene Padding Downstream For SeqVar";
    /**
     * Identifier of the boolean entry at the end of initLinkedSampleEventFilterPreferences.
     */
    public static final String LINKED_SAMPLE_MATCH_OMIM_INHERITANCE_MODE = "Linked Sample Filter Match OMIM Inheritance Mode";

    /**
     * Factor between the "Kb" or "kb" units shown on the size and padding entries and base pairs;
     * for example, a 300 Kb padding times BP_PER_KB is 300000 bp.
     */
    public static final int BP_PER_KB = 1000;

    /**
     * Builds one boolean entry per Seq Var event type and per consequence, using each enum's
     * name() as the identifier and its filterDefault() as the starting value; the order is all
     * events first, then all consequences, then one extra "none specified" entry. For example, 2
     * events and 3 consequences give 2 + 3 + 1 = 6 entries. Both lists must be non-null, because
     * isEmpty is called on each.
     */
    public static List<EventFilterPreferenceValue> initSeqVarSelectionPreferences(
        final PrefTree prefTree,
        final List<SeqVarEvent> seqVarEvents,
        final List<SeqVarConsequence> seqVarConsequences)
    {
        ArrayList<EventFilterPreferenceValue> prefsList = new ArrayList<>();
        // With nothing to offer, the method returns the new empty mutable list rather than null,
        // so callers can iterate or add without a null check.
        if (seqVarEvents.isEmpty() && seqVarConsequences.isEmpty())
        {
            return prefsList;
        }

        if (!seqVarEvents.isEmpty())
        {
            for (SeqVarEvent event : seqVarEvents)
            {
                // Passing null as the final argument gives each generated entry no separate text
                // string, unlike the entries built later in this file with explicit text.
                prefsList.add(new EventFilterPreferenceValue<>(prefTree, event.name(),
                                                               event.filterDefault(), null));
            }
        }
        if (!seqVarConsequences.isEmpty())
        {
            for (SeqVarConsequence consequence : seqVarConsequences)
            {
                prefsList.add(new EventFilterPreferenceValue<>(prefTree, consequence.name(),
                                                               consequence.filterDefault(), null));
            }
            // Added only when at least one consequence exists, always with false, so an event list
            // alone never produces this entry.
            prefsList.add(new EventFilterPreferenceValue<>(prefTree, SeqVarConstants.CONSEQUENCE_NONE_SPECIFIED(),
                                                           false, null));
        }
        return prefsList;
    }

    /**
     * Returns the 18 Seq Var filter entries in a fixed order: the show/hide toggle, ClinVar
     * classification and rating, the OMIM and three zygosity toggles, the frequency and read-count
     * thresholds, four compound-only padding values, then the interest-level and in-silico
     * predictor entries. The returned ArrayList is mutable, unlike the Arrays.asList results
     * further down.
     */
    public static List<EventFilterPreferenceValue> initSeqVarFilterPreferences(
        final PrefTree prefTree)
    {
        ArrayList<EventFilterPreferenceValue> prefsList = new ArrayList<>();
        // The show/hide toggle for the whole Seq Var category comes first, matching the leading
        // position of CN_EVENTS, SNP_EVENTS and SV_EVENTS in the other factories.
        prefsList.add(new EventFilterPreferenceValue<>(prefTree, SEQVAR_EVENTS,
                                                       "Show/Hide Sequence Variant Events", false, null));
        prefsList.add(new ClinvarClassificationPrefValue(prefTree, "SEQVAR_CLINVAR_CLASSIFICATION_FILTERS"));
        prefsList.add(new ClinVarClassificationRatingPrefValue(prefTree, "SEQVAR_CLINVAR_CLASSIFICATION_RATINGS"));
        // The zygosity entries reuse the SeqVarZygosityFilterNode constants as identifiers; the
        // OMIM entry adds a "Show " prefix to its text, while the other three use the constant as
        // text as well.
        prefsList.add(new EventFilterPreferenceValue<>(prefTree, SeqVarZygosityFilterNode.OMIM_MATCHED,
                                                       "Show " + SeqVarZygosityFilterNode.OMIM_MATCHED, false, null));
        prefsList.add(new EventFilterPreferenceValue<>(prefTree, SeqVarZygosityFilterNode.HOMOZYGOUS,
                                                       SeqVarZygosityFilterNode.HOMOZYGOUS, false, null));
        prefsList.add(new EventFilterPreferenceValue<>(prefTree, SeqVarZygosityFilterNode.HETEROZYGOUS,
                                                       SeqVarZygosityFilterNode.HETEROZYGOUS, false, null));
        prefsList.add(new EventFilterPreferenceValue<>(prefTree, SeqVarZygosityFilterNode.HEMIZYGOUS,
                                                       SeqVarZygosityFilterNode.HEMIZYGOUS, false, null));
        // This entry uses the literal "Remove events with frequency less than" as its identifier,
        // so changing that text changes the identifier. It is the only one here built with true,
        // and its 5.0 lies between the 0.0 and 100.0 that follow it.
        prefsList.add(new DoubleFilterValue(prefTree,
                                            "Remove events with frequency less than",
                                            "Remove events with variant read fraction less than",
                                            true, 5.0, 0.0, 100.0, "%"));
        // Long-valued read-count threshold starting at 20 with an empty unit string.
        prefsList.add(new LongFilterValue(prefTree, "SEQVAR_ALLELE_DEPTH_FILTER",
                                          "Remove events with variant read count less than",
                                          false, 20L, ""));
        // Upstream padding starts at 300 Kb and downstream at 10 Kb, for both CNV and Seq Var,
        // each with 0.0 and 1000.0 passed after the starting value;
        // initLinkedSampleEventFilterPreferences repeats these numbers under its own identifiers.
        prefsList.add(new DoubleFilterValue(prefTree, COMPOUND_ONLY_GENE_PADDING_UPSTREAM_FOR_CNV,
                                            "upstream for CNV", false, 300., 0.0, 1000.0, "Kb"));
        prefsList.add(new DoubleFilterValue(prefTree, COMPOUND_ONLY_GENE_PADDING_UPSTREAM_FOR_SEQVAR,
                                            "upstream for Seq Var", false, 300., 0.0, 1000.0, "Kb"));
        prefsList.add(new DoubleFilterValue(prefTree, COMPOUND_ONLY_GENE_PADDING_DOWNSTREAM_FOR_CNV,
                                            "downstream for CNV", false, 10., 0.0, 1000.0, "Kb"));
        prefsList.add(new DoubleFilterValue(prefTree, COMPOUND_ONLY_GENE_PADDING_DOWNSTREAM_FOR_SEQVAR,
                                            "downstream for Seq Var", false, 10., 0.0, 1000.0, "Kb"));
        // The last argument here is a string, not null, so this entry is typed by that string
        // value rather than by a Boolean.
        prefsList.add(new EventFilterPreferenceValue<>(prefTree, "SEQVAR_TRANSCRIPT_INTEREST_LINE",
                                                       "Remove Seq Var events with transcript interest level below",
                                                       false, "protein_altering_variant"));
        prefsList.add(new SeqVarInterestListFilterPrefValue(prefTree, "SEQVAR_TRANSCRIPT_INTEREST_LIST_FILTER",
                                                       "Remove Seq Var events with transcript interest level", "MutationAssessor_medium"));
        prefsList.add(new InSilicoInterestLevelPrefValue(prefTree, "SEQVAR_TRANCRIPT_PREDICTOR_INTEREST_LEVELS"));
        prefsList.add(new InSilicoPredictorPrefValue(prefTree, "SEQVAR_TRANSCRIPT_PREDICTOR_FILTERS"));
        // Uses the shorter LongFilterValue form with no text string, starting at 0 and built with
        // true.
        prefsList.add(new LongFilterValue(prefTree, "SEQVAR_TRANCRIPT_PREDICTOR_MINIMUM_COUNT", true, 0L, ""));
        return prefsList;
    }

    /**
     * Returns four inheritance-pattern entries (De Novo, Recessive, Dominant, X-Linked), each
     * built with false and false, followed by four padding values and the OMIM inheritance-mode
     * toggle, nine entries in all.
     */
    public static List<EventFilterPreferenceValue<?>> initLinkedSampleEventFilterPreferences(
        PrefTree prefTree)
    {
        // Arrays.asList returns a fixed-size list backed by its array, so callers may replace
        // elements but add or remove throws UnsupportedOperationException; the same holds for
        // regionMatchFilters and seqVarPopFreqAndQualFilters.
        return Arrays.asList(
            new LinkedSeqVarFilterPrefValue(prefTree, "De Novo", false, false),
            new LinkedSeqVarFilterPrefValue(prefTree, "Recessive", false, false),
            new LinkedSeqVarFilterPrefValue(prefTree, "Dominant", false, false),
            new LinkedSeqVarFilterPrefValue(prefTree, "X-Linked", false, false),
            new DoubleFilterValue(prefTree, LINKED_SAMPLE_GENE_PADDING_UPSTREAM_FOR_CNV,
                                  "upstream for CNV", false, 300., 0.0, 1000.0, "Kb"),
            new DoubleFilterValue(prefTree, LINKED_SAMPLE_GENE_PADDING_UPSTREAM_FOR_SEQVAR,
                                  "upstream for Seq Var", false, 300., 0.0, 1000.0, "Kb"),
            new DoubleFilterValue(prefTree, LINKED_SAMPLE_GENE_PADDING_DOWNSTREAM_FOR_CNV,
                                  "downstream for CNV", false, 10., 0.0, 1000.0, "Kb"),
            new DoubleFilterValue(prefTree, LINKED_SAMPLE_GENE_PADDING_DOWNSTREAM_FOR_SEQVAR,
                                  "downstream for Seq Var", false, 10., 0.0, 1000.0, "Kb"),
            new EventFilterPreferenceValue<>(prefTree, LINKED_SAMPLE_MATCH_OMIM_INHERITANCE_MODE,
                                                           "Also match OMIM inheritance mode", false, null)
        );
    }

    /**
     * Returns three frequency/count pairs, one each for CN, SNP and Seq Var, in that order; every
     * frequency starts at 0 with 0 and 100 passed after it, in percent, and every count starts at
     * 1 with the unit "times".
     */
    public static List<EventFilterPreferenceValue> regionMatchFilters(
        final PrefTree prefTree)
    {
        // The middle bound is written as the int literal 0, which Java widens to 0.0 for the
        // double parameter, so it behaves the same as 0.0 elsewhere.
        return Arrays.asList(
            new DoubleFilterValue(prefTree, CN_REGION_MATCH_MAX_FREQUENCY_ID,
                                  "Remove events with frequency higher than", false, 0., 0, 100., "%"),
            new LongFilterValue(prefTree, CN_REGION_MATCH_MAX_COUNT_ID,
                                "Remove events seen more than", false, 1l, "times"),
            new DoubleFilterValue(prefTree, SNP_REGION_MATCH_MAX_FREQUENCY_ID,
                                  "Remove events with frequency higher than", false, 0., 0, 100., "%"),
            new LongFilterValue(prefTree, SNP_REGION_MATCH_MAX_COUNT_ID,
                                "Remove events seen more than", false, 1l, "times"),
            new DoubleFilterValue(prefTree, SEQVAR_REGION_MATCH_MAX_FREQUENCY_ID,
                                  "Remove events with frequency higher than", false, 0., 0, 100., "%"),
            new LongFilterValue(prefTree, SEQVAR_REGION_MATCH_MAX_COUNT_ID,
                                "Remove events seen more than", false, 1l, "times")
        );
    }

    /**
     * Two entries for population frequency and quality: one holding the values and one holding the
     * enable flags, in that order.
     */
    public static List<EventFilterPreferenceValue> seqVarPopFreqAndQualFilters(final PrefTree prefTree)
    {
        return Arrays.asList(
            new PopFreqQualityFilterValuePref(prefTree, "POP_FREQ_QUAL_FILTER_VALUES"),
            new PopFreqQualityFilterEnablePref(prefTree, "POP_FREQ_QUAL_FILTER_ENABLES")
        );
    }

    /**
     * Returns a new array of 16 copy-number entries on each call: seven boolean toggles, six kb or
     * probe thresholds starting at 0, the confidence threshold, and two allelic-coverage toggles.
     * The array type is raw, so elements can be of any EventFilterPreferenceValue subtype.
     */
    public static EventFilterPreferenceValue[] initCNFilterPreferences(
        final PrefTree prefTree)
    {
        // Entries without a constant, such as "Remove One Copy Gains", use their literal text as
        // the identifier, so renaming that text renames the entry. The confidence entry starts at
        // 0.00001 with 0 and 1 passed after it and has no unit.
        return new EventFilterPreferenceValue[]{
            new EventFilterPreferenceValue<>(prefTree, CN_EVENTS, "Show/Hide Copy Number Events", false, null),
            new EventFilterPreferenceValue<>(prefTree, "Remove One Copy Gains", "Remove Gains", false, null),
            new EventFilterPreferenceValue<>(prefTree, "Remove High Copy Gains", "Remove Amplifications", false, null),
            new EventFilterPreferenceValue<>(prefTree, "Remove One Copy Loss", "Remove Losses", false, null),
            new EventFilterPreferenceValue<>(prefTree, "Remove Homozygous", "Remove Homozygous/Hemizygous Losses", false, null),
            new EventFilterPreferenceValue<>(prefTree, "Remove copy number events from sex chromosomes", false, null),
            new EventFilterPreferenceValue<>(prefTree, CN_EVENT_REMOVE_MOSAIC, "Remove Mosaic Events", false, null),

            new LongFilterValue(prefTree, "Remove gains smaller than", false, 0l, "kb"),
            new LongFilterValue(prefTree, "Remove losses smaller than", false, 0l, "kb"),

            new LongFilterValue(prefTree, "Remove gains larger than", false, 0l, "kb"),
            new LongFilterValue(prefTree, "Remove losses larger than", false, 0l, "kb"),

            new LongFilterValue(prefTree, "Remove gains with fewer than", false, 0l, "probes"),
            new LongFilterValue(prefTree, "Remove losses with fewer than", false, 0l, "probes"),
            new DoubleFilterValue(prefTree, CN_CONFIDENCE_SCORE_ID,
                                  "Remove events with significance greater than", false, 0.00001, 0., 1., null),

            new EventFilterPreferenceValue<>(prefTree, "Remove gains not covered by an allelic event", false, null),
            new EventFilterPreferenceValue<>(prefTree, "Remove losses not covered by an allelic event", false, null)
        };
    }

    /**
     * Returns 21 allelic entries: seven toggles, twelve size or probe-count thresholds in kb or
     * probes, and two overlap toggles. Only the hUPD and isoUPD thresholds use named constants;
     * the AI and AOH ones are keyed by their text. The parameter is named prefsFilter but plays
     * the same role as prefTree elsewhere.
     */
    public static EventFilterPreferenceValue[] initSNPFilterPreferences(
        final PrefTree prefsFilter)
    {
        // The final two overlap entries, for AOH regions on copy-number loss and for allelic
        // imbalance on copy-number events, are the only ones in this array built with true.
        return new EventFilterPreferenceValue[]{
            new EventFilterPreferenceValue<>(prefsFilter, SNP_EVENTS, "Show/Hide Allelic Homozygosity Events", false, null),
            new EventFilterPreferenceValue<>(prefsFilter, "Remove all allelic imbalance calls", false, null),
            new EventFilterPreferenceValue<>(prefsFilter, "Remove all AOH calls", false, null),
            new EventFilterPreferenceValue<>(prefsFilter, "Remove allelic calls from sex chromosomes", false, null),
            new EventFilterPreferenceValue<>(prefsFilter, SNP_EVENT_REMOVE_HUPD_ID, "Remove all hUPD calls", false, null),
            new EventFilterPreferenceValue<>(prefsFilter, SNP_EVENT_REMOVE_ISOUPD_ID, "Remove all isoUPD calls", false, null),
            new EventFilterPreferenceValue<>(prefsFilter, SNP_EVENT_REMOVE_MOSAIC, "Remove Mosaic Events", false, null),

            new LongFilterValue(prefsFilter, "Remove AI calls smaller than", false, 0l, "kb"),
            new LongFilterValue(prefsFilter, "Remove AOH calls smaller than", false, 0l, "kb"),

            new LongFilterValue(prefsFilter, SNP_SIZE_REMOVE_HUPD_LESS_ID, "Remove hUPD calls smaller than", false, 0l, "kb"),
            new LongFilterValue(prefsFilter, SNP_SIZE_REMOVE_ISOUPD_LESS_ID, "Remove isoUPD calls smaller than", false, 0l, "kb"),

            new LongFilterValue(prefsFilter, "Remove AI calls larger than", false, 0l, "kb"),
            new LongFilterValue(prefsFilter, "Remove AOH calls larger than", false, 0l, "kb"),

            new LongFilterValue(prefsFilter, SNP_SIZE_REMOVE_HUPD_GREATER_ID, "Remove hUPD calls larger than", false, 0l, "kb"),
            new LongFilterValue(prefsFilter, SNP_SIZE_REMOVE_ISOUPD_GREATER_ID, "Remove isoUPD calls larger than", false, 0l, "kb"),

            new LongFilterValue(prefsFilter, "Remove AI calls with fewer than", false, 0l, "probes"),
            new LongFilterValue(prefsFilter, "Remove AOH calls with fewer than", false, 0l, "probes"),

            new LongFilterValue(prefsFilter, SNP_PROBES_REMOVE_HUPD_LESS_ID, "Remove hUPD calls with fewer than", false, 0l, "probes"),
            new LongFilterValue(prefsFilter, SNP_PROBES_REMOVE_ISOUPD_LESS_ID, "Remove isoUPD calls with fewer than", false, 0l, "probes"),

            new EventFilterPreferenceValue<>(prefsFilter, "Remove AOH regions that are also copy number loss", true, null),
            new EventFilterPreferenceValue<>(prefsFilter, "Remove allelic imbalance regions that are also copy number events", true, null)
        };
    }

    /**
     * Two toggles linking allelic regions to overlapping visible Seq Var events, each using its
     * long "Remove ..." phrase as identifier and a "Show only ..." phrase as its second string.
     */
    public static EventFilterPreferenceValue[] initSNPWithSeqVarCorrelationFilterPreferences(PrefTree prefTree)
    {
        return new EventFilterPreferenceValue[]{
            new EventFilterPreferenceValue<>(prefTree, "Remove AOH regions that don't have overlapping visible Seq Var event",
                                             "Show only AOH regions with visible Seq Var event", false, null),
            new EventFilterPreferenceValue<>(prefTree, "Remove Allelic Imbalance regions that don't have overlapping visible Seq Var event",
                                             "Show only Allelic Imbalance Regions with visible Seq Var events", false, null)
        };
    }

    /**
     * Returns 22 structural-variant entries: the show/hide toggle, two VAF bounds on 0 to 1, the
     * percentage filter, eight type toggles, and ten kb size thresholds. VAF less-than starts at
     * 0.0 and greater-than at 1., the two ends of their shared range.
     */
    public static EventFilterPreferenceValue[] initSvFilterPreferences(
        final PrefTree prefTree)
    {
        // Type-toggle text is assembled as prefix + label + suffix; if getBngTypeLabel returned
        // "X" the text would be "Remove SV Xs". The inversion entry joins two labels, giving
        // "Remove SV Ps and Us" for labels "P" and "U", so one toggle covers both paired and
        // unpaired inversions.
        String prefixRemoveSv = "Remove SV ";
        String suffixPlural = "s";
        // Each size threshold starts at 0 kb; the less and greater pairs appear in the same type
        // order: insertion, deletion, tandem duplication, inverted duplication, inversion.
        return new EventFilterPreferenceValue[]{
            new EventFilterPreferenceValue<>(prefTree, SV_EVENTS, "Show/Hide Structural Variant Events", false, null),

            new DoubleFilterValue(prefTree, SV_VAF_LESS_ID, "Remove events with VAF less than", false, 0.0, 0, 1., ""),
            new DoubleFilterValue(prefTree, SV_VAF_GREATER_ID, "Remove events with VAF greater than", false, 1., 0, 1., ""),

            new DoubleFilterValue(prefTree, SV_PCNT_BNG_ID, "Remove events with frequency higher than", false, 0.0, 0, 100., "%"),

            new EventFilterPreferenceValue<>(
                prefTree, SV_EVENT_REMOVE_INSERTION_ID,
                prefixRemoveSv + SvUiConstants.getBngTypeLabel(BngType.INSERTION) + suffixPlural, false, null),

            new EventFilterPreferenceValue<>(
                prefTree, SV_EVENT_REMOVE_DELETION_ID,
                prefixRemoveSv + SvUiConstants.getBngTypeLabel(BngType.DELETION) + suffixPlural, false, null),

            new EventFilterPreferenceValue<>(
                prefTree, SV_EVENT_REMOVE_FUSION_ID,
                prefixRemoveSv + SvUiConstants.getBngTypeLabel(BngType.INTRACHR_FUSION) + suffixPlural, false, null),

            new EventFilterPreferenceValue<>(prefTree, SV_EVENT_REMOVE_TANDEM_DUP_ID,
                prefixRemoveSv + SvUiConstants.getBngTypeLabel(BngType.TANDEM_DUPLICATION) + suffixPlural, false, null),

            new EventFilterPreferenceValue<>(prefTree, SV_EVENT_REMOVE_INVERTED_DUP_ID,
                prefixRemoveSv + SvUiConstants.getBngTypeLabel(BngType.INVERTED_DUPLICATION) + suffixPlural, false, null),

            new EventFilterPreferenceValue<>(prefTree, SV_EVENT_REMOVE_INVERSION_ID,
                prefixRemoveSv + SvUiConstants.getBngTypeLabel(BngType.PAIRED_INVERSION) + suffixPlural
                + " and " + SvUiConstants.getBngTypeLabel(BngType.UNPAIRED_INVERSION) + suffixPlural, false, null),

            new EventFilterPreferenceValue<>(
                prefTree, SV_EVENT_REMOVE_TRANSLOCATION_ID,
                prefixRemoveSv + SvUiConstants.getBngTypeLabel(BngType.INTERCHR_TRANSLOCATION) + suffixPlural, false, null),

            new EventFilterPreferenceValue<>(
                prefTree, SV_EVENT_REMOVE_UNDEFINED_ID,
                prefixRemoveSv + SvUiConstants.getBngTypeLabel(BngType.UNDEFINED) + suffixPlural, false, null),

            new LongFilterValue(prefTree, SV_REMOVE_INSERTION_LESS_ID, "Remove SV insertions smaller than", false, 0l, "kb"),
            new LongFilterValue(prefTree, SV_REMOVE_DELETION_LESS_ID, "Remove SV deletions smaller than", false, 0l, "kb"),
            new LongFilterValue(prefTree, SV_REMOVE_TANDEM_DUP_LESS_ID, "Remove SV tandem and split duplications smaller than", false, 0l, "kb"),
            new LongFilterValue(prefTree, SV_REMOVE_INVERTED_DUP_LESS_ID, "Remove SV inverted duplications smaller than", false, 0l, "kb"),
            new LongFilterValue(prefTree, SV_REMOVE_INVERSION_LESS_ID, "Remove SV inversions smaller than", false, 0l, "kb"),
            new LongFilterValue(prefTree, SV_REMOVE_INSERTION_GREATER_ID, "Remove SV insertions greater than", false, 0l, "kb"),
            new LongFilterValue(prefTree, SV_REMOVE_DELETION_GREATER_ID, "Remove SV deletions greater than", false, 0l, "kb"),
            new LongFilterValue(prefTree, SV_REMOVE_TANDEM_DUP_GREATER_ID, "Remove SV tandem and split duplications greater than", false, 0l, "kb"),
            new LongFilterValue(prefTree, SV_REMOVE_INVERTED_DUP_GREATER_ID, "Remove SV inverted duplications greater than", false, 0l, "kb"),
            new LongFilterValue(prefTree, SV_REMOVE_INVERSION_GREATER_ID, "Remove SV inversions greater than", false, 0l, "kb")
        };
    }

    /**
     * Returns a two-element array with the caller's panel preference at index 0 and a new lock
     * toggle at index 1. The given object is placed in the array as passed, so a null argument
     * leaves a null at index 0.
     */
    public static EventFilterPreferenceValue[] initPanelfilterPreferences(
        final PrefTree prefTree, final EventFilterPreferenceValue primaryPanelPref)
    {
        return new EventFilterPreferenceValue[]{
            primaryPanelPref,
            new EventFilterPreferenceValue<>(prefTree, "PANEL_FILTER_LOCK", "Lock panel selection", false, null)
        };
    }

    /**
     * Wraps the VCF_FILTER_TAG identifier in a dedicated VcfFilterTagFilterPreference, the only
     * factory here that returns that subtype.
     */
    public static EventFilterPreferenceValue initFilterTagFilterPreference(final PrefTree prefTree)
    {
        return new VcfFilterTagFilterPreference(prefTree, VCF_FILTER_TAG);
    }

    /**
     * Uses the shorter constructor form with no separate text string, built with true and an empty
     * string as its final argument, so the entry is typed by String.
     */
    public static EventFilterPreferenceValue initStringSearchFilterPreference(final PrefTree prefTree)
    {
        return new EventFilterPreferenceValue<>(prefTree, STRING_SEARCH, true, "");
    }

    // Default bypass state of each built-in filter node
    static EnumMap<BuiltinFilter.NodeIdentifier, Boolean> bypassDefaults =
        new EnumMap<BuiltinFilter.NodeIdentifier, Boolean>(BuiltinFilter.NodeIdentifier.class)
    {
        {
            // The instance-initializer block of this anonymous EnumMap subclass runs once when the
            // class is initialised. EnumMap iterates keys in enum declaration order, not in the
            // order of these put calls, and any identifier never put here has no entry.
            put(BuiltinFilter.NodeIdentifier.CN_VCF_FILTER_TAG, true);
            put(BuiltinFilter.NodeIdentifier.CN_PANEL, true);
            put(BuiltinFilter.NodeIdentifier.CN_CLASSIFICATION, true);
            // CN_EVENT_TYPE is the only copy-number node set to false; the other eight CN entries
            // are true.
            put(BuiltinFilter.NodeIdentifier.CN_EVENT_TYPE, false);
            put(BuiltinFilter.NodeIdentifier.CN_SIZE, true);
            put(BuiltinFilter.NodeIdentifier.CN_CONFIDENCE_SCORE, true);
            put(BuiltinFilter.NodeIdentifier.CN_WITH_SNP, true);
            put(BuiltinFilter.NodeIdentifier.CN_LINKED_SAMPLE, true);
            put(BuiltinFilter.NodeIdentifier.CN_REGION_MATCH, true);

            // SNP node defaults: six of the seven are true.
            put(BuiltinFilter.NodeIdentifier.SNP_PANEL, true);
            put(BuiltinFilter.NodeIdentifier.SNP_CLASSIFICATION, true);
            put(BuiltinFilter.NodeIdentifier.SNP_EVENT_TYPE, true);
            put(BuiltinFilter.NodeIdentifier.SNP_SIZE, true);
            // SNP_WITH_CN is the only SNP node set to false.
            put(BuiltinFilter.NodeIdentifier.SNP_WITH_CN, false);
            put(BuiltinFilter.NodeIdentifier.SNP_WITH_SEQVAR, true);
            put(BuiltinFilter.NodeIdentifier.SNP_REGION_MATCH, true);

            // Seq Var node defaults, thirteen in all; six are false: event type, consequence,
            // frequency, interest level, predictor, and population frequency and quality.
            put(BuiltinFilter.NodeIdentifier.SEQVAR_PANEL, true);
            put(BuiltinFilter.NodeIdentifier.SEQVAR_CLINVAR_CLASSIFICATION, true);
            put(BuiltinFilter.NodeIdentifier.SEQVAR_CLASSIFICATION, true);
            put(BuiltinFilter.NodeIdentifier.SEQVAR_LINKED_SAMPLE, true);
            put(BuiltinFilter.NodeIdentifier.SEQVAR_EVENT_TYPE, false);
            put(BuiltinFilter.NodeIdentifier.SEQVAR_EVENT_CONSEQUENCE, false);
            put(BuiltinFilter.NodeIdentifier.SEQVAR_ZYGOSITY, true);
            put(BuiltinFilter.NodeIdentifier.SEQVAR_FREQUENCY, false);
            put(BuiltinFilter.NodeIdentifier.SEQVAR_INTEREST_LEVEL, false);
            put(BuiltinFilter.NodeIdentifier.SEQVAR_PREDICTOR, false);
            put(BuiltinFilter.NodeIdentifier.SEQVAR_COMPOUND_EVENT, true);
            put(BuiltinFilter.NodeIdentifier.SEQVAR_REGION_MATCH, true);
            put(BuiltinFilter.NodeIdentifier.SEQVAR_POP_FREQ_AND_QUALITY, false);

            // All seven structural-variant nodes are set to true.
            put(BuiltinFilter.NodeIdentifier.SV_VCF_FILTER_TAG, true);
            put(BuiltinFilter.NodeIdentifier.SV_CLASSIFICATION, true);
            put(BuiltinFilter.NodeIdentifier.SV_PANEL, true);
            put(BuiltinFilter.NodeIdentifier.SV_PCNT_BNG, true);
            put(BuiltinFilter.NodeIdentifier.SV_EVENT_TYPE, true);
            put(BuiltinFilter.NodeIdentifier.SV_SIZE, true);
            put(BuiltinFilter.NodeIdentifier.SV_VAF, true);
        }
    };

    /**
     * Each call builds a new BypassPreference named "Node Bypass", but all of them receive the
     * same static bypassDefaults map object, so any change made to that map is visible to every
     * one of them.
     */
    public static EventFilterPreferenceValue getBypassPreference(
        final PrefTree prefTree)
    {
        return new BypassPreference(prefTree, "Node Bypass", bypassDefaults);
    }
}
