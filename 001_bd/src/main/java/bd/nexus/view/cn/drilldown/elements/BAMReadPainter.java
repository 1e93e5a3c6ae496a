package bd.nexus.view.cn.drilldown.elements;

import bd.nexus.view.cn.drilldown.tracks.BAMFileTrack;

/**
 * Code shared by all painter subclasses that paint reads in tracks
 * with linear gene-like layouts.
 */
abstract class BAMReadPainter extends BAMPainter {

    /**
     * The track that the repaint listener notifies when reads arrive.
     */
    final BAMFileTrack track;
    final BAMFileElement trackElement;
    final HardRepaintCacheListener hardRepaintCacheListener;

    /**
     * Each painter owns its own listener bound to the track.
     */
    BAMReadPainter(BAMFileTrack track, BAMFileElement trackElement) {
        this.track = track;
        this.trackElement = trackElement;
        this.hardRepaintCacheListener = new HardRepaintCacheListener(track);
    }

}
