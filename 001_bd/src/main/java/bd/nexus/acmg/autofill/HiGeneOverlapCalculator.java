/*
 * Works out how an event overlaps each HI gene transcript it touches. calculate first groups the
 * component regions by upper-cased gene symbol. It then classifies each overlapping transcript: a
 * transcript inside the event is COMPLETE, and an event inside the transcript is INTRAGENIC. Any
 * other overlap has exactly one breakpoint in the gene and goes to partialType, which uses that
 * gene's exons and UTRs to decide which end the event takes. The event is set at construction and
 * only read.
 */
package bd.nexus.acmg.autofill;

import bd.nexus.RegionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ValuedRegionList;

/**
 * Works out how an event overlaps each established HI gene it touches, from the genes' canonical
 * transcripts (region annotation: the gene symbol) and their components (annotation
 * "GENE|COMPONENT", the component being "5'UTR", "3'UTR" or "exon N", exons numbered from the
 * gene's 5' end).
 */
public class HiGeneOverlapCalculator {
    /**
     * Used with find on the lower-cased component text, so "exon 12" or "exon12" anywhere in it
     * yields 12 in group 1.
     */
    private static final Pattern EXON = Pattern.compile("exon\\s*(\\d+)");

    private final ChromosomeRegion event;

    public HiGeneOverlapCalculator(ChromosomeRegion event) {
        this.event = event;
    }

    /**
     * One component of a gene: the closed interval start..end, its kind ("5UTR", "3UTR" or "exon")
     * and its exon number (0 for UTRs).
     */
    private static final class Component {
        final double start;
        final double end;
        final String kind;
        final int exon;

        Component(double start, double end, String kind, int exon) {
            this.start = start;
            this.end = end;
            this.kind = kind;
            this.exon = exon;
        }

        /**
         * True when from..to lies wholly inside the component, ends included; tells whether the
         * covered stretch stays within one UTR.
         */
        boolean contains(double from, double to) {
            return start <= from && to <= end;
        }

        /**
         * Closed-interval overlap: touching at a single coordinate counts.
         */
        boolean overlaps(double from, double to) {
            return start <= to && end >= from;
        }
    }

    /**
     * @param hiGenesOnChromosome canonical transcripts of the HI genes on the event's chromosome
     * @param componentsOnChromosome the components of those genes on the event's chromosome
     */
    public Set<HiGeneOverlap> calculate(ValuedRegionList<RegionManager.RegionValue> hiGenesOnChromosome,
                                        ValuedRegionList<RegionManager.RegionValue> componentsOnChromosome) {
        // Components are read once, before the loop, and looked up by upper-cased symbol, so a
        // transcript annotated "abc1" finds components annotated "ABC1|exon 1".
        Map<String, List<Component>> components = readComponents(componentsOnChromosome);
        // Keeps the transcript list's order; an equal gene and type pair found twice becomes one
        // entry.
        Set<HiGeneOverlap> result = new LinkedHashSet<>();
        for (ValuedRegion<RegionManager.RegionValue> transcript : hiGenesOnChromosome) {
            if (!OverlapGeometry.overlaps(event, transcript)) {
                continue;
            }
            String gene = OverlapGeometry.name(transcript);
            HiGeneOverlap.OverlapType type;
            // COMPLETE is tested first, so an event with exactly the transcript's coordinates
            // counts as COMPLETE, not INTRAGENIC.
            if (OverlapGeometry.regionWithinEvent(event, transcript)) {
                type = HiGeneOverlap.OverlapType.COMPLETE;
            } else if (OverlapGeometry.eventWithinRegion(event, transcript)) {
                type = HiGeneOverlap.OverlapType.INTRAGENIC;
            } else {
                // Here the event overlaps the transcript and neither contains the other, so
                // exactly one breakpoint lies inside it; a gene with no components read gets a
                // null list and so PARTIAL.
                type = partialType(transcript, components.get(gene.toUpperCase(Locale.ROOT)));
            }
            result.add(new HiGeneOverlap(gene, type));
        }
        return result;
    }

    /**
     * Skips annotations without "|" (plain transcripts) and components of no known kind.
     */
    private static Map<String, List<Component>> readComponents(ValuedRegionList<RegionManager.RegionValue> regions) {
        Map<String, List<Component>> result = new HashMap<>();
        for (ValuedRegion<RegionManager.RegionValue> r : regions) {
            String annotation = OverlapGeometry.name(r);
            int bar = annotation.indexOf('|');
            if (bar < 0) {
                continue;
            }
            String gene = annotation.substring(0, bar).trim().toUpperCase(Locale.ROOT);
            // Lower-casing and turning the typographic apostrophe into "'" lets "5’UTR", "5'utr"
            // and "5 UTR" all match below.
            String part = annotation.substring(bar + 1).trim().toLowerCase(Locale.ROOT).replace("’", "'");
            Component c;
            Matcher exon = EXON.matcher(part);
            // The UTR tests come before the exon test, so a text naming both a UTR and an exon is
            // stored as a UTR.
            if (part.contains("utr") && part.startsWith("5")) {
                c = new Component(r.start(), r.end(), "5UTR", 0);
            } else if (part.contains("utr") && part.startsWith("3")) {
                c = new Component(r.start(), r.end(), "3UTR", 0);
            } else if (exon.find()) {
                // A digit run too large for an int makes parseInt throw NumberFormatException.
                c = new Component(r.start(), r.end(), "exon", Integer.parseInt(exon.group(1)));
            } else {
                continue;
            }
            result.computeIfAbsent(gene, g -> new ArrayList<>()).add(c);
        }
        return result;
    }

    /** One breakpoint lies inside the transcript: which end of the gene does the event take? */
    private HiGeneOverlap.OverlapType partialType(ValuedRegion<?> transcript, List<Component> parts) {
        if (parts == null) {
            return HiGeneOverlap.OverlapType.PARTIAL;
        }
        // first and last are the exons with the lowest and highest number; on ties the earliest
        // listed one is kept.
        Component first = null;
        Component last = null;
        for (Component c : parts) {
            if ("exon".equals(c.kind)) {
                if (first == null || c.exon < first.exon) {
                    first = c;
                }
                if (last == null || c.exon > last.exon) {
                    last = c;
                }
            }
        }
        // Without exons neither the strand nor the taken end can be told.
        if (first == null) {
            return HiGeneOverlap.OverlapType.PARTIAL;
        }
        // the gene is on the forward strand when its first exon lies before its last one
        boolean forward = first.start <= last.start;
        // Only one transcript end lies beyond the event's reach. For example, with transcript
        // 1000-5000 and event 500-1200 on a forward gene, the event takes the 5' end. On a reverse
        // gene, with exon 1 near 5000, the same event takes the 3' end.
        boolean eventTakesLowEnd = event.start() <= transcript.start();
        boolean fivePrimeEnd = forward == eventTakesLowEnd;
        // from..to is the covered part of the transcript: 1000-1200 in that example.
        double from = Math.max(event.start(), transcript.start());
        double to = Math.min(event.end(), transcript.end());

        if (fivePrimeEnd) {
            for (Component c : parts) {
                // UTR only when one 5'UTR component holds the whole covered stretch; otherwise
                // coding sequence is taken.
                if ("5UTR".equals(c.kind) && c.contains(from, to)) {
                    return HiGeneOverlap.OverlapType.FIVE_PRIME_UTR;
                }
            }
            return HiGeneOverlap.OverlapType.FIVE_PRIME_CODING;
        }
        for (Component c : parts) {
            if ("3UTR".equals(c.kind) && c.contains(from, to)) {
                return HiGeneOverlap.OverlapType.THREE_PRIME_UTR;
            }
        }
        for (Component c : parts) {
            // Any exon other than the highest-numbered one touching the stretch means more than
            // the last exon is taken; exons compare by number, so every component numbered like
            // the last counts as last.
            if ("exon".equals(c.kind) && c.exon != last.exon && c.overlaps(from, to)) {
                return HiGeneOverlap.OverlapType.THREE_PRIME_MULTIPLE_EXONS;
            }
        }
        // Reached when the stretch touches no exon but the last, for example the last exon plus
        // part of the 3'UTR.
        return HiGeneOverlap.OverlapType.THREE_PRIME_LAST_EXON;
    }
}
