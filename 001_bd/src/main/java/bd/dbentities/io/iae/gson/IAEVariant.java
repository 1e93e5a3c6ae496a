package bd.dbentities.io.iae.gson;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import legacy.bd.cgh.ValuedRegion;

/**
 * One alternate allele of a position with its annotations ("variants" entry): location and
 * alleles, dbSNP ids, global minor allele, regulatory regions, ClinVar and COSMIC records,
 * transcripts, population frequencies, in-silico predictions and custom annotations. The
 * position it belongs to is its parent, which is not part of the JSON.
 */
public class IAEVariant {

    private String vid;
    private String chromosome;
    /**
     * Primitive ints, so begin or end missing from the JSON read as 0.
     */
    private int begin;
    private int end;
    private String refAllele;
    private String altAllele;
    private String variantType;
    private List<String> dbsnp;
    private String globalMinorAllele;
    private Double gmaf;
    private Double phylopScore;
    private Boolean isReferenceMinorAllele;
    private Integer alleleDepth;
    /**
     * Under the minimal exclusion strategy these annotation fields stay null. The getters below
     * then return empty lists or empty objects.
     */
    private List<IAERegulatoryRegion> regulatoryRegions;
    private List<IAEClinVar> clinVar;
    private List<IAECosmic> cosmic;
    private IAETranscripts transcripts;
    private IAEOneKg oneKg;
    private IAEEvs evs;
    private IAEExAC exac;
    private IAEGnomAD gnomad;
    private IAEGnomAD gnomadExome;
    private BDIInSilico inSilico;
    private Map<String, Object> customAnnotations;

    /**
     * Transient, so Gson neither writes nor reads it. IAEPosition.linkVariants sets it after
     * reading.
     */
    private transient IAEPosition parent;

    public int getBegin() {
        return begin;
    }

    public void setBegin(int begin) {
        this.begin = begin;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public String getRefAllele() {
        return refAllele;
    }

    public void setRefAllele(String refAllele) {
        this.refAllele = refAllele;
    }

    public String getAltAllele() {
        return altAllele;
    }

    public void setAltAllele(String altAllele) {
        this.altAllele = altAllele;
    }

    /** The variant type name ("SNV", "insertion", "deletion", ...). */
    public String getVariantType() {
        return variantType;
    }

    public void setVariantType(String variantType) {
        this.variantType = variantType;
    }

    /** The dbSNP ids, when the annotation has any. */
    public Optional<List<String>> getDbsnp() {
        // An empty Optional only when there is no list; an empty list is still present.
        return Optional.ofNullable(dbsnp);
    }

    public void setDbsnp(List<String> dbsnp) {
        this.dbsnp = dbsnp;
    }

    /** The global minor allele frequency (fraction), null when not known. */
    public Double getGmaf() {
        return gmaf;
    }

    /** The PhyloP conservation score of the position (JSON "phylopScore"); null when not annotated. */
    public Double getPhylopScore() {
        return phylopScore;
    }

    public boolean hasGmaf() {
        return gmaf != null;
    }

    /** True when the global minor allele is this variant's alternate allele. */
    public boolean globalMinorAlleleMatchesAlt() {
        // Compared as exact text; a null global minor allele never matches.
        return globalMinorAllele != null && globalMinorAllele.equals(altAllele);
    }

    public IAEPosition getParent() {
        return parent;
    }

    public void setParent(IAEPosition parent) {
        this.parent = parent;
    }

    public boolean hasParent() {
        return parent != null;
    }

    /**
     * Reads supporting the alternate allele: the variant's own value, else the sample's depth of
     * this allele (allele depths list the reference first, then the alternate alleles in the
     * order of the position's variants). Null when neither is known.
     */
    public Integer getAlleleDepth() {
        // A depth stored on the variant wins over the sample's allele depths.
        if (alleleDepth != null) {
            return alleleDepth;
        }
        // -1 when there is no parent or sample, or when this object is not in the parent's variant
        // list.
        int index = altIndex();
        if (index >= 0) {
            // altIndex has already checked that the parent and its sample exist.
            List<Integer> depths = parent.getSample().getAlleleDepths();
            // Slot 0 is the reference. With variants [A, B] and depths [30, 12, 5], B has index 1
            // and depth 5. A list too short gives null.
            if (index + 1 < depths.size()) {
                return depths.get(index + 1);
            }
        }
        return null;
    }

    public void setAlleleDepth(Integer alleleDepth) {
        this.alleleDepth = alleleDepth;
    }

    public boolean hasAlleleDepth() {
        return getAlleleDepth() != null;
    }

    /**
     * The fraction of the reads showing the alternate allele: its depth over the sample's total
     * depth, else over the sum of the allele depths, else the sample's variant frequency when the
     * position has this variant only. Null when none of these is known.
     */
    public Double getReadFraction() {
        Integer depth = getAlleleDepth();
        IAESample sample = hasParent() ? parent.getSample() : null;
        if (depth != null && sample != null) {
            // Total depth is preferred; a zero total is passed over to avoid dividing by zero.
            // With depth 12 and total 40, the result is 0.3.
            if (sample.hasTotalDepth() && sample.getTotalDepth() > 0) {
                return depth / (double) sample.getTotalDepth();
            }
            // Fallback denominator, with null depths counted as 0. Depths [30, 12, 5] sum to 47,
            // so depth 12 gives about 0.255.
            int sum = 0;
            for (Integer d : sample.getAlleleDepths()) {
                sum += d == null ? 0 : d;
            }
            if (sum > 0) {
                return depth / (double) sum;
            }
        }
        // The sample's variant frequency covers the whole position. It stands for this allele only
        // when the position has one variant.
        if (sample != null && sample.getVariantFreq() != null && parent.getVariants().size() == 1) {
            return sample.getVariantFreq();
        }
        return null;
    }

    private int altIndex() {
        if (!hasParent() || !parent.hasSample()) {
            return -1;
        }
        List<IAEVariant> siblings = parent.getVariants();
        for (int i = 0; i < siblings.size(); i++) {
            // Matched by identity, so the index is this object's own slot in the parent's list.
            if (siblings.get(i) == this) {
                return i;
            }
        }
        return -1;
    }

    /** The regulatory regions; empty when there are none. */
    public List<IAERegulatoryRegion> getRegulatoryRegions() {
        // Unlike getTranscripts, the empty list here is not stored; additions to it are lost.
        return regulatoryRegions == null ? new ArrayList<>() : regulatoryRegions;
    }

    /** The ClinVar records; empty when there are none. */
    public List<IAEClinVar> getClinVar() {
        return clinVar == null ? new ArrayList<>() : clinVar;
    }

    public void setClinVar(List<IAEClinVar> clinVar) {
        this.clinVar = clinVar;
    }

    /** The COSMIC records; empty when there are none. */
    public List<IAECosmic> getCosmic() {
        return cosmic == null ? new ArrayList<>() : cosmic;
    }

    /** The transcripts; empty lists when there are none. */
    public IAETranscripts getTranscripts() {
        // Created and kept, so later calls return the same object and additions to its lists stay.
        if (transcripts == null) {
            transcripts = new IAETranscripts();
        }
        return transcripts;
    }

    /** The RefSeq transcripts followed by the Ensembl ones, in a new list. */
    public List<IAETranscript> getAllTranscripts() {
        // A new list each call; adding to it changes neither transcript list.
        List<IAETranscript> all = new ArrayList<>(getTranscripts().getRefSeq());
        all.addAll(getTranscripts().getEnsembl());
        return all;
    }

    /** Every consequence term of any transcript, once each, in order of first appearance. */
    public Set<String> getDistinctConsequences() {
        // Insertion order keeps RefSeq terms ahead of Ensembl ones.
        Set<String> result = new LinkedHashSet<>();
        for (IAETranscript t : getAllTranscripts()) {
            result.addAll(t.getConsequence());
        }
        return result;
    }

    /** 1000 Genomes frequencies; without data, an object without frequencies. */
    public IAEOneKg getOneKg() {
        // When absent, each call returns a new empty object; changes to it are not kept.
        return oneKg == null ? new IAEOneKg() : oneKg;
    }

    /** EVS frequencies; without data, an object without frequencies. */
    public IAEEvs getEvs() {
        return evs == null ? new IAEEvs() : evs;
    }

    /** ExAC frequencies; without data, an object without frequencies. */
    public IAEExAC getExac() {
        return exac == null ? new IAEExAC() : exac;
    }

    /** gnomAD genome frequencies and counts; without data, an object without frequencies. */
    public IAEGnomAD getGnomad() {
        // When absent, each call returns a new empty object whose frequency and count maps are
        // empty.
        return gnomad == null ? new IAEGnomAD() : gnomad;
    }

    /** gnomAD exome frequencies and counts; without data, an object without frequencies. */
    public IAEGnomAD getGnomadExome() {
        return gnomadExome == null ? new IAEGnomAD() : gnomadExome;
    }

    /** The in-silico predictions; without data, an object with empty lists. */
    public BDIInSilico getInSilico() {
        return inSilico == null ? new BDIInSilico() : inSilico;
    }

    /**
     * The value of a custom (user VCF) annotation field: a String, Double or Boolean, or a List
     * of those; null when the variant has none.
     */
    public Object getCustomAnnotation(String fieldId) {
        // Null both when the variant has no custom annotations and when it lacks this field.
        return customAnnotations == null ? null : customAnnotations.get(fieldId);
    }

    /**
     * Orders variant regions by chromosome, start and end, then by the variants' begin, end,
     * variant type and alternate allele (a missing type or allele first).
     */
    public static class ValuedRegionComparator implements Comparator<ValuedRegion<IAEVariant>> {

        /**
         * A null type or allele sorts before any text instead of throwing.
         */
        private static final Comparator<String> NULLS_FIRST = Comparator.nullsFirst(Comparator.naturalOrder());

        @Override
        public int compare(ValuedRegion<IAEVariant> r1, ValuedRegion<IAEVariant> r2) {
            // The region's chromosome is compared as an int.
            int c = Integer.compare(r1.getRegion().chromosome(), r2.getRegion().chromosome());
            if (c == 0) {
                // Region start and end are compared as doubles.
                c = Double.compare(r1.getRegion().start(), r2.getRegion().start());
            }
            if (c == 0) {
                c = Double.compare(r1.getRegion().end(), r2.getRegion().end());
            }
            // The variants' own fields only break ties between identical regions.
            if (c != 0) {
                return c;
            }
            IAEVariant v1 = r1.getValue();
            IAEVariant v2 = r2.getValue();
            c = Integer.compare(v1.getBegin(), v2.getBegin());
            if (c == 0) {
                c = Integer.compare(v1.getEnd(), v2.getEnd());
            }
            if (c == 0) {
                c = NULLS_FIRST.compare(v1.getVariantType(), v2.getVariantType());
            }
            if (c == 0) {
                c = NULLS_FIRST.compare(v1.getAltAllele(), v2.getAltAllele());
            }
            return c;
        }
    }
}
