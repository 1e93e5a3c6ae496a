package bd.nexus.admin.paramui;

import java.awt.Font;

import legacy.bd.nexcommon.settings.StepAdapter;
import legacy.bd.ui.IntModel;
import legacy.bd.ui.table.ParamValue;

/**
 * The section of the self-reference BAM copy-number step: as {@link StepParamUI}, with its whole
 * number parameters kept within sensible limits (a value outside is set to the nearest limit):
 * the bin size 1,000 to 10,000,000 bases, the mapping quality 0 to 255.
 */
public class SrBamParamUI extends StepParamUI {
    /**
     * Matched exactly against the names of the step's parameters.
     */
    public static final String BIN_SIZE = "Bin Size";
    public static final String MIN_MAPPING_QUALITY = "Minimum Mapping Quality";

    public SrBamParamUI(StepAdapter adapter, Font formFont) {
        super(adapter, formFont);
    }

    /**
     * Whole-number parameters other than these two are only kept from going negative.
     */
    @Override
    protected IntModel intModel(ParamValue pv) {
        // Only called for whole-number parameters: the value must be a non-null Integer.
        int value = (Integer) pv.getValue();
        if (BIN_SIZE.equals(pv.getName())) {
            return new IntClampModel(value, 1000, 10000000);
        }
        if (MIN_MAPPING_QUALITY.equals(pv.getName())) {
            return new IntClampModel(value, 0, 255);
        }
        return new IntClampModel(value, 0, Integer.MAX_VALUE);
    }
}
