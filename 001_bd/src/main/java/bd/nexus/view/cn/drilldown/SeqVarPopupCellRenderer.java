/*
 * Renders the cells of a sequence-variant popup table, where each cell holds a CellValue that
 * summarises one IAEVariant for one column. newCellValue picks the CellValue subclass for a
 * column, and that subclass works out its label and colors once, in its constructor. On each
 * paint, getTableCellRendererComponent asks the CellValue for its foreground color and its text,
 * keeps the table's own background, and returns one shared JLabel. Sorting goes through
 * CellValue.compareTo, which throws when two different subclasses are compared, so each column
 * must hold only one kind of value.
 */
package bd.nexus.view.cn.drilldown;

import bd.dbentities.io.iae.gson.IAEClinVar;
import bd.dbentities.io.iae.gson.IAEEvs;
import bd.dbentities.io.iae.gson.IAEExAC;
import bd.dbentities.io.iae.gson.IAEGnomADFreqField;
import bd.dbentities.io.iae.gson.IAEOneKg;
import bd.dbentities.io.iae.gson.IAEVariant;
import bd.dbentities.io.iae.gson.IAEVariantPercentages;
import bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier;
import bd.nexus.view.cn.drilldown.seqvar.predconseq.ClinvarLabel;
import bd.nexus.view.cn.drilldown.seqvar.predconseq.CosmicLabel;
import bd.nexus.view.cn.drilldown.seqvar.predconseq.RegulatoryInterestLevels;
import bd.nexus.view.cn.drilldown.seqvar.predconseq.RegulatoryRegionLabel;
import bd.nexus.view.cn.drilldown.seqvar.predconseq.SeqVarInterestLevels;
import bd.nexus.view.cn.drilldown.seqvar.predconseq.TranscriptLabel;

import java.awt.Color;
import java.awt.Component;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

import legacy.bd.util.Pair;

public class SeqVarPopupCellRenderer implements TableCellRenderer {
    /**
     * The one component returned for every cell; each render call overwrites its alignment, both
     * colors and its text, so nothing from the previous cell carries over.
     */
    private JLabel label;

    /**
     * Opaque so that the background color set per cell is actually painted; the CENTER alignment
     * set here is replaced by LEFT on every render call.
     */
    SeqVarPopupCellRenderer() {
        label = new JLabel();
        label.setOpaque(true);
        label.setHorizontalAlignment(SwingConstants.CENTER);
    }

    /**
     * Indexed by InterestLevel.ordinal(), so entries must follow the enum's declaration order, and
     * an enum with more than five constants would make colorOf throw
     * ArrayIndexOutOfBoundsException.
     */
    private static final Color[] INTEREST_LEVEL_COLORS = new Color[] {
            new Color(0x60, 0x60, 0x60),// gray
            new Color(0x00, 0x00, 0xff),// blue2
            new Color(0x00,0x77,0x00),//green3
            new Color(0xbb,0x77,0x00),//tan3
            new Color(0xff,0x00,0x00)//red
    };

    public static Color colorOf(SeqVarInterestLevels.InterestLevel interestLevel) {
        // A null level throws NullPointerException here, because ordinal() is called on it.
        return INTEREST_LEVEL_COLORS[interestLevel.ordinal()];
    }

    public static String hexColorOf(SeqVarInterestLevels.InterestLevel interestLevel) {
        // getRGB() packs alpha into the top byte, so masking with 0xFFFFFF keeps only red, green
        // and blue; for example Color(0x00,0x77,0x00) gives 0xFF007700, masked to 0x007700, which
        // is formatted as "#007700".
        return String.format("#%06x", colorOf(interestLevel).getRGB()&0xFFFFFF);
    }

    /**
     * Counterparts of INTEREST_LEVEL_COLORS that are used when the cell's row is selected; they
     * are indexed by ordinal in the same way, with the same length rule.
     */
    private static final Color[] INTEREST_LEVEL_LIGHT_COLORS = new Color[] {
            new Color(0xc0, 0xc0, 0xc0),// gray
            new Color(0xdd, 0xdd, 0xff),// blue2
            new Color(0x77,0xff,0x77),//green3
            new Color(0xff,0xdd,0x77),//tan3
            new Color(0xff,0x55,0x33)//red
    };

    public static Color lightColorOf(SeqVarInterestLevels.InterestLevel interestLevel) {
        return INTEREST_LEVEL_LIGHT_COLORS[interestLevel.ordinal()];
    }

    public static String hexLightColorOf(SeqVarInterestLevels.InterestLevel interestLevel) {
        // Uses the same alpha masking as hexColorOf; ClinVarCellValue puts these strings into HTML
        // font color attributes.
        return String.format("#%06x", lightColorOf(interestLevel).getRGB()&0xFFFFFF);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object cellValue, boolean isSelected, boolean hasFocus, int row, int column) {
        // default colors
        Color foregroundColor = isSelected ? table.getSelectionForeground() : table.getForeground();
        Color backgroundColor = isSelected ? table.getSelectionBackground() : table.getBackground();

        String cellText = null;

        // Any value that is not a CellValue, including null, is shown with the default colors and
        // null text, which leaves the label blank.
        if (cellValue != null && cellValue instanceof CellValue) {
            CellValue cv = (CellValue) cellValue;
            foregroundColor = cv.getForegroundColor(isSelected, foregroundColor);
            cellText = cv.getCellText(isSelected);
        }

        // Alignment is forced to LEFT on every call, which overrides the CENTER set in the
        // constructor.
        label.setHorizontalAlignment(SwingConstants.LEFT);
        label.setForeground(foregroundColor);
        label.setBackground(backgroundColor);
        label.setText(cellText);

        return label;
    }

    /**
     * Builds a value only for the four sequence-variant columns listed below, and any other
     * ColumnIdentifier throws IllegalArgumentException; a null colId throws NullPointerException
     * when the switch runs. AlleleFrequenciesCellValue is not made here, because callers construct
     * it directly.
     */
    public static Object newCellValue(IAEVariant variant, ColumnIdentifier colId) {
        CellValue cellValue;

        switch (colId) {
            case SV_TRANSCRIPTS:
                cellValue = new TranscriptsCellValue(variant);
                break;
            case SV_CLINVAR:
                cellValue = new ClinVarCellValue(variant);
                break;
            case SV_COSMIC:
                cellValue = new CosmicCellValue(variant);
                break;
            case SV_REGULATORY:
                cellValue = new RegulatoryCellValue(variant);
                break;
            default:
                throw new IllegalArgumentException("Unexpected SeqVar column (" + colId.getName() + ")");
        }

        return cellValue;
    }

    /**
     * Common base that holds the variant and defines the three operations the renderer and table
     * sorting rely on. The base toString gives the unselected cell text, but every subclass shown
     * overrides toString to return plain text.
     */
    public static abstract class CellValue implements Comparable<CellValue> {
        final IAEVariant variant;

        CellValue(IAEVariant variant) {
            this.variant = variant;
        }

        IAEVariant getVariant() {
            return variant;
        }

        public String toString() {
            return getCellText(false);
        }

        /**
         * The color argument is the table's default foreground, and implementations return it when
         * they have no color of their own to apply.
         */
        abstract Color getForegroundColor(boolean isSelected, Color color);
        abstract String getCellText(boolean isSelected);
        abstract public int compareTo(CellValue that);
    }

    /**
     * The label is computed once from the variant, so later changes to that variant are not
     * reflected in this cell.
     */
    private static class TranscriptsCellValue extends CellValue {
        private final TranscriptLabel label;
        private final Color color;
        private final Color lightColor;

        TranscriptsCellValue(IAEVariant variant) {
            super(variant);
            label = SeqVarInterestLevels.calcLabelForAllTranscripts(variant);
            color = colorOf(label.interestLevel);
            lightColor = lightColorOf(label.interestLevel);
        }

        Color getForegroundColor(boolean isSelected, Color color) {
            // A negative label ordinal means no colored level applies, so the table default is
            // kept. The parameter named color hides the field, which is why the field is read
            // through this.color.
            return label.ordinal < 0 ? color
                    : (isSelected ? lightColor : this.color);
        }

        /**
         * The source is appended only when it is non-empty, with no space before it; a display
         * name X with source Y gives "X(Y)".
         */
        private String getDisplayText() {
            String toDisplay = label.getDisplayName();
            String srcOrEmpty = label.getSource();
            if (!srcOrEmpty.isEmpty()) {
                toDisplay += "(" + srcOrEmpty + ")";
            }
            return toDisplay;
        }

        public String toString() {
            return getDisplayText();
        }

        String getCellText(boolean isSelected) {
            String toDisplay = getDisplayText();
            // The white-space: nowrap div stops the HTML JLabel from wrapping long transcript
            // text; bold is added only when label.isBold is set.
            return (label.isBold)
                    ? "<html><div style='white-space: nowrap'><b>" + toDisplay + "</b></div></html>"
                    : "<html><div style='white-space: nowrap'>" + toDisplay + "</div></html>";
        }

        public int compareTo(CellValue that) {
            if (!(that instanceof TranscriptsCellValue)) {
                throw new IllegalStateException("Expected TranscriptsCellValue (" + that.getClass() + ")");
            }
            // The label's natural order is negated, so an ascending column sort lists transcripts
            // in the reverse of TranscriptLabel's ordering.
            return -label.compareTo(((TranscriptsCellValue)that).label);
        }
    }

    /**
     * Summarises every ClinVar entry of the variant into two labels: the maximum by ClinvarLabel's
     * natural ordering and the maximum by the authority comparator. Both colors are kept as hex
     * strings because getCellText colors each part separately with HTML font tags.
     */
    public static class ClinVarCellValue extends CellValue {
        private final ClinvarLabel mostSignificantLabel;
        private final ClinvarLabel mostAuthorativeLabel;
        private final String mostSignificantColor;
        private final String mostAuthorativeColor;
        private final String mostSignificantLightColor;
        private final String mostAuthorativeLightColor;

        public ClinVarCellValue(IAEVariant variant) {
            super(variant);
            List<IAEClinVar> clinVars = variant.getClinVar();
            // When there are no entries, both labels are EMPTY_LABEL and fixed black and white hex
            // colors are used. This means getClinVar() must return a list, not null.
            if (clinVars.isEmpty()) {
                mostSignificantLabel = ClinvarLabel.EMPTY_LABEL;
                mostAuthorativeLabel = ClinvarLabel.EMPTY_LABEL;
                mostSignificantColor = "#000000";
                mostAuthorativeColor = "#000000";
                mostSignificantLightColor = "#ffffff";
                mostAuthorativeLightColor = "#ffffff";
            } else {
                ArrayList<ClinvarLabel> labels = new ArrayList<>(clinVars.size());
                for (IAEClinVar clinVar: clinVars) {
                    labels.add(ClinvarLabel.createLabel(clinVar));
                }
                mostSignificantLabel = Collections.<ClinvarLabel>max(labels);
                // The same list is ranked a second time by authority, so both maxima may turn out
                // to be the same label.
                mostAuthorativeLabel = Collections.<ClinvarLabel>max(labels, ClinvarLabel.getAuthorativeComparator());
                mostSignificantColor = hexColorOf(mostSignificantLabel.getInterestLevel());
                mostAuthorativeColor = hexColorOf(mostAuthorativeLabel.getInterestLevel());
                mostSignificantLightColor = hexLightColorOf(mostSignificantLabel.getInterestLevel());
                mostAuthorativeLightColor = hexLightColorOf(mostAuthorativeLabel.getInterestLevel());
            }
        }

        Color getForegroundColor(boolean isSelected, Color color) {
            // Returns the table default unchanged, because the colors are set inside the HTML
            // built by getCellText.
            return color;
        }

        @Override
        public String toString() {
            // Plain-text form of getCellText without colors. The authoritative label comes first
            // and the significant one follows in parentheses, but only when the authority
            // comparator ranks the authoritative label strictly higher. For example, 2 stars with
            // significance A against 0 stars with significance B gives "★★A (B)".
            StringBuilder sb = new StringBuilder();
            if (ClinvarLabel.getAuthorativeComparator().compare(mostAuthorativeLabel, mostSignificantLabel) > 0) {
                for (int s=0; s<mostAuthorativeLabel.getNStars(); ++s) {
                    sb.append("\u2605");
                }
                sb.append(mostAuthorativeLabel.getSignificance());
                sb.append(" (");
            }
            for (int s=0; s<mostSignificantLabel.getNStars(); ++s) {
                sb.append("\u2605");
            }
            sb.append(mostSignificantLabel.getSignificance());
            if (ClinvarLabel.getAuthorativeComparator().compare(mostAuthorativeLabel, mostSignificantLabel) > 0) {
                sb.append(')');
            }
            return sb.toString();
        }

        @Override
        String getCellText(boolean isSelected) {
            // The result has the shape <font color=#aaaaaa>authoritative</font> (<font
            // color=#bbbbbb>significant</font>), and the first part and the parentheses appear
            // only when includeAuthorative() is true. A selected row uses the light hex colors.
            StringBuilder sb = new StringBuilder();
            sb.append("<html><body style='width:1000px'>");
            sb.append("<font color=");
            if (includeAuthorative()) {
                sb.append(getAuthorativeColor(isSelected));
                sb.append(">");
                sb.append(getAuthorativeText());
                sb.append("</font> (<font color=");
            }
            sb.append(getSignificantColor(isSelected));
            sb.append(">");
            sb.append(getSignificantText());
            sb.append("</font>");
            if (includeAuthorative()) {
                sb.append(')');
            }
            sb.append("</body></html>");
            return sb.toString();
        }

        public boolean includeAuthorative() {
            // True only when the authoritative label ranks strictly above the significant one; a
            // tie, for example when both are the same label, shows the significant label alone.
            return (ClinvarLabel.getAuthorativeComparator().compare(mostAuthorativeLabel, mostSignificantLabel) > 0);
        }

        public String getAuthorativeText() {
            StringBuilder sb = new StringBuilder();
            // Adds one star character for each getNStars(), then the significance with no
            // separator, so zero stars gives only the significance.
            for (int s=0; s<mostAuthorativeLabel.getNStars(); ++s) {
                sb.append("\u2605");
            }
            sb.append(mostAuthorativeLabel.getSignificance());
            return sb.toString();
        }

        public String getAuthorativeColor(boolean isSelected) {
            return isSelected ? mostAuthorativeLightColor : mostAuthorativeColor;
        }

        public String getSignificantText() {
            StringBuilder sb = new StringBuilder();
            for (int s=0; s<mostSignificantLabel.getNStars(); ++s) {
                sb.append("\u2605");
            }
            sb.append(mostSignificantLabel.getSignificance());
            return sb.toString();
        }

        public String getSignificantColor(boolean isSelected) {
            return isSelected ? mostSignificantLightColor : mostSignificantColor;
        }


        public int compareTo(CellValue that) {
            if (!(that instanceof ClinVarCellValue)) {
                throw new IllegalStateException("Expected ClinVarCellValue (" + that.getClass() + ")");
            }
            // Sorting looks only at the most significant label, reversed; the authoritative label
            // plays no part in ordering.
            return -mostSignificantLabel.compareTo(((ClinVarCellValue) that).mostSignificantLabel);
        }
    }

    /**
     * Every COSMIC cell uses the colors of the NOT_INTERESTING level, whatever its label says; the
     * label decides only whether those colors are applied at all.
     */
    private static class CosmicCellValue extends CellValue {
        private final CosmicLabel label;
        private final Color color;
        private final Color lightColor;

        CosmicCellValue(IAEVariant variant) {
            super(variant);
            label = SeqVarInterestLevels.calcLabelForAllCosmic(variant);
            SeqVarInterestLevels.InterestLevel interestLevel = SeqVarInterestLevels.InterestLevel.NOT_INTERESTING;
            this.color = SeqVarPopupCellRenderer.colorOf(interestLevel);
            this.lightColor = SeqVarPopupCellRenderer.lightColorOf(interestLevel);
        }

        Color getForegroundColor(boolean isSelected, Color color) {
            // When label.isColored() is false, the table default foreground is kept, for selected
            // rows as well.
            return label.isColored()
                    ? (isSelected ? lightColor : this.color)
                    : color;
        }

        public String toString() {
            return label.text;
        }

        String getCellText(boolean isSelected) {
            // Bold text becomes HTML, with spaces turned into &nbsp; so that the words stay on one
            // line. Non-bold text is returned raw and is shown by the JLabel as plain text.
            return (label.isBold())
                    ? "<html><b>" + label.text.replace(" ", "&nbsp;") + "</b></html>"
                    : label.text;
        }

        public int compareTo(CellValue that) {
            if (!(that instanceof CosmicCellValue)) {
                throw new IllegalStateException("Expected CosmicCellValue (" + that.getClass() + ")");
            }
            // Reversed, like the transcript and ClinVar columns.
            return -label.compareTo(((CosmicCellValue)that).label);
        }
    }

    /**
     * Unlike the other columns, this one works out its colors from the label's interest level on
     * each render call instead of caching them.
     */
    private static class RegulatoryCellValue extends CellValue {
        private final RegulatoryRegionLabel label;

        RegulatoryCellValue(IAEVariant variant) {
            super(variant);
            label = RegulatoryInterestLevels.calcLabelForAllRegulatoryFeatures(variant);
        }

        Color getForegroundColor(boolean isSelected, Color color) {
            // A negative ordinal means no interest level applies, so the table default foreground
            // is returned.
            if (label.ordinal >= 0) {
                return (isSelected
                        ? lightColorOf(label.interestLevel)
                        : colorOf(label.interestLevel));
            } else {
                return color;
            }
        }

        public String toString() {
            return label.text;
        }

        String getCellText(boolean isSelected) {
            return label.text;
        }

        public int compareTo(CellValue that) {
            if (!(that instanceof RegulatoryCellValue)) {
                throw new IllegalStateException("Expected RegulatoryCellValue (" + that.getClass() + ")");
            }
            // Not negated, unlike the other three columns, so this column sorts in
            // RegulatoryRegionLabel's natural order.
            return label.compareTo(((RegulatoryCellValue)that).label);
        }
    }

    /**
     * Finds the highest allele frequency across five population sources and remembers which source
     * and which population field it came from. The cell text is that value together with a short
     * source tag.
     */
    public static class AlleleFrequenciesCellValue extends CellValue {

        /**
         * Both fields stay null when no source reports any frequency; the cell text is then empty
         * and the value sorts below every other.
         */
        private Double maxFrequency;
        private Pair<String, Enum> maxSource;

        public AlleleFrequenciesCellValue(IAEVariant variant) {
            super(variant);
            IAEVariantPercentages variantPercentages = new IAEVariantPercentages(variant);
            // Keyed by frequency value, so two sources with the same maximum collide and the later
            // put wins. The order of the blocks below therefore breaks ties: for example, if 1KG
            // and ExAC both peak at 0.2, ExAC is kept.
            TreeMap<Double,Pair<String,Enum>> maxPerSource = new TreeMap<>();

            //1KG
            final Map.Entry<? extends Enum, Double> maxOneKgFrequency = maxMapEntryOrNull(variantPercentages.getOneKgFrequencies());
            if (maxOneKgFrequency != null) {
                // The prefix fields are declared below this constructor, but instance field
                // initializers run before the constructor body, so they are already set here.
                maxPerSource.put(maxOneKgFrequency.getValue(), new Pair(oneKgPrefix, maxOneKgFrequency.getKey()));
            }
            //EVS
            final Map.Entry<? extends Enum, Double> maxEvsFrequency = maxMapEntryOrNull(variantPercentages.getEvsFrequencies());
            if (maxEvsFrequency != null) {
                maxPerSource.put(maxEvsFrequency.getValue(), new Pair(evsPrefix, maxEvsFrequency.getKey()));
            }
            //ExAC
            final Map.Entry<? extends Enum, Double> maxExacFrequency = maxMapEntryOrNull(variantPercentages.getExacFrequencies());
            if (maxExacFrequency != null) {
                maxPerSource.put(maxExacFrequency.getValue(), new Pair(exacPrefix, maxExacFrequency.getKey()));
            }
            //gnomAD WGS
            final Map.Entry<? extends Enum, Double> maxGnomadFrequency = maxMapEntryOrNull(variantPercentages.getGnomadFrequencies());
            if (maxGnomadFrequency != null) {
                maxPerSource.put(maxGnomadFrequency.getValue(), new Pair(gnomadWgsPrefix, maxGnomadFrequency.getKey()));
            }
            //gnomAD Exome
            final Map.Entry<? extends Enum, Double> maxGnomadExomeFrequency = maxMapEntryOrNull(variantPercentages.getGnomadExomeFrequencies());
            if (maxGnomadExomeFrequency != null) {
                maxPerSource.put(maxGnomadExomeFrequency.getValue(), new Pair(gnomadExomePrefix, maxGnomadExomeFrequency.getKey()));
            }

            if (!maxPerSource.isEmpty()) {
                // For a TreeMap this is the same as lastKey(), which is the largest frequency
                // across all sources.
                this.maxFrequency = Collections.max(maxPerSource.keySet());
                maxSource = maxPerSource.get(maxFrequency);
            } else {
                this.maxFrequency = null;
                this.maxSource = null;
            }
        }

        @Override
        Color getForegroundColor(boolean isSelected, Color color) {
            // Always black, regardless of selection or the table default passed in.
            return Color.BLACK;
        }

        @Override
        String getCellText(boolean isSelected) {
            String frequencyString = "";
            if (maxFrequency != null) {
                // "0.###" prints at most three decimals with no trailing zeros, using
                // DecimalFormat's default HALF_EVEN rounding. For example, 12.3456 from ExAC NFE
                // renders as "12.346 (ExAC NFE)", and 12.5 renders as "12.5".
                DecimalFormat df = new DecimalFormat("0.###");
                frequencyString = df.format(maxFrequency) + constructPrettySourceText();
            }
            return frequencyString;
        }

        private String constructPrettySourceText() {
            String result = "";
            if (maxSource != null) {
                // Gives " (" + prefix + abbreviation + ")"; each prefix already ends with a space,
                // so the abbreviation follows it directly.
                StringBuilder textbuilder = new StringBuilder(" ");
                textbuilder.append("(");
                textbuilder.append(maxSource.first);
                textbuilder.append(getKeyAbbrev(maxSource.second));
                textbuilder.append(")");
                result = textbuilder.toString();
            }
            return result;
        }

        public Double getMaxFrequency() {
            return maxFrequency;
        }

        <K extends Enum<K>> Double maxValueOrNull(EnumMap<K,Double> frequencies) {
            if (!frequencies.isEmpty()) {
                return Collections.max(frequencies.values());
            } else {
                return null;
            }
        }

        <K extends Enum<K>> Map.Entry<K,Double> maxMapEntryOrNull(EnumMap<K,Double> frequencies) {
            // Scans the map and keeps an entry only when its value is strictly greater, so on ties
            // the earliest key wins, because an EnumMap iterates in ordinal order. An empty map
            // returns null, and a null value throws NullPointerException in compareTo.
            if (!frequencies.isEmpty()) {
                Iterator<Map.Entry<K, Double>> i = frequencies.entrySet().iterator();
                Map.Entry<K, Double> candidate = i.next();
                while (i.hasNext()) {
                    Map.Entry<K, Double> next = i.next();
                    if (next.getValue().compareTo(candidate.getValue()) > 0) {
                        candidate = next;
                    }
                }
                return candidate;
            } else {
                return null;
            }
        }

        /**
         * The prefix fields are per-instance strings that are combined with an abbreviation from
         * the static maps below.
         */
        private String oneKgPrefix = "1KG ";
        /**
         * The double-brace initializer fills an anonymous EnumMap subclass. A population field
         * that is missing from its map gives null, which StringBuilder.append writes as the text
         * "null".
         */
        private static final EnumMap<IAEOneKg.FrequencyField,String> oneKgAbbrev =
                new EnumMap<IAEOneKg.FrequencyField, String>(IAEOneKg.FrequencyField.class) {{
                    put(IAEOneKg.FrequencyField.AFR, "AFR");
                    put(IAEOneKg.FrequencyField.ALL, "ALL");
                    put(IAEOneKg.FrequencyField.AMR, "AMR");
                    put(IAEOneKg.FrequencyField.EAS, "EAS");
                    put(IAEOneKg.FrequencyField.EUR, "EUR");
                    put(IAEOneKg.FrequencyField.SAS, "SAS");
                }};
        private String evsPrefix = "EVS ";
        private static final EnumMap<IAEEvs.FrequencyField,String> evsAbbrev =
                new EnumMap<IAEEvs.FrequencyField, String>(IAEEvs.FrequencyField.class) {{
                    put(IAEEvs.FrequencyField.ALL, "ALL");
                    put(IAEEvs.FrequencyField.AFR, "AFR");
                    put(IAEEvs.FrequencyField.EUR, "EUR");
                }};
        private String exacPrefix = "ExAC ";
        private static final EnumMap<IAEExAC.FrequencyField,String> exacAbbrev =
                new EnumMap<IAEExAC.FrequencyField, String>(IAEExAC.FrequencyField.class) {{
                    put(IAEExAC.FrequencyField.ALL, "ALL");
                    put(IAEExAC.FrequencyField.AFR, "AFR");
                    put(IAEExAC.FrequencyField.AMR, "AMR");
                    put(IAEExAC.FrequencyField.EAS, "EAS");
                    put(IAEExAC.FrequencyField.FIN, "FIN");
                    put(IAEExAC.FrequencyField.NFE, "NFE");
                    put(IAEExAC.FrequencyField.OTH, "OTH");
                    put(IAEExAC.FrequencyField.SAS, "SAS");
                }};
        private String gnomadWgsPrefix = "gnomAD Genome ";
        private String gnomadExomePrefix = "gnomAD Exome ";
        private static final EnumMap<IAEGnomADFreqField,String> gnomadAbbrev =
                new EnumMap<IAEGnomADFreqField, String>(IAEGnomADFreqField.class) {{
                    put(IAEGnomADFreqField.ALL, "ALL");
                    put(IAEGnomADFreqField.AFR, "AFR");
                    put(IAEGnomADFreqField.AMR, "AMR");
                    put(IAEGnomADFreqField.ASJ, "ASJ");
                    put(IAEGnomADFreqField.EAS, "EAS");
                    put(IAEGnomADFreqField.FIN, "FIN");
                    put(IAEGnomADFreqField.NFE, "NFE");
                    put(IAEGnomADFreqField.OTH, "OTH");
                    put(IAEGnomADFreqField.SAS, "SAS");
                }};

        /**
         * Picks the abbreviation map from the key's runtime enum type; a key that matches none of
         * the four types gives the empty string.
         */
        private <K extends Enum<K>> String getKeyAbbrev(Object key) {
            String result = "";
            if (key instanceof IAEOneKg.FrequencyField) {
                result = oneKgAbbrev.get(key);
            } else if (key instanceof IAEEvs.FrequencyField) {
                result = evsAbbrev.get(key);
            } else if (key instanceof IAEExAC.FrequencyField) {
                result = exacAbbrev.get(key);
            } else if (key instanceof IAEGnomADFreqField) {
                result = gnomadAbbrev.get(key);
            }
            return result;
        }

        @Override
        public int compareTo(CellValue other) {
            if (!(other instanceof AlleleFrequenciesCellValue)) {
                throw new IllegalStateException("Expected AlleleFrequenciesCellValue (" + other.getClass() + ")");
            }
            AlleleFrequenciesCellValue that = (AlleleFrequenciesCellValue) other;
            // Two values with no frequency are equal, and a value with no frequency sorts below
            // any value that has one.
            if ((this.maxFrequency == null) && (that.maxFrequency == null)) {
                return 0;
            } else {
                if (that.maxFrequency == null) {
                    return 1;
                } else if (this.maxFrequency == null) {
                    return -1;
                } else {
                    // Taking signum before the cast turns any difference into -1, 0 or 1. For
                    // example, 0.3 against 0.1 gives signum(0.2) = 1.0, which becomes 1, whereas
                    // casting 0.2 straight to int would wrongly give 0.
                    return (int) Math.signum(this.maxFrequency - that.maxFrequency);
                }
            }
        }
    }
}
