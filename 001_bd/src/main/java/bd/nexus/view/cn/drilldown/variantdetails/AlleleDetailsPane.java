/*
 * Builds a two-row grid of allele details for one variant's position. The first row pairs a
 * per-allele table (REF, then each ALT, with sequence and depth) with a stacked bar and percentage
 * labels of read fractions. The second row shows total reads and call quality, with "N/A" for
 * nulls. All values come from the variant's parent position, so sibling variants at the same
 * position are shown too. Nucleotide colours come from SequenceTrackElement; sequences longer than
 * ten letters are cut off with a tooltip.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

import bd.dbentities.io.iae.gson.IAEPosition;
import bd.dbentities.io.iae.gson.IAESample;
import bd.dbentities.io.iae.gson.IAEVariant;
import bd.nexus.view.cn.drilldown.elements.SequenceTrackElement;
import bd.uiutil.ColorUtil;

import java.awt.Color;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Rectangle;

/**
 * A grid view showing the details of the ALT and REF alleles for an SNV.
 */
public class AlleleDetailsPane extends GridPane {

    /**
     * Used as the loop bound in getSequencePane, which lets i reach 10 so that the " ..." marker
     * can be appended.
     */
    private static final int MAX_SEQ_LENGTH = 10;

    /**
     * Only the REF allele and the parent position are read from this variant; ALT rows come from
     * every variant at the position.
     */
    private IAEVariant variant;

    AlleleDetailsPane(final IAEVariant variant) {
        this.variant = variant;

        initComponents();
    }

    private void initComponents() {
        setHgap(30.0f);
        setVgap(3.0f);
        setAlignment(Pos.BOTTOM_LEFT);
        setPadding(new Insets(8, 0, 8, 0));

        final IAEPosition position = variant.getParent();

        // Quality is rounded to the nearest whole number, so 37.6 shows as 38.
        final String totalReads = (position.getSample().getTotalDepth() == null)
                ? "N/A" : position.getSample().getTotalDepth().toString();
        final String baseQuality = (position.getQuality() == null)
                ? "N/A" : String.valueOf(Math.round(position.getQuality()));

        // display the allele counts and fractions by variant for the position.
        this.addRow(0, makeAlleleCountPane(), makeAlleleFractionPane());

        // display the total reads and base quality values for the position.
        final Label totalReadsLabel = new Label("Total reads: " + totalReads);
        final Label baseQualityLabel = new Label("Call quality: " + baseQuality);

        totalReadsLabel.setMinWidth(Region.USE_PREF_SIZE);
        baseQualityLabel.setMinWidth(Region.USE_PREF_SIZE);

        this.addRow(1, totalReadsLabel, baseQualityLabel);
    }

    // For each variant in a position, show the allele depth to total depth and the allele sequences.
    private GridPane makeAlleleCountPane() {
        final GridPane pane = new GridPane();

        pane.setHgap(10f);
        pane.setVgap(6f);
        pane.setAlignment(Pos.BOTTOM_LEFT);

        final IAEPosition position = variant.getParent();
        final IAESample sample = position.getSample();
        Integer refDepth = sample.getTotalDepth();

        // display the allele counts and allele sequences for all variants at the position.
        int rowIndex = 0;
        // ALT rows take indices 1..n, leaving row 0 for the REF row that is added after the loop.
        for (final IAEVariant variant : position.getVariants()) {
            ++rowIndex;
            addAlleleCountRow(pane, rowIndex, "Alt", variant.getAlleleDepth(), variant.getAltAllele());

            // update the reference sequence depth portion.
            if (refDepth != null) {
                // REF depth is total depth minus every ALT depth, with null ALT depths counted as
                // 0. Example: total 100 with ALT depths 30 and 20 gives Ref (50). If total depth
                // is null, REF shows N/A.
                refDepth -= (variant.getAlleleDepth() == null ? 0 : variant.getAlleleDepth());
            }
        }

        // display the allele count and allele sequence for the reference allele.
        addAlleleCountRow(pane, 0, "Ref", refDepth, variant.getRefAllele());

        return pane;
    }

    private void addAlleleCountRow(final GridPane pane,
                                   final int rowIndex,
                                   final String type,
                                   final Integer depth,
                                   final String allele) {
        final Label typeLabel = new Label(type);
        final Label depthLabel = new Label("(" + ((depth == null) ? "N/A" : depth) + ")");

        typeLabel.setMinWidth(Region.USE_PREF_SIZE);
        depthLabel.setMinWidth(Region.USE_PREF_SIZE);

        pane.addRow(rowIndex,
                typeLabel,
                getSequencePane(allele, 22),
                depthLabel);
    }

    /**
     * Draws each nucleotide as its own label. Coloured letters get a square background of
     * letterSize pixels with white text. A null sequence shows "N/A".
     */
    public static HBox getSequencePane(final String sequence, final int letterSize) {
        final HBox pane = new HBox();

        if (sequence == null) {
            pane.getChildren().add(new Label("N/A"));
        } else {
            // Example: a 12-letter sequence shows letters 0 to 9, then " ..." at i == 10. A
            // sequence of exactly 10 letters never reaches i == 10, so it gets no marker or
            // tooltip.
            for (int i = 0; (i < sequence.length()) && (i <= MAX_SEQ_LENGTH); i++) {
                if (i < 10) {
                    final char nucleotide = sequence.toCharArray()[i];

                    final Color nucleotideColor = SequenceTrackElement.getNucleotideColor(nucleotide);
                    // Nucleotides whose colour is the track's black get a plain, unsized label
                    // with no background.
                    if (SequenceTrackElement.NUCLEOTIDE_BLACK.equals(nucleotideColor)) {
                        pane.getChildren().add(new Label(String.valueOf(nucleotide)));
                    } else {
                        final String bgColor = ColorUtil.getHexColorString(nucleotideColor);

                        final Label label = new Label(String.valueOf(nucleotide));
                        label.setAlignment(Pos.CENTER);
                        label.setMinWidth(letterSize);
                        label.setMinHeight(letterSize);
                        label.setBackground(new Background(new BackgroundFill(Paint.valueOf(bgColor), null, null)));
                        label.setTextFill(Paint.valueOf("white"));

                        pane.getChildren().add(label);
                    }
                } else if (i == 10) {
                    pane.getChildren().add(new Label(" ..."));
                    // The tooltip is installed on the whole box and shows the full, untruncated
                    // sequence.
                    Tooltip.install(pane, new Tooltip(sequence));
                }
            }

        }

        return pane;
    }

    private HBox makeAlleleFractionPane() {
        // Both the bar and the labels use the same list of variants at the position, so the labels
        // line up with the bar's ALT segments.
        final List<IAEVariant> variants = variant.getParent().getVariants();
        final HBox pane = new HBox(makeAlleleFractionBar(variants), makeAlleleFractionLabels(variants));
        pane.setSpacing(5f);
        pane.setAlignment(Pos.BOTTOM_LEFT);
        return pane;
    }

    private Group makeAlleleFractionBar(final List<IAEVariant> variants) {
        // The bar is 50 pixels tall for a total fraction of 1.0.
        final double yScale = 50.0;

        // determine the reference fraction left after all variant read fractions.
        double refFraction = 1.0;
        for (IAEVariant variant : variants) {
            // REF fraction is whatever is left after all ALT read fractions. Example: 0.3 and 0.2
            // leave 0.5, which is 25 pixels.
            refFraction -= (variant.getReadFraction() == null ? 0 : variant.getReadFraction());
        }

        // add reference-sequence segment pixel height first.
        final int refHeight = (int) (refFraction * yScale);

        final Group group = new Group();

        // REF sits at the top, starting at y 0.
        final Pane refRectangle = makeAlleleFractionBarSegment(variant.getRefAllele(), 0, refHeight);
        group.getChildren().add(refRectangle);

        // add the alternate-allele segments below the reference segment in list order,
        // stepping the y value as we go.
        int yPosition = refHeight;

        for (IAEVariant variant : variants) {
            // Variants with a null fraction get no segment. Example: fractions 0.3 and 0.2 give
            // segments of 15 and 10 pixels at y 25 and y 40. Heights are truncated by the int
            // cast, so they can sum to less than 50.
            if (variant.getReadFraction() != null) {
                final int altHeight = (int) (variant.getReadFraction() * yScale);
                final Pane rectangle = makeAlleleFractionBarSegment(variant.getAltAllele(), yPosition, altHeight);
                group.getChildren().add(rectangle);
                yPosition += altHeight;
            }
        }

        return group;
    }

    private VBox makeAlleleFractionLabels(final List<IAEVariant> variants) {
        final VBox fractions = new VBox();

        for (IAEVariant variant : variants) {
            // Example: 0.256 is rounded to "26%".
            final Label fractionLabel = new Label((variant.getReadFraction() == null) ? "N/A"
                    : Math.round(variant.getReadFraction() * 100) + "%");
            fractionLabel.setMinWidth(Region.USE_PREF_SIZE);
            fractions.getChildren().add(fractionLabel);
        }

        fractions.setAlignment(Pos.BOTTOM_CENTER);
        return fractions;
    }

    private Pane makeAlleleFractionBarSegment(final String sequence,
                                              final int yPosition,
                                              final int height) {
        final StackPane pane = new StackPane();
        pane.setTranslateY(yPosition);

        // A null sequence or "-" draws an empty outlined box instead of coloured stripes.
        if ((sequence == null) || sequence.equalsIgnoreCase("-")) {
            pane.getChildren().add(makeEmptyBarSegment(height));
        } else {
            pane.getChildren().add(makeStripedBarSegment(sequence, height));
        }
        return pane;
    }

    private Rectangle makeEmptyBarSegment(final int height) {
        final Rectangle rectangle = new Rectangle(0, 0, 19, height);
        rectangle.setFill(Paint.valueOf(ColorUtil.getHexColorString(Color.WHITE)));
        rectangle.setStroke(Paint.valueOf(ColorUtil.getHexColorString(Color.DARK_GRAY)));

        return rectangle;
    }

    private Group makeStripedBarSegment(final String sequence,
                                        final int height) {
        // Stripes fill a 20-pixel wide segment, split by how often each nucleotide occurs in the
        // sequence.
        final double targetWidth = 20.0;
        final LinkedHashMap<Character, Integer> sortedNucleotideMap = makeNucleotideCounts(sequence);

        // determine horizontal scaling factor.
        int totalPixels = 0;
        for (Integer nucleotideCount : sortedNucleotideMap.values()) {
            // round down the calculated pixel width per nucleotide.
            totalPixels += (int) Math.floor((nucleotideCount * targetWidth) / sequence.length());
        }

        // remainder: up to a few pixels left to account for.
        int pixelsToAdd = (int) targetWidth - totalPixels;

        final Group group = new Group();
        double xPosition = targetWidth;

        // display each distinct nucleotide character with its relative width and color.
        for (Map.Entry<Character, Integer> entry : sortedNucleotideMap.entrySet()) {
            int extraPixel = 0;

            // distribute the remainder, one pixel per nucleotide.
            if (pixelsToAdd > 0) {
                extraPixel = 1;
                --pixelsToAdd;
            }

            final double width = Math.floor((entry.getValue() * targetWidth) / sequence.length()) + extraPixel;
            final String bgColor = ColorUtil.getHexColorString(SequenceTrackElement.getNucleotideColor(entry.getKey()));

            // Stripes are laid from the right edge leftward. For "AAC", C covers x 13 to 20 and A
            // covers x 0 to 13. An empty sequence produces no stripes.
            final Rectangle chunk = new Rectangle(xPosition - width, 0, width, height);
            chunk.setFill(Paint.valueOf(bgColor));
            group.getChildren().add(chunk);

            xPosition -= width;
        }

        return group;
    }

    private LinkedHashMap<Character, Integer> makeNucleotideCounts(final String sequence) {
        // Counts are kept per character exactly as it appears, so upper- and lower-case letters
        // are counted separately.
        final HashMap<Character, Integer> nucleotideCounts = new HashMap<>();

        // iterate over each nucleotide, counting the occurrences for each nucleotide.
        for (char nucleotide : sequence.toCharArray()) {
            if (!nucleotideCounts.containsKey(nucleotide)) {
                nucleotideCounts.put(nucleotide, 1);
            } else {
                nucleotideCounts.put(nucleotide, nucleotideCounts.get(nucleotide) + 1);
            }
        }

        // sort the mappings by value and create a sorted LinkedHashMap.
        LinkedHashMap<Character, Integer> sortedNucleotideMap = new LinkedHashMap<>();
        // Entries are ordered by ascending count. The order among equal counts follows the
        // HashMap's iteration order.
        nucleotideCounts.entrySet()
                .stream()
                .sorted(Map.Entry.comparingByValue())
                .forEachOrdered(
                        (x) -> {
                            Integer integer = sortedNucleotideMap.put(x.getKey(), x.getValue());
                        });

        return sortedNucleotideMap;
    }
}
