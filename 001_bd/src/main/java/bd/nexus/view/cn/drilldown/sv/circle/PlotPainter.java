/*
 * Draws the circular genome plot onto a Graphics2D in three passes: chromosome arcs with their CN,
 * SNP and sequence-variant calls, then coloured links for translocation and intrachromosomal
 * fusion events, then markers for every break end of every included SV event. Each chromosome
 * outline is registered with PaintedEntityManager so mouse hit-testing can find it, and the
 * translocation painter is given the same manager. HighlightManager state decides which
 * chromosomes and translocation halves are drawn highlighted. All geometry comes from the PlotDim
 * passed to each paint call.
 */
package bd.nexus.view.cn.drilldown.sv.circle;

import bd.nexus.io.bionano.BngType;
import bd.nexus.io.bionano.sv.BnSvInfo;
import bd.nexus.io.sv.SvInfoVisitor;
import bd.nexus.view.cn.drilldown.elements.sv.SvUiConstants;
import bd.nexus.view.cn.drilldown.table.TableSvEvents;
import bd.nexus.view.cn.drilldown.tracks.CallIndexCache;
import bd.nexus.view.sv.callmodel.FusionDetails;
import bd.nexus.view.sv.callmodel.SvBreakEndDetails;
import bd.nexus.view.sv.callmodel.SvEventDetails;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Path2D;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.DefaultValuedRegionListBuilder;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;

import lombok.Value;

import org.jetbrains.annotations.NotNull;

class PlotPainter {

    /**
     * Visitor that yields true only for BnSvInfo events whose type is INTERCHR_TRANSLOCATION or
     * INTRACHR_FUSION; it is package-visible so the same filter can be applied elsewhere in the
     * package.
     */
    static final TranslocOrFusionPredicate TRANSLOC_OR_FUSION_PREDICATE
            = new TranslocOrFusionPredicate();

    /**
     * Translocation hues start at 0.95 and spread over HUE_SCALE_DIF (0.8), so the last event
     * reaches 1.75, which becomes 0.75 after the modulo in paintTranslocationEvents.
     */
    private static final double HUE_RED_MIN = 0.95;
    private static final double HUE_BLUE_MAX = 1.75;
    private static final double HUE_SCALE_DIF = 0.8;

    private final OrganismInfo organism;
    private final ChromosomeInfo[] chromosomes;
    private final CallIndexCache callIndexCache;
    private final ValuedGenome<Integer> allCnCalls;
    private final ValuedGenome<Integer> allSnpCalls;
    private final ValuedGenome<Integer> allSeqVarCalls;
    private final TableSvEvents svEvents;
    private final Function<Integer, Color> seqVarColorFromType;
    private final HighlightManager highlightManager;
    private final PaintedEntityManager paintedEntityManager;

    /**
     * Any of the three call genomes may be null; paintChromosomes then substitutes an empty region
     * list for every chromosome.
     */
    PlotPainter(
            OrganismInfo organism,
            CallIndexCache callIndexCache,
            ValuedGenome<Integer> allCnCalls,
            ValuedGenome<Integer> allSnpCalls,
            ValuedGenome<Integer> allSeqVarCalls,
            TableSvEvents svEvents,
            Function<Integer, Color> seqVarColorFromType,
            HighlightManager highlightManager,
            PaintedEntityManager paintedEntityManager)
    {
        this.organism = organism;
        this.chromosomes = organism.chromosomes();

        this.callIndexCache = callIndexCache;

        this.allCnCalls = allCnCalls;
        this.allSnpCalls = allSnpCalls;
        this.allSeqVarCalls = allSeqVarCalls;

        this.svEvents = svEvents;

        this.seqVarColorFromType = seqVarColorFromType;

        this.highlightManager = highlightManager;

        this.paintedEntityManager = paintedEntityManager;
    }


    /**
     * Later passes draw over earlier ones, so translocation links lie above the chromosome arcs
     * and break-end markers lie above both.
     */
    void paint(Graphics2D g2, PlotDim plotDim) {
        paintChromosomes(g2, plotDim);
        paintTranslocationEvents(g2, plotDim);
        paintSvBreakEnds(g2, plotDim);
    }

    private void paintChromosomes(Graphics2D g2, PlotDim plotDim) {
        // The arc and paint helpers are built once per paint and shared by every chromosome's
        // painter.
        ChromArcs chromArcs = new ChromArcs(plotDim);
        RadialPaints radialPaints = new RadialPaints(plotDim);

        for (int chromIndex = 0; chromIndex < chromosomes.length; chromIndex++) {
            // The lookup uses the chromosome's index in the organism's chromosome array, so each
            // call genome must be indexed the same way.
            ValuedRegionList<Integer> chromCnCalls = allCnCalls == null
                    ? DefaultValuedRegionListBuilder.emptyRegionList(organism)
                    : allCnCalls.get(chromIndex);
            ValuedRegionList<Integer> chromSnpCalls = allSnpCalls == null
                    ? DefaultValuedRegionListBuilder.emptyRegionList(organism)
                    : allSnpCalls.get(chromIndex);
            ValuedRegionList<Integer> chromSeqVarCalls = allSeqVarCalls == null
                    ? DefaultValuedRegionListBuilder.emptyRegionList(organism)
                    : allSeqVarCalls.get(chromIndex);

            boolean isHighlighted = highlightManager.isChromosomeHighlighted(chromIndex);

            ChromPainter chromPainter = new ChromPainter(
                    chromIndex,
                    chromosomes[chromIndex],
                    callIndexCache,
                    chromCnCalls,
                    chromSnpCalls,
                    chromSeqVarCalls,
                    seqVarColorFromType,
                    plotDim,
                    chromArcs,
                    radialPaints);

            // The outline returned by the chromosome painter is the shape used for hit-testing the
            // chromosome.
            Path2D.Double chromOutline = chromPainter.paint(g2, isHighlighted);

            paintedEntityManager.addChromosome(chromOutline, chromIndex);
        }
    }

    private void paintSvBreakEnds(Graphics2D g2, PlotDim plotDim) {
        // Unlike the translocation pass, this one covers all included events, whatever their type.
        Collection<SvEventDetails> svEvents = this.svEvents.getIncludedSvEvents().values();

        SvBreakEndPainter svPainter = new SvBreakEndPainter(plotDim);

        for (SvEventDetails svEvent : svEvents) {

            // == Set SV color
            Color eventColor = svEvent.acceptVendorInfoVisitor(SvUiConstants.SV_EVENT_COLOR_DECIDER);
            // The colour is set once per event and applies to every break end of all its fusions.
            g2.setColor(eventColor);

            for (FusionDetails fusion : svEvent.getFusions()) {
                for (SvBreakEndDetails breakEnd : fusion.getBreakEnds()) {
                    svPainter.paint(g2, breakEnd);
                }
            }
        }
    }

    // == Lines connecting translocation ends

    private void paintTranslocationEvents(Graphics2D g2, PlotDim plotDim) {
        // Only translocations and fusions, sorted by their smallest genome position so that
        // the hues are assigned in genome order.
        List<SvEventDetails> events = svEvents.getIncludedSvEvents()
                .values().stream()
                .filter(svEvent -> svEvent.acceptVendorInfoVisitor(TRANSLOC_OR_FUSION_PREDICATE))
                .map(SvEventWithMinPos::create)
                .sorted()
                .map(SvEventWithMinPos::getSvEvent)
                .collect(Collectors.toList());

        int nEvents = events.size();
        // With 5 events the step is 0.8 / 4 = 0.2, giving hues 0.95, 0.15, 0.35, 0.55 and 0.75
        // after the modulo. With 0 or 1 event the step is 0, which avoids dividing by zero, and a
        // single event gets hue 0.95.
        double hueScale = (nEvents <= 1) ? 0 : HUE_SCALE_DIF / (nEvents - 1);

        TranslocationPainter painter = new TranslocationPainter(paintedEntityManager, plotDim);

        for (int eventIndex = 0; eventIndex < nEvents; ++eventIndex) {
            SvEventDetails event = events.get(eventIndex);
            UUID svEventId = event.getUid();
            double hue = (HUE_RED_MIN + (hueScale * (double) eventIndex)) % 1;
            // Full saturation with brightness 0.8.
            Color eventColor = Color.getHSBColor((float) hue, 1f, 0.8f);


            // Highlight state is looked up per event by its UUID, so each half of a translocation
            // can be highlighted on its own.
            EnumSet<TranslocHalfSide> highlightedHalves
                    = highlightManager.getHighlightedTranslocHalves(svEventId);

            painter.paint(g2, event, eventColor, highlightedHalves);
        }
    }

    // SV event filter, sort code

    private static class TranslocOrFusionPredicate implements SvInfoVisitor<Boolean> {
        @Override
        public Boolean visit(BnSvInfo bnSvInfo) {
            BngType bngType = bnSvInfo.getBngType();
            return bngType == BngType.INTERCHR_TRANSLOCATION
                    || bngType == BngType.INTRACHR_FUSION;
        }
    }

    @Value
    private static class SvEventWithMinPos implements Comparable<SvEventWithMinPos> {

        SvEventDetails svEvent;
        double minPos;

        /**
         * Takes the smallest genome-wide position over every break end of every fusion. An event
         * with no break ends keeps Double.MAX_VALUE and sorts last.
         */
        private static SvEventWithMinPos create(SvEventDetails svEvent) {
            double minPos = Double.MAX_VALUE;
            for (FusionDetails fusion : svEvent.getFusions()) {
                for (SvBreakEndDetails breakEnd : fusion.getBreakEnds()) {
                    ChromosomeRegion confRegion = breakEnd.getConfidenceRegion();
                    int chromIndex = confRegion.chromosome();
                    // Each break end's chromosome index and position are turned into one
                    // genome-wide value, so events on different chromosomes can be ordered by a
                    // single number.
                    double genomePos = confRegion.getOrganism()
                            .genomePosition(chromIndex, breakEnd.getPos());
                    minPos = Math.min(minPos, genomePos);
                }
            }
            return new SvEventWithMinPos(svEvent, minPos);
        }

        @Override
        public int compareTo(@NotNull PlotPainter.SvEventWithMinPos other) {
            int cmp = Double.compare(minPos, other.getMinPos());
            // Events that share the same smallest position are ordered by id, so the sort order,
            // and with it each event's hue, stays the same between repaints.
            if (cmp == 0) {
                cmp = svEvent.getId().compareTo(other.getSvEvent().getId());
            }
            return cmp;
        }
    }
}
