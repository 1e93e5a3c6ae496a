package bd.nexus.view.cn.drilldown.variantdetails.acmg;

import bd.dnacomputation.score.DGVSimilarity;
import bd.domainentities.newregions.RegionFile;
import bd.nexus.RegionManager;
import bd.nexus.acmg.autofill.AbstractAutoFillInputDataManager;
import bd.nexus.acmg.autofill.HiBenignOverlap;
import bd.nexus.acmg.autofill.HiGeneOverlap;
import bd.nexus.acmg.autofill.SimpleOverlap;
import bd.nexus.acmg.autofill.TsBenignOverlap;
import bd.nexus.hpo.sap.SapProvider;
import bd.uiutil.JavaFxThreadUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.nexus.data.AnnotatedRegions;
import legacy.bd.util.CompletionException;

/**
 * An {@link UiInputDataManager} is responsible for fetching the relevant data for ACMG guideline auto-fill
 * calculations.
 */
public class UiInputDataManager extends AbstractAutoFillInputDataManager {

    /**
     * Only region files whose names appear in RELEVANT_COLUMNS are kept. A file that is missing
     * here surfaces later as a CompletionException when a calculation asks for it.
     */
    private final Map<String, RegionFile> regionFilesByName;

    private final RegionManager regionManager;

    public UiInputDataManager(
        final int callValue,
        final ChromosomeRegion region,
        final OrganismInfo organism,
        final List<RegionFile> regionFiles,
        final SapProvider samplePhenotypes
    ) {
        super(callValue, region, organism, samplePhenotypes);
        // The map is built once, at construction. Region files added to the list afterwards are
        // not seen by any calculation.
        this.regionFilesByName = createRegionFilesByName(regionFiles);
        this.regionManager = RegionManager.getInstance();
    }

    private Map<String, RegionFile> createRegionFilesByName(final List<RegionFile> regionFiles) {
        // The map is sized for RELEVANT_COLUMNS because no other names are ever stored. If two
        // files share a name, the later one in the list replaces the earlier one.
        final Map<String, RegionFile> regionFilesByName = new HashMap<>(RELEVANT_COLUMNS.size());
        for (final RegionFile regionFile : regionFiles) {
            final String regionFileName = regionFile.name();
            if (RELEVANT_COLUMNS.contains(regionFileName)) {
                regionFilesByName.put(regionFileName, regionFile);
            }
        }

        return regionFilesByName;
    }

    /**
     * Helper method to get the {@link RegionFile} for the given {@code regionFileName} from this object's internal map
     * of {@link RegionFile}s with the given name as the key.
     * If {@link RELEVANT_COLUMNS} does not contain the given {@code regionFileName}, then throws an
     * {@link IllegalArgumentException}.
     * If {@link RELEVANT_COLUMNS} does contain the given {@code regionFileName} but this object's internal map of
     * {@link RegionFile}s does not contain the given {@code regionFileName}, then throws a {@link CompletionException}.
     * @param regionFileName the name of the {@link RegionFile} to get
     * @return the {@link RegionFile} for the given {@code regionFileName}
     * @throws IllegalArgumentException if {@link RELEVANT_COLUMNS} does not contain the given {@code regionFileName}
     * @throws CompletionException if this object's internal map of {@link RegionFile}s does not contain the given
     *      {@code regionFileName}, but {@link RELEVANT_COLUMNS} contains it
     */
    private RegionFile getRegionFileOrThrow(final String regionFileName) {
        final RegionFile regionFile = regionFilesByName.get(regionFileName); // will be null if file not present
        // A missing entry means one of two things. The name is relevant but no file was supplied,
        // which is a data problem reported as a CompletionException. Or the name is not relevant
        // at all, which is a caller bug reported as an IllegalArgumentException.
        if (regionFile == null) {
            if (RELEVANT_COLUMNS.contains(regionFileName)) {
                final String msg = "Region data (" + regionFileName + ") is not available for ACMG auto-fill " +
                    "calculations";
                throw new CompletionException(msg);
            } else {
                final String msg = "Column name (" + regionFileName + ") is not in RELEVANT_COLUMNS";
                throw new IllegalArgumentException(msg);
            }
        }

        return regionFile;
    }

    /**
     * Helper method to load the regions from the {@link RegionFile} corresponding to {@code regionsName} using
     * {@link #getRegionFileOrThrow(String)}.
     * @param regionsName the name of the {@link RegionFile} to load
     * @return the loaded regions
     * @throws IllegalArgumentException if {@link RELEVANT_COLUMNS} does not contain the given {@code regionFileName}
     * @throws CompletionException if this object's internal map of {@link RegionFile}s does not contain the given
     *     {@code regionFileName}, but {@link RELEVANT_COLUMNS} contains it
     */
    private ValuedGenome<RegionManager.RegionValue> loadRegionFile(final String regionsName) {
        final RegionFile regFile = getRegionFileOrThrow(regionsName);
        // The region file is loaded synchronously, so this call blocks the calling thread until
        // the regions are available.
        return regionManager.getRegionSynchronous(organism, regFile);
    }

    /**
     * Helper method to fetch the {@link RegionManager.RegionValue}s from the {@link RegionFile} corresponding to the
     * given {@code regionsName} that overlap with {@link #region} on {@link #region}'s chromosome.
     * @param regionsName the name of the {@link RegionFile} to load
     * @return the overlapping {@link RegionManager.RegionValue}s
     * @throws IllegalArgumentException if {@link RELEVANT_COLUMNS} does not contain the given {@code regionFileName}
     * @throws CompletionException if this object's internal map of {@link RegionFile}s does not contain the given
     *     {@code regionFileName}, but {@link RELEVANT_COLUMNS} contains it
     */
    private ValuedRegionList<RegionManager.RegionValue> fetchRegionsOverlappingEvent(final String regionsName) {
        final ValuedGenome<RegionManager.RegionValue> loadedRegions = loadRegionFile(regionsName);
        // Only regions on the event's chromosome that overlap the span from region.start() to
        // region.end() are kept. Every other chromosome is ignored.
        return loadedRegions.get(region.chromosome()).getOverlapping(region.start(), region.end());
    }

    /**
     * Helper method to fetch the {@link RegionManager.RegionValue}s from the {@link RegionFile} corresponding to the
     * given {@code regionsName} that are on {@link #region}'s chromosome.
     * @param regionsName the name of the {@link RegionFile} to load
     * @return the {@link RegionManager.RegionValue}s on {@link #region}'s chromosome
     * @throws IllegalArgumentException if {@link RELEVANT_COLUMNS} does not contain the given {@code regionFileName}
     * @throws CompletionException if this object's internal map of {@link RegionFile}s does not contain the given
     *     {@code regionFileName}, but {@link RELEVANT_COLUMNS} contains it
     */
    private ValuedRegionList<RegionManager.RegionValue> fetchRegionsOnEventChromosome(final String regionsName) {
        final ValuedGenome<RegionManager.RegionValue> loadedRegions = loadRegionFile(regionsName);
        // The whole chromosome list is returned unfiltered. Each calculator decides for itself
        // what counts as overlapping the event.
        return loadedRegions.get(region.chromosome());
    }

    /**
     * {@inheritDoc}
     * <p>
     * This method will throw a {@link CompletionException} if any region files needed for the calculation
     * ("RefSeq Exons") are not available.
     * This method will throw a {@link IllegalArgumentException} is the given columnName is not in the list of relevant
     * columns {@link RELEVANT_COLUMNS}.
     * @return {@inheritDoc}
     * @throws CompletionException if any region files needed for the calculation are not available
     * @throws IllegalArgumentException if RELEVANT_COLUMNS does not contain the given columnName
     */
    @Override
    protected Boolean calculateIsOverlappingRefSeqExon() {
        final ValuedRegionList<RegionManager.RegionValue> exons = fetchRegionsOverlappingEvent("RefSeq Exons");

        // Any single exon touching the event is enough. An empty overlap list means there is no
        // exon overlap.
        return !exons.isEmpty();
    }

    /**
     * {@inheritDoc}
     * <p>
     * This method will throw a {@link CompletionException} if any region files needed for the calculation
     * ("ClinGen Dosage Sensitive Map Triplosensitivity Benign Genes",
     * "ClinGen Dosage Sensitive Map Triplosensitivity Benign Regions",
     * "RefSeq Genes",
     * "RefSeq Coding Genes") are not available.
     * This method will throw a {@link IllegalArgumentException} is the given columnName is not in the list of relevant
     * columns {@link RELEVANT_COLUMNS}.
     * @return {@inheritDoc}
     * @throws CompletionException if any region files needed for the calculation are not available
     * @throws IllegalArgumentException if RELEVANT_COLUMNS does not contain the given columnName
     */
    @Override
    protected TsBenignOverlap calculateTsBenignOverlap() {
        // All four files are fetched before the calculator runs. If any one is unavailable, the
        // method throws and no partial result is produced.
        final ValuedRegionList<RegionManager.RegionValue> benignGenesChrVrl = fetchRegionsOnEventChromosome(
            "ClinGen Dosage Sensitive Map Triplosensitivity Benign Genes"
        );

        final ValuedRegionList<RegionManager.RegionValue> benignRegionsChrVrl = fetchRegionsOnEventChromosome(
            "ClinGen Dosage Sensitive Map Triplosensitivity Benign Regions"
        );

        final ValuedRegionList<RegionManager.RegionValue> refSeqGenesChrVrl = fetchRegionsOnEventChromosome(
            "RefSeq Genes"
        );

        final ValuedRegionList<RegionManager.RegionValue> refSeqCodingChrVrl = fetchRegionsOnEventChromosome(
            "RefSeq Coding Genes"
        );

        return tsBenignOverlapCalculator.calculate(
            benignGenesChrVrl, benignRegionsChrVrl, refSeqGenesChrVrl, refSeqCodingChrVrl
        );
    }

    /**
     * {@inheritDoc}
     * <p>
     * This method will throw a {@link CompletionException} if any region files needed for the calculation
     * ("ClinGen Dosage Sensitive Map Haploinsufficiency Canonical Transcript",
     * "ClinGen Dosage Sensitive Map Haploinsufficiency Gene Components") are not available.
     *
     * @return {@inheritDoc}
     * @throws CompletionException if any region files needed for the calculation are not available
     */
    @Override
    protected Set<HiGeneOverlap> calculateHiGeneOverlap() {
        // Both HI files must be present. A failure on the second file discards the first fetch.
        final ValuedRegionList<RegionManager.RegionValue> hiGenesChrVrl = fetchRegionsOnEventChromosome(
            "ClinGen Dosage Sensitive Map Haploinsufficiency Canonical Transcript"
        );

        final ValuedRegionList<RegionManager.RegionValue> hiGeneComponentsChrVrl = fetchRegionsOnEventChromosome(
            "ClinGen Dosage Sensitive Map Haploinsufficiency Gene Components"
        );

        return hiGeneOverlapCalculator.calculate(hiGenesChrVrl, hiGeneComponentsChrVrl);
    }

    /**
     * {@inheritDoc}
     * <p>
     * This method will throw a {@link CompletionException} if any region files needed for the calculation
     * ("ClinGen Dosage Sensitive Map Haploinsufficiency Benign Genes",
     * "ClinGen Dosage Sensitive Map Haploinsufficiency Benign Regions") are not available.
     *
     * @return {@inheritDoc}
     * @throws CompletionException if any region files needed for the calculation are not available
     */
    @Override
    protected HiBenignOverlap calculateHiBenignOverlap() {
        // Both benign files must be present, or a CompletionException is raised before any
        // calculation starts.
        final ValuedRegionList<RegionManager.RegionValue> hiBenignGenesChrVrl = fetchRegionsOnEventChromosome(
            "ClinGen Dosage Sensitive Map Haploinsufficiency Benign Genes"
        );

        final ValuedRegionList<RegionManager.RegionValue> hiBenignRegionsChrVrl = fetchRegionsOnEventChromosome(
            "ClinGen Dosage Sensitive Map Haploinsufficiency Benign Regions"
        );

        return hiBenignOverlapCalculator.calculate(hiBenignGenesChrVrl, hiBenignRegionsChrVrl);
    }

    /**
     * {@inheritDoc}
     * <p>
     * This method will throw a {@link CompletionException} if any region files needed for the calculation
     * ("ClinGen Dosage Sensitive Map Haploinsufficiency Pathogenic Regions") are not available.
     *
     * @return {@inheritDoc}
     * @throws CompletionException if any region files needed for the calculation are not available
     */
    @Override
    protected SimpleOverlap calculateHiRegionsOverlap() {
        // The HI pathogenic-region, TS pathogenic-gene and TS pathogenic-region checks differ only
        // in which file they read, so all three share calculateOverlap.
        return calculateOverlap("ClinGen Dosage Sensitive Map Haploinsufficiency Pathogenic Regions");
    }

    /**
     * {@inheritDoc}
     * <p>
     * This method will throw a {@link CompletionException} if any region files needed for the calculation
     * ("ClinGen Dosage Sensitive Map Triplosensitivity Pathogenic Genes") are not available.
     *
     * @return {@inheritDoc}
     * @throws CompletionException if any region files needed for the calculation are not available
     */
    @Override
    protected SimpleOverlap calculateTsGenesOverlap() {
        return calculateOverlap("ClinGen Dosage Sensitive Map Triplosensitivity Pathogenic Genes");
    }

    /**
     * {@inheritDoc}
     * <p>
     * This method will throw a {@link CompletionException} if any region files needed for the calculation
     * ("ClinGen Dosage Sensitive Map Triplosensitivity Pathogenic Regions") are not available.
     *
     * @return {@inheritDoc}
     * @throws CompletionException if any region files needed for the calculation are not available
     */
    @Override
    protected SimpleOverlap calculateTsRegionsOverlap() {
        return calculateOverlap("ClinGen Dosage Sensitive Map Triplosensitivity Pathogenic Regions");
    }

    /**
     * Calculates the actual properties for {@link #calculateHiRegionsOverlap()} and
     * {@link #calculateTsGenesOverlap()} and {@link #calculateTsRegionsOverlap()}.
     * @param regionsName the name of the {@link RegionFile} to load
     * @return the calculated properties
     */
    private SimpleOverlap calculateOverlap(final String regionsName) {
        // The whole chromosome is passed, not just the overlapping regions.
        // simpleOverlapCalculator works out the overlap against the event.
        final ValuedRegionList<RegionManager.RegionValue> columnSectionsChrVrl = fetchRegionsOnEventChromosome(
            regionsName
        );

        return simpleOverlapCalculator.calculate(columnSectionsChrVrl);
    }

    /**
     * {@inheritDoc}
     * <p>
     * This method will throw a {@link CompletionException} if any region files needed for the calculation
     * ("RefSeq Coding Genes") are not available.
     *
     * @return {@inheritDoc}
     * @throws CompletionException if any region files needed for the calculation are not available
     */
    @Override
    protected int calculateRefSeqCodingGenesOverlapCount() {
        // This counts the coding-gene regions that overlap the event. For example, an event
        // spanning three coding genes yields 3, and an event in a gene desert yields 0.
        return fetchRegionsOverlappingEvent("RefSeq Coding Genes").size();
    }

    /**
     * {@inheritDoc}
     * <p>
     * This method will throw a {@link CompletionException} if any region files needed for the calculation
     * ("RefSeq Coding Genes") are not available.
     *
     * @return {@inheritDoc}
     * @throws CompletionException if any region files needed for the calculation are not available
     * @throws IllegalArgumentException if RELEVANT_COLUMNS does not contain the given columnName
     */
    @Override
    protected Boolean calculateRefSeqCodingBreakpoints() {
        // Coding genes, all RefSeq genes and OMIM morbid phenotypes share the same breakpoint test
        // and differ only in the file they read.
        return isBreakpointInColumn("RefSeq Coding Genes");

    }

    /**
     * {@inheritDoc}
     * <p>
     * This method will throw a {@link CompletionException} if any region files needed for the calculation
     * ("RefSeq Genes") are not available.
     *
     * @return {@inheritDoc}
     * @throws CompletionException if any region files needed for the calculation are not available
     * @throws IllegalArgumentException if RELEVANT_COLUMNS does not contain the given columnName
     */
    @Override
    protected Boolean calculateRefSeqBreakpoints() {
        return isBreakpointInColumn("RefSeq Genes");
    }

    /**
     * {@inheritDoc}
     * <p>
     * This method will throw a {@link CompletionException} if any region files needed for the calculation
     * ("OMIM Morbid Phenotypes") are not available.
     *
     * @return {@inheritDoc}
     * @throws CompletionException if any region files needed for the calculation are not available
     * @throws IllegalArgumentException if RELEVANT_COLUMNS does not contain the given columnName
     */
    @Override
    protected Boolean calculateOmimMorbidPhenotypeBreakpoints() {
        return isBreakpointInColumn("OMIM Morbid Phenotypes");
    }

    /**
     * Calculates the actual properties for {@link #calculateRefSeqCodingBreakpoints()} and
     * {@link #calculateRefSeqBreakpoints()} and {@link #calculateOmimMorbidPhenotypeBreakpoints()}.
     * @param regionsName the name of the {@link RegionFile} to load
     * @return the calculated properties
     */
    private boolean isBreakpointInColumn(final String regionsName) {
        // A wildcard value type is enough here because the breakpoint test does not read region
        // values.
        final ValuedRegionList<?> sectionsChrVrl = fetchRegionsOnEventChromosome(regionsName);

        return breakpointCalculator.isBreakpointInColumn(sectionsChrVrl);
    }

    /**
     * {@inheritDoc}
     * Returns false if there are no partial haploinsufficiency gene overlaps; otherwise the specificity of the
     * phenotype match for those overlaps is evaluated on the Swing event dispatch thread.
     *
     * @return {@inheritDoc}
     */
    @Override
    protected Boolean calculateHiGeneSapScoreSpecific() {
        // If there are no partial HI gene overlaps, the method returns false without touching the
        // Swing thread.
        final Set<HiGeneOverlap> hiGeneOverlaps = getHiGenePartialOverlaps();

        // The && short-circuits, so the Swing EDT hop and the SAP calculation run only when there
        // is at least one overlap.
        return !hiGeneOverlaps.isEmpty() &&
            JavaFxThreadUtil.getOnSwingEdt(() -> sapScoreSpecificCalculator.calculate(hiGeneOverlaps));
    }

    /**
     * {@inheritDoc}
     * <p>
     * The DGV CNVs are fetched on the Swing event dispatch thread.
     *
     * @return {@inheritDoc}
     */
    @Override
    protected double calculateDgv() {
        // DGV CNVs are fetched on the Swing EDT rather than the calling thread. The caller blocks
        // until that fetch returns.
        final ValuedGenome<AnnotatedRegions.RegionData> dgvCnvs = JavaFxThreadUtil.getOnSwingEdt(
            () -> RegionManager.getInstance().getCNVs(organism).valuedGenome()
        );
        // A new DGVSimilarity is created on every call, so no scoring state carries over between
        // events.
        final DGVSimilarity dgvCnvCalculator = new DGVSimilarity();

        // Only the maximum adjusted overlap is used from the score. The call value is passed so
        // that the scoring can use the event's direction.
        return dgvCnvCalculator.score(dgvCnvs, region, callValue).maxAdjustedOverlap();
    }
}
