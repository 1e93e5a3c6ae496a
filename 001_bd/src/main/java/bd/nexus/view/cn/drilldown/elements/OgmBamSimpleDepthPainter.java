/*
 * Supplies the depth painter base class with the OGM simple-read cache given at construction, so
 * the depth painter reads its data from that cache.
 */
package bd.nexus.view.cn.drilldown.elements;

import bd.nexus.view.cn.drilldown.tracks.BAMFileTrack;

class OgmBamSimpleDepthPainter extends BAMSimpleDepthPainter<OgmBamSimpleRead>
{
	private final OgmBamSimpleReadCache bamSimpleReadCache;

	OgmBamSimpleDepthPainter(BAMFileTrack track, OgmBamSimpleReadCache bamSimpleReadCache)
	{
		super(track);
		this.bamSimpleReadCache = bamSimpleReadCache;
	}

	@Override
	OgmBamSimpleReadCache getReadCache()
	{
		return bamSimpleReadCache;
	}
}
