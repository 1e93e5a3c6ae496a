/*
 * Decides which read painter, or which status message, the reads track draws at the current zoom
 * level. Zoom is measured as nucleotides per pixel. A detailed painter covers up to 1 and a simple
 * painter up to 200, and each is used only while its local BAM file is being selected or is
 * available. The constructor builds both painters around this element and the caches passed in,
 * and isAvailableToShow and selectBAMPainter then apply the same four checks in the same order.
 */
package bd.nexus.view.cn.drilldown.elements;

import bd.nexus.view.cn.drilldown.tracks.BAMFileTrack;

import java.awt.Insets;

import legacy.bd.cgh.model.ChromosomeInfo;

public class NgsBamReadsElement extends BAMFileElement {
    
    private final NgsBamDetailedReadPainter bamDetailedReadPainter;
    private final NgsBamSimpleReadPainter bamSimpleReadPainter;
    
    public NgsBamReadsElement(
        ChromosomeInfo[] chromosomes,
        BAMFileTrack track,
        SequenceTrackCache sequenceTrackCache,
        NgsBamSimpleReadCache bamSimpleReadCache,
        NgsBamDetailedReadCache bamDetailedReadCache
    ) {
        super(chromosomes, track);
        
        bamDetailedReadPainter = new NgsBamDetailedReadPainter(track, this, sequenceTrackCache, bamDetailedReadCache);
        bamSimpleReadPainter = new NgsBamSimpleReadPainter(track, this, bamSimpleReadCache);
    }
    
    @Override
    public boolean isAvailableToShow() {
        int trackWidth = track.getWidth();
        boolean isAvailableToShow;
        // A track with no width yet is reported as showable, so no nucleotides-per-pixel ratio is
        // computed from a non-positive width.
        if (trackWidth <= 0) {
            isAvailableToShow = true;
        } else {
            double globalRectWidth = track.getView().globalRect().getWidth();

            Insets insets = track.getInsets();
            int paintWidth = trackWidth - insets.left - insets.right;

            // Example: 150 nucleotides across a 300-pixel paint area gives 0.5, so the detailed
            // checks apply; 30,000 across 300 gives 100, so only the simple checks can pass.
            double nucPerPix = globalRectWidth / paintWidth;
            isAvailableToShow =
                (nucPerPix <= 1  && bamDetailedReadPainter.isLocalBamFileSelecting()) ||
                (nucPerPix <= 1  && bamDetailedReadPainter.isLocalBamFileAvailable()) ||
                (nucPerPix <= 200 && bamSimpleReadPainter.isLocalBamFileSelecting()) ||
                (nucPerPix <= 200 && bamSimpleReadPainter.isLocalBamFileAvailable());
        }
        return isAvailableToShow;
    }

    @Override
    BAMPainter selectBAMPainter(BAMPainter.View bpv) {
        BAMPainter bamPainter;
        // Checks run from finest to coarsest resolution, so at 1 nucleotide per pixel or less the
        // detailed painter wins over the simple one.
        if (bpv.nucPerPix <= 1 && bamDetailedReadPainter.isLocalBamFileSelecting()) {
            bamPainter = new BAMMessagePainter("Selecting relocated local BAM file for detailed reads");
        } else if (bpv.nucPerPix <= 1 && bamDetailedReadPainter.isLocalBamFileAvailable()) {
            bamPainter = bamDetailedReadPainter;
        } else if (bpv.nucPerPix <= 200 && bamSimpleReadPainter.isLocalBamFileSelecting()) {
            bamPainter = new BAMMessagePainter("Selecting relocated local BAM file for simple reads");
        } else if (bpv.nucPerPix <= 200 && bamSimpleReadPainter.isLocalBamFileAvailable()) {
            bamPainter = bamSimpleReadPainter;
        } else {
            // Reached above 200 nucleotides per pixel, or when neither painter's local file is
            // selecting or available at this zoom.
            bamPainter = new BAMMessagePainter("No BAM read painter is available for this resolution.");
        }
        return bamPainter;
    }
}
