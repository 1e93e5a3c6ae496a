package legacy.bd.nexus.data.organsim;

import legacy.bd.cgh.ChromosomeRegion;

/**
 * One transcript of a gene: its name, the region it spans and its strand, as direction 1 (forward),
 * -1 (reverse) or 0 (unknown).
 */
public class GeneTranscriptRecord {

    public final String geneName;
    public final String transcriptName;
    /**
     * Holds 1, -1 or 0 as the class comment says; this class does not check the value.
     */
    public final byte direction;
    private final ChromosomeRegion region;

    public GeneTranscriptRecord(String geneName, String transcriptName, ChromosomeRegion region, byte direction) {
        this.geneName = geneName;
        this.transcriptName = transcriptName;
        this.region = region;
        this.direction = direction;
    }

    public ChromosomeRegion getRegion() {
        return region;
    }

    @Override
    public String toString() {
        // Gives gene and transcript joined by a colon, as GENE:TRANSCRIPT.
        return geneName + ":" + transcriptName;
    }
}
