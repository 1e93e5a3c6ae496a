/*
 * Builds the detailed view of one aligned read: its span and colour, strand, base qualities laid
 * out by reference position, and where its insertions and deletions sit on the reference. The
 * Insertion and Deletion classes walk the record's CIGAR from the alignment start while moving a
 * reference cursor. They collect one entry for each insertion or deletion element that an index
 * predicate does not exclude. ReadQuality re-indexes the base qualities by offset from the
 * alignment start so they line up with the read's span.
 */
package bd.nexus.view.cn.drilldown.elements;

import htsjdk.samtools.CigarElement;
import htsjdk.samtools.CigarOperator;
import htsjdk.samtools.SAMRecord;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntPredicate;

class BAMDetailedRead extends BAMSimpleRead {
  // Skip none of the indels:
  private static final IntPredicate INDEL_CIGAR_ELEMENTS_ABSENT = (cigarElementIndex) -> false;

  private final boolean onNegativeStrand;

  private final ReadQuality quality;

  private final Deletion[] deletions;

  private final Insertion[] insertions;

  BAMDetailedRead(
      int start,
      int end,
      Color color,
      boolean onNegativeStrand,
      ReadQuality readQuality,
      Deletion[] deletions,
      Insertion[] insertions) {
    super(start, end, color);
    this.onNegativeStrand = onNegativeStrand;
    this.quality = readQuality;
    this.deletions = deletions;
    this.insertions = insertions;
  }

  public boolean isOnNegativeStrand() {
    return onNegativeStrand;
  }

  public ReadQuality getQuality() {
    return quality;
  }

  public Deletion[] getDeletions() {
    return deletions;
  }

  public Insertion[] getInsertions() {
    return insertions;
  }

  /**
   * An insertion covers no reference base, so it is placed between the two reference positions
   * around it.
   */
  static class Insertion {
    private static final Insertion[] EMPTY_INSERTIONS = new Insertion[0];

    // Reference positions flanking the insertion
    final int leftNeighbor, rightNeighbor;

    private Insertion(int leftNeighbor, int rightNeighbor) {
      this.leftNeighbor = leftNeighbor;
      this.rightNeighbor = rightNeighbor;
    }

    static Insertion[] calcAll(SAMRecord samRecord) {
      return calcNonIndel(samRecord, INDEL_CIGAR_ELEMENTS_ABSENT);
    }

    /**
     * The predicate gets each CIGAR element's index, and a true result leaves that insertion out;
     * the reference cursor still advances either way.
     */
    static Insertion[] calcNonIndel(SAMRecord samRecord, IntPredicate indelPredicate) {
      ArrayList<Insertion> insertionBuffer = new ArrayList<>();
      int refPos = samRecord.getAlignmentStart();
      List<CigarElement> cigarElements = samRecord.getCigar().getCigarElements();
      for (int elementIndex = 0; elementIndex < cigarElements.size(); elementIndex++) {
        CigarElement element = cigarElements.get(elementIndex);
        int length = element.getLength();
        CigarOperator operator = element.getOperator();

        // Check whether next refPos would mean insertion:
        if (operator == CigarOperator.INSERTION && !indelPredicate.test(elementIndex)) {
          // refPos is the first reference base after the insertion, so with alignment start 100
          // and CIGAR 5M2I3M the insertion sits between 104 and 105.
          insertionBuffer.add(new Insertion(refPos - 1, refPos));
        }

        // Insertions and clips consume no reference bases, so only reference-consuming operators
        // such as matches and deletions move the cursor.
        if (operator.consumesReferenceBases()) refPos += length;
      }
      return insertionBuffer.toArray(EMPTY_INSERTIONS);
    }
  }

  static class Deletion {
    private static final Deletion[] EMPTY_DELETIONS = new Deletion[0];

    // Closed interval of reference positions:
    final int start, end;

    private Deletion(int start, int end) {
      this.start = start;
      this.end = end;
    }

    static Deletion[] calcAll(SAMRecord samRecord) {
      return calcNonIndel(samRecord, INDEL_CIGAR_ELEMENTS_ABSENT);
    }

    /**
     * Uses the same cursor walk as the insertion scan, but each deletion covers every reference
     * base it consumes.
     */
    static Deletion[] calcNonIndel(SAMRecord samRecord, IntPredicate indelPredicate) {
      ArrayList<Deletion> deletionBuffer = new ArrayList<>();
      int refPos = samRecord.getAlignmentStart();
      List<CigarElement> cigarElements = samRecord.getCigar().getCigarElements();
      for (int elementIndex = 0; elementIndex < cigarElements.size(); elementIndex++) {
        CigarElement element = cigarElements.get(elementIndex);
        int length = element.getLength();
        CigarOperator operator = element.getOperator();

        // Check for the subsequent deletion:
        if (operator == CigarOperator.DELETION && !indelPredicate.test(elementIndex)) {
          // With alignment start 100 and CIGAR 5M3D4M, refPos is 105 here, which gives the closed
          // interval 105 to 107.
          deletionBuffer.add(new Deletion(refPos, refPos + length - 1));
        }

        if (operator.consumesReferenceBases()) refPos += length;
      }
      return deletionBuffer.toArray(EMPTY_DELETIONS);
    }
  }

  static class ReadQuality {
    final String readName;
    final String cigarString;
    final int mapQuality;
    final byte[] baseQuality;

    private ReadQuality(String readName, String cigarstr, int mapQuality, byte[] baseQuality) {
      this.mapQuality = mapQuality;
      this.baseQuality = baseQuality;
      this.readName = readName;
      this.cigarString = cigarstr;
    }

    /**
     * Base qualities come indexed by read position; this rebuilds them indexed by offset from the
     * alignment start.
     */
    static ReadQuality calc(SAMRecord samRecord) {
      String readName = samRecord.getReadName();
      String cigarstr = samRecord.getCigarString();
      int mappingQ = samRecord.getMappingQuality();
      // The length is the aligned reference span, so an alignment from 100 to 111 gives 12 slots.
      int readlen = samRecord.getAlignmentEnd() - samRecord.getAlignmentStart() + 1;
      byte[] baseQRefSpace = new byte[readlen];

      // Positions that no base lands on, such as those inside deletions, keep the -1.
      Arrays.fill(baseQRefSpace, (byte) -1); // marking positions without base quality
      byte[] baseQ = samRecord.getBaseQualities();
      int alnStart = samRecord.getAlignmentStart();
      for (int i = 0; i < baseQ.length; i++) {
        int refpos = samRecord.getReferencePositionAtReadPosition(i + 1); // 1-based readBaseIndex
        refpos -= alnStart; // make refPos 0-based relative to the read
        // With alignment start 100, a base mapped to reference 103 lands at index 3, and shifted
        // positions outside the span are dropped.
        if ((refpos >= 0) && (refpos < baseQRefSpace.length)) {
          baseQRefSpace[refpos] = baseQ[i];
        }
      }
      return new ReadQuality(readName, cigarstr, mappingQ, baseQRefSpace);
    }
  }
}
