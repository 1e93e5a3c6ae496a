/*
 * Selects a read painter by zoom level: the detailed painter at one base per pixel or finer, the
 * simple painter up to 2000 bases per pixel, and a message painter beyond that.
 */
package bd.nexus.view.cn.drilldown.elements;

import bd.nexus.view.cn.drilldown.tracks.BAMFileTrack;

import java.awt.Insets;

import legacy.bd.cgh.model.ChromosomeInfo;

public class OgmBamReadsElement extends BAMFileElement
{
	private final OgmBamDetailedReadPainter bamDetailedReadPainter;
	
	private final OgmBamSimpleReadPainter bamSimpleReadPainter;
	
	public OgmBamReadsElement(ChromosomeInfo[] chromosomes, BAMFileTrack track, OgmBamSimpleReadCache bamSimpleReadCache,
		OgmBamDetailedReadCache bamDetailedReadCache)
	{
		super(chromosomes, track);
		bamDetailedReadPainter = new OgmBamDetailedReadPainter(track, this, bamDetailedReadCache);
		bamSimpleReadPainter = new OgmBamSimpleReadPainter(track, this, bamSimpleReadCache);
	}
	
	@Override
	public boolean isAvailableToShow()
	{
		int trackWidth = track.getWidth();
		
		boolean isAvailableToShow;
		
		// A width of zero or less means the track has not been laid out yet, so it is reported as
		// available.
		if (trackWidth <= 0)
		{
			isAvailableToShow = true;
		}
		else
		{
			double globalRectWidth = track.getView().globalRect().getWidth();
			
			Insets insets = track.getInsets();
			
			int paintWidth = trackWidth - insets.left - insets.right;
			
			// Bases per painted pixel; e.g. a 400000-base view over 200 px gives 2000, which still
			// passes the limit that selectBAMPainter also uses.
			double nucPerPix = globalRectWidth / paintWidth;
			
			isAvailableToShow = nucPerPix <= 2000.0;
		}
		
		return isAvailableToShow;
	}
	
	@Override
	BAMPainter selectBAMPainter(BAMPainter.View bpv)
	{
		BAMPainter bamPainter;
		
		if (bpv.nucPerPix <= 1.0)
		{
			// DETAIL VIEW
			
			bamPainter = bamDetailedReadPainter;
		}
		else if (bpv.nucPerPix <= 2000.0)
		{
			// SIMPLE VIEW
			
			bamPainter = bamSimpleReadPainter;
		}
		else
		{
			// A fresh message painter is built on each call at coarse zoom.
			bamPainter = new BAMMessagePainter("No BAM read painter is available for this resolution.");
		}
		
		return bamPainter;
	}
}
