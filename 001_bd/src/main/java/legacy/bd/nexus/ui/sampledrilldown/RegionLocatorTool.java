package legacy.bd.nexus.ui.sampledrilldown;

import javax.swing.ImageIcon;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.ui.ResourceLoader;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;
import legacy.bd.ui.continuous.tool.MouseTool;

/**
 * Finds the call under a click in the calls table: hands the clicked position, with the kind of
 * call the clicked view shows ("loh" in the allelic ratio view, else "cn"), to
 * {@link #showChromosomeRegion}.
 */
public abstract class RegionLocatorTool extends MouseTool {

    public final ImageIcon icon = ResourceLoader.loadIcon("regionLocator.gif");

    private final OrganismInfo organism;

    public RegionLocatorTool(OrganismInfo organism) {
        this.organism = organism;
    }

    /** The chromosome shown, as "chr1". */
    protected abstract String getChromosome();

    /** The name of the view clicked in; "Allelic Ratio" for the zygosity view. */
    protected abstract String getViewName();

    /** Shows the call of eventType ("cn" or "loh") at chrReg. */
    protected abstract void showChromosomeRegion(ChromosomeRegion chrReg, String eventType);

    @Override
    public void mouseClicked(ContinuousMouseEvent e) {
        // The click's x is a position on the shown chromosome, turned into a region by the
        // organism.
        ChromosomeRegion r = organism.pointToRegion(getChromosome(), e.getX());
        // Only an exact "Allelic Ratio" gives "loh"; any other name, null included, gives "cn".
        showChromosomeRegion(r, "Allelic Ratio".equals(getViewName()) ? "loh" : "cn");
    }
}
