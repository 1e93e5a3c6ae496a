/*
 * Wraps a probability so that it sorts numerically but displays with up to three decimals,
 * switching to scientific notation for small positive values below 0.01.
 */
package bd.nexus.view.cn.drilldown.callmodel;

import java.text.DecimalFormat;

public class LowProbFormatVal implements Comparable<LowProbFormatVal> {

    private static final double FORMAT_LO_THRESH = 0.01;

    private static final DecimalFormat sciFormat = new DecimalFormat("0.###E0");
    private static final DecimalFormat normFormat = new DecimalFormat("0.###");

    private final double value;

    LowProbFormatVal(double value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return shouldSciFormat(value) ? sciFormat.format(value) : normFormat.format(value);
    }

    /**
     * For example, 0.00125 prints as "1.25E-3", while 0.25 and 0 use the plain format, "0.25" and
     * "0".
     */
    private boolean shouldSciFormat(double probability) {
        return probability > 0 && probability < FORMAT_LO_THRESH;
    }

    @Override
    public int compareTo(LowProbFormatVal o) {
        return Double.compare(value, o.value);
    }

}
