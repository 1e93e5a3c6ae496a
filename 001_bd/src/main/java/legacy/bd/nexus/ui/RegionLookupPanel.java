package legacy.bd.nexus.ui;

import java.awt.FlowLayout;
import java.text.NumberFormat;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.util.CompletionException;

/**
 * A "go to" field: moves the view to a region typed as "chr1:1,000-2,000", as "1,000-2,000" on
 * the shown chromosome, as a cytoband ("chr5q27") or as a gene symbol.
 */
public abstract class RegionLookupPanel extends JPanel {

    /**
     * Group 1 is an optional chromosome before a colon; groups 2 and 3 are start and end, which
     * may contain commas. "chr1:1,000-2,000" gives chr1, 1,000 and 2,000; "1,000-2,000" leaves
     * group 1 null.
     */
    private static final Pattern COORDS = Pattern.compile("\\s*(?:([^:\\s]+)\\s*:)?\\s*([0-9][0-9,]*)\\s*-\\s*([0-9][0-9,]*)\\s*");

    private final OrganismInfo organism;
    private final JTextField field = new JTextField(18);

    public RegionLookupPanel(OrganismInfo organism) {
        super(new FlowLayout(FlowLayout.LEFT, 4, 0));
        this.organism = organism;
        setOpaque(false);
        JButton go = new JButton("Go");
        field.addActionListener(e -> find(field.getText()));
        go.addActionListener(e -> find(field.getText()));
        add(new JLabel("Go to:"));
        add(field);
        add(go);
    }

    /** Moves the view to chromosome chr (as "chr1"), from start to end. */
    protected abstract void setPosition(String chr, double start, double end);

    /** The chromosome shown now, as "chr1". */
    protected abstract String getChromosome();

    /** Shows text in the field and moves the view to the region it names. */
    public void find(String text) {
        field.setText(text);
        Matcher m = COORDS.matcher(text);
        if (m.matches()) {
            // With no chromosome typed, the chromosome shown now is used.
            String chr = m.group(1) == null ? getChromosome() : chromosomeName(m.group(1));
            setPosition(chr, Double.parseDouble(m.group(2).replace(",", "")),
                    Double.parseDouble(m.group(3).replace(",", "")));
            return;
        }
        // Cytobands are tried only when the text is not coordinates, and genes only when it is
        // neither.
        ChromosomeRegion band = ChromosomeRegion.create(organism, text, true);
        if (band != null) {
            setPosition(band.chromName(), band.start(), band.end());
            return;
        }
        // Gene symbols match the trimmed text ignoring case; a gene with no regions is skipped,
        // and for a gene with several regions the set's first is used.
        for (Map.Entry<String, Set<ChromosomeRegion>> gene : organism.geneRegionMap().entrySet()) {
            if (gene.getKey().equalsIgnoreCase(text.trim()) && !gene.getValue().isEmpty()) {
                ChromosomeRegion r = gene.getValue().iterator().next();
                setPosition(r.chromName(), r.start(), r.end());
                return;
            }
        }
        // The field keeps the unmatched text.
        throw new CompletionException("\"" + text + "\" is no region, cytoband or gene of " + organism.name());
    }

    /** The organism's name of a chromosome typed as "1", "chr1" or "Chr1". */
    private String chromosomeName(String typed) {
        // Strips a "chr" prefix in any case, so "Chr1" and "1" both become "1" and are matched
        // against the short names ignoring case.
        String shortName = typed.regionMatches(true, 0, "chr", 0, 3) ? typed.substring(3) : typed;
        for (ChromosomeInfo c : organism.chromosomes()) {
            if (c.shortName().equalsIgnoreCase(shortName)) {
                return c.name;
            }
        }
        throw new CompletionException("Unknown chromosome " + typed);
    }

    /** The message for a position outside chrInfo. */
    protected String getBoundsInfo(ChromosomeInfo chrInfo) {
        NumberFormat f = NumberFormat.getIntegerInstance();
        return "Positions on " + chrInfo.name + " must lie within " + f.format(chrInfo.minStart) + "-"
                + f.format(chrInfo.maxEnd);
    }
}
