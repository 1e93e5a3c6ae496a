/*
 * Answers sample-selection questions for one Project by scanning every existing sample it lists,
 * filtering in Java and returning sample names as Scala collections. Attribute queries compare
 * factor values and DNA attribute values through valueMatches. Term queries first cut text into
 * Term objects with the TOKEN and TERM patterns, then evaluate them with holds, which groups
 * positive terms by attribute. The home page search adds include/exclude checks on workflow stage,
 * processing setting and status, then sorts with a comparator built from the sort criteria.
 * Similar-case queries read copy number and allelic events per chromosome, score them against a
 * region by reciprocal overlap, and report either the matching samples or per-event match counts.
 */
package bd.domainentities.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import bd.collections.genome.GenomeData;
import bd.collections.tbl.Tbl;
import bd.collections.tbl.Tuple;
import bd.dbentities.EventConstants;
import bd.dbentities.query.QueryClient;
import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.Project;
import bd.domainentities.core.Sample;
import scala.Enumeration;
import scala.Option;
import scala.Tuple2;
import scala.collection.JavaConversions;
import scala.collection.Seq;

/**
 * Sample queries over a project: by sample attributes (factors), DNA data attributes and edit
 * state, with the term syntax of the home page search, and the similar-case queries of sample
 * review (samples with events like a given one). The stand-in server has no query index, so
 * every query reads the project's samples.
 * <p>
 * Term syntax: space-separated terms {@code factor:"<name>"="<value>"} or
 * {@code dna:<key>="<value>"} ('*' in a value matches any text), a leading '-' negates a term;
 * other words must occur in the sample's name or one of its attribute values. Terms on the same
 * attribute are alternatives, terms on different attributes must all hold.
 */
public class DomainQueryClient {
    /**
     * Splits text into tokens, trying the term alternative first: a factor: or dna: term whose
     * name and value may each be double-quoted, so `factor:"Tumor type"="a b"` stays one token.
     * Anything else is a run of non-space characters.
     */
    private static final Pattern TOKEN = Pattern.compile("-?(?:factor:|dna:)(?:\"[^\"]*\"|[^=\\s]*)=(?:\"[^\"]*\"|\\S*)|\\S+");
    /**
     * Re-matches one token. Group 1 is the optional '-', group 2 the prefix, group 3 or 4 the
     * quoted or bare name, and group 5 or 6 the quoted or bare value; exactly one of each pair is
     * set on a match, and a bare value may be empty.
     */
    private static final Pattern TERM = Pattern.compile("(-?)(factor:|dna:)(?:\"([^\"]*)\"|([^=\\s]*))=(?:\"([^\"]*)\"|(\\S*))");

    /**
     * Every query reads samples from this project when it is called; nothing is cached between
     * calls.
     */
    private final Project project;

    public DomainQueryClient(Project project) {
        this.project = project;
    }

    // ================================================================== sample snapshots

    /** The existing samples of the project, of the sample types if any are given. */
    private List<Sample> samples(Collection<String> sampleTypes) {
        // Keeps the order of project.sampleNames() and skips names whose existingSample is empty.
        // A null or empty type collection means no type filter.
        List<Sample> out = new ArrayList<>();
        for (String n : project.sampleNames()) {
            Option<Sample> s = project.existingSample(n);
            if (s.isDefined() && (sampleTypes == null || sampleTypes.isEmpty() || sampleTypes.contains(s.get().sampleType()))) {
                out.add(s.get());
            }
        }
        return out;
    }

    private List<Sample> samples(Option<String> sampleType) {
        // An undefined Option becomes null, which the overload treats as all sample types.
        return samples(sampleType.isDefined() ? java.util.Collections.singleton(sampleType.get()) : null);
    }

    private static String dna(Sample s, String key) {
        // A missing attribute reads as the empty string, so in valueMatches it only matches an
        // empty pattern.
        return s.dnaData().getAttributeVal(key, "");
    }

    private static scala.collection.immutable.Set<String> names(Collection<Sample> samples) {
        // The LinkedHashSet drops duplicate names before conversion to an immutable Scala set.
        Set<String> out = new LinkedHashSet<>();
        for (Sample s : samples) {
            out.add(s.name());
        }
        return JavaConversions.asScalaSet(out).toSet();
    }

    /** value matches pattern; '*' in the pattern matches any text, "*" alone any non-empty value. */
    static boolean valueMatches(String pattern, String value) {
        // An absent or empty value matches only an empty pattern, so a lone "*" still rejects
        // samples without the value.
        if (value == null || value.isEmpty()) {
            return pattern.isEmpty();
        }
        if (!pattern.contains("*")) {
            return pattern.equals(value);
        }
        // Builds a regex from the literal pieces between the '*'s, each quoted and joined by '.*'.
        // Example: "a*b" splits to [a, b] and gives \Qa\E.*\Qb\E. The -1 limit keeps a trailing
        // empty piece, so "a*" still ends in '.*'.
        StringBuilder re = new StringBuilder();
        for (String part : pattern.split("\\*", -1)) {
            // Pattern.quote never returns empty text, so from the second piece on re is non-empty
            // and '.*' goes between every pair. For "*x", split gives ["", x]; the leading-star
            // test adds '.*' before the first, empty piece.
            if (re.length() > 0 || pattern.startsWith("*")) {
                re.append(".*");
            }
            re.append(Pattern.quote(part));
        }
        // DOTALL lets '*' span newlines. matches() needs the whole value to fit, so "ab*" does not
        // match "xab".
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(value).matches();
    }

    // ================================================================== attribute queries

    /**
     * Samples with all the factor values and DNA attribute values ('*': any non-empty value) and
     * all the sample attributes (e.g. who locked it) present.
     */
    public scala.collection.Set<String> retrieveMatchedSampleNames(scala.collection.Map<String, ?> factors,
                                                                   scala.collection.Map<?, ?> dnaAttributes,
                                                                   scala.collection.Set<?> presentSampleAttributes,
                                                                   Option<String> sampleType) {
        Map<String, ?> fs = JavaConversions.mapAsJavaMap(factors);
        // Keys and values are turned into text with String.valueOf, so the map's key and value
        // types do not matter.
        Map<?, ?> as = JavaConversions.mapAsJavaMap(dnaAttributes);
        Set<?> present = JavaConversions.setAsJavaSet(presentSampleAttributes);
        List<Sample> out = new ArrayList<>();
        for (Sample s : samples(sampleType)) {
            boolean match = true;
            for (Map.Entry<String, ?> f : fs.entrySet()) {
                // &= keeps going after a failure, and match ends as the conjunction over all
                // entries; an empty factor map leaves it true.
                match &= valueMatches(String.valueOf(f.getValue()), s.factorValue(f.getKey()));
            }
            for (Map.Entry<?, ?> a : as.entrySet()) {
                match &= valueMatches(String.valueOf(a.getValue()), dna(s, String.valueOf(a.getKey())));
            }
            // Required attributes are checked only when the value checks passed and at least one
            // is asked for. A name counts as present when its value is non-null and non-empty.
            if (match && !present.isEmpty()) {
                Map<String, String> attrs = JavaConversions.mapAsJavaMap(s.attributes());
                for (Object p : present) {
                    String v = attrs.get(String.valueOf(p));
                    match &= v != null && !v.isEmpty();
                }
            }
            if (match) {
                out.add(s);
            }
        }
        return names(out);
    }

    /** Samples whose DNA data has all the attribute values. */
    public scala.collection.Set<String> retrieveSamplesMatchingAllDNAAttributeValues(scala.collection.Map<?, ?> dnaAttributes,
                                                                                     Option<String> sampleType) {
        // Passes no factors and no required attributes, so only the DNA values and the type filter
        // apply.
        return retrieveMatchedSampleNames(scala.collection.immutable.Map$.MODULE$.<String, Object>empty(), dnaAttributes,
                scala.collection.immutable.Set$.MODULE$.empty(), sampleType);
    }

    /** Samples having a value for any of the factors. */
    public scala.collection.Set<String> retrieveSamplesHavingFactors(scala.collection.Set<String> factorNames, Option<String> sampleType) {
        Set<String> wanted = JavaConversions.setAsJavaSet(factorNames);
        List<Sample> out = new ArrayList<>();
        for (Sample s : samples(sampleType)) {
            for (String f : wanted) {
                // The first factor with a non-empty value admits the sample, and break keeps it
                // from being added twice. An empty factorNames set selects nothing.
                if (!s.factorValue(f).isEmpty()) {
                    out.add(s);
                    break;
                }
            }
        }
        return names(out);
    }

    /** Samples with an event (copy number or allelic) classified as classification. */
    public scala.collection.Set<String> retrieveSampleHavingClassification(String classification, Option<String> sampleType) {
        List<Sample> out = new ArrayList<>();
        for (Sample s : samples(sampleType)) {
            // The copy number table is checked first; the allelic table is read only when the
            // first has no hit.
            if (tableHasValue(s.dnaData().cnClassifications(), classification)
                    || tableHasValue(s.dnaData().snpClassifications(), classification)) {
                out.add(s);
            }
        }
        return names(out);
    }

    private static boolean tableHasValue(Option<GenomeData> table, String value) {
        if (table.isEmpty()) {
            return false;
        }
        // Scans every chromosome table and compares the string in column 2 of each row with
        // equals, so the match is exact and case-sensitive. It returns at the first hit.
        for (Tbl t : JavaConversions.mapAsJavaMap(table.get().chroms()).values()) {
            scala.collection.Iterator<Tuple> rows = t.iterator().iter();
            while (rows.hasNext()) {
                if (value.equals(rows.next().s(2))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Samples of the sample type with variants stored for the guideline. */
    public scala.collection.Set<String> retrieveSampleHavingGuidelineVars(String guidelineName, String sampleType) {
        List<Sample> out = new ArrayList<>();
        // Option.apply turns a null sampleType into None, which removes the type filter.
        for (Sample s : samples(Option.apply(sampleType))) {
            Option<bd.domainentities.core.GuidelineVariantsDbData> g = s.getGuidelineVariants();
            // The sample's one optional guideline variant record must carry exactly this guideline
            // name.
            if (g.isDefined() && guidelineName.equals(g.get().guidelineName())) {
                out.add(s);
            }
        }
        return names(out);
    }

    /** Samples of the sample type whose events were classified with the decision tree rule. */
    public scala.collection.Set<String> retrieveSamplesUsingDecisionTree(String ruleName, String sampleType) {
        List<Sample> out = new ArrayList<>();
        for (Sample s : samples(Option.apply(sampleType))) {
            // A sample with no stored tree name is not matched, because equals(null) is false.
            if (ruleName.equals(s.dnaData().getArrayDecisionTreeName())) {
                out.add(s);
            }
        }
        return names(out);
    }

    // ================================================================== term queries

    /** A parsed query term. */
    private static final class Term {
        /**
         * negated comes from a leading '-', and factor tells factor: terms from dna: terms. name
         * and value are unquoted text, and value may hold '*' wildcards.
         */
        final boolean negated;
        final boolean factor;
        final String name;
        final String value;

        Term(boolean negated, boolean factor, String name, String value) {
            this.negated = negated;
            this.factor = factor;
            this.name = name;
            this.value = value;
        }

        String group() {
            // Group key for holds(). The prefix keeps a factor and a DNA attribute with the same
            // name apart: factor:"x"=1 and dna:x=1 give f:x and d:x.
            return (factor ? "f:" : "d:") + name;
        }

        boolean holds(Sample s) {
            // Reads the factor value or the DNA attribute the term names, then applies the
            // wildcard rules of valueMatches.
            return valueMatches(value, factor ? s.factorValue(name) : dna(s, name));
        }
    }

    /** The terms of a query text; words that are not terms go to words. */
    private static List<Term> parse(String text, List<String> words) {
        List<Term> terms = new ArrayList<>();
        // A null query gives no terms, and holds() then accepts every sample.
        if (text == null) {
            return terms;
        }
        Matcher tokens = TOKEN.matcher(text);
        while (tokens.find()) {
            String tok = tokens.group();
            Matcher t = TERM.matcher(tok);
            // A token that does not fit the whole TERM pattern, such as a plain word or factor:abc
            // without '=', becomes a free word when a word list is given and is dropped otherwise.
            if (t.matches()) {
                String name = t.group(3) != null ? t.group(3) : t.group(4);
                String value = t.group(5) != null ? t.group(5) : t.group(6);
                // Group 1 always takes part because '-?' can match nothing, so its emptiness tells
                // whether a '-' led the term.
                terms.add(new Term(!t.group(1).isEmpty(), t.group(2).equals("factor:"), name, value));
            } else if (words != null) {
                // Lower-cased here to match the lower-cased sample text built in containsWords.
                words.add(tok.toLowerCase());
            }
        }
        return terms;
    }

    /** Positive terms: one per attribute must hold for each attribute; negated terms must not hold. */
    private static boolean holds(List<Term> terms, Sample s) {
        // Maps each attribute group to whether any positive term in it has held so far; merging
        // with logicalOr makes terms on one attribute alternatives.
        Map<String, Boolean> groups = new HashMap<>();
        for (Term t : terms) {
            if (t.negated) {
                // Any negated term that holds rejects the sample at once.
                if (t.holds(s)) {
                    return false;
                }
            } else {
                groups.merge(t.group(), t.holds(s), Boolean::logicalOr);
            }
        }
        // Every group needs at least one true term, and with no positive terms the empty map
        // passes. Example: factor:"t"=a, factor:"t"=b and dna:k=1 on a sample with t=b and k=2
        // give {f:t: true, d:k: false}, so the sample fails.
        return !groups.containsValue(Boolean.FALSE);
    }

    private static boolean containsWords(List<String> words, Sample s) {
        if (words.isEmpty()) {
            return true;
        }
        // Searches the lower-cased name and each factor value on its own line; words hold no
        // whitespace, so none can match across a value boundary. DNA attributes are not searched.
        StringBuilder text = new StringBuilder(s.name().toLowerCase());
        for (String f : s.factorNames()) {
            text.append('\n').append(s.factorValue(f).toLowerCase());
        }
        for (String w : words) {
            // Each word only has to occur as a substring somewhere, in any order.
            if (text.indexOf(w) < 0) {
                return false;
            }
        }
        return true;
    }

    /** Samples satisfying all the query terms. */
    public scala.collection.Set<String> retrieveSampleNames(scala.collection.IndexedSeq<String> queryTerms, Option<String> sampleType) {
        // Joining the terms with spaces and parsing again keeps a quoted term whole even when it
        // was split across elements. No word list is passed, so plain words are dropped and only
        // factor: and dna: terms filter.
        List<Term> terms = parse(String.join(" ", JavaConversions.seqAsJavaList(queryTerms)), null);
        List<Sample> out = new ArrayList<>();
        for (Sample s : samples(sampleType)) {
            if (holds(terms, s)) {
                out.add(s);
            }
        }
        return names(out);
    }

    private static boolean inIncluded(Tuple2<? extends scala.collection.Set<String>, ? extends scala.collection.Set<String>> incExc, String value) {
        scala.collection.Set<String> inc = incExc._1();
        scala.collection.Set<String> exc = incExc._2();
        // Both sets empty means no restriction. Otherwise a non-empty include set must hold the
        // value and the exclude set must not. Example: inc {a}, exc {} admits only a; inc {}, exc
        // {b} admits everything but b.
        if (inc.isEmpty() && exc.isEmpty()) {
            return true;
        }
        return (inc.isEmpty() || inc.contains(value)) && !exc.contains(value);
    }

    /**
     * The home page search: samples of the sample types (keys of sampleTypeToBuild; all types if
     * none) matching the text, the workflow stages, processing types and statuses (each an
     * include and an exclude set; both empty: no restriction), and the attribute, cancer type
     * and phenotype terms, in the order of sortCriteria.
     */
    public Seq<String> retrieveSamples(String text,
                                       Tuple2<? extends scala.collection.Set<String>, ? extends scala.collection.Set<String>> stages,
                                       Tuple2<? extends scala.collection.Set<String>, ? extends scala.collection.Set<String>> processingTypes,
                                       boolean excludeSamplesWithoutProcessingType,
                                       Tuple2<? extends scala.collection.Set<String>, ? extends scala.collection.Set<String>> status,
                                       scala.collection.Map<String, String> sampleTypeToBuild,
                                       String attributeQuery, String cancerTypeQuery, String phenotypeQuery,
                                       QueryClient.SampleSortCriteria sortCriteria) {
        // Free words come only from text; the other three queries are parsed without a word list,
        // so plain words in them are ignored.
        List<String> words = new ArrayList<>();
        List<Term> textTerms = parse(text, words);
        List<Term> attrTerms = parse(attributeQuery, null);
        List<Term> cancerTerms = parse(cancerTypeQuery, null);
        List<Term> phenoTerms = parse(phenotypeQuery, null);
        List<Sample> out = new ArrayList<>();
        // Only the keys of sampleTypeToBuild act as the type filter, and an empty map means all
        // types; its values are not read here.
        for (Sample s : samples(JavaConversions.setAsJavaSet(sampleTypeToBuild.keySet()))) {
            DNASampleData d = s.dnaData();
            String setting = d.getAttributeVal(DNASampleData.PROCESSING_SETTING(), "");
            // A sample with no processing setting passes unless
            // excludeSamplesWithoutProcessingType is set; one with a setting is checked against
            // the include/exclude pair.
            boolean procTypeOk = setting.isEmpty() ? !excludeSamplesWithoutProcessingType : inIncluded(processingTypes, setting);
            // Status defaults to DNASampleData.UNPROCESSED() when missing, so include and exclude
            // sets naming that status also apply to samples never given one. The checks
            // short-circuit left to right, with term evaluation last.
            if (procTypeOk
                    && inIncluded(stages, d.getWorkflowStage())
                    && inIncluded(status, d.getAttributeVal(DNASampleData.STATUS(), DNASampleData.UNPROCESSED()))
                    && holds(textTerms, s) && containsWords(words, s)
                    && holds(attrTerms, s) && holds(cancerTerms, s) && holds(phenoTerms, s)) {
                out.add(s);
            }
        }
        // List.sort is stable, so samples that compare equal keep the project order.
        out.sort(comparator(sortCriteria));
        List<String> names = new ArrayList<>();
        for (Sample s : out) {
            names.add(s.name());
        }
        return JavaConversions.asScalaBuffer(names).toList();
    }

    private static Comparator<Sample> comparator(QueryClient.SampleSortCriteria criteria) {
        Comparator<Sample> c;
        // SortByAttributeValue orders by a DNA attribute; any other criteria, null included, sorts
        // by name ignoring case.
        if (criteria instanceof QueryClient.SortByAttributeValue) {
            final String key = ((QueryClient.SortByAttributeValue) criteria).key();
            // Samples without the value come last in either direction.
            Comparator<Sample> byValue = (a, b) -> compareValues(dna(a, key), dna(b, key));
            c = criteria.descending() ? byValue.reversed() : byValue;
            // The emptiness key sits outside the reversal: false, meaning the sample has a value,
            // sorts before true, so the direction only flips the value comparison.
            c = Comparator.<Sample, Boolean>comparing(s -> dna(s, key).isEmpty()).thenComparing(c);
        } else {
            Comparator<Sample> byName = Comparator.comparing(s -> s.name().toLowerCase());
            // A null criteria ends up here and sorts ascending.
            c = criteria != null && criteria.descending() ? byName.reversed() : byName;
        }
        return c;
    }

    static int compareValues(String a, String b) {
        try {
            // Compares numerically when both parse as doubles, so "9" comes before "10". If either
            // fails to parse, both are compared as text ignoring case, and "10" comes before "9".
            return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
        } catch (NumberFormatException notNumbers) {
            return a.compareToIgnoreCase(b);
        }
    }

    // ================================================================== similar cases

    /** One event of a sample: region, call value, classification and notes. */
    static final class Event {
        /**
         * start..end is a closed range and call is the raw call value of the row. type is derived
         * from call, and classification and notes come from the rows with the same start-end key,
         * "" when there are none.
         */
        final int start;
        final int end;
        final int call;
        final String type;
        final String classification;
        final String notes;

        Event(int start, int end, int call, String type, String classification, String notes) {
            this.start = start;
            this.end = end;
            this.call = call;
            this.type = type;
            this.classification = classification;
            this.notes = notes;
        }
    }

    /** Event type name of an allelic (SNP) call value, "" for none. */
    static String snpEventType(int value) {
        // Only the values listed here map to an allelic event type; every other value, 0 included,
        // returns "" and readEvents skips it.
        switch (value) {
            case 1:
                return EventConstants.AOH();
            case 4:
            case 5:
                return EventConstants.HET_UPD();
            case 6:
            case 7:
                return EventConstants.ISO_UPD();
            default:
                return "";
        }
    }

    static String cnEventType(int value) {
        // Only the sign decides, and zero maps to a gain, so readEvents drops value 0 on its own.
        return value < 0 ? EventConstants.LOSS() : EventConstants.GAIN();
    }

    static boolean isCnType(String type) {
        // True only for loss and gain; cn-agnostic matching uses it to let the two match each
        // other.
        return EventConstants.LOSS().equals(type) || EventConstants.GAIN().equals(type);
    }

    /** The sample's copy number and allelic events on the chromosome (lower-case name). */
    static List<Event> events(Sample s, String chrom) {
        DNASampleData d = s.dnaData();
        List<Event> out = new ArrayList<>();
        // Copy number events are added before allelic ones, both read for the same chromosome.
        readEvents(d.calls(), d.cnClassifications(), d.cnNotes(), chrom, true, out);
        readEvents(d.snpCall(), d.snpClassifications(), d.snpNotes(), chrom, false, out);
        return out;
    }

    /**
     * Chromosome keys are compared ignoring case and the first match wins; null means no data or
     * no such chromosome.
     */
    private static Tbl chromTable(Option<GenomeData> data, String chrom) {
        if (data.isEmpty()) {
            return null;
        }
        for (Map.Entry<String, Tbl> e : JavaConversions.mapAsJavaMap(data.get().chroms()).entrySet()) {
            if (e.getKey().equalsIgnoreCase(chrom)) {
                return e.getValue();
            }
        }
        return null;
    }

    /** Row values (column 2) of a per-region table, keyed by "start-end". */
    private static Map<String, String> byRegion(Option<GenomeData> data, String chrom) {
        Map<String, String> out = new HashMap<>();
        Tbl t = chromTable(data, chrom);
        if (t != null) {
            scala.collection.Iterator<Tuple> rows = t.iterator().iter();
            while (rows.hasNext()) {
                Tuple r = rows.next();
                // Keys come from the integer columns 0 and 1, the same way readEvents builds them
                // from the calls table; a repeated region keeps its last row.
                out.put(r.i(0) + "-" + r.i(1), r.s(2));
            }
        }
        return out;
    }

    private static void readEvents(Option<GenomeData> calls, Option<GenomeData> classifications, Option<GenomeData> notes,
                                   String chrom, boolean cn, List<Event> out) {
        // Without a calls table for the chromosome nothing is read, even if classifications or
        // notes exist.
        Tbl t = chromTable(calls, chrom);
        if (t == null) {
            return;
        }
        Map<String, String> cls = byRegion(classifications, chrom);
        Map<String, String> nts = byRegion(notes, chrom);
        scala.collection.Iterator<Tuple> rows = t.iterator().iter();
        while (rows.hasNext()) {
            Tuple r = rows.next();
            int value = r.i(2);
            String type = cn ? cnEventType(value) : snpEventType(value);
            // Rows with call 0, or with a value that has no event type, produce no event.
            if (value == 0 || type.isEmpty()) {
                continue;
            }
            String key = r.i(0) + "-" + r.i(1);
            out.add(new Event(r.i(0), r.i(1), value, type, cls.getOrDefault(key, ""), nts.getOrDefault(key, "")));
        }
    }

    /** Reciprocal overlap of two closed ranges: shared length over the longer length. */
    static double similarity(int start1, int end1, int start2, int end2) {
        // Longs keep the arithmetic from overflowing int near Integer.MAX_VALUE; both ends are
        // inclusive, hence +1. Example: 100..199 against 150..299 shares 199-150+1=50, the longer
        // length is max(100,150)=150, and the score is about 0.333.
        long shared = (long) Math.min(end1, end2) - Math.max(start1, start2) + 1;
        // Disjoint ranges score 0, adjacent ones included: 1..10 and 11..20 share 10-11+1=0.
        if (shared <= 0) {
            return 0.0;
        }
        long longer = Math.max((long) end1 - start1 + 1, (long) end2 - start2 + 1);
        return (double) shared / longer;
    }

    private static boolean typeMatches(String queryType, String eventType, boolean cnAgnostic) {
        // An exact type match, or any loss/gain pair when cnAgnostic is set.
        return queryType.equals(eventType) || (cnAgnostic && isCnType(queryType) && isCnType(eventType));
    }

    /**
     * Processed samples of the sample types with events of the call type ("loss", "gain", "aoh",
     * "het_upd", "iso_upd") on the chromosome at least minScore similar to start..end (any overlap
     * without a minimum), sorted by best similarity or by processing date, at most limit samples.
     */
    public SamplesWithSimilarCaseData retrieveSamplesWithSimilarCaseData(String callType, String chrom, int start, int end,
                                                                         String[] sampleTypes, Double minScore,
                                                                         Integer limit, Enumeration.Value sortKey) {
        return similarCases(callType, chrom, start, end, sampleTypes, minScore, limit, sortKey, false);
    }

    /** As {@link #retrieveSamplesWithSimilarCaseData}, gains and losses matching each other. */
    public SamplesWithSimilarCaseData retrieveCnAgnosticSamplesWithSimilarCaseData(String callType, String chrom, int start, int end,
                                                                                   String[] sampleTypes, Double minScore,
                                                                                   Integer limit, Enumeration.Value sortKey) {
        return similarCases(callType, chrom, start, end, sampleTypes, minScore, limit, sortKey, true);
    }

    private SamplesWithSimilarCaseData similarCases(String callType, String chrom, int start, int end, String[] sampleTypes,
                                                    Double minScore, Integer limit, Enumeration.Value sortKey, boolean cnAgnostic) {
        // Keyed by sample name, with at most one result per sample.
        Map<String, SamplesWithSimilarCaseData.SampleResult> found = new LinkedHashMap<>();
        // An empty array means no type filter.
        for (Sample s : samples(java.util.Arrays.asList(sampleTypes))) {
            // Unprocessed samples are skipped before their events are read.
            if (!s.dnaData().isProcessed()) {
                continue;
            }
            List<SamplesWithSimilarCaseData.RegClsNotesData> matching = new ArrayList<>();
            double best = 0.0;
            for (Event e : events(s, chrom)) {
                double score = similarity(start, end, e.start, e.end);
                // score > 0 demands overlap even with a null minScore, and a minScore of 0 acts
                // the same way. Every matching event of the sample is kept, and best tracks the
                // highest score among them.
                if (score > 0 && (minScore == null || score >= minScore) && typeMatches(callType, e.type, cnAgnostic)) {
                    matching.add(new SamplesWithSimilarCaseData.RegClsNotesData(e.start, e.end, e.call, e.classification, e.notes));
                    best = Math.max(best, score);
                }
            }
            if (!matching.isEmpty()) {
                // Stores the matching regions, the factor values, the processing end time as a
                // Date, the sample type and the best score.
                found.put(s.name(), new SamplesWithSimilarCaseData.SampleResult(matching,
                        JavaConversions.mapAsJavaMap(factors(s)), new Date(s.dnaData().getProcEndTimestamp()), s.sampleType(), best));
            }
        }
        List<String> order = new ArrayList<>(found.keySet());
        // Compares the enumeration value by reference; any other key, null included, sorts by
        // score.
        if (sortKey == QueryClient.SortKey$.MODULE$.PROCESSED_DATE()) {
            // Newest first. In either order ties keep the project's sample order, since List.sort
            // is stable.
            order.sort(Comparator.comparing((String n) -> found.get(n).processedDate).reversed());
        } else {
            order.sort(Comparator.comparingDouble((String n) -> found.get(n).score).reversed());
        }
        // A null limit keeps every result. The cut comes after sorting, so the top-ranked samples
        // remain, and a limit of 0 gives an empty result.
        if (limit != null && order.size() > limit) {
            order = new ArrayList<>(order.subList(0, limit));
        }
        // Rebuilt in sorted order so the result map iterates by rank.
        Map<String, SamplesWithSimilarCaseData.SampleResult> ordered = new LinkedHashMap<>();
        for (String n : order) {
            ordered.put(n, found.get(n));
        }
        return new SamplesWithSimilarCaseData(ordered);
    }

    private static scala.collection.immutable.Map<String, String> factors(Sample s) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String f : s.factorNames()) {
            m.put(f, s.factorValue(f));
        }
        // Copied entry by entry with $plus into an immutable Scala map.
        scala.collection.immutable.Map<String, String> out = scala.collection.immutable.Map$.MODULE$.empty();
        for (Map.Entry<String, String> e : m.entrySet()) {
            out = out.$plus(new Tuple2<>(e.getKey(), e.getValue()));
        }
        return out;
    }

    /**
     * For each event of the named sample on the chromosome: how many other processed samples of the
     * sample types have a similar event (at least minScore similar; any overlap without a
     * minimum), by event type. With cnAgnostic, gains and losses match each other.
     */
    public NumberOfMatchedSamples retrieveNumberOfMatchedSamples(String sampleName, String chrom, String[] sampleTypes,
                                                                 Option<Double> minScore, boolean cnAgnostic) {
        // The named sample's own events are the ones counted for; the loop below leaves that
        // sample out of the comparison by name and keeps only processed samples.
        List<Event> own = events(project.sample(sampleName), chrom);
        List<List<Event>> others = new ArrayList<>();
        for (Sample s : samples(java.util.Arrays.asList(sampleTypes))) {
            if (!s.name().equals(sampleName) && s.dnaData().isProcessed()) {
                others.add(events(s, chrom));
            }
        }
        Map<String, List<NumberOfMatchedSamples.RegionWithMatches>> byType = new LinkedHashMap<>();
        for (Event e : own) {
            int count = 0;
            for (List<Event> other : others) {
                for (Event o : other) {
                    double score = similarity(e.start, e.end, o.start, o.end);
                    // break stops at the first matching event, so count is the number of other
                    // samples with at least one match, not the number of matching events. Example:
                    // with two other samples, one with two overlapping losses and one with none, a
                    // loss event gets count 1.
                    if (score > 0 && (minScore.isEmpty() || score >= minScore.get()) && typeMatches(e.type, o.type, cnAgnostic)) {
                        count++;
                        break;
                    }
                }
            }
            // Events are grouped under their own type, each with its start, end and count, in the
            // order events() read them.
            byType.computeIfAbsent(e.type, k -> new ArrayList<>()).add(new NumberOfMatchedSamples.RegionWithMatches(e.start, e.end, count));
        }
        return new NumberOfMatchedSamples(byType);
    }
}
