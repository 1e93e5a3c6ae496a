package bd.nexus.io.sv;

import java.util.Optional;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.OrganismInfo;

/**
 * One end of an SV junction: chromosome, position, its confidence interval (offsets relative to
 * the position, as VCF CIPOS) and, when known, the side of the position the joined sequence lies
 * on.
 */
public class SvBreakEnd {
    /**
     * Direction is optional; getDirection is empty when it was not given.
     */
    public enum Direction { LEFT, RIGHT }

    private final String chr;
    private final int pos;
    private final int ciLow;
    private final int ciHigh;
    private final Direction direction;

    public SvBreakEnd(String chr, int pos, int ciLow, int ciHigh, Direction direction) {
        this.chr = chr;
        this.pos = pos;
        this.ciLow = ciLow;
        this.ciHigh = ciHigh;
        this.direction = direction;
    }

    public String getChr() {
        return chr;
    }

    public int getPos() {
        return pos;
    }

    public Optional<Direction> getDirection() {
        return Optional.ofNullable(direction);
    }

    /**
     * The positions the break end may lie at, kept within the chromosome; at least one base wide.
     */
    public ChromosomeRegion createConfidenceRegion(OrganismInfo organism) {
        int chromIndex = organism.getChromosomeIndex(chr);
        // The +1 makes the end exclusive. For example, pos 1000 with offsets -50 and 50 gives 950
        // to 1051, which is 101 bases. With zero offsets the region is 1000 to 1001.
        return ChromosomeRegion.createWithinChromosome(organism, chromIndex, pos + ciLow, pos + ciHigh + 1);
    }
}
