/*
 * Builds the OGM molecules track. An OgmBamReadsElement over the simple and detailed read caches
 * becomes the scene and supplies the border. The label carries a help button that explains the
 * molecule colors. Unlike the NGS reads track, no sequence cache is passed in.
 */
package bd.nexus.view.cn.drilldown.tracks;

import bd.nexus.view.cn.drilldown.elements.OgmBamDetailedReadCache;
import bd.nexus.view.cn.drilldown.elements.OgmBamReadsElement;
import bd.nexus.view.cn.drilldown.elements.OgmBamSimpleReadCache;
import bd.nexus.view.track.TrackLabelButton;
import bd.nexus.view.track.TrackLabelHelpTextButton;

import java.util.Optional;

import legacy.bd.cgh.model.ChromosomeInfo;

public class OgmBamReadsTrack extends BAMFileTrack {
    
    public static final String NAME = "OGM Molecules";
    private static final String HELP_DIALOG_TITLE = "OGM Molecules Coloring";
    /**
     * Four color keys. Dark green and light green mean a label aligned to one reference position
     * or to several. Blue and red mean label spacing larger or smaller than expected.
     */
    private static final String HELP_DIALOG_CONTENT = "<html><h3>OGM Molecules coloring:</h3>" 
            + "<font bgcolor=green>&nbsp;&nbsp;&nbsp;</font>&nbsp;&nbsp;Green indicates OGM label aligned to single reference position.<br/>"
            + "<font bgcolor=#00FF00>&nbsp;&nbsp;&nbsp;</font>&nbsp;&nbsp;Light green indicates OGM label aligned to multiple reference positions.<br/>"
            + "<font bgcolor=#5555FF>&nbsp;&nbsp;&nbsp;</font>&nbsp;&nbsp;Blue indicates larger than expected distance between OGM labels.<br/>"
            + "<font bgcolor=#FF5555>&nbsp;&nbsp;&nbsp;</font>&nbsp;&nbsp;Red indicates smaller than expected distance between OGM labels.<br/>"
            + "</html>";
    
    OgmBamReadsTrack(ChromosomeInfo[] chromosomes, OgmBamSimpleReadCache bamSimpleReadCache, OgmBamDetailedReadCache bamDetailedReadCache) {
        // The element must be assigned first, since setScene and setBorder both read
        // bamFileElement.
        bamFileElement = new OgmBamReadsElement(chromosomes, this, bamSimpleReadCache, bamDetailedReadCache);
        setScene(bamFileElement);
        setBorder(bamFileElement.newBorderElement());
    }
    
    @Override
    public Optional<TrackLabelButton> createTrackLabelButtonIfNeeded() {
        // The Optional is never empty, so the help button always appears, built fresh on each
        // call.
        return Optional.of(new TrackLabelHelpTextButton(HELP_DIALOG_TITLE, HELP_DIALOG_CONTENT));
    }
}
