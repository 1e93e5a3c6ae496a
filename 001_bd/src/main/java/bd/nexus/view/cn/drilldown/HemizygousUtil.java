package bd.nexus.view.cn.drilldown;

import bd.domainentities.core.Sample;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.Gender;
import legacy.bd.cgh.model.PARRegionData;

import scala.Option;

public class HemizygousUtil {
    
    /**
     * A sample whose gender is undefined is treated as not male, so its events are never
     * hemizygous.
     */
    static boolean isHemizygousEvent(ChromosomeRegion region, Sample s){
        Option<Gender> sampleGender = s.gender();
        boolean isMale = sampleGender.isDefined() && sampleGender.get() == Gender.Male;

        return isHemizygousEvent(region, isMale);
    }

    /**
     * Returns whether the region is a hemizygous event, i.e. a region of a male sample
     * on chrX or chrY that lies outside the PAR regions.
     */
    public static boolean isHemizygousEvent(ChromosomeRegion region, boolean isMale) {
        // The PAR boundaries come from the region's own organism, so the check follows that
        // organism's reference.
        PARRegionData parRegionData = region.getOrganism().getPARRegionData();
        
        return isMale
                        && (region.chromName().equals("chrY") || region.chromName().equals("chrX"))
                        && !parRegionData.isPARRegion(region.chromName(), region.start(), region.end());
    }
}
