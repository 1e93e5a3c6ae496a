/*
 * Lightweight OGM read for the simple view, built from one SAMRecord: its aligned span and colour,
 * its indels and its label start positions.
 */
package bd.nexus.view.cn.drilldown.elements;

import htsjdk.samtools.SAMRecord;

public class OgmBamSimpleRead extends BAMSimpleRead implements Comparable<OgmBamSimpleRead>
{
	private static final String BAM_LABEL_START_TAG = "ls";
	
	private static final int[] EMPTY_OGM_LABEL_STARTS = new int[0];

	private final OgmBamReadIndel[] indels;

	private final int[] ogmLabelStarts;
	
	OgmBamSimpleRead(SAMRecord sr)
	{
		super(sr.getAlignmentStart(), sr.getAlignmentEnd(), colorOf(sr));
		
		// Uses the run-based scan, which merges each consecutive run of insertions and deletions
		// into a single indel.
		indels = OgmBamReadIndel.calcAll(sr);
		
		// The "ls" tag holds the label starts; when it is missing a shared empty array is used, so
		// callers never get null.
		int[] ogmLabelStartsOrNull = sr.getSignedIntArrayAttribute(BAM_LABEL_START_TAG);
		
		ogmLabelStarts = ogmLabelStartsOrNull == null ? EMPTY_OGM_LABEL_STARTS : ogmLabelStartsOrNull;
	}

	/**
	 * Orders by start, then end, then height; it returns 0 only when all three are equal.
	 */
	@Override
	public int compareTo(OgmBamSimpleRead other)
	{
		int cmp = Integer.compare(this.start, other.start);
		
		if (cmp == 0)
		{
			cmp = Integer.compare(this.end, other.end);
			
			if (cmp == 0)
			{
				cmp = Integer.compare(this.height, other.height);
			}
		}
		
		return cmp;
	}

	public OgmBamReadIndel[] getIndels()
	{
		return indels;
	}

	public int[] getOgmLabelStarts()
	{
		return ogmLabelStarts;
	}
}
