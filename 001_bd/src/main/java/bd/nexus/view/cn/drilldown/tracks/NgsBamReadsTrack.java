/*
 * Builds the track that draws NGS BAM reads. The constructor wraps the sequence cache and the
 * simple and detailed read caches in an NgsBamReadsElement, makes that element the track's scene
 * and takes the track border from it. The track label gets a help button whose HTML dialog
 * explains the red, blue, green and light gray read colors.
 */
package bd.nexus.view.cn.drilldown.tracks;

import bd.nexus.view.cn.drilldown.elements.NgsBamDetailedReadCache;
import bd.nexus.view.cn.drilldown.elements.NgsBamReadsElement;
import bd.nexus.view.cn.drilldown.elements.NgsBamSimpleReadCache;
import bd.nexus.view.cn.drilldown.elements.SequenceTrackCache;
import bd.nexus.view.track.TrackLabelButton;
import bd.nexus.view.track.TrackLabelHelpTextButton;

import java.util.Optional;

import legacy.bd.cgh.model.ChromosomeInfo;

public class NgsBamReadsTrack extends BAMFileTrack {

    public static final String NAME = "BAM Reads";
    private static final String HELP_DIALOG_TITLE = "BAM Reads Coloring";
    /**
     * Passed unchanged to the help button as the dialog body. The color meanings here are plain
     * text, so they must be edited by hand whenever the element's coloring rules change.
     */
    private static final String HELP_DIALOG_CONTENT = "<html><h3>BAM read coloring and shading:</h3><br/>"
            + "<p><font bgcolor=red>&nbsp;&nbsp;&nbsp;</font>&nbsp;&nbsp;Red means that one member of the pair is on a different chromosome<br/>"
            + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;(the read pair spans a translocation breakpoint or the read(s) were mapped incorrectly).<br/><br/>"
            + "<font bgcolor=blue>&nbsp;&nbsp;&nbsp;</font>&nbsp;&nbsp;Blue means that the pair of reads is in the wrong orientation relative to each other<br/>"
            + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;(the read pair spans an inversion breakpoint or the read(s) were mapped incorrectly).<br/><br/>"
            + "<font bgcolor=green>&nbsp;&nbsp;&nbsp;</font>&nbsp;&nbsp;Green means that the spacing between the pair is more than 10,000 nucleotides<br/>"
            + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;(the read pair spans a deletion or the read(s) were mapped incorrectly).<br/><br/>"
            + "<font bgcolor=#CCCCCC>&nbsp;&nbsp;&nbsp;</font>&nbsp;&nbsp;Light gray indicates conditions associated with incorrect read mapping<br/>"
            + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;(a secondary/supplementary mapping, not a proper pair, or unmapped pair mate).</p></html>";

    NgsBamReadsTrack(ChromosomeInfo[] chromosomes, SequenceTrackCache sequenceTrackCache, NgsBamSimpleReadCache bamSimpleReadCache, NgsBamDetailedReadCache bamDetailedReadCache) {
        // bamFileElement is inherited from BAMFileTrack. It has to be assigned first because the
        // next two lines read it, and newBorderElement is called on it.
        bamFileElement = new NgsBamReadsElement(chromosomes, this, sequenceTrackCache, bamSimpleReadCache, bamDetailedReadCache);
        setScene(bamFileElement);
        setBorder(bamFileElement.newBorderElement());
    }
    
    @Override
    public Optional<TrackLabelButton> createTrackLabelButtonIfNeeded() {
        // A new button is built on every call and the Optional is never empty, so this track
        // always shows a help button.
        return Optional.of(new TrackLabelHelpTextButton(HELP_DIALOG_TITLE, HELP_DIALOG_CONTENT));
    }
}
