/*
 * Track that draws BAM read depth by wrapping the caches in an NgsBamDepthElement, which serves as
 * both the scene and the border source.
 */
package bd.nexus.view.cn.drilldown.tracks;

import bd.nexus.view.cn.drilldown.elements.BAMEntireDepthBins;
import bd.nexus.view.cn.drilldown.elements.NgsBamDepthElement;
import bd.nexus.view.cn.drilldown.elements.NgsBamDetailedReadCache;
import bd.nexus.view.cn.drilldown.elements.NgsBamSimpleReadCache;
import bd.nexus.view.cn.drilldown.elements.SequenceTrackCache;

import legacy.bd.cgh.model.ChromosomeInfo;

public class NgsBamDepthTrack extends BAMFileTrack {
	public static final String NAME = "BAM Depth";

	/**
	 * The element receives this track. It must be created before setScene and setBorder, since
	 * both read bamFileElement.
	 */
	NgsBamDepthTrack(ChromosomeInfo[] chrList, BAMEntireDepthBins bamEntireDepthBins,
					 SequenceTrackCache sequenceTrackCache, NgsBamSimpleReadCache bamSimpleReadCache, NgsBamDetailedReadCache bamDetailedReadCache) {
		bamFileElement = new NgsBamDepthElement(chrList, bamEntireDepthBins, sequenceTrackCache,  bamSimpleReadCache, bamDetailedReadCache, this);
		setScene(bamFileElement);
		setBorder(bamFileElement.newBorderElement());
	}

}
