package bd.nexus.view.cn.drilldown.elements;

import htsjdk.samtools.AlignmentBlock;
import htsjdk.samtools.SAMRecord;

import java.awt.Color;
import java.util.ArrayList;

/**
 * Instance represents a single short-read sequence.
 */
class NgsBamDetailedRead extends BAMDetailedRead implements Comparable<NgsBamDetailedRead> {
    private static final int DEFAULT_BASE_QUALITY = 10;

    private final Mismatch[] mismatches;

    private NgsBamDetailedRead(int start, int end, Color color, boolean onNegativeStrand, ReadQuality readQuality,
                               Deletion[] deletions, Insertion[] insertions, Mismatch[] mismatches) {
        super(start, end, color, onNegativeStrand, readQuality, deletions, insertions);
        this.mismatches = mismatches;
    }

    @Override
    public int compareTo(NgsBamDetailedRead o) {
        // Orders by start, then end, then height.
        int cmp = Integer.compare(start, o.start);
        if( cmp == 0 ) {
            cmp = Integer.compare(end, o.end);
            if( cmp == 0 ) {
                cmp = Integer.compare(height, o.height);
            }
        }
        return cmp;
    }

    /**
     * Factory method for creating read.
     *
     * @param samRecord          source data
     * @param refSubSeqStart     1-based start coordinate of reference sub-sequence containing the data to compare to
     *                           samRecord. This parameter is needed because refSubSeq is a sub-sequence of the entire
     *                           chromosome--the majority of the chromosome is omitted.
     * @param refSubSeq          sequence to compare to samRecord to detect mismatches
     * @return new instance
     */
    static NgsBamDetailedRead create(SAMRecord samRecord, int refSubSeqStart, byte[] refSubSeq) {
        final int start = samRecord.getAlignmentStart();
        final int end = samRecord.getAlignmentEnd();
        final Color color = colorOf(samRecord);
        final boolean onNegativeStrand = samRecord.getReadNegativeStrandFlag();
        final ReadQuality readQuality = ReadQuality.calc(samRecord);
        final Deletion[] deletions = Deletion.calcAll(samRecord);
        final Insertion[] insertions = Insertion.calcAll(samRecord);
        final Mismatch[] mismatches = Mismatch.calcAll(samRecord, refSubSeqStart, refSubSeq);
        return new NgsBamDetailedRead(start, end, color, onNegativeStrand, readQuality, deletions, insertions, mismatches);
    }

    public Mismatch[] getMismatches() {
        return mismatches;
    }

    /**
     * Instance represents a nucleotide that mismatches the reference sequence.
     */
    static class Mismatch {
        private static final Mismatch[] EMPTY_MISMATCHES = new Mismatch[0];
        final int position;
        final byte base;
        final byte quality;

        private Mismatch(int position, byte base, byte quality) {
            this.position = position;
            this.base = base;
            this.quality = quality;
        }

        /**
         * Create all instances for the given read and reference sub-sequence.
         *
         * @param samRecord          source data
         * @param refSubSeqStart     1-based start coordinate of reference sub-sequence containing the data to compare to
         *                           samRecord. This parameter is needed because refSubSeq is a sub-sequence of the entire
         *                           chromosome--the majority of the chromosome is omitted.
         * @param refSubSeq          sequence to compare to samRecord to detect mismatches
         * @return created instances
         */
        private static Mismatch[] calcAll(SAMRecord samRecord, int refSubSeqStart, byte[] refSubSeq) {
            final ArrayList<Mismatch> mismatchBuffer = new ArrayList<>();
            final byte[] readBases = samRecord.getReadBases();
            final byte[] baseQualities = samRecord.getBaseQualities();
            // Reads stored without bases have an empty array and yield no mismatches.
            if( readBases.length > 0 ) {
                for (AlignmentBlock block : samRecord.getAlignmentBlocks()) {
                    final int blockLen = block.getLength();
                    // AlignmentBlock read starts are 1-based, so they are shifted to index
                    // readBases.
                    final int readOffset = block.getReadStart() - 1;
                    final int refOffset = block.getReferenceStart();
                    // Both positions are 1-based, so the difference indexes refSubSeq; e.g. a
                    // block at 1005 with sub-sequence start 1000 begins at index 5.
                    final int refSubOffset = refOffset - refSubSeqStart;
                    for (int i = 0; i < blockLen; i++) {
                        final int readIndex = i + readOffset;
                        final int refSubIndex = i + refSubOffset;
                        final byte readNuc = readBases[readIndex];
                        // Alignment positions outside the fetched sub-sequence cannot be compared
                        // and are skipped.
                        if (0 <= refSubIndex && refSubIndex < refSubSeq.length) {
                            final byte refNuc = refSubSeq[refSubIndex];
                            // The comparison ignores case, since reference sequences may use lower
                            // case.
                            if (Character.toUpperCase((char) readNuc) != Character.toUpperCase((char) refNuc)) {
                                // Mismatch!
                                final int refPos = i + refOffset;
                                // When the record carries no qualities, a default of 10 is used,
                                // which is not below the low-quality threshold of 10 used by the
                                // painters.
                                byte readQual = baseQualities.length == 0 ? DEFAULT_BASE_QUALITY : baseQualities[readIndex];
                                mismatchBuffer.add(new Mismatch(refPos, readNuc, readQual));
                            }
                        }
                    }
                }
            }
            return mismatchBuffer.toArray(EMPTY_MISMATCHES);
        }
    }
}
