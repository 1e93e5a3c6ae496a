/*
 * Detailed OGM read built from a SAM record. It keeps the base read data plus OGM-specific indels
 * and labels. create works out one indel mask over the record's CIGAR elements and shares it, as a
 * predicate, with the deletion, insertion and OGM indel calculations. Labels come from the
 * record's "ls" integer array tag.
 */
package bd.nexus.view.cn.drilldown.elements;

import htsjdk.samtools.SAMRecord;

import java.awt.Color;
import java.util.function.IntPredicate;

class OgmBamDetailedRead extends BAMDetailedRead implements Comparable<OgmBamDetailedRead> {
    
    private final OgmBamReadIndel[] ogmIndels;
    private final OgmLabel[] ogmLabels;
    
    private OgmBamDetailedRead(
        int start, int end,
        Color color,
        boolean onNegativeStrand,
        BAMDetailedRead.ReadQuality readQuality,
        BAMDetailedRead.Deletion[] deletions,
        BAMDetailedRead.Insertion[] insertions,
        OgmBamReadIndel[] ogmIndels,
        OgmLabel[] ogmLabels
    ) {
        super(start, end, color, onNegativeStrand, readQuality, deletions, insertions);
        this.ogmIndels = ogmIndels;
        this.ogmLabels = ogmLabels;
    }
    
    @Override
    public int compareTo(OgmBamDetailedRead other) {
        // Same ordering as the simple read: start, then end, then height.
        int cmp = Integer.compare(start, other.start);
        if (cmp == 0) {
            cmp = Integer.compare(end, other.end);
            if (cmp == 0) {
                cmp = Integer.compare(height, other.height);
            }
        }
        return cmp;
    }

    static OgmBamDetailedRead create(SAMRecord samRecord) {
        int start = samRecord.getAlignmentStart();
        int end = samRecord.getAlignmentEnd();
        Color color = colorOf(samRecord);
        boolean onNegativeStrand = samRecord.getReadNegativeStrandFlag();
        
        ReadQuality readQuality = ReadQuality.calc(samRecord);
        
        // The mask is indexed by CIGAR element position, so it has to have an entry for every
        // element of this record.
        boolean[] indelMask = OgmBamReadIndel.calcIndelMask(samRecord);
        IntPredicate indelPredicate = cigarElementIndex -> indelMask[cigarElementIndex];
        
        // The deletion, insertion and OGM indel calculations all use the same predicate, so they
        // read each CIGAR element's flag from one shared array.
        Deletion[] deletions = Deletion.calcNonIndel(samRecord, indelPredicate);
        Insertion[] insertions = Insertion.calcNonIndel(samRecord, indelPredicate);
        
        OgmBamReadIndel[] ogmIndels = OgmBamReadIndel.calcAll(samRecord, indelPredicate);
        OgmLabel[] ogmLabels = OgmLabel.calcAll(samRecord);
        
        return new OgmBamDetailedRead(start, end, color, onNegativeStrand, readQuality, deletions, insertions, ogmIndels, ogmLabels);
    }

    public OgmBamReadIndel[] getOgmIndels() {
        return ogmIndels;
    }

    public OgmLabel[] getOgmLabels() {
        return ogmLabels;
    }
    
    /**
     * A single OGM label position with a resolved flag. Its span runs from start to start plus
     * END_OFFSET, and its colour depends on whether it is resolved.
     */
    static class OgmLabel {
        
        static final Color COLOR_OGM_RESOLVED = Color.GREEN.darker().darker();
        static final Color COLOR_OGM_MIS_RESOLVED = Color.GREEN;
        
        /**
         * Because the depth bins treat the end as inclusive, each label covers six positions, for
         * example 1200 to 1205.
         */
        private static final int END_OFFSET = 5;
        private static final OgmLabel[] EMPTY_OGM_LABELS = new OgmLabel[0];
        
        private final int start;
        private final boolean isResolved;
        
        OgmLabel(int start, boolean isResolved) {
            this.start = start;
            this.isResolved = isResolved;
        }
        
        int getStart() {
            return start;
        }
        
        int getEnd() {
            return start + END_OFFSET;
        }

        boolean isResolved() {
            return isResolved;
        }

        Color getColor() {
            return isResolved ? COLOR_OGM_RESOLVED : COLOR_OGM_MIS_RESOLVED;
        }
        
        private static OgmLabel[] calcAll(SAMRecord samRecord) {
            // Records without the "ls" tag get the shared empty array, so callers can always loop
            // over the labels.
            int[] labelStarts = samRecord.getSignedIntArrayAttribute("ls");

            OgmLabel[] labels;
            if (labelStarts == null) {
                labels = EMPTY_OGM_LABELS;
            } else {
                labels = new OgmLabel[labelStarts.length];
                for (int labelIndex = 0; labelIndex < labels.length; labelIndex++) {
                    // A negative start marks a mis-resolved label
                    int labelStart = labelStarts[labelIndex];
                    // Example: -1200 becomes a mis-resolved label at 1200. A stored 0 counts as
                    // resolved.
                    boolean isResolved = labelStart >= 0;
                    labelStart = Math.abs(labelStart);
                    labels[labelIndex] = new OgmLabel(labelStart, isResolved);
                }
            }

            return labels;
        }
    }
}
