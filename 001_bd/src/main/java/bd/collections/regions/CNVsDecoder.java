package bd.collections.regions;

import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.nexus.data.AnnotatedRegions;

/**
 * Reads the fields of the DGV (Database of Genomic Variants) entries of a region list by index.
 * Each region's data map holds the columns of the DGV variants file under their header names
 * (variantaccession, reference, pubmedid, method, platform, samplesize, observedgains,
 * observedlosses, ...).
 */
public class CNVsDecoder {
    public static final String VARIANT_ACCESSION = "variantaccession";
    public static final String REFERENCE = "reference";
    public static final String PUBMED_ID = "pubmedid";
    public static final String METHOD = "method";
    public static final String PLATFORM = "platform";
    public static final String SAMPLE_SIZE = "samplesize";
    public static final String OBSERVED_GAINS = "observedgains";
    public static final String OBSERVED_LOSSES = "observedlosses";

    /**
     * The index i of every getter is a position in this list.
     */
    private final ValuedRegionList<AnnotatedRegions.RegionData> regions;

    public CNVsDecoder(ValuedRegionList<AnnotatedRegions.RegionData> regions) {
        this.regions = regions;
    }

    /** The field of entry i, null when missing or empty. */
    private String field(int i, String name) {
        // The value is turned into text and trimmed, so a blank value counts as missing.
        Object v = regions.get(i).getValue().map.get(name);
        String s = v == null ? null : v.toString().trim();
        return s == null || s.isEmpty() ? null : s;
    }

    private int count(int i, String name) {
        String s = field(i, name);
        // A missing count is 0; text that is not an integer throws NumberFormatException.
        return s == null ? 0 : Integer.parseInt(s);
    }

    /** Number of samples in which the variant was seen as a gain. */
    public int getGain(int i) {
        return count(i, OBSERVED_GAINS);
    }

    /** Number of samples in which the variant was seen as a loss. */
    public int getLoss(int i) {
        return count(i, OBSERVED_LOSSES);
    }

    /** Gains and losses together. */
    public int getTotalGainLossInv(int i) {
        // Missing counts add as 0: 3 gains and no losses field give 3.
        return getGain(i) + getLoss(i);
    }

    /** The variant accession (esv..., nsv...), as DGV's variant pages take it. */
    public String getVariationId(int i) {
        return field(i, VARIANT_ACCESSION);
    }

    /** The accession to show: the same variant accession. */
    public String getVariationIdV2(int i) {
        // Reads the same field as getVariationId, so the two always give the same value.
        return field(i, VARIANT_ACCESSION);
    }

    /** "method / platform", either part alone when the other is missing; null when both are. */
    public String getMethodPlatform(int i) {
        String m = field(i, METHOD);
        String p = field(i, PLATFORM);
        if (m == null) {
            // Only a platform of "Agilent" gives "Agilent"; with a method "aCGH" as well it gives
            // "aCGH / Agilent".
            return p;
        }
        return p == null ? m : m + " / " + p;
    }

    /** The study reporting the variant, null when missing. */
    public String getReference(int i) {
        return field(i, REFERENCE);
    }

    /** PubMed id of the study, null when missing. */
    public String getPumbedId(int i) {
        return field(i, PUBMED_ID);
    }

    /** Number of samples of the study, null when missing. */
    public String getSampleSize(int i) {
        // Kept as text, so a value that is not a number does not throw here.
        return field(i, SAMPLE_SIZE);
    }
}
