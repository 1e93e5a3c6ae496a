/*
 * Classifies a pixel into a MouseSector, first by its distance from the circle centre and then,
 * inside the chromosome ring, by its angle. Pixels inside the normal chromosome inner radius are
 * in the translocation sector. Pixels between the inner and outer radii get a chromosome index
 * from a binary search over the angles midway between neighbouring chromosomes. All other pixels
 * are unspecified. A chromosome sector is cached when getChromSector is called, and only cached
 * sectors can be returned by a lookup, so points over a chromosome that was never registered fall
 * in the unspecified sector. reset must be called whenever the plot dimensions change, because it
 * clears the cache and recomputes the radii and boundaries.
 */
package bd.nexus.view.cn.drilldown.sv.circle;

import java.util.Arrays;
import java.util.HashMap;

import legacy.bd.cgh.model.ChromosomeInfo;

/**
 * There are three algorithmic regions of the plot through which the mouse location can be interpreted:
 * <p>
 * <ol>
 *   <li>The translocation ring</li>
 *   <li>Each chromosome angular sector</li>
 *   <li>Everything else - also quick-returns the other two regions.</li>
 * </ol>
 */
class MouseSectors {
    // actually this constant isn't strictly outside our control since we accept an arbitrary number of chromosomes
    // in the circle plot. However we really don't intend this to change.
    private static final int N_EXPECTED_CHROMOSOMES = 24;
    /**
     * Used when there are no boundaries. No chromosome sector is cached under this index, so the
     * lookup falls back to the unspecified sector.
     */
    private static final int UNDEFINED_CHROM_INDEX = -1;

    // sector for all mouse location not in the translocation or chromosome ring
    private static final MouseSector UNSPECIFIED_SECTOR =
        new MouseSector(MouseSector.Radial.UNSPECIFIED, 0);
    /**
     * MouseSector is a value type compared by field, so this constant and the chromosome sectors
     * work as HashMap keys in PaintedEntityManager.
     */
    private static final MouseSector TRANSLOC_SECTOR = new MouseSector(MouseSector.Radial.TRANSLOC, 0);

    private final HashMap<Integer, MouseSector> chromosomeSectors = new HashMap<>(N_EXPECTED_CHROMOSOMES);

    private PlotDim plotDim;
    private double translocRadiusMax;
    private double chromRadiusMax;
    private double[] chromAngleBoundaries;

    MouseSectors(final PlotDim plotDim) {
        reset(plotDim);
    }

    void reset(final PlotDim plotDim) {
        chromosomeSectors.clear();
        this.plotDim = plotDim;
        // Everything closer to the centre than the chromosomes' inner side counts as the
        // translocation ring, including the centre itself.
        this.translocRadiusMax = plotDim.getNormalChromInnerSideRadius();
        this.chromRadiusMax = plotDim.getNormalChromOuterSideRadius();

        this.chromAngleBoundaries = createChromAngleBoundaries();
    }

    MouseSector getTranslocSector() {
        return TRANSLOC_SECTOR;
    }

    MouseSector getChromSector(final int chromIndex) {
        // Registers the sector as a side effect. findChromSectorContaining can only return sectors
        // created here.
        return chromosomeSectors.computeIfAbsent(chromIndex, this::createChromosomeMouseSector);
    }

    private MouseSector createChromosomeMouseSector(final int chromIndex) {
        return new MouseSector(MouseSector.Radial.CHROMOSOME, chromIndex);
    }

    MouseSector findSectorContaining(final int x, final int y) {
        final double queryRadius = plotDim.distFromCircleCenter(x, y);
        final MouseSector sector;
        // The radius checks run from the inside out, so each branch only has to test its own outer
        // limit.
        if (queryRadius < translocRadiusMax) {
            sector = TRANSLOC_SECTOR;
        } else if (queryRadius < chromRadiusMax) {
            sector = findChromSectorContaining(x, y);
        } else {
            sector = UNSPECIFIED_SECTOR;
        }
        return sector;
    }

    private MouseSector findChromSectorContaining(final int x, final int y) {
        final int chromIndex = findChromIndexFromAngleBoundaries(x, y);
        return chromosomeSectors.getOrDefault(chromIndex, UNSPECIFIED_SECTOR);
    }

    private int findChromIndexFromAngleBoundaries(final int x, final int y) {
        int foundIndex = UNDEFINED_CHROM_INDEX;
        if (chromAngleBoundaries.length > 0) {
            double queryAngle = plotDim.angleOfPix(x, y);
            // Arrays.binarySearch needs the boundaries in ascending order. A miss returns
            // -(insertion point) - 1, which is turned back into the insertion point. With
            // boundaries [10, 20], a query of 5 gives -1 and index 0, 15 gives -2 and index 1, and
            // 25 gives -3 and index 2, the last chromosome. An exact hit on 10 gives index 0.
            int searchIndex = Arrays.binarySearch(chromAngleBoundaries, queryAngle);
            foundIndex = ((searchIndex >= 0) ? searchIndex : -1 - searchIndex);
        }
        return foundIndex;
    }

    private double[] createChromAngleBoundaries() {
        final ChromosomeInfo[] chromosomes = plotDim.getOrganism().chromosomes();
        final double[] boundaries;
        // With fewer than two chromosomes there are no boundaries, so every chromosome-ring point
        // resolves to UNDEFINED_CHROM_INDEX.
        if (chromosomes.length < 2) {
            boundaries = new double[0];
        } else {
            boundaries = new double[chromosomes.length - 1];
            for (int loChromIndex = 0; loChromIndex < boundaries.length; ++loChromIndex) {
                final int hiChromIndex = loChromIndex + 1;
                final double loChromEnd =
                    plotDim.angleOfNucRightEdge(loChromIndex, chromosomes[loChromIndex].maxEnd);
                final double hiChromStart =
                    plotDim.angleOfNucLeftEdge(hiChromIndex, chromosomes[hiChromIndex].minStart);
                // Each boundary is the midpoint of the gap between one chromosome's right edge and
                // the next one's left edge. For example, 0.30 and 0.34 give 0.32. n chromosomes
                // yield n - 1 boundaries.
                boundaries[loChromIndex] = 0.5 * (loChromEnd + hiChromStart);
            }
        }
        return boundaries;
    }
}
