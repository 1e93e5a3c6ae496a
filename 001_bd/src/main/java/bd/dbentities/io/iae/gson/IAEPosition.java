package bd.dbentities.io.iae.gson;

import java.util.ArrayList;
import java.util.List;

/**
 * One annotated position of the sample ("positions" entry): the reference position, its
 * alternate alleles and quality, the sample's call and one variant per alternate allele.
 */
public class IAEPosition {

    private String chromosome;
    private String refAllele;
    /**
     * Primitive, so a position missing from the JSON reads as 0.
     */
    private int position;
    private List<String> altAlleles;
    private Double quality;
    private List<String> filters;
    private String cytogeneticBand;
    private List<IAESample> samples;
    private List<IAEVariant> variants;

    public String getChromosome() {
        return chromosome;
    }

    public void setChromosome(String chromosome) {
        this.chromosome = chromosome;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /** The alternate alleles; empty when not known. */
    public List<String> getAltAlleles() {
        // When unset, returns a fresh list each call; adding to it does not change the position.
        return altAlleles == null ? new ArrayList<>() : altAlleles;
    }

    public void setAltAlleles(List<String> altAlleles) {
        this.altAlleles = altAlleles;
    }

    public Double getQuality() {
        return quality;
    }

    public void setQuality(Double quality) {
        this.quality = quality;
    }

    public boolean hasQuality() {
        return quality != null;
    }

    public List<String> getFilters() {
        return filters == null ? new ArrayList<>() : filters;
    }

    public void setSamples(List<IAESample> samples) {
        this.samples = samples;
    }

    public boolean hasSamples() {
        return samples != null && !samples.isEmpty();
    }

    /** The call of the (single) sample of the file, null when there is none. */
    public IAESample getSample() {
        // Only the first entry is used; any further samples are ignored.
        return hasSamples() ? samples.get(0) : null;
    }

    public boolean hasSample() {
        return getSample() != null;
    }

    /** The variants, one per alternate allele; the list itself when set, else a new empty one. */
    public List<IAEVariant> getVariants() {
        // When unset, the empty list returned is not stored, so additions to it are lost.
        return variants == null ? new ArrayList<>() : variants;
    }

    /** Sets the variants; their parent is not changed. */
    public void setVariants(List<IAEVariant> variants) {
        // Call linkVariants afterwards, or getAlleleDepth and getReadFraction cannot reach the
        // sample.
        this.variants = variants;
    }

    public boolean hasVariants() {
        return variants != null && !variants.isEmpty();
    }

    /** Makes this position the parent of each of its variants (after reading). */
    public void linkVariants() {
        // Variants come out of Gson without a parent because that field is transient. IAEReader
        // calls this for each position it reads.
        if (variants != null) {
            for (IAEVariant v : variants) {
                v.setParent(this);
            }
        }
    }
}
