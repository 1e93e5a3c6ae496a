/*
 * Stores painted shapes grouped by MouseSector, so a mouse query tests only the shapes in the
 * sector under the pointer. Chromosome shapes are filed under their chromosome sector and
 * translocation halves under the translocation sector. findForPoint first classifies the point
 * through MouseSectors, then returns the first shape, in the order added, whose outline meets a
 * small square around the point. reset clears all shapes along with the sector state, so shapes
 * must be added again after the dimensions change.
 */
package bd.nexus.view.cn.drilldown.sv.circle;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import legacy.bd.cgh.ChromosomeRegion;

/**
 * Manages painted entities in the circle plot GUI.
 * It efficiently finds the entity displayed at a point in the space.
 * <p>
 */
class PaintedEntityManager {
    /**
     * The query square is 4 pixels wide and centred on the point, giving a few pixels of
     * tolerance. For example, the point (100, 50) tests x 98 to 102 and y 48 to 52.
     */
    private static final double QUERY_SIZE = 4;
    private static final double QUERY_HALF_SIZE = QUERY_SIZE / 2;
    private static final List<PaintedEntity> NO_PAINTED_ENTITIES = Collections.emptyList();

    /**
     * This one rectangle is moved in place for each query rather than allocated anew.
     */
    private final Rectangle2D.Double queryRect = new Rectangle2D.Double(0, 0, QUERY_SIZE, QUERY_SIZE);
    private final HashMap<MouseSector, List<PaintedEntity>> entitiesBySector = new HashMap<>();

    private final MouseSectors mouseSectors;

    PaintedEntityManager(final PlotDim plotDim) {
        this.mouseSectors = new MouseSectors(plotDim);
    }

    void reset(final PlotDim plotDim) {
        mouseSectors.reset(plotDim);
        entitiesBySector.clear();
    }

    void addChromosome(final Shape shape, final int chromIndex) {
        // Getting the sector here also registers it in MouseSectors. Without that step, points
        // over this chromosome would resolve to the unspecified sector and never match.
        final MouseSector sector = mouseSectors.getChromSector(chromIndex);
        final List<PaintedEntity> sectorEntities = entitiesBySector.computeIfAbsent(sector, s -> new ArrayList<>());
        sectorEntities.add(new PaintedChromosome(shape, chromIndex));
    }

    void addTranslocHalf(final Shape shape, final UUID svEventId, final TranslocHalfSide halfSide,
                         final ChromosomeRegion breakEndConfRegion) {
        final MouseSector sector = mouseSectors.getTranslocSector();
        final List<PaintedEntity> sectorEntities = entitiesBySector.computeIfAbsent(sector, s -> new ArrayList<>());
        sectorEntities.add(new PaintedTranslocHalf(shape, svEventId, halfSide, breakEndConfRegion));
    }

    Optional<PaintedEntity> findForPoint(final int x, final int y) {
        queryRect.x = x - QUERY_HALF_SIZE;
        queryRect.y = y - QUERY_HALF_SIZE;

        final MouseSector sector = mouseSectors.findSectorContaining(x, y);
        // Sectors with no shapes, including the unspecified sector, give an empty list and
        // therefore Optional.empty.
        final List<PaintedEntity> sectorEntities = entitiesBySector.getOrDefault(sector, NO_PAINTED_ENTITIES);
        // When shapes overlap, the one added earliest wins.
        for (PaintedEntity entity : sectorEntities) {
            if (entity.getShape().intersects(queryRect)) {
                return Optional.of(entity);
            }
        }
        return Optional.empty();
    }
}
