/*
 * A zygosity filter whose match is decided by OMIM morbid phenotype region counts taken from the
 * named count columns, not by a single fixed zygosity. It uses the exclude logic inherited from
 * SeqVarZygosityFilter, which reports a detail when isMatched returns true.
 */
package bd.nexus.view.cn.drilldown.filter;

import bd.dbentities.io.iae.gson.IAESample;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.callmodel.RegionCountColumn;

import java.util.Map;

public class SeqVarOmimZygosityFilter extends SeqVarZygosityFilter {
    /**
     * Count columns keyed by column name; isMatched looks up only the three fixed OMIM names.
     */
    private Map<String, RegionCountColumn> regionMap;

    public SeqVarOmimZygosityFilter(IAESample.Zygosity zygosity, Map<String, RegionCountColumn> regionMap) {
        super(zygosity);
        this.regionMap = regionMap;
    }


    @Override
    boolean isMatched(CallDetails det, IAESample.Zygosity zygosity) {
        // Both extended tables must be present or nothing matches; a missing plain "OMIM Morbid
        // Phenotypes" entry counts as zero.
        if (regionMap.containsKey("OMIM Morbid Phenotypes Dominant 5kb Extended")
        && regionMap.containsKey("OMIM Morbid Phenotypes Recessive")) {
            int omimCount = regionMap.get("OMIM Morbid Phenotypes") != null
                    ? regionMap.get("OMIM Morbid Phenotypes").getValueForDetail(det) : 0;
            int dominantCount = regionMap.get("OMIM Morbid Phenotypes Dominant 5kb Extended").getValueForDetail(det);
            int recessiveCount = regionMap.get("OMIM Morbid Phenotypes Recessive").getValueForDetail(det);

            // A region that overlaps OMIM phenotypes but has neither a dominant nor a recessive
            // count matches at any zygosity.
            boolean missingInheritance = (omimCount > 0) && (dominantCount + recessiveCount == 0);
            boolean isMatchedDominant = (zygosity == IAESample.Zygosity.HETEROZYGOUS) && (dominantCount > 0);
            // Worked example: counts omim=2, dominant=0, recessive=1 do not match a heterozygous
            // call, but they do match a homozygous or hemizygous call through the recessive
            // branch.
            boolean isMatchedRecessive = (zygosity == IAESample.Zygosity.HOMOZYGOUS || zygosity == IAESample.Zygosity.HEMIZYGOUS) && (recessiveCount > 0);
            return missingInheritance || isMatchedDominant || isMatchedRecessive;
        } else {
            return false;
        }
    }
}
