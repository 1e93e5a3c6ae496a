package legacy.bd.nexus.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.nexus.data.Organism;
import legacy.bd.ui.ResourceLoader;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;
import legacy.bd.ui.continuous.tool.MouseTool;

/**
 * Queries the organism's region databases (known copy-number variants and, with showGenes,
 * genes) for what overlaps the clicked place: the call region under it ({@link #getCallRegion}),
 * or the clicked position itself when there is none. The results are listed in a dialog.
 */
public abstract class DBQueryTool extends MouseTool {

    /**
     * Each tool loads its own copy of the icon.
     */
    public final ImageIcon icon = ResourceLoader.loadIcon("dbquery_tool.gif");

    private final Organism organism;
    private final Frame frame;
    private final boolean showGenes;

    public DBQueryTool(Organism organism, Frame frame, boolean showGenes) {
        this.organism = organism;
        this.frame = frame;
        this.showGenes = showGenes;
    }

    /** The chromosome shown, as "chr1". */
    protected abstract String getChromosome();

    /** The name of the view clicked in. */
    protected abstract String getViewName();

    /** The call region to query for a click, or null to query the clicked position. */
    protected abstract ChromosomeRegion getCallRegion(ContinuousMouseEvent e);

    @Override
    public void mouseClicked(ContinuousMouseEvent e) {
        ChromosomeRegion region = getCallRegion(e);
        if (region == null) {
            // With no call region under the click, the clicked global x on the shown chromosome is
            // queried as a region.
            region = organism.pointToRegion(getChromosome(), e.getX());
        }
        // Copy-number variants are listed before genes. The table can re-sort them by column.
        List<Object[]> rows = new ArrayList<>();
        ValuedGenome<String> cnvs = organism.cnvs();
        // With no CNV database for the organism, only genes (if shown) are listed.
        if (cnvs != null) {
            for (ValuedRegion<String> r : cnvs.getOverlapping(region)) {
                rows.add(new Object[]{"Copy-number variant", r.getValue(), r.getRegion()});
            }
        }
        if (showGenes) {
            for (ValuedRegion<String> r : organism.genes().getOverlapping(region)) {
                rows.add(new Object[]{"Gene", r.getValue(), r.getRegion()});
            }
        }
        showResults(region, rows);
    }

    private void showResults(ChromosomeRegion region, List<Object[]> rows) {
        // Each row holds three cells, matching the three column names.
        DefaultTableModel model = new DefaultTableModel(rows.toArray(new Object[0][]),
                new Object[]{"Type", "Name", "Region"}) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        JTable table = new JTable(model);
        table.setAutoCreateRowSorter(true);
        // The view name is added in parentheses only when there is one.
        JDialog dialog = new JDialog(frame, "Query " + region + (getViewName() == null ? "" : " (" + getViewName() + ")"));
        dialog.getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
        dialog.setSize(new Dimension(600, 400));
        dialog.setLocationRelativeTo(frame);
        // The dialog has no modality and is disposed when closed, so every click opens a new one
        // that lives until the user closes it.
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setVisible(true);
    }
}
