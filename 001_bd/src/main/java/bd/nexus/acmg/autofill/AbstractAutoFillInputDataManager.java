package bd.nexus.acmg.autofill;

import bd.nexus.hpo.sap.SapProvider;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.OrganismInfo;

/**
 * The facts about a copy-number event that the ACMG auto-fill needs. Subclasses fetch the region
 * data (the files named in {@link #RELEVANT_COLUMNS}) and compute each fact with the calculators
 * given here; each fact is computed at most once, when first asked for.
 */
public abstract class AbstractAutoFillInputDataManager {

    /** The region files the calculations read. */
    protected static final Set<String> RELEVANT_COLUMNS = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
        "RefSeq Exons",
        "RefSeq Genes",
        "RefSeq Coding Genes",
        "OMIM Morbid Phenotypes",
        "ClinGen Dosage Sensitive Map Haploinsufficiency Canonical Transcript",
        "ClinGen Dosage Sensitive Map Haploinsufficiency Gene Components",
        "ClinGen Dosage Sensitive Map Haploinsufficiency Pathogenic Regions",
        "ClinGen Dosage Sensitive Map Haploinsufficiency Benign Genes",
        "ClinGen Dosage Sensitive Map Haploinsufficiency Benign Regions",
        "ClinGen Dosage Sensitive Map Triplosensitivity Pathogenic Genes",
        "ClinGen Dosage Sensitive Map Triplosensitivity Pathogenic Regions",
        "ClinGen Dosage Sensitive Map Triplosensitivity Benign Genes",
        "ClinGen Dosage Sensitive Map Triplosensitivity Benign Regions"
    )));

    /** The event's call value (below 0 for a loss). */
    protected final int callValue;
    protected final ChromosomeRegion region;
    protected final OrganismInfo organism;
    protected final SapProvider samplePhenotypes;

    protected final SimpleOverlapCalculator simpleOverlapCalculator;
    protected final TsBenignOverlapCalculator tsBenignOverlapCalculator;
    protected final HiGeneOverlapCalculator hiGeneOverlapCalculator;
    protected final HiBenignOverlapCalculator hiBenignOverlapCalculator;
    protected final BreakpointCalculator breakpointCalculator;
    protected final SapScoreSpecificCalculator sapScoreSpecificCalculator;

    /**
     * These fields are initialised before this constructor's body and before any subclass field.
     * Each calculate* runs only on the first call of its getter. A getter called during
     * construction would therefore run its calculation on a half-built subclass.
     */
    private final Lazy<Boolean> overlappingRefSeqExon = new Lazy<>(this::calculateIsOverlappingRefSeqExon);
    private final Lazy<TsBenignOverlap> tsBenignOverlap = new Lazy<>(this::calculateTsBenignOverlap);
    private final Lazy<Set<HiGeneOverlap>> hiGeneOverlaps = new Lazy<>(this::calculateHiGeneOverlap);
    private final Lazy<HiBenignOverlap> hiBenignOverlap = new Lazy<>(this::calculateHiBenignOverlap);
    private final Lazy<SimpleOverlap> hiRegionsOverlap = new Lazy<>(this::calculateHiRegionsOverlap);
    private final Lazy<SimpleOverlap> tsGenesOverlap = new Lazy<>(this::calculateTsGenesOverlap);
    private final Lazy<SimpleOverlap> tsRegionsOverlap = new Lazy<>(this::calculateTsRegionsOverlap);
    /**
     * The int and double results are boxed into the cache.
     */
    private final Lazy<Integer> refSeqCodingGenesOverlapCount = new Lazy<>(this::calculateRefSeqCodingGenesOverlapCount);
    private final Lazy<Boolean> refSeqCodingBreakpoints = new Lazy<>(this::calculateRefSeqCodingBreakpoints);
    private final Lazy<Boolean> refSeqBreakpoints = new Lazy<>(this::calculateRefSeqBreakpoints);
    private final Lazy<Boolean> omimMorbidPhenotypeBreakpoints = new Lazy<>(this::calculateOmimMorbidPhenotypeBreakpoints);
    private final Lazy<Boolean> hiGeneSapScoreSpecific = new Lazy<>(this::calculateHiGeneSapScoreSpecific);
    private final Lazy<Double> dgv = new Lazy<>(this::calculateDgv);

    protected AbstractAutoFillInputDataManager(int callValue, ChromosomeRegion region, OrganismInfo organism,
                                               SapProvider samplePhenotypes) {
        // Stored as given; as in ScoringConfig, only its sign marks a loss.
        this.callValue = callValue;
        this.region = region;
        this.organism = organism;
        this.samplePhenotypes = samplePhenotypes;
        // Every calculator except the phenotype one works from the same region. All are built once
        // per manager.
        this.simpleOverlapCalculator = new SimpleOverlapCalculator(region);
        this.tsBenignOverlapCalculator = new TsBenignOverlapCalculator(region);
        this.hiGeneOverlapCalculator = new HiGeneOverlapCalculator(region);
        this.hiBenignOverlapCalculator = new HiBenignOverlapCalculator(region);
        this.breakpointCalculator = new BreakpointCalculator(region);
        this.sapScoreSpecificCalculator = new SapScoreSpecificCalculator(samplePhenotypes);
    }

    /**
     * Caches one value per fact. The done flag, not a null check, marks completion, so a null
     * result is cached as well. The boolean, int and double getters unbox the value and throw on
     * such a null. When the supplier throws, done stays false and the next get tries again.
     */
    private static final class Lazy<T> {
        private final Supplier<T> supplier;
        private boolean done;
        private T value;

        Lazy(Supplier<T> supplier) {
            this.supplier = supplier;
        }

        /**
         * Each Lazy locks on itself. Concurrent first calls therefore compute a fact once, while
         * different facts can be computed at the same time. A calculate* may call the getters of
         * other facts.
         */
        synchronized T get() {
            if (!done) {
                value = supplier.get();
                done = true;
            }
            return value;
        }
    }

    /** The event overlaps an exon (it contains protein-coding or other functional elements). */
    protected abstract Boolean calculateIsOverlappingRefSeqExon();

    /** The relation of the event to established benign copy-number gains. */
    protected abstract TsBenignOverlap calculateTsBenignOverlap();

    /** How the event overlaps each established HI gene it touches. */
    protected abstract Set<HiGeneOverlap> calculateHiGeneOverlap();

    /** The relation of the event to established benign (HI) genes and regions. */
    protected abstract HiBenignOverlap calculateHiBenignOverlap();

    /** The established HI regions the event overlaps. */
    protected abstract SimpleOverlap calculateHiRegionsOverlap();

    /** The established TS genes the event overlaps. */
    protected abstract SimpleOverlap calculateTsGenesOverlap();

    /** The established TS regions the event overlaps. */
    protected abstract SimpleOverlap calculateTsRegionsOverlap();

    /** The number of protein-coding RefSeq genes the event overlaps. */
    protected abstract int calculateRefSeqCodingGenesOverlapCount();

    /** A breakpoint falls in a protein-coding RefSeq gene. */
    protected abstract Boolean calculateRefSeqCodingBreakpoints();

    /** A breakpoint falls in a RefSeq gene. */
    protected abstract Boolean calculateRefSeqBreakpoints();

    /** A breakpoint falls in an OMIM morbid gene. */
    protected abstract Boolean calculateOmimMorbidPhenotypeBreakpoints();

    /** The sample's phenotypes are specific for loss of function of an HI gene a breakpoint falls in. */
    protected abstract Boolean calculateHiGeneSapScoreSpecific();

    /** The largest overlap of the event with a population copy-number variant (DGV), 0 to 1. */
    protected abstract double calculateDgv();

    /**
     * Unboxes the cached Boolean; a null from the calculation throws here.
     */
    public boolean isOverlappingRefSeqExon() {
        return overlappingRefSeqExon.get();
    }

    public TsBenignOverlap getTsBenignOverlap() {
        return tsBenignOverlap.get();
    }

    public Set<HiGeneOverlap> getHiGeneOverlaps() {
        return hiGeneOverlaps.get();
    }

    /** The HI gene overlaps with exactly one breakpoint inside the gene. */
    public Set<HiGeneOverlap> getHiGenePartialOverlaps() {
        // Filters on every call into a new set that keeps the order of getHiGeneOverlaps. Changing
        // the result does not touch the cached set.
        return getHiGeneOverlaps().stream().filter(HiGeneOverlap::isPartial)
            .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    public HiBenignOverlap getHiBenignOverlap() {
        return hiBenignOverlap.get();
    }

    public SimpleOverlap getHiRegionsOverlap() {
        return hiRegionsOverlap.get();
    }

    public SimpleOverlap getTsGenesOverlap() {
        return tsGenesOverlap.get();
    }

    public SimpleOverlap getTsRegionsOverlap() {
        return tsRegionsOverlap.get();
    }

    public int getRefSeqCodingGenesOverlapCount() {
        return refSeqCodingGenesOverlapCount.get();
    }

    public boolean isRefSeqCodingBreakpoint() {
        return refSeqCodingBreakpoints.get();
    }

    public boolean isRefSeqBreakpoint() {
        return refSeqBreakpoints.get();
    }

    public boolean isOmimMorbidPhenotypeBreakpoint() {
        return omimMorbidPhenotypeBreakpoints.get();
    }

    public boolean isHiGeneSapScoreSpecific() {
        return hiGeneSapScoreSpecific.get();
    }

    public double getDgv() {
        // Unboxes the cached value, 0 to 1; the calculation runs on the first call only.
        return dgv.get();
    }
}
