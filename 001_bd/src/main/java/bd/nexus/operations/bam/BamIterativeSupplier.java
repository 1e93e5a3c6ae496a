package bd.nexus.operations.bam;

import htsjdk.samtools.SAMSequenceDictionary;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.ValidationStringency;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import legacy.bd.cgh.model.ChromosomeInfo;

/**
 * Shared helpers for reading NGS alignment files.
 */
public final class BamIterativeSupplier {
    /**
     * File name endings accepted as NGS alignment input.
     */
    public static final String[] NGS_BAM_FILE_EXTENSIONS = {".bam", ".cram"};

    /**
     * System property that overrides htsjdk's validation stringency (STRICT, LENIENT or SILENT).
     */
    public static final String VALIDATION_STRINGENCY_PROPERTY = "bam.validation.stringency";

    private BamIterativeSupplier() {
    }

    /**
     * Unset or blank keeps the default. The value is trimmed and case-insensitive, and a name that
     * is no ValidationStringency constant throws IllegalArgumentException.
     */
    public static ValidationStringency getValidationStringencyFromSystemProperty(ValidationStringency defaultStringency) {
        String value = System.getProperty(VALIDATION_STRINGENCY_PROPERTY);
        if (value == null || value.trim().isEmpty()) {
            return defaultStringency;
        }
        return ValidationStringency.valueOf(value.trim().toUpperCase(Locale.ROOT));
    }

    /**
     * For each organism chromosome index, the index of the same chromosome among the BAM's
     * reference sequences, or -1 if the BAM has none. Names match with or without a "chr" prefix,
     * and "M" matches "MT".
     */
    public static int[] calcChromMappingNexusToBam(ChromosomeInfo[] chromosomes, SAMSequenceDictionary refSeqs) {
        Map<String, Integer> bamIndexByName = new HashMap<>();
        for (SAMSequenceRecord rec : refSeqs.getSequences()) {
            // putIfAbsent keeps the first sequence when two BAM names normalize alike, e.g. "chr1"
            // and "1".
            bamIndexByName.putIfAbsent(normalize(rec.getSequenceName()), rec.getSequenceIndex());
        }
        int[] mapping = new int[chromosomes.length];
        for (int i = 0; i < chromosomes.length; i++) {
            Integer bamIndex = bamIndexByName.get(normalize(chromosomes[i].name));
            // -1 marks organism chromosomes the BAM has no sequence for.
            mapping[i] = bamIndex == null ? -1 : bamIndex;
        }
        return mapping;
    }

    private static String normalize(String chromName) {
        String n = chromName.trim();
        // The prefix is matched ignoring case, so "chr1", "Chr1" and "CHR1" all become "1".
        if (n.regionMatches(true, 0, "chr", 0, 3)) {
            n = n.substring(3);
        }
        // Locale.ROOT keeps upper-casing independent of the default locale.
        n = n.toUpperCase(Locale.ROOT);
        // "chrM", "M", "MT" and "chrMT" all normalize to "M".
        return n.equals("MT") ? "M" : n;
    }
}
