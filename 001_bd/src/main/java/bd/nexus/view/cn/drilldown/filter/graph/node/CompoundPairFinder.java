/*
 * Decides, for each call of one call type, whether it forms a compound pair with another call
 * inside a padded gene, by sweeping once along a single genome-wide coordinate axis.
 * createStateChanges turns each gene into start and end events per call type (SEQVAR or CN), with
 * padding chosen by the gene's transcript direction, and turns each pairable call into start and
 * end events. The events are sorted by position and then by priority, and applied in that order to
 * one OverlapState. OverlapState tracks which genes and calls are open and asks CompoundPairFilter
 * about each call pair meeting in a gene. It writes every decided index into the include and
 * exclude lists that apply returns.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.callmodel.FilterSampleCallModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.DefaultValuedRegionListBuilder;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.nexus.data.organsim.GeneTranscriptRecord;

import lombok.Builder;
import lombok.NonNull;

/**
 * Instances are made through the Lombok builder; a null for any NonNull field fails the build,
 * while padding fields left unset are 0.0 and runExtraChecks is false.
 */
@Builder
public class CompoundPairFinder {

    /**
     * Transcript directions are -1, 0 or 1; subtracting this minimum maps them to array indexes 0,
     * 1 and 2.
     */
    private static final byte MINIMUM_GENE_DIRECTION = -1;
    private static final byte GENE_PADDING_BY_DIRECTION_ARRAY_SIZE = 3;
    /**
     * Used for genes with no transcripts or with transcripts whose directions disagree.
     */
    private static final byte GENE_DIRECTION_UNKNOWN = 0;

    /**
     * Supplies the gene list, chromosome bounds and offsets, and the transcript records used to
     * find a gene's direction.
     */
    @NonNull
    private final OrganismInfo organism;

    /**
     * Source of the call details (type and region) for each call index
     */
    @NonNull
    private final FilterSampleCallModel callModel;

    /**
     * Decides which calls may be paired and which pairs are included
     */
    @NonNull
    private final CompoundPairFilter pairFilter;

    /**
     * The {@code CallType} to filter on
     */
    @NonNull
    private final CallDetails.CallType filterCallType;

    /**
     * Id of the primary input
     */
    @NonNull
    private final String mainInputId;

    /**
     * Id of the secondary input used to find compound pairs
     */
    @NonNull
    private final String otherInputId;

    /**
     * Output id for the included indexes
     */
    @NonNull
    private final String includeId;

    /**
     * Output id for the excluded indexes
     */
    @NonNull
    private final String excludeId;

    /**
     * How much padding should be added to the upstream side of a gene for SV contributions
     */
    private final double svUpstreamPadding;

    /**
     * How much padding should be added to the upstream side of a gene for CN contributions
     */
    private final double cnUpstreamPadding;

    /**
     * How much padding should be added to the downstream side of a gene for SV contributions
     */
    private final double svDownstreamPadding;

    /**
     * How much padding should be added to the downstream side of a gene for CN contributions
     */
    private final double cnDownstreamPadding;

    /**
     * When true, apply verifies after the sweep that every gene and call was closed and every call
     * of the filtered type was decided, throwing IllegalStateException otherwise.
     */
    private final boolean runExtraChecks;

    /**
     * Splits the calls of the filtered type into those that form a compound pair within a
     * (padded) gene and those that don't, returned under {@code includeId} and {@code excludeId}
     */
    HashMap<String, List<Integer>> apply(final Map<String, List<Integer>> inputs) {

        // Both ids must map to lists; a missing main id fails at the size() call below, and a
        // missing other id fails in createStateChanges.
        final List<Integer> mainInputIndexes = inputs.get(mainInputId);
        final List<Integer> otherInputIndexes = inputs.get(otherInputId);

        final ArrayList<Integer> includeIndexes = new ArrayList<>(mainInputIndexes.size());
        final ArrayList<Integer> excludeIndexes = new ArrayList<>(mainInputIndexes.size());

        // Calls that the pair filter rules out are already written to excludeIndexes here, before
        // the sweep starts.
        final List<OverlapStateChange> stateChanges =
                createStateChanges(
                        mainInputIndexes,
                        otherInputIndexes,
                        excludeIndexes);

        // The state writes straight into includeIndexes and excludeIndexes, so these lists are the
        // results once the loop ends.
        final OverlapState overlapState =
                new OverlapState(
                        pairFilter,
                        filterCallType,
                        includeIndexes,
                        excludeIndexes);

        // The list is sorted, so genes and calls open and close in genome order; applying the
        // events out of order would corrupt the open gene and call sets.
        for (final OverlapStateChange stateChange : stateChanges) {
            stateChange.apply(overlapState);
        }

        if (runExtraChecks) {
            checkEndingState(stateChanges, overlapState);
        }

        final HashMap<String, List<Integer>> output = new HashMap<>();

        output.put(includeId, includeIndexes);
        output.put(excludeId, excludeIndexes);

        return output;
    }

    /**
     * Builds the gene and call state changes sorted by genome position.
     * Calls that can't be in a compound pair are not added; those of the filtered type go
     * straight to {@code excludeIndexes}.
     */
    List<OverlapStateChange> createStateChanges(
            final List<Integer> mainInputIndexes,
            final List<Integer> otherInputIndexes,
            final List<Integer> excludeIndexes) {

        // Each gene is a region on a chromosome whose value is the gene name.
        final ValuedRegionList<String> genes = organism.genes().allRegions();

        final int nTotalCalls = mainInputIndexes.size() + otherInputIndexes.size();

        // The widest padding on any side is enough to find every gene that a call could reach.
        final double maxPadding =
                Collections.max(Arrays.asList(
                        svUpstreamPadding,
                        cnUpstreamPadding,
                        svDownstreamPadding,
                        cnDownstreamPadding));

        final ValuedRegionList<String> geneList;
        // With fewer than four calls, scanning all genes against each padded call costs less than
        // adding events for the whole genome.
        if (nTotalCalls < 4) {
            // With few calls, only keep the genes that overlap a padded call
            geneList = preselectGenes(genes, maxPadding, mainInputIndexes, otherInputIndexes);
        } else {
            geneList = genes;
        }

        // Up to four state changes per gene and two per call
        final int nGenes = geneList.size();
        // A gene adds one or two start events and one or two end events; a call adds one or two
        // events, or none if it can't be paired.
        final ArrayList<OverlapStateChange> stateChanges = new ArrayList<>((4 * nGenes) + (2 * nTotalCalls));

        final GenePaddingByDirection genePaddingbyDirection = new GenePaddingByDirection();

        // With no positive padding anywhere, the per-gene transcript lookup is skipped and every
        // gene gets the unknown-direction padding.
        if (maxPadding == 0) {
            final CompoundGenePadding genePadding = genePaddingbyDirection.get(GENE_DIRECTION_UNKNOWN);
            geneList.forEach(gene -> {
                addGeneStateChanges(stateChanges, gene, genePadding);
            });
        } else {
            // One finder serves all genes because it reuses an internal buffer, so it must not be
            // shared between threads.
            final GeneDirectionFinder finder = new GeneDirectionFinder(organism);
            for (final ValuedRegion<String> gene : geneList) {
                // For example, a gene whose transcripts all have direction -1 gets the
                // reverse-strand padding, where downstream padding is placed at the region start.
                final byte direction = finder.findGeneDirection(gene);

                final CompoundGenePadding genePadding = genePaddingbyDirection.get(direction);

                addGeneStateChanges(
                        stateChanges,
                        gene,
                        genePadding);
            }
        }

        mainInputIndexes.forEach(index -> addCallStateChanges(stateChanges, index, excludeIndexes));
        otherInputIndexes.forEach(index -> addCallStateChanges(stateChanges, index, excludeIndexes));

        // A null comparator means natural order, which is OverlapStateChange.compareTo: by genome
        // position, then by priority.
        stateChanges.sort(null);

        return stateChanges;
    }

    /**
     * Extends the region by the same padding on both sides, keeping it on the same chromosome.
     */
    private ChromosomeRegion newPaddedRegion(final ChromosomeRegion region, final double padding) {
        return ChromosomeRegion.createWithinChromosome(
                organism,
                region.chromosome(),
                region.start() - padding,
                region.end() + padding);
    }

    /**
     * Returns the genes that overlap any of the calls padded by {@code maxPadding}
     */
    private ValuedRegionList<String> preselectGenes(
            final ValuedRegionList<String> genes,
            final double maxPadding,
            final List<Integer> mainInputIndexes,
            final List<Integer> otherInputIndexes) {

        // One padded region per call, from both input lists.
        final ArrayList<ChromosomeRegion> regions = new ArrayList<>();

        mainInputIndexes.forEach(index ->
                regions.add(newPaddedRegion(callModel.getDetail((int) index).region, maxPadding)));
        otherInputIndexes.forEach(index ->
                regions.add(newPaddedRegion(callModel.getDetail((int) index).region, maxPadding)));

        final ValuedRegionListBuilder<String> listBuilder =
                new DefaultValuedRegionListBuilder(organism, 64);

        for (final ValuedRegion<String> gene : genes) {
            final ChromosomeRegion geneRegion = gene.getRegion();
            for (final ChromosomeRegion region : regions) {
                // A gene needs to overlap only one padded call to be kept.
                if (geneRegion.overlaps(region)) {
                    listBuilder.add(gene);
                }
            }
        }

        return listBuilder.extract();
    }

    /**
     * Clamps a position into the chromosome's range and shifts it by the chromosome's offset, so
     * that one sort orders events on every chromosome. For example, with an offset of 1000,
     * minStart 1 and maxEnd 500, a padded start of -20 becomes 1 and maps to 1001. Clamping also
     * keeps padding from reaching into a neighbouring chromosome.
     */
    double calculateGenomePosition(final int chrIndex, double position) {
        final ChromosomeInfo chromosome = organism.getChromosome(chrIndex);

        position = Math.max(chromosome.minStart, position);
        position = Math.min(chromosome.maxEnd, position);
        return organism.boundaries()[chrIndex] + position;
    }

    /**
     * Both the SEQVAR and the CN span of the gene share one Gene object, so calls gathered through
     * either span meet in gene.calls.
     */
    void addGeneStateChanges(
            final ArrayList<OverlapStateChange> stateChanges,
            final ValuedRegion<String> geneVR,
            final CompoundGenePadding padding) {

        final Gene gene = new Gene(geneVR, padding);

        final ChromosomeRegion region = geneVR.getRegion();

        // When the SV and CN paddings on a side are equal, one event opens both types; otherwise
        // each type gets its own event. For example, a gene starting at 1000 with SV padding 100
        // and CN padding 50 opens SEQVAR at 900 and CN at 950.
        if (padding.getSvStartPadding() == padding.getCnStartPadding()) {
            final double genomePosition = calculateGenomePosition(region.chromosome(), region.start() - padding.getSvStartPadding());
            stateChanges.add(new GeneStart(genomePosition, gene));
        } else {
            final double svGenomePosition = calculateGenomePosition(region.chromosome(), region.start() - padding.getSvStartPadding());
            final double cnGenomePosition = calculateGenomePosition(region.chromosome(), region.start() - padding.getCnStartPadding());

            stateChanges.add(new GeneSvStart(svGenomePosition, gene));
            stateChanges.add(new GeneCnStart(cnGenomePosition, gene));
        }

        // The end side follows the same rule, with the padding added after region.end().
        if (padding.getSvEndPadding() == padding.getCnEndPadding()) {
            final double genomePosition = calculateGenomePosition(region.chromosome(), region.end() + padding.getSvEndPadding());
            stateChanges.add(new GeneEnd(genomePosition, gene));
        } else {
            final double svGenomePosition = calculateGenomePosition(region.chromosome(), region.end() + padding.getSvEndPadding());
            final double cnGenomePosition = calculateGenomePosition(region.chromosome(), region.end() + padding.getCnEndPadding());

            stateChanges.add(new GeneSvEnd(svGenomePosition, gene));
            stateChanges.add(new GeneCnEnd(cnGenomePosition, gene));
        }
    }

    private void addCallStateChanges(
            final ArrayList<OverlapStateChange> stateChanges,
            final Integer callIndex,
            final List<Integer> excludeIndexes) {

        final CallDetails details = callModel.getDetail(callIndex);

        // Calls of other types that can't be paired get no events and appear in neither output
        // list.
        if (! pairFilter.couldBeInCompoundPair(callIndex)) {
            // Calls that can't be paired are excluded directly when of the filtered type
            if (details.callType == filterCallType) {
                excludeIndexes.add(callIndex);
            }
        } else {
            final Call call = new Call(callIndex, details.callType);
            final double genomeStart = calculateGenomePosition(details.region.chromosome(), details.region.start());
            final double genomeEnd = calculateGenomePosition(details.region.chromosome(), details.region.end());

            // A call whose clamped start and end coincide becomes one event that opens and closes
            // it in the same step.
            if (genomeStart == genomeEnd) {
                stateChanges.add(new CallPosition(genomeStart, call));
            } else {
                stateChanges.add(new CallStart(genomeStart, call));
                stateChanges.add(new CallEnd(genomeEnd, call));
            }
        }
    }

    /**
     * Runs after the sweep, when every event has been applied.
     */
    private void checkEndingState(
            final List<OverlapStateChange> stateChanges,
            final OverlapState overlapState) {

        checkEndingStateChanges(stateChanges);
        overlapState.checkEndingState();
    }

    private void checkEndingStateChanges(
            final List<OverlapStateChange> stateChanges) {
        // The running position starts at 1.0, so a first position below 1.0 also throws.
        double genomePosition = 1.0;

        for (final OverlapStateChange stateChange : stateChanges) {
            if (stateChange.getGenomePosition() < genomePosition) {
                throw new IllegalStateException("State changes not sorted by position");
            }

            genomePosition = stateChange.getGenomePosition();

            // Each event holds its gene or call, so every gene and call is checked at least once.
            stateChange.checkEndingState(filterCallType);
        }
    }

    /**
     * Within one position, the priorities order the events as CN gene start, shared gene start,
     * SEQVAR gene start, call start, point call, call end, SEQVAR gene end, shared gene end, and
     * CN gene end. Genes therefore open before and close after calls at the same coordinate, so
     * touching ends count as overlap.
     */
    private static abstract class OverlapStateChange implements Comparable<OverlapStateChange> {
        private final double genomePosition;

        OverlapStateChange(final double genomePosition) {
            this.genomePosition = genomePosition;
        }

        double getGenomePosition() {
            return genomePosition;
        }

        /**
         * Orders state changes that share the same genome position
         */
        abstract int getPriority();

        abstract void apply(final OverlapState overlapState);

        @Override
        public int compareTo(final OverlapStateChange other) {
            // Ties in position fall back to getPriority; events with equal position and priority
            // keep no defined order between them.
            int cmp = Double.compare(genomePosition, other.genomePosition);
            if (cmp == 0) {
                cmp = Integer.compare(getPriority(), other.getPriority());
            }
            return cmp;
        }

        abstract void checkEndingState(final CallDetails.CallType filterCallType);
    }

    private static class GeneStart extends GeneStateChange {
        GeneStart(
                final double genomePosition,
                final Gene gene) {
            super(genomePosition, gene);
        }

        @Override
        int getPriority() {
            return 1;
        }

        @Override
        void apply(final OverlapState overlapState) {
            // Opens both spans at one position, used when the SV and CN start paddings are equal.
            overlapState.startGene(CallDetails.CallType.CN, gene);
            overlapState.startGene(CallDetails.CallType.SEQVAR, gene);
        }
    }

    private static class GeneSvStart extends GeneStateChange {
        GeneSvStart(
                final double genomePosition,
                final Gene gene) {
            super(genomePosition, gene);
        }

        @Override
        int getPriority() {
            return 2;
        }

        @Override
        void apply(final OverlapState overlapState) {
            overlapState.startGene(CallDetails.CallType.SEQVAR, gene);
        }
    }

    private static class GeneCnStart extends GeneStateChange {
        GeneCnStart(
                final double genomePosition,
                final Gene gene) {
            super(genomePosition, gene);
        }

        @Override
        int getPriority() {
            return 0;
        }

        @Override
        void apply(final OverlapState overlapState) {
            overlapState.startGene(CallDetails.CallType.CN, gene);
        }
    }

    private static class CallStart extends CallStateChange {
        CallStart(
                final double genomePosition,
                final Call call) {
            super(genomePosition, call);
        }

        @Override
        int getPriority() {
            return 3;
        }

        @Override
        void apply(final OverlapState overlapState) {
            overlapState.startCall(call);
        }
    }

    private static class CallPosition extends CallStateChange {
        CallPosition(
                final double genomePosition,
                final Call call) {
            super(genomePosition, call);
        }

        @Override
        int getPriority() {
            return 4;
        }

        @Override
        void apply(final OverlapState overlapState) {
            // Opening and closing in one step lets the call be paired with the calls and genes
            // open at that point without leaving it in the active set.
            overlapState.startCall(call);
            overlapState.endCall(call);
        }
    }

    private static class CallEnd extends CallStateChange {
        CallEnd(
                final double genomePosition,
                final Call call) {
            super(genomePosition, call);
        }

        @Override
        int getPriority() {
            return 5;
        }

        @Override
        void apply(final OverlapState overlapState) {
            overlapState.endCall(call);
        }
    }

    private static class GeneSvEnd extends GeneStateChange {
        GeneSvEnd(
                final double genomePosition,
                final Gene gene) {
            super(genomePosition, gene);
        }

        @Override
        int getPriority() {
            return 6;
        }

        @Override
        void apply(final OverlapState overlapState) {
            overlapState.endGene(CallDetails.CallType.SEQVAR, gene);
        }
    }

    private static class GeneEnd extends GeneStateChange {
        GeneEnd(
                final double genomePosition,
                final Gene gene) {
            super(genomePosition, gene);
        }

        @Override
        int getPriority() {
            return 7;
        }

        @Override
        void apply(final OverlapState overlapState) {
            // Closing both types in one event releases the gene's calls at once, because
            // nActiveCallTypes falls to zero here.
            overlapState.endGene(CallDetails.CallType.SEQVAR, gene);
            overlapState.endGene(CallDetails.CallType.CN, gene);
        }
    }

    private static class GeneCnEnd extends GeneStateChange {
        GeneCnEnd(
                final double genomePosition,
                final Gene gene) {
            super(genomePosition, gene);
        }

        @Override
        int getPriority() {
            return 8;
        }

        @Override
        void apply(final OverlapState overlapState) {
            overlapState.endGene(CallDetails.CallType.CN, gene);
        }
    }

    private static abstract class GeneStateChange extends OverlapStateChange {
        final Gene gene;

        GeneStateChange(
                final double genomePosition,
                final Gene gene) {
            super(genomePosition);
            this.gene = gene;
        }

        @Override
        void checkEndingState(final CallDetails.CallType filterCallType) {
            // Each gene must be closed for both of its opened types and hold no calls.
            if (gene.nActiveCallTypes != 0) {
                throw new IllegalStateException("Expected no remaining active call types");
            }

            if (!gene.calls.isEmpty()) {
                throw new IllegalStateException("Expected gene calls-list to be cleared");
            }
        }
    }

    private static abstract class CallStateChange extends OverlapStateChange {
        final Call call;

        CallStateChange(
                final double genomePosition,
                final Call call) {
            super(genomePosition);
            this.call = call;
        }

        @Override
        void checkEndingState(final CallDetails.CallType filterCallType) {
            // Every open span of a filtered-type call must have been released and the call
            // decided; other types never change the counter and only need it to be zero.
            if (call.nPossibilitiesForIncludeDecision != 0) {
                throw new IllegalStateException("Expected zero possibilities for an include decisions (" + call.type + " " + call.index + ")");
            }

            if (call.type == filterCallType && !call.isAlreadyFiltered) {
                throw new IllegalStateException("Expected call to be filtered (" + call.type + " " + call.index + ")");
            }
        }
    }

    /**
     * nPossibilitiesForIncludeDecision counts, only for the filtered type, the open spans that
     * could still pair this call: its own span plus one per gene holding it. isAlreadyFiltered
     * marks that the index was written to one output list, so it is never written twice.
     */
    private static class Call {
        private int nPossibilitiesForIncludeDecision = 0;
        private boolean isAlreadyFiltered = false;
        private final Integer index;
        private final CallDetails.CallType type;

        Call(
                final Integer index,
                final CallDetails.CallType type) {
            this.index = index;
            this.type = type;
        }
    }

    /**
     * nActiveCallTypes counts the open spans of this gene (0 to 2); calls collects each call that
     * met the gene while a span of its type was open.
     */
    private static class Gene {
        private final ArrayList<Call> calls = new ArrayList<>();
        private final ValuedRegion<String> valuedRegion;
        private final CompoundGenePadding padding;
        private int nActiveCallTypes = 0;

        Gene(
                final ValuedRegion<String> valuedRegion,
                final CompoundGenePadding padding) {
            this.valuedRegion = valuedRegion;
            this.padding = padding;
        }
    }

    /**
     * genes holds, per call type, the genes whose span for that type is open; calls holds the open
     * calls of each type. Both maps are filled for SEQVAR and CN only, so any other call type
     * would fail on the get.
     */
    private static class OverlapState {
        private final EnumMap<CallDetails.CallType, ArrayList<Gene>> genes = new EnumMap<>(CallDetails.CallType.class);
        private final EnumMap<CallDetails.CallType, HashSet<Call>> calls = new EnumMap<>(CallDetails.CallType.class);
        private final CompoundPairFilter pairFilter;
        private final CallDetails.CallType filterCallType;
        /**
         * Indexes added to the include filter
         */
        private final ArrayList<Integer> includeIndexes;
        /**
         * Indexes added to the exclude filter
         */
        private final ArrayList<Integer> excludeIndexes;

        /**
         * Only the index of the last call started is kept, so only a repeat of that index is
         * caught.
         */
        private Integer prevCallIndex = null;

        OverlapState(
                final CompoundPairFilter pairFilter,
                final CallDetails.CallType filterCallType,
                final ArrayList<Integer> includeIndexes,
                final ArrayList<Integer> excludeIndexes) {
            this.pairFilter = pairFilter;
            this.filterCallType = filterCallType;
            this.includeIndexes = includeIndexes;
            this.excludeIndexes = excludeIndexes;

            genes.put(CallDetails.CallType.SEQVAR, new ArrayList<>());
            calls.put(CallDetails.CallType.SEQVAR, new HashSet<>());

            genes.put(CallDetails.CallType.CN, new ArrayList<>());
            calls.put(CallDetails.CallType.CN, new HashSet<>());
        }

        void startGene(
                final CallDetails.CallType callType,
                final Gene gene) {
            genes.get(callType).add(gene);
            gene.nActiveCallTypes += 1;

            // Calls already open when the gene span starts are added to the gene, the same as
            // calls that start inside it later.
            calls.get(callType).forEach(call -> addCallToGene(gene, call));
        }

        void endGene(
                final CallDetails.CallType callType,
                final Gene gene) {
            // ArrayList removal finds the gene by reference, since Gene does not override equals.
            genes.get(callType).remove(gene);
            gene.nActiveCallTypes -= 1;

            // A gene keeps its calls until both of its spans have closed; only then does it stop
            // being a chance to pair them, and each filtered-type call loses one possibility.
            if (gene.nActiveCallTypes == 0) {
                gene.calls.forEach(this::removePossibilityForIncludeDecision);
                gene.calls.clear();
            }
        }

        void startCall(final Call call) {
            // Increments for the call's own span come before the gene additions, so its count
            // can't reach zero while it is still open.
            checkForDuplicateCallIndex(call);
            addPossibilityForIncludeDecision(call);
            calls.get(call.type).add(call);
            genes.get(call.type).forEach(gene -> addCallToGene(gene, call));
        }

        void endCall(final Call call) {
            // For example, a filtered-type call inside one gene goes from 1 to 2 when added to the
            // gene, back to 1 here, and to 0 when the gene fully closes; if no pair was found it
            // is then excluded.
            calls.get(call.type).remove(call);
            removePossibilityForIncludeDecision(call);
        }

        void checkForDuplicateCallIndex(final Call call) {
            if (call.index.equals(prevCallIndex)) {
                throw new IllegalArgumentException("Unexpected duplicate call (" + call.index + ")");
            }
            prevCallIndex = call.index;
        }

        void addPossibilityForIncludeDecision(final Call call) {
            if (call.type == filterCallType) {
                call.nPossibilitiesForIncludeDecision += 1;
            }
        }

        void removePossibilityForIncludeDecision(final Call call) {
            if (call.type == filterCallType) {
                call.nPossibilitiesForIncludeDecision -= 1;
                // Zero possibilities means no open span can still pair the call, so an undecided
                // call is excluded at that point.
                if (call.nPossibilitiesForIncludeDecision == 0) {
                    if (!call.isAlreadyFiltered) {
                        excludeIndexes.add(call.index);
                        call.isAlreadyFiltered = true;
                    }
                }
            }
        }

        /**
         * The pair filter gets the call being decided first and its partner second, so each
         * direction is asked separately.
         */
        private boolean shouldInclude(final Gene gene, final Call self, final Call other) {
            return pairFilter.shouldInclude(gene.valuedRegion, gene.padding, self.index, other.index);
        }

        void addCallToGene(
                final Gene gene,
                final Call callToAdd) {
            // The new call is first tested against each call already in the gene; the first match
            // includes it.
            if (callToAdd.type == filterCallType && !callToAdd.isAlreadyFiltered) {
                boolean includeNode = false;
                for (final Call alreadyAddedCall : gene.calls) {
                    if (shouldInclude(gene, callToAdd, alreadyAddedCall)) {
                        includeNode = true;
                        break;
                    }
                }

                if (includeNode) {
                    includeIndexes.add(callToAdd.index);
                    callToAdd.isAlreadyFiltered = true;
                }
            }

            // Then each undecided filtered-type call already in the gene is tested with the new
            // call as its partner, so a pair is found whichever call of the two arrives first.
            for (final Call alreadyAddedCall : gene.calls) {
                if (alreadyAddedCall.type == filterCallType) {
                    if (!alreadyAddedCall.isAlreadyFiltered &&
                            shouldInclude(gene, alreadyAddedCall, callToAdd)) {
                        includeIndexes.add(alreadyAddedCall.index);
                        alreadyAddedCall.isAlreadyFiltered = true;
                    }
                }
            }

            gene.calls.add(callToAdd);
            // Adds the possibility for this gene; it is removed when the gene's last span closes.
            addPossibilityForIncludeDecision(callToAdd);
        }

        private void checkEndingState() {
            if (!genes.get(CallDetails.CallType.SEQVAR).isEmpty()) {
                throw new IllegalStateException("SEQVAR genes are not empty");
            }
            if (!genes.get(CallDetails.CallType.CN).isEmpty()) {
                throw new IllegalStateException("CN genes are not empty");
            }
            if (!calls.get(CallDetails.CallType.SEQVAR).isEmpty()) {
                throw new IllegalStateException("SEQVAR calls are not empty");
            }
            if (!calls.get(CallDetails.CallType.CN).isEmpty()) {
                throw new IllegalStateException("CN calls are not empty");
            }
        }
    }

    /**
     * Non-static so it can read the builder's padding fields; one instance computes the three
     * paddings once per run.
     */
    private class GenePaddingByDirection {
        private final CompoundGenePadding genePaddingByDirection[] = new CompoundGenePadding[GENE_PADDING_BY_DIRECTION_ARRAY_SIZE];

        GenePaddingByDirection() {
            populateGenePadding();
        }

        /**
         * Maps -1, 0 and 1 to 0, 1 and 2; a direction must be one of these three.
         */
        int directionToIndex(final byte direction) {
            return direction - MINIMUM_GENE_DIRECTION;
        }

        CompoundGenePadding get(final byte direction) {
            return genePaddingByDirection[directionToIndex(direction)];
        }

        void populateGenePadding() {
            // Negative direction: upstream and downstream padding are swapped
            genePaddingByDirection[directionToIndex((byte) -1)] =
                    CompoundGenePadding.builder()
                            .svStartPadding(svDownstreamPadding)
                            .cnStartPadding(cnDownstreamPadding)
                            .svEndPadding(svUpstreamPadding)
                            .cnEndPadding(cnUpstreamPadding)
                            .build();

            // For example, SV upstream 2000 and downstream 500 give 2000 on both sides of an
            // unknown-direction gene.
            final double svMaxPadding = Math.max(svUpstreamPadding, svDownstreamPadding);
            final double cnMaxPadding = Math.max(cnUpstreamPadding, cnDownstreamPadding);

            // Unknown direction: the larger padding on both sides
            genePaddingByDirection[directionToIndex((byte) 0)] =
                    CompoundGenePadding.builder()
                            .svStartPadding(svMaxPadding)
                            .cnStartPadding(cnMaxPadding)
                            .svEndPadding(svMaxPadding)
                            .cnEndPadding(cnMaxPadding)
                            .build();

            // Positive direction
            genePaddingByDirection[directionToIndex((byte) 1)] =
                    CompoundGenePadding.builder()
                            .svStartPadding(svUpstreamPadding)
                            .cnStartPadding(cnUpstreamPadding)
                            .svEndPadding(svDownstreamPadding)
                            .cnEndPadding(cnDownstreamPadding)
                            .build();
        }
    }

    private static class GeneDirectionFinder {
        /**
         * Reused and cleared for every gene, so a finder must serve one gene at a time.
         */
        private final ArrayList<GeneTranscriptRecord> matchingCanonicalTranscripts = new ArrayList<>();
        private final OrganismInfo organism;

        GeneDirectionFinder(final OrganismInfo organism) {
            this.organism = organism;
        }

        byte findGeneDirection(final ValuedRegion<String> gene) {

            final String geneName = gene.getValue();
            final List<GeneTranscriptRecord> transcripts = organism.getGeneTranscriptRecords(geneName, gene.getRegion());

            final byte direction;

            // A gene with no transcript records for its name and region gets the unknown direction
            // and the larger padding on both sides.
            if (transcripts.isEmpty()) {
                direction = GENE_DIRECTION_UNKNOWN;
            } else {
                final List<String> canonicalTranscriptNames = organism.getGeneCanonicalTranscript().lookup(geneName);

                matchCanonicalTranscripts(transcripts, canonicalTranscriptNames);

                // Canonical transcripts decide the direction when any match; otherwise all
                // transcripts found for the gene are used.
                direction = matchingCanonicalTranscripts.isEmpty() ?
                        findGeneDirections(transcripts) :
                        findGeneDirections(matchingCanonicalTranscripts);
            }

            return direction;
        }

        private void matchCanonicalTranscripts(
                final List<GeneTranscriptRecord> transcripts,
                final List<String> canonicalTranscriptNames) {

            matchingCanonicalTranscripts.clear();

            for (final GeneTranscriptRecord transcript : transcripts) {
                if (!canonicalTranscriptNames.contains(transcript.transcriptName)) {
                    continue;
                }

                matchingCanonicalTranscripts.add(transcript);
                // Stops early once every canonical name has a matching transcript.
                if (matchingCanonicalTranscripts.size() == canonicalTranscriptNames.size()) {
                    break;
                }
            }
        }

        /**
         * The direction is unknown if the transcript directions conflict with one another
         */
        private byte findGeneDirections(final List<GeneTranscriptRecord> transcripts) {
            // For example, directions 1, 1, -1 give 0, and a list whose first direction is 0 stays
            // 0 without checking the rest.
            byte direction = transcripts.get(0).direction;
            if (direction != GENE_DIRECTION_UNKNOWN) {
                for (int t = 1; t < transcripts.size(); t += 1) {
                    final GeneTranscriptRecord transcript = transcripts.get(t);

                    if (transcript.direction != direction) {
                        direction = GENE_DIRECTION_UNKNOWN;
                        break;
                    }
                }
            }

            return direction;
        }
    }
}
