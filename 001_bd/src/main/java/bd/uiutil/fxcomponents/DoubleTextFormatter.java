/*
 * Restricts a text control to decimal input within a range while keeping a Double value. The
 * filter judges each edit by the whole new text. The converter turns partial entries into NaN, so
 * an incomplete field has a value that shows as empty.
 */
package bd.uiutil.fxcomponents;

import java.util.function.UnaryOperator;
import java.util.regex.Pattern;

import javafx.scene.control.TextFormatter;
import javafx.util.StringConverter;

public class DoubleTextFormatter extends TextFormatter<Double> {

    public DoubleTextFormatter(double minValue, double maxValue, double defaultValue) {
        super(new Converter(), defaultValue, new Filter(minValue, maxValue));
    }

    public DoubleTextFormatter() {
        // Leaves both bounds open and uses NaN as the default, so the field starts empty.
        this(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, Double.NaN);
    }

    private static class Filter implements UnaryOperator<Change> {

        private final double minValue;
        private final double maxValue;
        private final Pattern validEditingState;

        Filter(double minValue, double maxValue) {
            this.minValue = minValue;
            this.maxValue = maxValue;
            validEditingState = selectValidEditingState();
        }

        /**
         * With min at least 0 no minus sign is allowed, with max below 0 a leading minus is
         * required, and otherwise it is optional. The base pattern accepts "", "0", "12", "." and
         * "3." but not "007".
         */
        Pattern selectValidEditingState() {
            String positiveRegex = "(([1-9][0-9]*)|0)?(\\.[0-9]*)?";
            String negativeRegex = "-" + positiveRegex;
            String generalRegex = "-?" + positiveRegex;
            if (minValue >= 0) {
                return Pattern.compile(positiveRegex);
            } else if (maxValue < 0) {
                return Pattern.compile(negativeRegex);
            } else {
                return Pattern.compile(generalRegex);
            }
        }

        @Override
        public Change apply(Change c) {
            String text = c.getControlNewText();
            try {
                // Text that parses is refused only if more digits could not bring it into the
                // range; text that does not parse (for example "-" or "") is kept only if it is
                // a valid partial entry.
                double val = Double.parseDouble(text);
                // With range 10..100, "5" is kept because "50" lies inside the range, while "150"
                // is refused.
                if ((val >= 0 && val > maxValue) || (val < 0 && val < minValue)) {
                    return null;
                }

                return c;
            } catch (NumberFormatException nfe) {
                return validEditingState.matcher(text).matches()
                        ? c : null;
            }
        }
    }

    private static class Converter extends StringConverter<Double> {

        @Override
        public Double fromString(String s) {
            // These are the partial entries the filter lets through that Double.valueOf cannot
            // parse.
            if (s.isEmpty() || "-".equals(s) || ".".equals(s) || "-.".equals(s)) {
                return Double.NaN;
            }
            return Double.valueOf(s);
        }

        @Override
        public String toString(Double d) {
            // NaN shows as an empty field, matching what fromString returns for "".
            return Double.isNaN(d) ? "" : d.toString();
        }
    }

}
