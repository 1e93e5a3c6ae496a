package bd.nexus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The VCF FILTER values the event filters know, serialized as they are written in the FILTER
 * column: the copy-number caller's (cnvQual, cnvCopyRatio, cnvLength, cnvBinSupportRatio,
 * dinucQual) and the optical-mapping SV caller's (lowQual, lowMol). A FILTER column holds them
 * separated by ';'; "PASS" and "." mean no filter.
 */
public enum VcfFilterTag {
    /**
     * These strings are exactly what the FILTER column holds, so changing one changes what is read
     * and written.
     */
    CNV_QUAL("cnvQual"),
    CNV_COPY_RATIO("cnvCopyRatio"),
    CNV_LENGTH("cnvLength"),
    CNV_BIN_SUPPORT_RATIO("cnvBinSupportRatio"),
    DINUC_QUAL("dinucQual"),
    LOW_QUAL("lowQual"),
    LOW_MOL("lowMol");

    private static final String SEPARATOR = ";";

    private final String vcfValue;

    VcfFilterTag(String vcfValue) {
        this.vcfValue = vcfValue;
    }

    public String serialize() {
        return vcfValue;
    }

    /**
     * The tag written exactly as given.
     *
     * @throws IllegalArgumentException for a value that is no tag
     */
    public static VcfFilterTag deserialize(String value) {
        return Arrays.stream(values()).filter(t -> t.vcfValue.equals(value)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown VCF filter tag: " + value));
    }

    /**
     * The tag whose value matches ignoring case and surrounding blanks, if any.
     */
    public static Optional<VcfFilterTag> deserializeRelaxed(String value) {
        // The value must not be null; it is trimmed before matching.
        String trimmed = value.trim();
        return Arrays.stream(values()).filter(t -> t.vcfValue.equalsIgnoreCase(trimmed)).findFirst();
    }

    /**
     * Splits a FILTER column into the known tags and the remaining raw values, in their order;
     * "PASS", "." and empty values are neither.
     */
    public static DeserializedVcfFilterTagsResult deserializeSet(String filters) {
        // The EnumSet drops duplicates and iterates in declaration order. The remaining list keeps
        // duplicates and input order.
        Set<VcfFilterTag> accepted = EnumSet.noneOf(VcfFilterTag.class);
        List<String> remaining = new ArrayList<>();
        // split keeps inner empty values, so "a;;b" gives a, "", b; those empties are skipped
        // below.
        for (String value : filters.split(SEPARATOR)) {
            // "PASS" and "." are matched exactly and case-sensitively.
            if (value.isEmpty() || value.equals("PASS") || value.equals(".")) {
                continue;
            }
            // An exact match, as in deserialize. Unknown values are kept so they can be written
            // back.
            Optional<VcfFilterTag> tag = Arrays.stream(values()).filter(t -> t.vcfValue.equals(value)).findFirst();
            if (tag.isPresent()) {
                accepted.add(tag.get());
            } else {
                remaining.add(value);
            }
        }
        return new DeserializedVcfFilterTagsResult(accepted, remaining);
    }

    /**
     * The FILTER column of the tags followed by the other raw values.
     */
    public static String serializeSetWithAddition(Set<VcfFilterTag> tags, List<String> otherValues) {
        // The tags come first in the set's order. For {CNV_QUAL} and ["x"] this gives "cnvQual;x";
        // two empty inputs give "".
        return Stream.concat(tags.stream().map(VcfFilterTag::serialize), otherValues.stream())
                .collect(Collectors.joining(SEPARATOR));
    }

    public static class DeserializedVcfFilterTagsResult {
        private final Set<VcfFilterTag> acceptedTags;
        private final List<String> remainingTags;

        DeserializedVcfFilterTagsResult(Set<VcfFilterTag> acceptedTags, List<String> remainingTags) {
            this.acceptedTags = acceptedTags;
            this.remainingTags = remainingTags;
        }

        public Set<VcfFilterTag> getAcceptedTags() {
            return acceptedTags;
        }

        public List<String> getRemainingTags() {
            return remainingTags;
        }
    }
}
