/*
 * Describes the top-ranked consequence of a variant: its tier, rank position, whether it came from
 * a canonical transcript, its key and how often it occurred. SeqVarInterestLevels creates and
 * compares these objects, and the display name and source are resolved from the key, which is
 * passed as already normalized.
 */
package bd.nexus.view.cn.drilldown.seqvar.predconseq;

public class TranscriptLabel
            implements Comparable<TranscriptLabel> {

    public final SeqVarInterestLevels.InterestLevel interestLevel;
    public final int ordinal;
    public final boolean isBold;
    public final String transcriptKey;
    /**
     * Mutable and package-private; calcLabelForAllTranscripts sets it after choosing the winning
     * label.
     */
    int count = 0;

    TranscriptLabel(SeqVarInterestLevels.InterestLevel interestLevel,
            int ordinal, boolean isBold, String transcriptKey) {
        this.interestLevel = interestLevel;
        this.ordinal = ordinal;
        this.isBold = isBold;
        this.transcriptKey = transcriptKey;
    }

    @Override
    public int compareTo(TranscriptLabel that) {
        // Rank position decides first, then canonical over non-canonical, then the higher count;
        // equals relies on the same order.
        int cmp = ordinal - that.ordinal;
        if (cmp == 0) {
            cmp = (isBold ? 1 : 0) - (that.isBold ? 1 : 0);
        }
        if (cmp == 0) {
            cmp = count - that.count;
        }
        return cmp;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof TranscriptLabel) {
            TranscriptLabel other = (TranscriptLabel) obj;
            return compareTo(other) == 0;
        } else {
            return false;
        }
    }
    
    /**
     * Uses only the immutable fields that equals depends on.
     */
    @Override
    public int hashCode() {
        return 31 * ordinal + (isBold ? 1 : 0);
    }

    public String getDisplayName() {
        return SeqVarInterestLevels.predictionOrConsequenceName(
                transcriptKey, true);
    }
    
    public String getSource() {
        return SeqVarInterestLevels.predictionOrConsequenceSource(
                transcriptKey, true);
    }
}
