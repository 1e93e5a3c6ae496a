package bd.nexus.operations.cram;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMSequenceRecord;

/**
 * Helpers for finding the reference a CRAM file was written against.
 */
public final class CramRefUtil {
    private CramRefUtil() {
    }

    /**
     * The file name of the reference FASTA: the last path segment of the sequences' UR
     * (e.g. "file:///refs/hg38.fa" gives "hg38.fa"); without a UR, the assembly (AS) name plus
     * ".fa"; "" when the header names neither.
     */
    public static String cramRefFilenameFromHeader(SAMFileHeader header) {
        // The first sequence with a UR wins. AS is only looked at when no sequence has a UR.
        for (SAMSequenceRecord rec : header.getSequenceDictionary().getSequences()) {
            String ur = rec.getAttribute(SAMSequenceRecord.URI_TAG);
            if (ur != null && !ur.isEmpty()) {
                // Backslashes become slashes so Windows-style paths split too, e.g.
                // "C:\refs\hg38.fa" gives "hg38.fa". A UR without a slash is returned whole.
                String path = ur.replace('\\', '/');
                return path.substring(path.lastIndexOf('/') + 1);
            }
        }
        for (SAMSequenceRecord rec : header.getSequenceDictionary().getSequences()) {
            String as = rec.getAssembly();
            if (as != null && !as.isEmpty()) {
                // E.g. AS "GRCh38" gives "GRCh38.fa".
                return as + ".fa";
            }
        }
        return "";
    }
}
