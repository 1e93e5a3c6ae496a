/*
 * Paints a detailed depth track. It sets quality rendering hints, asks the subclass for bins
 * through createDepthBins, and either draws the returned message or paints the bins. Only the bins
 * path yields axis labels and a tooltip; the message path returns EMPTY_PAINT_INFO.
 */
package bd.nexus.view.cn.drilldown.elements;

import bd.common.util.Timing;
import bd.nexus.view.cn.drilldown.tracks.BAMFileTrack;

import java.awt.Graphics2D;

import static java.awt.RenderingHints.KEY_ANTIALIASING;
import static java.awt.RenderingHints.KEY_COLOR_RENDERING;
import static java.awt.RenderingHints.KEY_RENDERING;
import static java.awt.RenderingHints.KEY_STROKE_CONTROL;
import static java.awt.RenderingHints.VALUE_ANTIALIAS_ON;
import static java.awt.RenderingHints.VALUE_COLOR_RENDER_QUALITY;
import static java.awt.RenderingHints.VALUE_RENDER_QUALITY;
import static java.awt.RenderingHints.VALUE_STROKE_PURE;

abstract class BAMDetailedDepthPainter
  extends BAMPainter
{
    /**
     * One listener per painter, built from the track when the painter is created.
     */
    final HardRepaintCacheListener hardRepaintCacheListener;

    BAMDetailedDepthPainter( final BAMFileTrack track )
    {
        hardRepaintCacheListener = new HardRepaintCacheListener( track );
    }

    abstract BAMDetailedDepthBins createDepthBins(
            final View bpv,
            final boolean isOpen,
            final boolean isPrinting
    );

    @Override
    PaintInfo paint(
            final Graphics2D g2,
            final View bpv,
            final boolean isOpen,
            final boolean isPrinting
    )
    {
        // The cast selects the Timing constructor that takes a Class.
        final Timing timing = new Timing( (Class)null );

        // The hints are set before any drawing, so the message and the bars are both rendered with
        // them.
        g2.setRenderingHint( KEY_RENDERING, VALUE_RENDER_QUALITY );
        g2.setRenderingHint( KEY_ANTIALIASING, VALUE_ANTIALIAS_ON );
        g2.setRenderingHint( KEY_STROKE_CONTROL, VALUE_STROKE_PURE );
        g2.setRenderingHint( KEY_COLOR_RENDERING, VALUE_COLOR_RENDER_QUALITY );

        PaintInfo paintInfo = EMPTY_PAINT_INFO;

        final BAMDetailedDepthBins depthBins = createDepthBins( bpv, isOpen, isPrinting );

        timing.show( "createDepthBins" );

        if( depthBins.hasMessage() ) {
            drawMessage( g2, bpv, isOpen, depthBins.getMessage() );
        }
        else {
            paintInfo = depthBins.paint( g2, bpv, isOpen );
            timing.show( "paint" );
        }

        return paintInfo;
    }

}
