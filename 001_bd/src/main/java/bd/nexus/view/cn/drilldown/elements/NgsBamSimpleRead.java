/*
 * Simple NGS read built from a SAM record's alignment span and colour, and ordered by start, then
 * end, then height.
 */
package bd.nexus.view.cn.drilldown.elements;

import htsjdk.samtools.SAMRecord;

class NgsBamSimpleRead extends BAMSimpleRead implements Comparable<NgsBamSimpleRead> {
    
    NgsBamSimpleRead(SAMRecord sr) {
        super(sr.getAlignmentStart(), sr.getAlignmentEnd(), colorOf(sr));
    }
    
    @Override
    public int compareTo(NgsBamSimpleRead other) {
        // Ties on start fall through to end and then to height, so two reads compare equal only
        // when all three match.
        int cmp = Integer.compare(start, other.start);
        if (cmp == 0) {
            cmp = Integer.compare(end, other.end);
            if (cmp == 0) {
                cmp = Integer.compare(height, other.height);
            }
        }
        return cmp;
    }
}
