/*
 * Holds either a message or one detailed depth bin per base position, fills the bins from reads
 * and paints them with a linear y axis. addReadsToBins counts reads, deletions and insertions into
 * bins indexed by position minus the view's chromStart. paint picks the axis centre and maximum
 * from the bins' totals and has each bin draw itself. It builds labels when the track is open and
 * returns a tooltip function that reads the same bins on hover.
 */
package bd.nexus.view.cn.drilldown.elements;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Arrays;

import legacy.bd.ui.continuous.event.ContinuousMouseEvent;
import legacy.bd.util.Fun;

import static java.lang.Math.max;
import static java.lang.Math.min;

class BAMDetailedDepthBins
{
    private static final String EMPTY_MESSAGE = "";
    private static final BAMDetailedDepthBin[] EMPTY_BINS = new BAMDetailedDepthBin[0];

    private final String message;
    private final BAMDetailedDepthBin[] depthBins;

    /**
     * Message-only result; the bin array is empty, so paint would draw nothing.
     */
    BAMDetailedDepthBins( final String message )
    {
        this.message   = message;
        this.depthBins = EMPTY_BINS;
    }

    /**
     * Bins-only result holding the shared EMPTY_MESSAGE constant, so hasMessage reports false.
     */
    BAMDetailedDepthBins( final BAMDetailedDepthBin[] depthBins )
    {
        this.message   = EMPTY_MESSAGE;
        this.depthBins = depthBins;
    }


    boolean hasMessage()
    {
        return ! EMPTY_MESSAGE.equals( message );
    }

    String    getMessage()   { return message; }

    /**
     * Read and deletion ranges include their end and are clipped to the array. With chromStart
     * 1000 and 10 bins, a read from 995 to 1004 adds to bins 0 to 4. A read starting at 1020 adds
     * nothing, because its first index is past the last.
     */
    static void addReadsToBins(
            final BAMPainter.View bpv,
            final BAMDetailedRead[]  bamDetailedReads,
            final BAMDetailedDepthBin[] depthBins
    )
    {
        for( BAMDetailedRead read: bamDetailedReads ) {

            //Reads

            int firstBinIndex = max( 0, read.start - bpv.chromStart );
            int lastBinIndex  = min( depthBins.length-1, read.end - bpv.chromStart );
            for( int binIndex = firstBinIndex; binIndex <= lastBinIndex; binIndex++ ) {

                depthBins[ binIndex ].addRead();
            }

            //Deletions

            for( BAMDetailedRead.Deletion deletion: read.getDeletions() ) {
                firstBinIndex = max( 0, deletion.start - bpv.chromStart );
                lastBinIndex  = min( depthBins.length-1, deletion.end - bpv.chromStart );
                for( int binIndex = firstBinIndex; binIndex <= lastBinIndex; binIndex++ ) {

                    depthBins[ binIndex ].addDeletion();
                }
            }

            //Insertions

            for( BAMDetailedRead.Insertion insertion: read.getInsertions() ) {
                // An insertion lands in the bin of its left neighbour base, and only if that base
                // is in view.
                int b = insertion.leftNeighbor - bpv.chromStart;
                if( 0 <= b && b < depthBins.length )
                    depthBins[ b ].addInsertion();
            }

        }
    }

    /**
     * The y axis defaults to 0, 0.5 and 1 and changes only when the largest bin total is positive.
     */
    BAMPainter.PaintInfo paint(
            final Graphics2D g2,
            final BAMPainter.View bpv,
            final boolean isOpen
    )
    {
        double yAxisMin = 0.,
               yAxisMed = 0.5,
               yAxisMax = 1.;

        if( depthBins.length > 0 ) {

            final int[] rawDepths = new int[ depthBins.length ];
            for( int d = 0; d < rawDepths.length; d++ ) {
                rawDepths[d] = depthBins[d].getTotal();
            }
            Arrays.sort( rawDepths );

            final int middleIndex = rawDepths.length/2;

            // An even count averages the two middle totals, so 2 and 4 give 3.
            double median = ( rawDepths.length % 2 == 0 ?
                    ( rawDepths[middleIndex -1 ] + rawDepths[ middleIndex ] )/2. :
                      rawDepths[ middleIndex ]
            );

            final double maximum = rawDepths[ rawDepths.length-1 ];

            if( yAxisMin < median && median < maximum ) {
                yAxisMed  = median;
                yAxisMax  = maximum;
            }
            else {
                // Falls back to the midpoint when the median is not strictly inside: totals 0, 0,
                // 0, 4 have median 0, so the midpoint 2 is used. A maximum of 0 keeps the
                // defaults.
                median = ( yAxisMin + maximum )/2.;
                if( yAxisMin < median && median < maximum ) {
                    yAxisMed  = median;
                    yAxisMax  = maximum;
                }
            }
        }

        for( BAMDetailedDepthBin depthBin: depthBins ) {
            // Each bin scales its bar against yAxisMax, so the axis must be settled before this
            // loop.
            depthBin.paint( g2, bpv, isOpen, yAxisMax );
        }

        final BAMPainter.YAxisLabel[] yAxisLabels;

        if( isOpen ) {
            // Labels come from a linear warp over the same bounds used to scale the bars.
            final BAMDepthWarp warp = BAMDepthWarp.Type.LINEAR.newInstance( yAxisMin, yAxisMed, yAxisMax );
            final ArrayList<BAMDepthWarp.AxisLabel> warpAxisLabels = BAMDepthPainter.makeWarpAxislabels( bpv.viewHeight, warp );
            yAxisLabels = BAMDepthPainter.makeYAxisLabels( g2, bpv, warp, warpAxisLabels );
        } else {
            yAxisLabels = BAMPainter.EMPTY_Y_AXIS_LABEL_ARRAY;
        }

        return new BAMPainter.PaintInfo( yAxisLabels, new ToolTipFunction() );
    }

    /**
     * As an inner class it reads this instance's bins at hover time; it is also the visitor that
     * adds the subtype-specific lines.
     */
    private class ToolTipFunction
        implements Fun<ContinuousMouseEvent,String>,
        BAMDetailedDepthBin.Visitor<String>
    {
        @Override
        public String eval( final ContinuousMouseEvent e )
        {
            final int x = e.screenX();

            // Spans are inclusive at both ends, so on a shared edge the earlier bin in the array
            // wins; with no match the tooltip text is null.
            BAMDetailedDepthBin bin = null;
            for( BAMDetailedDepthBin depthBin: depthBins ) {
                if( depthBin.getPixLeft() <= x && x <= depthBin.getPixRight()) {
                    bin = depthBin;
                    break;
                }
            }

            final String text;

            if( bin == null ) {
                text = null;
            }
            else {
                text = "<html>"
                     + "Total count: "
                     + bin.getTotal()
                     + "<br>"
                     + bin.accept( this )
                     + "------------<br>"
                     + "DEL: "
                     + bin.getNDeletions()
                     + "<br>"
                     + "INS: "
                     + bin.getNInsertions()
                     + "</html>";
            }

            return text;
        }

        @Override
        public String visit( final NgsBamDetailedDepthBin bin )
        {
            // Pairs COUNTED_BASES and getBaseCounts by index over N_BASES entries, one "base :
            // count" line each.
            StringBuilder sb = new StringBuilder();

            int[] baseCounts = bin.getBaseCounts();

            for( int b = 0; b < NgsBamDetailedDepthBin.N_BASES; b++ ) {
                sb.append( NgsBamDetailedDepthBin.COUNTED_BASES[b] );
                sb.append(" : ");
                sb.append( baseCounts[b] );
                sb.append("<br>" );
            }

            return sb.toString();
        }

        @Override
        public String visit( final OgmBamDetailedDepthBin bin )
        {
            return (
                    "Resolved: "
                        + bin.getResolvedLabelCount()
                     + "<br>MisResolved: "
                        + bin.getMisResolvedLabelCount()
                    + "<br>"
            );
        }
    }



}
