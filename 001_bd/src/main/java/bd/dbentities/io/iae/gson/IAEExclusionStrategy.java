package bd.dbentities.io.iae.gson;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Chooses which parts of the annotation JSON are read or written. The default strategy keeps
 * everything; the minimal one keeps positions, sample calls and the variants' location, alleles
 * and type, and leaves out the annotations (transcripts, ClinVar, COSMIC, regulatory regions,
 * population frequencies, in-silico predictions, custom annotations), which makes loading the
 * variants of linked samples or of many samples fast.
 */
public class IAEExclusionStrategy implements ExclusionStrategy {

    /**
     * These are IAEVariant field names, not JSON paths. A rename there silently stops that part
     * being skipped.
     */
    private static final Set<String> VARIANT_ANNOTATION_FIELDS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "regulatoryRegions", "clinVar", "cosmic", "transcripts", "oneKg", "evs", "exac",
            "gnomad", "gnomadExome", "inSilico", "customAnnotations")));

    private final Set<String> skippedVariantFields;

    private IAEExclusionStrategy(Set<String> skippedVariantFields) {
        this.skippedVariantFields = skippedVariantFields;
    }

    /** Reads and writes every part. */
    public static IAEExclusionStrategy newDefaultExclusionStrategy() {
        return new IAEExclusionStrategy(Collections.emptySet());
    }

    /** Leaves the variants' annotations out. */
    public static IAEExclusionStrategy newMinExclusionStrategy() {
        return new IAEExclusionStrategy(VARIANT_ANNOTATION_FIELDS);
    }

    @Override
    public boolean shouldSkipField(FieldAttributes f) {
        // Only fields declared on IAEVariant are skipped. A field of the same name on another
        // class is still read and written.
        return f.getDeclaringClass() == IAEVariant.class && skippedVariantFields.contains(f.getName());
    }

    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        // Exclusion works by field only; whole classes are never skipped.
        return false;
    }

    /** A Gson reading and writing the annotation model with this strategy. */
    public Gson createGson() {
        // Each call builds a new Gson; readPositions builds one per read.
        return new GsonBuilder().setExclusionStrategies(this).create();
    }
}
