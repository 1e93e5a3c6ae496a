package bd.nexus.eventautomaticclassification.api;

import java.util.List;
import java.util.UUID;

import legacy.bd.cgh.ChromosomeRegion;

/**
 * A structural variant as decision tree scripts see it: its id, type (e.g. "DEL", "BND" or the
 * vendor's type name), signed length and the genome regions it affects.
 */
public class SvDtEvent {
    private final UUID uid;
    private final String svType;
    /**
     * Signed and stored as given; a negative value is not normalised here.
     */
    private final int svLength;
    /**
     * Kept as passed, not copied, so later changes to the caller's list show through getRegions.
     */
    private final List<ChromosomeRegion> regions;

    public SvDtEvent(UUID uid, String svType, int svLength, List<ChromosomeRegion> regions) {
        this.uid = uid;
        this.svType = svType;
        this.svLength = svLength;
        this.regions = regions;
    }

    public UUID getUid() {
        return uid;
    }

    public String getSvType() {
        return svType;
    }

    public int getSvLength() {
        return svLength;
    }

    public List<ChromosomeRegion> getRegions() {
        return regions;
    }
}
