/*
 * Turns integer call values into vertical gradient paints for region bars marked as UPD events.
 * Each UpdPaintData constant pairs a call value with gradient stops and matching colours. A lookup
 * map keyed by call value is built once, when the class loads. isUpdEvent checks whether a value
 * is in the map, and newUpdPaint looks it up and builds a LinearGradientPaint along one x
 * position. Het patterns put the parent colour in a central band, iso patterns put it at both
 * edges, and the any-KB pattern alternates bands.
 */
package bd.uiutil.components;

import java.awt.Color;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import legacy.bd.nexus.ui.UIConstants;

public class RegionBarUpdPaintFactory {

    public static final Color FATHER_UPD_COLOR = new Color(0.1f, 0.2f, 1.0f);
    public static final Color MOTHER_UPD_COLOR = new Color(1.0f, 0.2f, 0.7f);
    private static final Color KB_UPD_COLOR = new Color(0.5f, 0.0f, 1.0f);

    public static final float[] HET_UPD_FRACTIONS = {0.0f, 0.25f, 0.45f, 0.55f, 0.75f, 1.0f};
    public static final float[] ISO_UPD_FRACTIONS = {0.0f, 0.3f, 0.7f, 1.0f};
    private static final float[] KB_UPD_FRACTIONS = {0.0f, 0.2f, 0.3f, 0.5f, 0.7f, 0.8f, 1.0f};

    public static final int HET_KB_CALL_VALUE = 8;
    public static final int ISO_KB_CALL_VALUE = 9;
    public static final int ANY_KB_CALL_VALUE = 10;

    /**
     * Must stay below the colour and fraction constants: building the map creates the enum
     * constants, which read those fields and would see null if they were not yet assigned.
     * Collectors.toMap throws on duplicate keys, so every call value must be unique.
     */
    private static final Map<Integer, UpdPaintData> updPaintDataByCallValue = createUpdPaintDataByCallValue();

    boolean isUpdEvent(int callValue) {
        return updPaintDataByCallValue.containsKey(callValue);
    }

    /**
     * Callers should check isUpdEvent first, because an unknown call value leaves updPaintData
     * null.
     */
    public Paint newUpdPaint(double x, double y1, double y2, int callValue) {
        UpdPaintData updPaintData = updPaintDataByCallValue.get(callValue);
        float[] fractions = updPaintData.getFractions();
        Color[] colors = updPaintData.getColors();
        // Sorting the y values makes the gradient always run from the smaller y to the larger,
        // e.g. y1 = 80 and y2 = 20 both give a gradient from 20 to 80.
        double minY = Math.min(y1, y2);
        double maxY = Math.max(y1, y2);
        return new LinearGradientPaint((float) x, (float) minY, (float) x, (float) maxY,
                fractions, colors);
    }

    private static Map<Integer, UpdPaintData> createUpdPaintDataByCallValue() {
        return Arrays.stream(UpdPaintData.values())
                .collect(Collectors.toMap(UpdPaintData::getCallValue, Function.identity()));
    }

    private enum UpdPaintData {
        HET_FATHER(4, HET_UPD_FRACTIONS, hetColors(FATHER_UPD_COLOR)),
        ISO_FATHER(6, ISO_UPD_FRACTIONS, isoColors(FATHER_UPD_COLOR)),
        HET_MOTHER(5, HET_UPD_FRACTIONS, hetColors(MOTHER_UPD_COLOR)),
        ISO_MOTHER(7, ISO_UPD_FRACTIONS, isoColors(MOTHER_UPD_COLOR)),
        HET_KB(HET_KB_CALL_VALUE, HET_UPD_FRACTIONS, hetColors(KB_UPD_COLOR)),
        ISO_KB(ISO_KB_CALL_VALUE, ISO_UPD_FRACTIONS, isoColors(KB_UPD_COLOR)),
        ANY_KB(ANY_KB_CALL_VALUE, KB_UPD_FRACTIONS, kbColors());

        private final int callValue;
        private final float[] fractions;
        private final Color[] colors;
        UpdPaintData(int callValue, float[] fractions, Color[] colors) {
            this.callValue = callValue;
            this.fractions = fractions;
            this.colors = colors;
        }

        private int getCallValue() {
            return callValue;
        }
        private float[] getFractions() {
            return fractions;
        }
        private Color[] getColors() {
            return colors;
        }

        /**
         * With the het fractions, the call colour holds from 0 to 0.25 and blends to the parent
         * colour by 0.45. The parent colour is solid from 0.45 to 0.55 and blends back by 0.75.
         * LinearGradientPaint needs as many colours as fractions, six here.
         */
        private static Color[] hetColors(Color parentColor) {
            Color callColor = UIConstants.HOMOZYGOUS_COLOR;
            return new Color[]{callColor, callColor, parentColor, parentColor, callColor, callColor};
        }
        /**
         * The parent colour sits at 0 and 1 and the call colour is solid from 0.3 to 0.7, four
         * stops to match the iso fractions.
         */
        private static Color[] isoColors(Color parentColor) {
            Color callColor = UIConstants.HOMOZYGOUS_COLOR;
            return new Color[]{parentColor, callColor, callColor, parentColor};
        }
        /**
         * The parent colour peaks at 0, 0.5 and 1, and the call colour is solid from 0.2 to 0.3
         * and from 0.7 to 0.8, seven stops to match the KB fractions.
         */
        private static Color[] kbColors() {
            Color parentColor = KB_UPD_COLOR;
            Color callColor = UIConstants.HOMOZYGOUS_COLOR;
            return new Color[]{parentColor, callColor, callColor, parentColor, callColor, callColor, parentColor};
        }
    }
}
