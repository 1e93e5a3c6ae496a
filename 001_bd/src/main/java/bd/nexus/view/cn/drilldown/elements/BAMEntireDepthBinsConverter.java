package bd.nexus.view.cn.drilldown.elements;

import java.util.Arrays;
import java.util.Iterator;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.ValuedRegionList;

public class BAMEntireDepthBinsConverter {

    private final ChromosomeInfo[] chromosomes;

    public BAMEntireDepthBinsConverter(ChromosomeInfo[] chromosomes) {
        this.chromosomes = chromosomes;
    }

    /**
     * Packs the depth bins of each chromosome into an int array.
     * Each bin with a positive count contributes its count. A bin that does not start
     * right after the previous packed bin (or at the chromosome start) is preceded
     * by its negated start position.
     *
     * @param bamDepthVG depth bins per chromosome, ordered by start
     * @return the packed depth bins of all chromosomes
     */
    public BAMEntireDepthBins convert(ValuedGenome<Integer> bamDepthVG) {

        // The nominal bin width is the widest first bin over all chromosomes
        int maxChromBins = 0;
        // Assumes every chromosome's first bin has the full width; a clipped first bin on all
        // chromosomes would shrink it.
        int maxBinWidth = 0;
        for (int chromIndex = 0; chromIndex < chromosomes.length; chromIndex++) {
            final ValuedRegionList<Integer> bamDepthVRL = bamDepthVG.get(Integer.valueOf(chromIndex));
            final int chromBins = bamDepthVRL.size();
            if (maxChromBins < chromBins) {
                maxChromBins = chromBins;
            }
            if (chromBins > 0) {
                final ValuedRegion<Integer> bamDepthBin = bamDepthVRL.get(0);
                final int binWidth = (int) Math.round(bamDepthBin.end() - bamDepthBin.start() + 1.0);
                if (maxBinWidth < binWidth) {
                    maxBinWidth = binWidth;
                }
            }
        }
        final int nominalBinWidth = maxBinWidth;

        // Sized for the worst case of a negated start before every count in the longest
        // chromosome.
        final int[] packedBinBuffer = new int[2 * maxChromBins];

        // Pack the bins of each chromosome
        final int[][] allPackedBins = new int[chromosomes.length][];
        for (int chromIndex = 0; chromIndex < chromosomes.length; chromIndex++) {

            int prevStart = 0;
            int nPackedValues = 0;
            // Where the next bin must start to need no explicit start marker.
            int impliedStart = chromosomes[chromIndex].minStart;
            int chromosomeMaxEnd = chromosomes[chromIndex].maxEnd;
            final ValuedRegionList<Integer> bamDepthVRL = bamDepthVG.get(Integer.valueOf(chromIndex));
            for (final ValuedRegion<Integer> bamDepthVR : bamDepthVRL) {

                int start = (int) Math.round(bamDepthVR.start());
                int end = (int) Math.round(bamDepthVR.end());
                int count = bamDepthVR.getValue();

                // Unordered input throws rather than producing wrong packed positions.
                if (prevStart > start) {
                    throw new IllegalStateException("bamDepthVG not ordered by start: " + prevStart + " > " + start);
                }
                prevStart = start;

                // Zero-count bins are dropped, so the next positive bin after them gets an
                // explicit negated start.
                if (count > 0) {

                    // Handle the case where the start of the bamDepth-bin
                    // is not contiguous with the end of the previous bin
                    if (start != impliedStart) {
                        // Start is negated to tell it apart from counts, which are always positive
                        // here.
                        packedBinBuffer[nPackedValues++] = -start;
                    }

                    // Expected end of the bin, clipped to the chromosome end
                    final int impliedEnd = Math.min(chromosomeMaxEnd, start + nominalBinWidth - 1);
                    // A mismatch is only logged; packing continues using the implied end.
                    if (end != impliedEnd) {
                        System.err.println("BAM Read Depth Track: depth-bin with unexpected end: " + end + " != " + impliedEnd);
                    }

                    packedBinBuffer[nPackedValues++] = count;

                    // The next implied start follows the expected end, not the actual one, so a
                    // short bin shifts later positions.
                    impliedStart = impliedEnd + 1;
                }
            }
            // Copies only the used prefix, since the buffer is reused for every chromosome.
            allPackedBins[chromIndex] = Arrays.copyOf(packedBinBuffer, nPackedValues);
        }
        return new BAMEntireDepthBins(nominalBinWidth, chromosomes, allPackedBins);
    }
}
