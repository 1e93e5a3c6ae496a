/*
 * Holds one structural variant call as read from a VCF: its type, signed length, optional quality,
 * allele fraction, filters, genotype, its junctions and a vendor part. All fields are final and
 * set once by the constructor. The vendor part is reached through SvVendorInfo.accept with an
 * SvInfoVisitor, such as SvEffectiveRegionVisitor, which also reads this event's fusions.
 */
package bd.nexus.io.sv;

import htsjdk.variant.variantcontext.GenotypeType;
import htsjdk.variant.variantcontext.StructuralVariantType;

import java.util.List;
import java.util.UUID;

/**
 * One structural variant call of a sample: its junctions (fusions), VCF-level fields and the
 * vendor-specific part.
 */
public class SvEvent {
    private final UUID uid;
    private final StructuralVariantType svType;
    private final int svLen;
    /**
     * Boxed so that a call without a quality can hold null; hasQuality tells the two cases apart.
     */
    private final Double quality;
    private final double vaf;
    private final String filters;
    private final GenotypeType genotypeType;
    private final SvGenotypeInfo svGenotypeInfo;
    /**
     * Each fusion may have one or two break ends; SvEffectiveRegionVisitor collects the distinct
     * ones to build the event's regions.
     */
    private final List<SvFusion> svFusions;
    private final SvVendorInfo vendorSvInfo;

    public SvEvent(UUID uid, StructuralVariantType svType, int svLen, Double quality, double vaf, String filters,
                   GenotypeType genotypeType, SvGenotypeInfo svGenotypeInfo, List<SvFusion> svFusions,
                   SvVendorInfo vendorSvInfo) {
        this.uid = uid;
        this.svType = svType;
        this.svLen = svLen;
        this.quality = quality;
        this.vaf = vaf;
        this.filters = filters;
        this.genotypeType = genotypeType;
        this.svGenotypeInfo = svGenotypeInfo;
        this.svFusions = svFusions;
        this.vendorSvInfo = vendorSvInfo;
    }

    public UUID getUid() {
        return uid;
    }

    public StructuralVariantType getSvType() {
        return svType;
    }

    /**
     * Signed as in VCF SVLEN: negative for deletions.
     */
    public int getSvLen() {
        return svLen;
    }

    public boolean hasQuality() {
        return quality != null;
    }

    /**
     * Unboxes the field, so calling this when hasQuality is false throws NullPointerException;
     * check hasQuality first.
     */
    public double getQuality() {
        return quality;
    }

    public double getVaf() {
        return vaf;
    }

    /**
     * The VCF FILTER field as written, e.g. "PASS" or "lowQual;lowMol".
     */
    public String getFilters() {
        return filters;
    }

    public GenotypeType getGenotypeType() {
        return genotypeType;
    }

    /**
     * Null when the call has no genotype.
     */
    public SvGenotypeInfo getSvGenotypeInfo() {
        return svGenotypeInfo;
    }

    public List<SvFusion> getSvFusions() {
        return svFusions;
    }

    public SvVendorInfo getVendorSvInfo() {
        return vendorSvInfo;
    }
}
