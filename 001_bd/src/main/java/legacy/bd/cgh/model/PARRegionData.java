package legacy.bd.cgh.model;

import java.util.ArrayList;
import java.util.List;

import legacy.bd.cgh.ChromosomeRegion;

/**
 * The pseudo-autosomal regions of an organism build: spans of chrX and chrY that pair like
 * autosomes, so a male carries two copies of them. Each X region is matched with the Y region of
 * the same name (PAR1, PAR2).
 */
public class PARRegionData {
    /**
     * names and regions are index-aligned: names.get(i) names regions.get(i). Both lists are used
     * as given, not copied.
     */
    private final List<String> names;
    private final List<ChromosomeRegion<OrganismInfo>> regions;

    /** names.get(i) is the name (PAR1 ...) of regions.get(i). */
    public PARRegionData(List<String> names, List<ChromosomeRegion<OrganismInfo>> regions) {
        this.names = names;
        this.regions = regions;
    }

    /** The PARs of the named chromosome ("chrX", "chrY"), in position order. */
    public ChromosomeRegion[] getParRegions(String chromName) {
        List<ChromosomeRegion> result = new ArrayList<>();
        for (ChromosomeRegion<OrganismInfo> r : regions) {
            if (r.chromName().equals(chromName)) {
                result.add(r);
            }
        }
        // Sorted here because the regions may be given in any order.
        result.sort(ChromosomeRegion::compareByStarts);
        return result.toArray(new ChromosomeRegion[0]);
    }

    /** True when start..end of the named chromosome lies inside one of its PARs. */
    public boolean isPARRegion(String chromName, double start, double end) {
        for (ChromosomeRegion<OrganismInfo> r : regions) {
            // Both ends are inclusive. A span that straddles two PARs, or lies only partly in one,
            // is not a PAR region.
            if (r.chromName().equals(chromName) && start >= r.start() && end <= r.end()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The chrX PAR holding the chrX position and its chrY counterpart, as {X, Y}; an empty array
     * when the position is in no PAR or the PAR has no chrY counterpart.
     */
    public ChromosomeRegion[] getXYPARRegions(double xPosition) {
        for (int i = 0; i < regions.size(); i++) {
            ChromosomeRegion<OrganismInfo> x = regions.get(i);
            if (x.chromName().equals("chrX") && xPosition >= x.start() && xPosition <= x.end()) {
                for (int j = 0; j < regions.size(); j++) {
                    ChromosomeRegion<OrganismInfo> y = regions.get(j);
                    // X and Y regions pair only by equal name, so a chrX PAR with no chrY entry of
                    // the same name yields the empty array.
                    if (y.chromName().equals("chrY") && names.get(j).equals(names.get(i))) {
                        return new ChromosomeRegion[]{x, y};
                    }
                }
            }
        }
        return new ChromosomeRegion[0];
    }
}
