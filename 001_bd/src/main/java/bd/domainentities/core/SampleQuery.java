/*
 * Collects conditions in four insertion-ordered maps plus an optional sample type, then invoke
 * scans every sample name of the current user's system project. It keeps the names of existing
 * samples that pass every condition. Conditions build up over repeated add calls, and a later
 * value for the same key replaces the earlier one. For each sample the checks run in a fixed order
 * and stop at the first failure: sample type, sample attributes, DNA attributes, DNA data
 * presence, then sequence variant attributes.
 */
package bd.domainentities.core;

import scala.collection.JavaConversions;
import scala.collection.Seq;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds the samples of the system project matching all given conditions: DNA attributes, stored
 * DNA data (by key, e.g. {@link DNASampleData#CALLS()}), sample attributes (who stages or locked
 * it), sequence variant attributes, and the sample type. A wanted value "*" matches any value that
 * is present, "*-X" any present value except X, anything else that value exactly.
 */
public class SampleQuery {
    private final Map<String, String> dnaAttributes = new LinkedHashMap<>();
    /**
     * Only the keys of this map are used when matching, as paths whose data must be present; the
     * values are never compared.
     */
    private final Map<String, String> dnaData = new LinkedHashMap<>();
    private final Map<String, String> sampleAttributes = new LinkedHashMap<>();
    private final Map<String, String> seqVar = new LinkedHashMap<>();
    /**
     * Null means samples of any type match.
     */
    private String sampleType;

    /** A map of one condition. */
    public scala.collection.Map<String, String> singleEntryMap(String key, String value) {
        // Returns a mutable Scala wrapper around a one-entry LinkedHashMap, in the form the add
        // methods take.
        Map<String, String> m = new LinkedHashMap<>();
        m.put(key, value);
        return JavaConversions.mapAsScalaMap(m);
    }

    public void addDNAAttributes(scala.collection.Map<String, String> conditions) {
        // putAll overwrites, so adding the same attribute twice keeps only the second wanted
        // value.
        dnaAttributes.putAll(JavaConversions.mapAsJavaMap(conditions));
    }

    public void addDNAData(scala.collection.Map<String, String> conditions) {
        dnaData.putAll(JavaConversions.mapAsJavaMap(conditions));
    }

    public void addSampleAttributes(scala.collection.Map<String, String> conditions) {
        sampleAttributes.putAll(JavaConversions.mapAsJavaMap(conditions));
    }

    public void addSeqVar(scala.collection.Map<String, String> conditions) {
        seqVar.putAll(JavaConversions.mapAsJavaMap(conditions));
    }

    public void setSampleType(String sampleType) {
        this.sampleType = sampleType;
    }

    /**
     * Examples: ("*", "x") is true; ("*-Benign", "Pathogenic") is true; ("*-Benign", "Benign") is
     * false; ("Benign", "Benign") is true. A null or empty actual value is false for every
     * pattern, so "*-X" also requires the value to be present.
     */
    static boolean matches(String wanted, String actual) {
        if (actual == null || actual.isEmpty()) {
            return false;
        }
        if ("*".equals(wanted)) {
            return true;
        }
        if (wanted.startsWith("*-")) {
            return !wanted.substring(2).equals(actual);
        }
        return wanted.equals(actual);
    }

    private boolean matches(Sample s) {
        // The sample-type test runs first because it needs no attribute or DNA lookup.
        if (sampleType != null && !sampleType.equals(s.sampleType())) {
            return false;
        }
        // A sample lacking the attribute yields null here, which matches() treats as no match.
        Map<String, String> attrs = JavaConversions.mapAsJavaMap(s.attributes());
        for (Map.Entry<String, String> c : sampleAttributes.entrySet()) {
            if (!matches(c.getValue(), attrs.get(c.getKey()))) {
                return false;
            }
        }
        DNASampleData dna = s.dnaData();
        for (Map.Entry<String, String> c : dnaAttributes.entrySet()) {
            // The null default makes a missing DNA attribute fail every pattern, just as a missing
            // sample attribute does.
            if (!matches(c.getValue(), dna.getAttributeVal(c.getKey(), null))) {
                return false;
            }
        }
        for (Map.Entry<String, String> c : dnaData.entrySet()) {
            if (!dna.hasDataAtPath(c.getKey())) {
                return false;
            }
        }
        // Sequence variant data is read only when such conditions exist, so queries without them
        // never load it.
        if (!seqVar.isEmpty()) {
            Map<String, String> sv = dna.seqvarData().attributeValues();
            for (Map.Entry<String, String> c : seqVar.entrySet()) {
                if (!matches(c.getValue(), sv.get(c.getKey()))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The names of the matching samples. */
    public Seq<String> invoke() {
        // Depends on a current user being set, since the project comes from NexusUser.user().
        Project project = NexusUser.user().systemProject();
        List<String> out = new ArrayList<>();
        for (String name : project.sampleNames()) {
            Sample s = project.sample(name);
            // Names listed by the project may have no stored sample; exists() skips those before
            // any attribute is read.
            if (s.exists() && matches(s)) {
                out.add(name);
            }
        }
        return JavaConversions.asScalaBuffer(out).toList();
    }
}
