package legacy.bd.cgh;

import java.util.ArrayList;
import java.util.List;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;

/**
 * Helpers over known copy-number variant (CNV) regions.
 */
public class CNVUtil {

    private CNVUtil() {
    }

    /**
     * The stretches covered by the CNVs (sorted, of one chromosome): overlapping or touching CNVs
     * are merged into one region, in start order.
     */
    public static List<ChromosomeRegion> buildCoverageRegions(ValuedRegionList<String> cnvs) {
        List<ChromosomeRegion> result = new ArrayList<>();
        OrganismInfo organism = cnvs.getOrganism();
        // -1 means no region is open yet, so an empty list gives an empty result.
        int chrom = -1;
        double start = 0;
        double end = 0;
        for (ValuedRegion<String> r : cnvs) {
            // Positions are 1-based inclusive, so touching CNVs merge: 100-200 and 201-300 become
            // 100-300. A CNV of another chromosome always starts a new region. This relies on the
            // CNVs being in start order.
            if (chrom == r.chromosome() && r.start() <= end + 1) {
                end = Math.max(end, r.end());
            } else {
                if (chrom >= 0) {
                    result.add(new ChromosomeRegion<>(organism, chrom, start, end));
                }
                chrom = r.chromosome();
                start = r.start();
                end = r.end();
            }
        }
        // Emits the region still open after the last CNV.
        if (chrom >= 0) {
            result.add(new ChromosomeRegion<>(organism, chrom, start, end));
        }
        return result;
    }
}
