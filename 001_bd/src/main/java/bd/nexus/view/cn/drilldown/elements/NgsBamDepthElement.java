/*
 * Chooses how a BAM depth track is drawn at the current zoom. At one nucleotide per pixel or less
 * it uses per-base detailed depth, up to 200 it uses simple depth, and beyond that it uses
 * precomputed whole-chromosome depth bins. The detailed and simple painters draw only once their
 * local BAM file is available.
 */
package bd.nexus.view.cn.drilldown.elements;

import bd.nexus.view.cn.drilldown.tracks.BAMFileTrack;

import legacy.bd.cgh.model.ChromosomeInfo;

/**
 * Depth view for short-read sequences.
 */
public class NgsBamDepthElement extends BAMFileElement {
    /**
     * Coarse painters tried in array order at low zoom; it holds a single entry here.
     */
    private final BAMDepthPainter[] bamDepthPainters;
    private final NgsBamDetailedDepthPainter bamDetailedDepthPainter;
    private final NgsBamSimpleDepthPainter bamSimpleDepthPainter;

    public NgsBamDepthElement(ChromosomeInfo[] chromosomes, BAMEntireDepthBins bamEntireDepthBins,
                              SequenceTrackCache sequenceTrackCache, NgsBamSimpleReadCache bamSimpleReadCache,
                              NgsBamDetailedReadCache bamDetailedReadCache, BAMFileTrack track) {
        super(chromosomes, track);
        bamDepthPainters = new BAMDepthPainter[]{
                new BAMEntireDepthPainter(bamEntireDepthBins),
        };
        bamDetailedDepthPainter = new NgsBamDetailedDepthPainter(track, sequenceTrackCache, bamDetailedReadCache);
        bamSimpleDepthPainter = new NgsBamSimpleDepthPainter(track, bamSimpleReadCache);
    }

    @Override
    BAMPainter selectBAMPainter(BAMPainter.View bpv) {
        BAMPainter bamPainter;
        // The 'selecting' test comes before availability so a message shows while the local file
        // is being chosen. If neither holds, a view at one nucleotide per pixel or less falls
        // through to the simple-depth checks.
        if( bpv.nucPerPix <= 1 && bamDetailedDepthPainter.isLocalBamFileSelecting() ) {
            bamPainter = new BAMMessagePainter("Selecting relocated local BAM file for detailed depth");
        } else if( bpv.nucPerPix <= 1 && bamDetailedDepthPainter.isLocalBamFileAvailable() ) {
            bamPainter = bamDetailedDepthPainter;
        } else if( bpv.nucPerPix <= 200 && bamSimpleDepthPainter.isLocalBamFileSelecting() ) {
            bamPainter = new BAMMessagePainter("Selecting relocated local BAM file for simple depth");
        } else if( bpv.nucPerPix <= 200 && bamSimpleDepthPainter.isLocalBamFileAvailable() ) {
            bamPainter = bamSimpleDepthPainter;
        } else if( bamDepthPainters.length == 0 ) {
            bamPainter = new BAMMessagePainter("No BAM track painter is available for this resolution.");
        } else {
            // Defaults to the first painter, then takes the first whose bins are no wider than a
            // pixel; e.g. 500 nucleotides per pixel over 100-nucleotide bins gives 5 bins per
            // pixel, which qualifies.
            bamPainter = bamDepthPainters[0];
            for (BAMDepthPainter bamDepthPainter : bamDepthPainters) {
                double binsPerPixel = bpv.nucPerPix/bamDepthPainter.nucleotidesPerBin();
                if (binsPerPixel >= 1.0) {
                    bamPainter = bamDepthPainter;
                    break;
                }
            }
        }
        return bamPainter;
    }
}
