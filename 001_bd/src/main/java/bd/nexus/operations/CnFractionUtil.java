package bd.nexus.operations;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.Gender;
import legacy.bd.cgh.model.OrganismInfo;

/**
 * Copy numbers from log ratios: a log ratio r of data with compression gamma means
 * {@code copies = controlCopies * 2^(r / gamma)}.
 */
public final class CnFractionUtil {
    private CnFractionUtil() {
    }

    /**
     * The (fractional) copy number of the region whose probes have the median log ratio; NaN
     * when the median is not known or the control has no copies there.
     */
    public static Double calcFractionalCopyNumber(OrganismInfo organism, ControlPloidy controlPloidy, Gender controlGender,
                                                  double medianLogRatio, int chromosome, double start, double end, double gamma) {
        // The region is built only to ask the control ploidy for its copy number.
        int controlCopies = controlPloidy.copies(new ChromosomeRegion<>(organism, chromosome, start, end), controlGender);
        // A control with no copies gives nothing to scale.
        if (Double.isNaN(medianLogRatio) || controlCopies == 0) {
            return Double.NaN;
        }
        // E.g. 2 control copies, median 0.585 and gamma 1 give 2 * 2^0.585 ≈ 3.0. With gamma 0.5
        // the same median gives 2 * 2^1.17 ≈ 4.5.
        return controlCopies * Math.pow(2.0, medianLogRatio / gamma);
    }
}
