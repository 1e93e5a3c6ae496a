/*
 * Paints OGM reads at base-level zoom: it fetches reads for the visible span from an
 * OgmBamDetailedReadCache and draws each visible read as layered shapes. getReadsWithMessage
 * converts the view's chromosome index to a BAM reference index, then either waits for the reads
 * (printing) or asks without waiting and registers a listener tied to the view. drawReads paints
 * the read body, then indel blocks, deletions, insertions and finally label blocks, so later
 * layers cover earlier ones.
 */
package bd.nexus.view.cn.drilldown.elements;

import bd.nexus.view.cn.drilldown.tracks.BAMFileTrack;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

class OgmBamDetailedReadPainter extends BAMDetailedReadPainter<OgmBamDetailedRead>
{
	private final OgmBamDetailedReadCache bamDetailedReadCache;
	
	OgmBamDetailedReadPainter(BAMFileTrack track, BAMFileElement trackElement, OgmBamDetailedReadCache bamDetailedReadCache)
	{
		super(track, trackElement);
		this.bamDetailedReadCache = bamDetailedReadCache;
	}

	@Override
	OgmBamDetailedRead[] getReadsNonBlocking(BAMPainter.View bpv, int refIndex)
	{
		// Same non-waiting lookup as in getReadsWithMessage, but with null in place of a listener.
		return bamDetailedReadCache.getNonBlocking(refIndex, bpv.chromStart, bpv.chromEnd, null);
	}

	@Override
	BAMDetailedReadPainter<OgmBamDetailedRead>.ReadsWithMessage getReadsWithMessage(BAMPainter.View bpv,
		boolean isPrinting)
	{
		String message = null;
		
		OgmBamDetailedRead[] bamDetailedReads = null;
		
		int refIndex = bamDetailedReadCache.getBamFileChromIndex(bpv.chromIndex);
		
		// -1 is the cache's marker for a chromosome that has no BAM reference.
		if (refIndex == -1)
		{
			message = "No BAM data for this chromosome.";
		}
		else
		{
			// A printed page must be complete, so printing waits for the reads; on screen the call
			// returns at once and the listener is bound to this view and reference index.
			if (isPrinting)
			{
				bamDetailedReads = bamDetailedReadCache.getBlocking(refIndex, bpv.chromStart, bpv.chromEnd);
			}
			else
			{
				BAMDetailedReadPainter<OgmBamDetailedRead>.ReadCacheListener listener = new BAMDetailedReadPainter.ReadCacheListener(bpv, refIndex);
				
				bamDetailedReads = bamDetailedReadCache.getNonBlocking(refIndex, bpv.chromStart,
					bpv.chromEnd, listener);
			}
			
			// A null array means the reads could not be supplied; the cache's own message is
			// preferred and a generic one is used only when it has none.
			if (bamDetailedReads == null)
			{
				message = bamDetailedReadCache.getMessage();
				
				if (message == null)
				{
					message = "Unable to get reads from BAM file.";
				}
			}
		}
		
		// Exactly one of message and reads is non-null here, except that both are null when
		// refIndex is -1.
		return new BAMDetailedReadPainter.ReadsWithMessage(message, bamDetailedReads);
	}

	@Override
	void drawReads(Graphics2D g2, BAMPainter.View bpv, BAMDetailedReadPainter.ReadSize rs,
		OgmBamDetailedRead[] bamDetailedReads, int trackHeight)
	{
		configureGraphics(g2, rs);
		
		for (OgmBamDetailedRead read : bamDetailedReads)
		{
			if (isReadVisible(rs, trackHeight, read))
			{
				drawWholeReadShape(g2, bpv, rs, read);
				
				// Indel blocks go over the read body but under deletion and insertion marks; label
				// blocks are drawn last so they stay on top.
				drawOgmIndelBlocks(g2, bpv, rs, read);
				
				drawDeletions(g2, bpv, rs, read);
				
				drawInsertions(g2, bpv, rs, read);
				
				drawOgmLabelBlocks(g2, bpv, rs, read);
			}
		}
	}

	private void drawOgmIndelBlocks(Graphics2D g2, BAMPainter.View bpv, BAMDetailedReadPainter.ReadSize rs,
		OgmBamDetailedRead read)
	{
		Rectangle2D.Double block = new Rectangle2D.Double();
		
		// Row top is row index times stride plus margin minus scroll, shifted down 1 px and made 2
		// px shorter so a 1 px edge of the read stays visible; e.g. stride 10, row 3, margin 2, no
		// scroll gives y = 33.
		block.y = rs.readStride * read.height + rs.readMargin
			- rs.scrollOffsetY + 1;
		
		block.height = rs.readHeight - 2;
		
		for (OgmBamReadIndel ogmIndel : read.getOgmIndels())
		{
			int labelStart = ogmIndel.getStart();
			
			int labelEnd = ogmIndel.getEnd();
			
			// Each base is centred on its position, so the block spans start - 0.5 to end + 0.5;
			// e.g. 4 px per base, chromLeft 100, viewXMin 0, indel 102..104 gives x = 6 and width
			// 12, three bases wide.
			block.x = bpv.pixPerNuc * (labelStart - bpv.chromLeft - 0.5)
				+ bpv.viewXMin;
			
			block.width = bpv.pixPerNuc * (labelEnd - bpv.chromLeft + 0.5)
				+ bpv.viewXMin - block.x;
			
			// Blocks lying wholly left or right of the view are skipped.
			if (bpv.viewXMin <= block.getMaxX() && block.getMinX() <= bpv.viewXMax)
			{
				g2.setColor(ogmIndel.calcColor());
				
				g2.fill(block);
			}
		}
	}

	private void drawOgmLabelBlocks(Graphics2D g2, BAMPainter.View bpv, BAMDetailedReadPainter.ReadSize rs,
		OgmBamDetailedRead read)
	{
		Rectangle2D.Double block = new Rectangle2D.Double();

		block.y = rs.readStride * read.height + rs.readMargin
			- rs.scrollOffsetY + 1;
		
		block.height = rs.readHeight - 2;
		
		for (OgmBamDetailedRead.OgmLabel ogmLabel : read.getOgmLabels())
		{
			int labelStart = ogmLabel.getStart();
			
			int labelEnd = ogmLabel.getEnd();
			
			// Same half-base padding and pixel mapping as the indel blocks.
			block.x = bpv.pixPerNuc * (labelStart - bpv.chromLeft - 0.5)
				+ bpv.viewXMin;
			
			block.width = bpv.pixPerNuc * (labelEnd - bpv.chromLeft + 0.5)
				+ bpv.viewXMin - block.x;
			
			if (bpv.viewXMin <= block.getMaxX() && block.getMinX() <= bpv.viewXMax)
			{
				g2.setColor(ogmLabel.getColor());
				
				g2.fill(block);
			}
		}
	}
}
