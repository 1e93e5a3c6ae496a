package bd.nexus.view.cn.drilldown.elements;

import htsjdk.samtools.CigarElement;
import htsjdk.samtools.CigarOperator;
import htsjdk.samtools.SAMRecord;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntPredicate;
import java.util.logging.Logger;

class OgmBamReadIndel
{
	private static final OgmBamReadIndel[] EMPTY_INDELS = new OgmBamReadIndel[0];
	
	/**
	 * Smallest alpha value to be used for painting indels.
	 */
	private static final double INDEL_ALPHA_MIN = 0.1;
	
	/**
	 * Amount of alpha that will be scaled by the net size of the indel.
	 */
	private static final double INDEL_ALPHA_SCALE = 1 - INDEL_ALPHA_MIN;

	/**
	 * Starting reference position of the indel.
	 */
	private final int start;
	
	/**
	 * Ending reference position of the indel.
	 */
	private final int end;
	
	/**
	 * Non-negative length of insertion.
	 */
	private final int insLen;

	private OgmBamReadIndel(int start, int end, int insLen)
	{
		this.start = start;
		this.end = end;
		this.insLen = insLen;
	}

	/**
	 * Alpha grows with the net size difference. Example: ins=3, del=1 gives dif=2 and total=4, so
	 * alpha=0.9*0.5+0.1=0.55, shown in blue.
	 */
	Color calcColor()
	{
		Color color;
		
		int delLen = end - start + 1;
		
		int lenTotal = (insLen + delLen);
		
		int lenDif = insLen - delLen;
		
		// An equal insertion and deletion (dif 0) or impossible lengths fall through to magenta,
		// and a warning is logged.
		if (insLen >= 0 && delLen >= 0 && lenTotal > 0 && lenDif != 0)
		{
			// Scale size net skew (between -1 & 1) when setting alpha value.
			double alpha = Math.abs((double)lenDif) / lenTotal;
			alpha = INDEL_ALPHA_SCALE * alpha + INDEL_ALPHA_MIN;
			
			if (lenDif < 0)
			{
				// insertion is smaller => red
				color = new Color(1, 0, 0, (float)alpha);
			}
			else
			{
				// insertion is bigger => blue
				color = new Color(0, 0, 1, (float)alpha);
			}
		}
		else
		{
			// Just display insertions+deletions as purple.
			color = Color.MAGENTA;
			
			String msg = "ins=" + insLen + " del=" + delLen + " total=" + lenTotal + " dif=" + lenDif;
			
			Logger logger = Logger.getLogger(getClass().getName());
			
			logger.warning(msg);
		}
		
		return color;
	}

	/**
	 * Merges each run of consecutive insertions and deletions into one indel. The indel ends on
	 * the reference position just before the next other operator.
	 */
	static OgmBamReadIndel[] calcAll(SAMRecord samRecord)
	{
		ArrayList<OgmBamReadIndel> indelBuffer = new ArrayList<>();
		
		int refPos = samRecord.getAlignmentStart();

		int insLenForRun = 0;
		
		int delLenForRun = 0;
		
		for (CigarElement element : samRecord.getCigar().getCigarElements())
		{
			int length = element.getLength();
			
			CigarOperator operator = element.getOperator();
			
			if (operator == CigarOperator.INSERTION)
			{
				insLenForRun += length;
			}
			else if (operator == CigarOperator.DELETION)
			{
				delLenForRun += length;
			}
			else if (insLenForRun > 0 || delLenForRun > 0)
			{
				indelBuffer.add(createAfterIndelRun(refPos, insLenForRun, delLenForRun));
				
				insLenForRun = 0;
				
				delLenForRun = 0;
			}

			// Insertions do not consume reference bases, so refPos lands just past the deleted
			// span when a run ends.
			if (operator.consumesReferenceBases())
			{
				refPos += length;
			}
		}
		
		// A run that reaches the end of the cigar would otherwise be lost.
		if (insLenForRun > 0 || delLenForRun > 0)
		{
			indelBuffer.add(createAfterIndelRun(refPos, insLenForRun, delLenForRun));
		}

		return indelBuffer.toArray(EMPTY_INDELS);
	}

	private static OgmBamReadIndel createAfterIndelRun(int refPos, int insLen, int delLen)
	{
		// Example: a run at refPos=105 with del=3 covers reference positions 102..104. With del=0,
		// end falls before start.
		return new OgmBamReadIndel(refPos - delLen, refPos - 1, insLen);
	}

	/**
	 * Finds indels and returns an array of booleans - one per cigar element.
	 * 
	 * A true boolean value at index <i>n</i> indicates the nth element in the samRecord's cigar is part of an indel made of
	 * exactly one insertion and one deletion in succession. The run of insertions and deletions is counted, and at the next
	 * other cigar operator (or at the end) a run of one insertion and one deletion gets both its elements marked.
	 * 
	 * @param samRecord single bam read
	 * 
	 * @return boolean array of length equal to the number of the samRecord's cigar elements
	 */
	static boolean[] calcIndelMask(SAMRecord samRecord)
	{

		List<CigarElement> cigarElements = samRecord.getCigar().getCigarElements();
		int nCigarElements = cigarElements.size();
		boolean[] indelMask = new boolean[nCigarElements];
		int nInsInRun = 0;
		int nDelInRun = 0;
		CigarOperator operator;

		// walk our cigar elements
		for(int elementIndex=0; elementIndex < nCigarElements; elementIndex++)
		{
			operator = cigarElements.get(elementIndex).getOperator();
			
			// are we in an insertion?
			if( operator == CigarOperator.INSERTION )
				nInsInRun++;
			// are we in  deletion?
			else if (operator == CigarOperator.DELETION)
				nDelInRun++;
			// are we at a transition point?
			else if (nInsInRun > 0 || nDelInRun > 0)
			{
				// mark the two elements of a run of one insertion and one deletion
				if (nInsInRun == 1 && nDelInRun == 1)
				{ 
					// previous operator is at this index
					indelMask[elementIndex-1] = true;  
					
					// 2 previous operator is at this index
					indelMask[elementIndex-2] = true;
				}
				// reset our tallies
				nInsInRun = 0;
				nDelInRun = 0;
			}
		}

		// calc mask for last indel operator
		if ((nInsInRun == 1) && (nDelInRun == 1))
		{
			// previous operator
			indelMask[nCigarElements - 1] = true;
			
			// pevious to that
			indelMask[nCigarElements - 2] = true;
		}
		
		return indelMask;
	}

	/**
	 * Creates the OgmBamReadIndel instances of a BAM record from an indel mask, as created by the calcIndelMask method.
	 * 
	 * @param samRecord BAM record as gathered from htsjdk
	 * 
	 * @param indelPredicate tells for index <i>n</i> whether <i>cigarElement</i> <i>nth</i> is part of an indel op.
	 * 
	 * see calcIndelMask() in OgmBamReadIndel.java
	 */
	static OgmBamReadIndel[] calcAll(SAMRecord samRecord, IntPredicate indelPredicate)
	{
		ArrayList<OgmBamReadIndel> indelBuffer = new ArrayList<>();
		
		List<CigarElement> cigarElements = samRecord.getCigar().getCigarElements();
		
		int refPos = samRecord.getAlignmentStart();
		
		for (int elementIndex = 0; elementIndex < cigarElements.size(); elementIndex++)
		{
			CigarElement elementA = cigarElements.get(elementIndex);

			if (indelPredicate.test(elementIndex))
			{
				if (!indelPredicate.test(elementIndex + 1))
				{
					// Masked elements must come in insertion/deletion pairs.
					throw new IllegalArgumentException("Expected paired indel mask elements");
				}
				CigarElement elementB = cigarElements.get(elementIndex + 1);

				indelBuffer.add(calcIndel(refPos, elementA, elementB));
				
				// Both elements of the pair are consumed, so the loop skips elementB. Only the
				// deletion advances refPos.
				refPos += calcRefPosInc(elementB);
				
				elementIndex++;
			}
			refPos += calcRefPosInc(elementA);
		}
		
		return indelBuffer.toArray(EMPTY_INDELS);
	}

	private static OgmBamReadIndel calcIndel(int refPos, CigarElement elementA, CigarElement elementB)
	{
		int insCount;
		int delCount;
		if (elementA.getOperator() == CigarOperator.INSERTION && elementB.getOperator() == CigarOperator.DELETION)
		{
			insCount = elementA.getLength();
			delCount = elementB.getLength();
		}
		else if (elementA.getOperator() == CigarOperator.DELETION && elementB.getOperator() == CigarOperator.INSERTION)
		{
			insCount = elementB.getLength();
			delCount = elementA.getLength();
		}
		else
		{
			throw new IllegalArgumentException("Expected 1 ins and 1 del");
		}

		// The span covers the deleted reference bases, starting at the current position.
		return new OgmBamReadIndel(refPos, refPos + delCount - 1, insCount);
	}

	private static int calcRefPosInc(CigarElement element)
	{
		return element.getOperator().consumesReferenceBases() ? element.getLength() : 0;
	}

	public int getStart()
	{
		return start;
	}

	public int getEnd()
	{
		return end;
	}

	public int getInsLen()
	{
		return insLen;
	}
}
