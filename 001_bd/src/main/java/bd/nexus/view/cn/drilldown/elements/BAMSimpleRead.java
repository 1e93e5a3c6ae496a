package bd.nexus.view.cn.drilldown.elements;

import htsjdk.samtools.SAMRecord;

import java.awt.Color;

class BAMSimpleRead {

    private static final int UNDEFINED = -1;

    private static final Color VERY_LIGHT_GRAY = new Color(0.9f, 0.9f, 0.9f);

    private static final int MAXIMUM_INSERT_SIZE = 10000;
    /**
     * Slightly greener gray marks supplementary alignments; the offsets of 8 keep components in
     * range for these base grays.
     */
    private static final Color
            COLOR_SUPPLEMENTARY_PRIMARY = new Color(
            Color.LIGHT_GRAY.getRed() - 8,
            Color.LIGHT_GRAY.getGreen() + 8,
            Color.LIGHT_GRAY.getBlue() - 8);
    private static final Color
            COLOR_SUPPLEMENTARY_SECONDARY = new Color(
            VERY_LIGHT_GRAY.getRed() - 8,
            VERY_LIGHT_GRAY.getGreen() + 8,
            VERY_LIGHT_GRAY.getBlue() - 8);

    final int start;
    final int end;
    final Color color;
    int height = UNDEFINED;

    BAMSimpleRead(int start, int end, Color color) {
        this.start = start;
        this.end = end;
        this.color = color;
    }

    /**
     * Returns the color of the {@code SAMRecord}.
     *
     * Secondary alignments are very light gray. For paired reads, mates on different
     * chromosomes are red, mates on the same strand are blue, mates with an insert size
     * above {@code MAXIMUM_INSERT_SIZE} are green, and unmapped mates, a zero insert size
     * or improper pairs are very light gray.
     *
     * Supplementary alignments get slightly greenish variants of the gray colors.
     *
     * @param sr the {@code SAMRecord} whose color is needed.
     * @return the color of the {@code SAMRecord}.
     */
    static Color colorOf(SAMRecord sr) {
        Color color = sr.getSupplementaryAlignmentFlag() ? COLOR_SUPPLEMENTARY_PRIMARY :
                Color.LIGHT_GRAY;
        if(sr.isSecondaryAlignment()) {
            color = sr.getSupplementaryAlignmentFlag() ? COLOR_SUPPLEMENTARY_SECONDARY :
                    VERY_LIGHT_GRAY;
        } else if(sr.getReadPairedFlag()) {
            String chrom = sr.getReferenceName();
            String mateChrom = sr.getMateReferenceName();
            // "*" is the SAM placeholder for an absent reference, meaning the read or its mate is
            // unmapped.
            if("*".equals(chrom) || "*".equals(mateChrom)) {
                color = VERY_LIGHT_GRAY;
            } else if(!chrom.equals(mateChrom)) {
                color = Color.RED;
            } else if(sr.getReadNegativeStrandFlag() == sr.getMateNegativeStrandFlag()) {
                color = Color.BLUE;
            } else {
                // Insert size is signed by mate order, so its magnitude is compared.
                int insertSize = sr.getInferredInsertSize() ;
                if(insertSize == 0) {
                    color = VERY_LIGHT_GRAY;
                } else if(Math.abs(insertSize) > MAXIMUM_INSERT_SIZE) {
                    color = Color.GREEN;
                } else if(!sr.getProperPairFlag()) {
                    color = VERY_LIGHT_GRAY;
                }
            }
        }
        return color;
    }

    /**
     * Assigns a height to all reads throughout the view region,
     * placing the reads greedily in the lowest position they can fit
     * in (closest to the x axis) without overlapping another read.
     * @param bamSimpleReads the reads within the current region, ordered by start.
     * @return the number of heights used.
     */
    static int calcStacking(BAMSimpleRead[] bamSimpleReads) {
        // One slot per possible height suffices, since at most every read gets its own row.
        int[] endsByHeight = new int[bamSimpleReads.length];
        int nEndsByHeight = 0;
        for(BAMSimpleRead sr: bamSimpleReads) {
            int start = sr.start;
            int height = 0;
            while(height < nEndsByHeight && start <= endsByHeight[height]) height++;
            if(height == nEndsByHeight) {               // add a new height
                nEndsByHeight++;
            }
            sr.height = height;
            // Reads must be ordered by start so each row only needs its most recent end.
            endsByHeight[height] = sr.end;
        }
        return nEndsByHeight;
    }
}
