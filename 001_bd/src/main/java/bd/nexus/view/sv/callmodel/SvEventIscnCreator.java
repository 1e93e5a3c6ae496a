package bd.nexus.view.sv.callmodel;

import bd.nexus.io.bionano.BngType;
import bd.nexus.io.bionano.sv.BnSvInfo;
import bd.nexus.io.sv.SvBreakEnd;
import bd.nexus.io.sv.SvFusion;
import bd.nexus.io.sv.SvInfoVisitor;

import htsjdk.variant.variantcontext.GenotypeType;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Optional;
import java.util.logging.Logger;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;

import lombok.Value;

/**
 * Singleton class to generate ISCN
 * (International System for Cytogenomic Nomenclature) strings for SV events.
 */
class SvEventIscnCreator {

    // When applying sanity checks of presumed invariants, prefer to log warnings
    // (so that they are not disruptive to the user-experience) and substituting
    // this placeholder string as the ISCN.
    private static final String ISCN_UNAVAILABLE_PLACEHOLDER = "ISCN_UNAVAILABLE";

    // Singleton instance of this class.
    private static SvEventIscnCreator instance = null;

    private final Logger logger = Logger.getLogger(getClass().getPackage().getName());

    // Map of functors for producing ISCN strings, keyed by BngType.
    private final EnumMap<BngType,IscnCreator> iscnCreatorsByBngType = createIscnCreatorsByBngType();


    /**
     * Creates and/or returns singleton of this class.
     *
     * @return singleton of this class
     */
    static SvEventIscnCreator getInstance() {

        // Lazy creation is not synchronized, so two threads calling this at the same time can each
        // build an instance; this is harmless only because an instance keeps no state beyond its
        // fixed creator map.
        if (instance == null) {
            instance = new SvEventIscnCreator();
        }

        return instance;

    }


    /**
     * Creates an ISCN string for the specified SV event.
     *
     * @param svEventDetails structural-variant event details
     *
     * @return ISCN string for specified SV event.
     */
    String createIscn(SvEventDetails svEventDetails) {

        VendorInfoIscnCreator iscnCreator = new VendorInfoIscnCreator(svEventDetails);
        String iscn;
        try {
            // The visitor dispatches on the vendor type of the event's info. Every validation
            // failure in the per-type creators surfaces here as an IscnUnavailableException, so
            // the caller always gets a string and never an exception of that type.
            iscn = svEventDetails.acceptVendorInfoVisitor(iscnCreator);
        } catch (IscnUnavailableException e) {
            // Only IscnUnavailableException is caught; a NullPointerException or an index error
            // from a creator still propagates to the caller.
            iscn = ISCN_UNAVAILABLE_PLACEHOLDER;
            logger.warning("ISCN unavailable: " + e.getMessage());
        }

        return iscn;

    }


    /**
     * SV info visitor that identifies the vendor of the SV and dispatches
     * the SV event data to an appropriate ISCN creator for that vendor.
     */
    private class VendorInfoIscnCreator implements SvInfoVisitor<String> {

        // SV event information for which to create an ISCN.
        private final SvEventDetails svEventDetails;

        @Override
        public String visit(BnSvInfo bnSvInfo) {

            // Extract the Bionano SV type.
            BngType bngType = bnSvInfo.getBngType();

            // If the Bionano SV type is supported, invoke the methods to
            // construct the corresponding ISCN string.
            if (iscnCreatorsByBngType.containsKey(bngType)) {
                // A BngType with no entry in the map falls through to the exception below, so
                // adding a new type needs both an enum value and a put in
                // createIscnCreatorsByBngType.
                return iscnCreatorsByBngType.get(bngType).createIscn(svEventDetails);
            }

            // The Bionano SV type is unsupported.
            throw new IscnUnavailableException("unsupported BngType (" + bngType.name() + ')');

        }

        /**
         * Constructor for use by outer-class code.
         *
         * @param svEventDetails SV data to visit
         */
        public VendorInfoIscnCreator(SvEventDetails svEventDetails) {
            this.svEventDetails = svEventDetails;
        }

    }


    /**
     * Utility class to signal that an ISCN string is unavailable.
     *
     */
    private static class IscnUnavailableException extends RuntimeException {

        /**
         * Package-private constructor.
         *
         * @param message description of why ISCN string is unavailable
         */
        IscnUnavailableException(final String message) {
            super(message);
        }

    }


    /**
     * Creates and populates a map of lambda functions for creating ISCN
     * strings, specific to Bionano SV types.
     *
     * @return map of BngType to lambda functions that create corresponding ISCN
     */
    private EnumMap<BngType,IscnCreator> createIscnCreatorsByBngType() {

        // EnumMap keeps the entries in enum declaration order and rejects null keys, so a null
        // BngType from the SV info would fail in containsKey before any creator runs.
        EnumMap<BngType,IscnCreator> creators = new EnumMap<>(BngType.class);

        // UNDEFINED is mapped to a creator that returns the placeholder, so it yields the
        // placeholder string without logging a warning.
        creators.put(BngType.UNDEFINED,                 this::createUndefinedEventIscn);
        creators.put(BngType.INTRACHR_FUSION,           this::createIntrachrFusionIscn);
        creators.put(BngType.INTERCHR_TRANSLOCATION,    this::createInterchrTranslocationIscn);
        creators.put(BngType.INVERTED_DUPLICATION,      this::createInvertedDuplicationIscn);
        creators.put(BngType.PAIRED_INVERSION,          this::createPairedInversionIscn);
        creators.put(BngType.UNPAIRED_INVERSION,        this::createUnpairedInversionIscn);
        creators.put(BngType.DELETION,                  this::createDeletionIscn);
        creators.put(BngType.INSERTION,                 this::createInsertionIscn);
        creators.put(BngType.TANDEM_DUPLICATION,        this::createTandemDuplicationIscn);

        return creators;

    }


    /**
     * Functional interface for lambdas that create ISCN strings.
     *
     */
    private interface IscnCreator {

        /**
         * Creates an ISCN string for the specified SV event.
         *
         * @param svEventDetails SV event details
         *
         * @return ISCN string
         */
        String createIscn(SvEventDetails svEventDetails);

    }


    /**
     * Allows a min and max position to be returned as a pair.
     *
     */
    @Value
    private static class PosExtent {

        /** Minimum position. */
        private final int posMin;

        /** Maximum position. */
        private final int posMax;

    }


    /**
     * Creates ISCN for undefined structural variants.
     *
     * @param svEventDetails structural variant data
     *
     * @return ISCN string for undefined structural variant
     */
    @SuppressWarnings("squid:S1172")
    private String createUndefinedEventIscn(SvEventDetails svEventDetails) {

        return ISCN_UNAVAILABLE_PLACEHOLDER;

    }


    /**
     * Creates ISCN for intrachromosomal fusion events.
     *
     * @param svEventDetails structural variant data
     *
     * @return ISCN string for intrachromosomal fusion event.
     */
    private String createIntrachrFusionIscn(SvEventDetails svEventDetails) {

        // Sanity check parameters.
        String svDesc = "intrachr_fusion " + svEventDetails.getId();
        // Exactly one fusion with two break-ends is required; extractChromName then rejects the
        // event unless both ends lie on the same chromosome.
        requireBreakEnds(svDesc, svEventDetails, 2);

        // Extract parameters.
        String chromName = extractChromName(svDesc, svEventDetails);
        PosExtent posExtent = extractPosExtent(svDesc, svEventDetails);

        // Generate strings.
        OrganismInfo organism = svEventDetails.getOrganism();
        ChromosomeInfo chromosome = organism.getChromosome(chromName);

        String iscnBandStart = chromosome.getBandName(posExtent.getPosMin());
        String iscnBandEnd = chromosome.getBandName(posExtent.getPosMax());

        // Construct ISCN.
        return "fus(" + chromosome.shortName() + ';' + chromosome.shortName() + ')'
                + '(' + iscnBandStart + ';' + iscnBandEnd + ')'
                + '(' + posExtent.getPosMin() + ';' + posExtent.getPosMax() + ')';

    }


    /**
     * Creates ISCN for interchromosomal translocation events.
     *
     * @param svEventDetails structural variant data
     *
     * @return ISCN string for interchromosomal translocation event.
     */
    private String createInterchrTranslocationIscn(SvEventDetails svEventDetails) {

        // Sanity check parameters.
        String svDesc = "translocation_interchr " + svEventDetails.getId();
        requireBreakEnds(svDesc, svEventDetails, 2);

        List<FusionDetails> fusionDetailsList = svEventDetails.getFusions();
        // Index 0 is safe because requireBreakEnds has already ensured exactly one fusion.
        SvFusion svFusion = fusionDetailsList.get(0).getFusion();
        SvBreakEnd breakEnd1 = svFusion.getBreakEnd1();
        SvBreakEnd breakEnd2 = svFusion.getBreakEnd2();
        // The raw fusion's break-ends can be null even though the fusion-details count passed, so
        // they are checked before getChr is called below.
        requireAllBreakEnds(svDesc, breakEnd1, breakEnd2);
        requireDifferentChromosomes(svDesc, breakEnd1, breakEnd2);

        // Generate strings.
        OrganismInfo organism = svEventDetails.getOrganism();
        ChromosomeInfo chromosome1 = organism.getChromosome(breakEnd1.getChr());
        ChromosomeInfo chromosome2 = organism.getChromosome(breakEnd2.getChr());

        int chromCmp = ChromosomeInfo.chromComparator.compare(chromosome1, chromosome2);
        // The chromosome comparator decides the written order. For example, break-ends on
        // chromosomes 9 and 4 are swapped so that the string is written as t(4;9). Bands and
        // positions are swapped together so each stays paired with its own chromosome.
        if (chromCmp > 0) {
            // Swap them if they are ordered out of convention.
            final SvBreakEnd breakEndTmp = breakEnd1;
            breakEnd1 = breakEnd2;
            breakEnd2 = breakEndTmp;

            final ChromosomeInfo chromosomeTmp = chromosome1;
            chromosome1 = chromosome2;
            chromosome2 = chromosomeTmp;
        }

        int breakEndPos1 = breakEnd1.getPos();
        int breakEndPos2 = breakEnd2.getPos();
        String iscnBand1 = chromosome1.getBandName(breakEndPos1);
        String iscnBand2 = chromosome2.getBandName(breakEndPos2);

        // Construct ISCN.
        return xyBeforeAutosomesForTransloc(
                chromosome1, chromosome2,
                iscnBand1, iscnBand2,
                breakEndPos1, breakEndPos2);


    }

    private String xyBeforeAutosomesForTransloc(
            final ChromosomeInfo chromosome1, final ChromosomeInfo chromosome2,
            final String iscnBand1, final String iscnBand2,
            final int breakEndPos1, final int breakEndPos2) {
        final String iscn;

        // Break-end on X or Y precedes autosomes within the canonical ordering.
        if (chromosome2.isXorY() && ! chromosome1.isXorY()) {
            iscn = "t(" + chromosome2.shortName() + ';' + chromosome1.shortName() + ')'
                    + '(' + iscnBand2 + ';' + iscnBand1 + ')'
                    + '(' + breakEndPos2 + ';' + breakEndPos1 + ')';
        } else {
            iscn = "t(" + chromosome1.shortName() + ';' + chromosome2.shortName() + ')'
                    + '(' + iscnBand1 + ';' + iscnBand2 + ')'
                    + '(' + breakEndPos1 + ';' + breakEndPos2 + ')';
        }
        return iscn;
    }


    /**
     * Creates ISCN for inverted duplication events.
     *
     * @param svEventDetails structural variant data
     *
     * @return ISCN string for inverted duplication event.
     */
    private String createInvertedDuplicationIscn(SvEventDetails svEventDetails) {

        // Sanity check parameters.
        String svDesc = "duplication_inverted " + svEventDetails.getId();
        // Two fusions are expected, each with two break-ends.
        requireBreakEnds(svDesc, svEventDetails, 2, 2);

        // Extract parameters.
        String chromName = extractChromName(svDesc, svEventDetails);
        PosExtent posExtent = extractPosExtent(svDesc, svEventDetails);

        // A duplication typically generates 2 fusions each with 2 break-ends
        // at each end of the duplicated segment, so the positions of the
        // duplicated segment are internal.
        int dupStart = posExtent.getPosMin();
        // Only the maximum is pulled inward by one; the minimum is used as is. For example,
        // break-ends at 1000 and 2000 give 1000 and 1999. The string is written end-first, as
        // (band of 1999, band of 1000)(1999_1000), which marks the inverted orientation.
        int dupEnd = posExtent.getPosMax() - 1;

        // Generate strings.
        OrganismInfo organism = svEventDetails.getOrganism();
        ChromosomeInfo chromosome = organism.getChromosome(chromName);

        String iscnBandStart = chromosome.getBandName(dupStart);
        String iscnBandEnd = chromosome.getBandName(dupEnd);

        // Construct ISCN.
        return "dup(" + chromosome.shortName() + ')'
                + '(' + iscnBandEnd + iscnBandStart + ')'
                + '(' + dupEnd + '_' + dupStart + ')';

    }


    /**
     * Creates ISCN for paired inversion events.
     *
     * @param svEventDetails structural variant data
     *
     * @return ISCN string for paired inversion event.
     */
    private String createPairedInversionIscn(SvEventDetails svEventDetails) {

        // Sanity check parameters.
        String svDesc = "inversion_paired " + svEventDetails.getId();
        // Two fusions of two break-ends each are required before fusions.get(0) and get(1) are
        // read below.
        requireBreakEnds(svDesc, svEventDetails, 2, 2);

        // Extract parameters.
        String chromName = extractChromName(svDesc, svEventDetails);
        PosExtent posExtent = extractPosExtent(svDesc, svEventDetails);

        // A paired inversion typically generates 2 fusions each with 2 break-ends
        // at each end of the inverted segment, so the positions of the inverted
        // segment are internal.
        int invStart = posExtent.getPosMin() + 1;
        int invEnd = posExtent.getPosMax() - 1;

        List<FusionDetails> fusions = svEventDetails.getFusions();

        // An absent direction on either break-end also fails this check, not only a mismatch.
        requireBreakEndsSameDir(svDesc, fusions.get(0));
        requireBreakEndsSameDir(svDesc, fusions.get(1));

        // Generate strings.
        OrganismInfo organism = svEventDetails.getOrganism();
        ChromosomeInfo chromosome = organism.getChromosome(chromName);

        String iscnBandStart = chromosome.getBandName(invStart);
        String iscnBandEnd = chromosome.getBandName(invEnd);

        // Construct ISCN.
        return "inv(" + chromosome.shortName() + ')'
                + '(' + iscnBandStart + iscnBandEnd + ')'
                + '(' + invStart + '_' + invEnd + ')';

    }


    /**
     * Creates ISCN for unpaired inversion events.
     *
     * @param svEventDetails structural variant data
     *
     * @return ISCN string for unpaired inversion event.
     */
    private String createUnpairedInversionIscn(SvEventDetails svEventDetails) {

        String svDesc = "inversion_partial " + svEventDetails.getId();
        // One fusion with two break-ends; the directions decide which end of the extent is pulled
        // inward.
        requireBreakEnds(svDesc, svEventDetails, 2);

        String chromName = extractChromName(svDesc, svEventDetails);
        PosExtent posExtent = extractPosExtent(svDesc, svEventDetails);

        int invStart;
        int invEnd;

        // An unpaired inversion typically generates 1 fusion with 2 break-ends.
        // What we do depends on the direction of the break-ends.
        List<SvBreakEnd.Direction> bndDirs = extractBreakEndDirections(svEventDetails);
        // Absent directions are dropped by extractBreakEndDirections, so a single known direction
        // gives a list of size 1 and falls into the final else branch, not this one.
        if (bndDirs.isEmpty()) {
            // We are lacking info on break-end directions, so assume the segment
            // is internal; this may or may not be true.
            invStart = posExtent.getPosMin();
            invEnd = posExtent.getPosMax();
        } else if (bndDirs.size() == 2 && bndDirs.get(0) == SvBreakEnd.Direction.RIGHT && bndDirs.get(1) == SvBreakEnd.Direction.RIGHT) {
            // Inversion on left.
            invStart = posExtent.getPosMin() + 1;
            invEnd = posExtent.getPosMax();
        } else if (bndDirs.size() == 2 && bndDirs.get(0) == SvBreakEnd.Direction.LEFT && bndDirs.get(1) == SvBreakEnd.Direction.LEFT) {
            // Inversion on right.
            invStart = posExtent.getPosMin();
            invEnd = posExtent.getPosMax() - 1;
        } else {
            // Generic none of the above.
            String msg = "Unexpected break-ends directions for " + svDesc;
            throw new IscnUnavailableException(msg);
        }

        // Generate strings.
        OrganismInfo organism = svEventDetails.getOrganism();
        ChromosomeInfo chromosome = organism.getChromosome(chromName);

        String iscnBandStart = chromosome.getBandName(invStart);
        String iscnBandEnd = chromosome.getBandName(invEnd);

        // Construct ISCN.
        return "inv(" + chromosome.shortName() + ')'
                + '(' + iscnBandStart + iscnBandEnd + ')'
                + '(' + invStart + '_' + invEnd + ')';

    }


    /**
     * Creates ISCN for deletion events.
     *
     * @param svEventDetails structural variant data
     *
     * @return ISCN string for deletion event.
     */
    private String createDeletionIscn(SvEventDetails svEventDetails) {

        // Sanity check parameters.
        String svDesc = "deletion " + svEventDetails.getId();
        requireBreakEnds(svDesc, svEventDetails, 2);

        // Extract parameters.
        String chromName = extractChromName(svDesc, svEventDetails);
        PosExtent posExtent = extractPosExtent(svDesc, svEventDetails);

        // A deletion typically reports 2 break-ends, however the 2nd one
        // is intended to be just after the position of the deleted segment,
        // hence these internal positions.
        int delStart = posExtent.getPosMin() + 1;
        int delEnd = posExtent.getPosMax() - 1;

        // Generate strings.
        OrganismInfo organism = svEventDetails.getOrganism();
        ChromosomeInfo chromosome = organism.getChromosome(chromName);

        String iscnBandStart = chromosome.getBandName(delStart);
        String iscnBandEnd = chromosome.getBandName(delEnd);

        // The band is written once when both ends fall in the same band, and as a start/end pair
        // otherwise.
        boolean includeBothBands = ! iscnBandStart.equals(iscnBandEnd);
        String iscnBandText = includeBothBands ? iscnBandStart + iscnBandEnd : iscnBandStart;

        boolean isHom = false;
        // Zygosity, when present, takes precedence over the genotype. UNAVAILABLE zygosity fails
        // here and does not fall back to the genotype.
        if (svEventDetails.hasZygosity()) {
            // Prefer to use the zygosity.
            SvZygosity zygosity = svEventDetails.getZygosity();
            if (zygosity == SvZygosity.HOMOZYGOUS
            ||  zygosity == SvZygosity.HEMIZYGOUS) {
                isHom = true;
            } else if (zygosity == SvZygosity.HETEROZYGOUS) {
            } else {
                throwIscnDeletionError(svEventDetails, zygosity.toString());
            }
        } else {
            // Fall back on using the genotype.
            GenotypeType genotypeType = svEventDetails.getGenotypeType();
            if (genotypeType == GenotypeType.HOM_VAR) {
                isHom = true;
            } else if (genotypeType == GenotypeType.HET) {
            } else {
                // Any other genotype, such as HOM_REF or NO_CALL, makes the ISCN unavailable.
                throwIscnDeletionError(svEventDetails, genotypeType.toString());
            }
        }
        // We indicate a copy-number of 0 for homozygous-deletions
        // and 1 for heterozygous-deletions. This is considered
        // 'tentative' as the actual copy-number will likely depend
        // on the karyotype.
        int copyNumber = (isHom ? 0 : 1);

        // Construct ISCN.
        return chromosome.shortName() + iscnBandText
                + '(' + delStart + '_' + delEnd + ')'
                + "x" + copyNumber;

    }


    /**
     * Throws an exception for the specified deletion details.
     *
     * @param details       deletion details
     * @param displayGenotype short printable string of the genotype
     *
     * @throws NullPointerException if {@code details} is {@code null}
     * @throws IscnUnavailableException always
    */
    private void throwIscnDeletionError(SvEventDetails details, String displayGenotype) {
        String msg = "Unexpected genotype for deletion " +
                details.getId() +
                " (" + displayGenotype + ")";
        throw new IscnUnavailableException(msg);
    }

    /**
     * Creates ISCN for insertion events.
     *
     * @param svEventDetails structural variant data
     *
     * @return ISCN string for insertion event.
     */
    private String createInsertionIscn(SvEventDetails svEventDetails) {

        // Sanity check parameters.
        String svDesc = "insertion " + svEventDetails.getId();
        // Exactly one fusion holding a single break-end is required, so the minimum and maximum
        // below are equal.
        requireBreakEnds(svDesc, svEventDetails, 1, 1);

        // Extract parameters.
        String chromName = extractChromName(svDesc, svEventDetails);
        PosExtent posExtent = extractPosExtent(svDesc, svEventDetails);

        // The positions specify the range where the insertion occurs; the
        // inserted segment itself is not described.
        int insStart = posExtent.getPosMin();
        int insEnd = posExtent.getPosMax();

        // Generate strings.
        OrganismInfo organism = svEventDetails.getOrganism();
        ChromosomeInfo chromosome = organism.getChromosome(chromName);

        String iscnBandStart = chromosome.getBandName(insStart);
        String iscnBandEnd = chromosome.getBandName(insEnd);

        boolean includeBothBands = ! iscnBandStart.equals(iscnBandEnd);
        String iscnBandText = includeBothBands ? iscnBandStart + iscnBandEnd : iscnBandStart;

        // Construct ISCN, using '?' as a placeholder for the inserted segment.
        return "ins(" + chromosome.shortName() + ";?)"
                + '(' + iscnBandText + ";?)"
                + '(' + insStart + '_' + insEnd + ";?)";

    }


    /**
     * Creates ISCN for tandem duplication events.
     *
     * @param svEventDetails structural variant data
     *
     * @return ISCN string for tandem duplication event.
     */
    private String createTandemDuplicationIscn(SvEventDetails svEventDetails) {

        // Sanity check parameters.
        String svDesc = "duplication " + svEventDetails.getId();
        requireBreakEnds(svDesc, svEventDetails, 2);

        // Extract parameters.
        String chromName = extractChromName(svDesc, svEventDetails);
        PosExtent posExtent = extractPosExtent(svDesc, svEventDetails);

        // A tandem duplication typically generates 2 break-ends at each end
        // of the duplicated segment, so the positions of the duplicated
        // segment are the extremes (contrast with paired inversion).
        int dupStart = posExtent.getPosMin();
        int dupEnd = posExtent.getPosMax();

        // Generate strings.
        OrganismInfo organism = svEventDetails.getOrganism();
        ChromosomeInfo chromosome = organism.getChromosome(chromName);

        String iscnBandStart = chromosome.getBandName(dupStart);
        String iscnBandEnd = chromosome.getBandName(dupEnd);

        // Construct ISCN.
        return "dup(" + chromosome.shortName() + ')'
                + '(' + iscnBandStart + iscnBandEnd + ')'
                + '(' + dupStart + '_' + dupEnd + ')';

    }


    /**
     * Validates that the number of fusions and each fusion's number of
     * break-ends conforms to expectation for the corresponding type of
     * structural variant event.
     * <p>
     * Any detected defects cause an {@link IscnUnavailableException}
     * to be thrown.
     *
     * @param svDesc            description of SV event (for error messages)
     * @param svEventDetails    SV event details
     * @param breakEndCounts    expected number of break-ends for each fusion
     *                          (assuming the expected number of fusions)
     *
     * @throws NullPointerException if {@code svEventDetails} is {@code null}
     * @throws IscnUnavailableException if any validation fails
     */
    private void requireBreakEnds(
            final String svDesc,
            final SvEventDetails svEventDetails, int... breakEndCounts) {

        List<FusionDetails> fusions = svEventDetails.getFusions();

        // The number of varargs sets the required fusion count. For example, passing (2, 2) means
        // two fusions with two break-ends each, while passing (2) means one fusion with two.
        if (fusions.size() != breakEndCounts.length) {
            String msg = "Expected " + breakEndCounts.length + " fusions for " + svDesc +
                    " (" + fusions.size() + ")";
            throw new IscnUnavailableException(msg);
        }

        for (int fusionIndex = 0 ; fusionIndex < fusions.size() ; ++fusionIndex) {
            int nBreakEnds = fusions.get(fusionIndex).getBreakEnds().size();
            if (nBreakEnds != breakEndCounts[fusionIndex]) {
                String msg = "Expected " + breakEndCounts[fusionIndex] + " break-ends for " + svDesc +
                        '[' + fusionIndex + "] (" + nBreakEnds + ')';
                throw new IscnUnavailableException(msg);
            }
        }

    }


    /**
     * Validates that the two break-ends for the specified fusion have the
     * same direction.
     *
     * @param svDesc    description of SV event (for error messages)
     * @param fusion    fusion to validate
     *
     * @throws NullPointerException if {@code fusion} is {@code null}
     * @throws IscnUnavailableException if any validation fails
     */
    private void requireBreakEndsSameDir(final String svDesc, final FusionDetails fusion) {

        Optional<SvBreakEnd.Direction> optDir1 = fusion.getFusion().getBreakEnd1().getDirection();
        Optional<SvBreakEnd.Direction> optDir2 = fusion.getFusion().getBreakEnd2().getDirection();

        if (optDir1.isPresent() && optDir2.isPresent()
        &&  optDir1.get() == optDir2.get()) {
            return;
        }

        String msg = "Expected fusions with same-direction break-ends for " + svDesc;
        throw new IscnUnavailableException(msg);

    }


    /**
     * Validates that all break-ends are defined, i.e., not {@code null}.
     *
     * @param svDesc        description of SV event (for error messages)
     * @param svBreakEnds   break-ends to validate
     *
     * @throws IscnUnavailableException if any validation fails
     */
    private void requireAllBreakEnds(final String svDesc, final SvBreakEnd... svBreakEnds) {

        for (SvBreakEnd svBreakEnd : svBreakEnds) {
            if (svBreakEnd == null) {
                String msg = "Expected all break-ends to be defined for " + svDesc;
                throw new IscnUnavailableException(msg);
            }
        }
    }


    /**
     * Extracts the name of the chromosome for a structural variant event,
     * after first validating the set of break-ends all refer to the same
     * chromosome. It is an unexpected defect if they do not, and so will
     * cause an exception to be thrown.
     *
     * @param svDesc            description of SV event
     * @param svEventDetails    SV event details
     *
     * @return chromosome name
     *
     * @throws NullPointerException if {@code svEventDetails} is {@code null}
     * @throws IscnUnavailableException if break-ends do not all have the same chromosome
     */
    private String extractChromName(String svDesc, SvEventDetails svEventDetails) {

        String chromName = null;

        for (FusionDetails fusion : svEventDetails.getFusions()) {
            for (SvBreakEndDetails breakEnd : fusion.getBreakEnds()) {
                String bndChromName = breakEnd.getChromName();
                // The first break-end sets the expected name. A null name on a later break-end
                // fails the equals test, while a null on the first one is replaced by the next
                // name that is not null.
                if (chromName == null) {
                    chromName = bndChromName;
                } else if (! chromName.equals(bndChromName)) {
                    String msg = "Expected all same chromosome for " + svDesc +
                            '(' + chromName + " != " + bndChromName + ')';
                    throw new IscnUnavailableException(msg);
                }
            }
        }

        // This is reached when there are no break-ends, or when every break-end name is null.
        if (chromName == null) {
            throw new IscnUnavailableException("No chromosome available for " + svDesc);
        }

        return chromName;

    }


    /**
     * Validates that the two break-ends are on different chromosomes.
     *
     * @param svDesc            description of SV event (for error messages)
     * @param breakEnd1         first break-end to validate
     * @param breakEnd2         second break-end to validate
     *
     * @throws NullPointerException if either break-end is {@code null}
     * @throws IscnUnavailableException if any validation fails
     */
    private void requireDifferentChromosomes(
            final String svDesc,
            final SvBreakEnd breakEnd1,
            final SvBreakEnd breakEnd2) {

        if (breakEnd1.getChr().equals(breakEnd2.getChr())) {
            String msg = "Expected different chromosomes for " + svDesc +
                    " (" + breakEnd1.getChr() + ':' + breakEnd1.getPos() +
                    " != " + breakEnd2.getChr() + ':' + breakEnd2.getPos() + ')';
            throw new IscnUnavailableException(msg);
        }

    }


    /**
     * Extracts the positional extent of a structural variant event in the
     * form of minimum and maximum positions over all break-ends. If the
     * maximum or minimum is not found, i.e., the positions have not been
     * updated, an {@link IscnUnavailableException} is thrown.
     *
     * @param svDesc            description of SV event (for error messages)
     * @param svEventDetails    SV event details
     *
     * @return {@link PosExtent} for minimum and maximum positions
     *
     * @throws NullPointerException if {@code svEventDetails} is {@code null}
     * @throws IscnUnavailableException if the minimum or maximum positions
     *         cannot be determined
     */
    private PosExtent extractPosExtent(String svDesc, SvEventDetails svEventDetails) {

        int posMin = Integer.MAX_VALUE;
        int posMax = Integer.MIN_VALUE;

        for (FusionDetails fusion : svEventDetails.getFusions()) {
            for (SvBreakEndDetails breakEnd : fusion.getBreakEnds()) {
                posMin = Math.min(posMin, breakEnd.getPos());
                posMax = Math.max(posMax, breakEnd.getPos());
            }
        }

        // This is reached only when there are no break-ends at all. A real position equal to
        // Integer.MAX_VALUE or MIN_VALUE would also trigger it.
        if (posMin == Integer.MAX_VALUE || posMax == Integer.MIN_VALUE) {
            String msg = "Unable to determine break-ends min/max positions for " + svDesc;
            throw new IscnUnavailableException(msg);
        }

        return new PosExtent(posMin, posMax);

    }


    /**
     * Extracts the list of directions for the break-ends of a structural variant
     * event, skipping any break-ends for which the direction is unavailable.
     * <p>
     * No strict validation of the order or values is performed here.
     *
     * @param svEventDetails    SV event details
     *
     * @return list of {@link bd.nexus.io.sv.SvBreakEnd.Direction} values extracted
     *         from break-end information, skipping any with {@code Optional.empty}
     *         - removing them from the list - but preserving order for the rest.
     */
    private List<SvBreakEnd.Direction> extractBreakEndDirections(SvEventDetails svEventDetails) {

        List<SvBreakEnd.Direction> directions = new ArrayList<>(2);

        for (FusionDetails fusion : svEventDetails.getFusions()) {
            for (SvBreakEndDetails breakEnd : fusion.getBreakEnds()) {
                // This reads directions from the raw break-end, skipping any that are absent, so
                // the list can be shorter than the number of break-ends.
                breakEnd.getRawBnd().getDirection().ifPresent(directions::add);
            }
        }

        return directions;

    }


}
