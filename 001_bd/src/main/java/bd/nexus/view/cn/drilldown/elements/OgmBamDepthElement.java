/*
 * Chooses the depth painter for an OGM BAM track from the current nucleotides per pixel. At 1 or
 * less it uses the detailed painter, up to 2,000 the simple-read painter, and beyond that a
 * painter working from precomputed whole-file depth bins.
 */
package bd.nexus.view.cn.drilldown.elements;

import bd.nexus.view.cn.drilldown.tracks.BAMFileTrack;

import legacy.bd.cgh.model.ChromosomeInfo;

public class OgmBamDepthElement extends BAMFileElement {
    
    private final BAMDepthPainter[] bamDepthPainters;
    private final OgmBamDetailedDepthPainter bamDetailedDepthPainter;
    private final OgmBamSimpleDepthPainter bamSimpleDepthPainter;
    
    public OgmBamDepthElement(
        ChromosomeInfo[] chromosomes,
        BAMFileTrack track,
        BAMEntireDepthBins bamEntireDepthBins,
        OgmBamSimpleReadCache bamSimpleReadCache,
        OgmBamDetailedReadCache bamDetailedReadCache
    ) {
        super(chromosomes, track);
        bamDepthPainters = new BAMDepthPainter[]{
            new BAMEntireDepthPainter(bamEntireDepthBins),
        };
        bamDetailedDepthPainter = new OgmBamDetailedDepthPainter(track, bamDetailedReadCache);
        bamSimpleDepthPainter = new OgmBamSimpleDepthPainter(track, bamSimpleReadCache);
    }
    
    @Override
    BAMPainter selectBAMPainter(BAMPainter.View bpv) {
        BAMPainter bamPainter;
        if (bpv.nucPerPix <= 1) {
            bamPainter = bamDetailedDepthPainter;
        } else if (bpv.nucPerPix <= 2_000) {
            bamPainter = bamSimpleDepthPainter;
        } else {
            // The first binned painter is the fallback. The loop takes the first painter whose
            // bins are no wider than a pixel: at 5,000 nucleotides per pixel with 1,000-nucleotide
            // bins, binsPerPixel is 5, so that painter is taken.
            bamPainter = bamDepthPainters[0];
            for (BAMDepthPainter bamDepthPainter : bamDepthPainters) {
                double binsPerPixel = bpv.nucPerPix / bamDepthPainter.nucleotidesPerBin();
                if (binsPerPixel >= 1) {
                    bamPainter = bamDepthPainter;
                    break;
                }
            }
        }
        return bamPainter;
    }
}
