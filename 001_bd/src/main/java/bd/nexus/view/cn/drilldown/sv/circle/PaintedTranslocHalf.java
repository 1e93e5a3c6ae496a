/*
 * One drawn half of a translocation event. It holds the shape, the event id, which side it is, and
 * its break-end confidence region. accept dispatches to the visitor's PaintedTranslocHalf
 * overload, which HighlightManager uses to highlight just that half.
 */
package bd.nexus.view.cn.drilldown.sv.circle;

import java.awt.Shape;
import java.util.UUID;

import legacy.bd.cgh.ChromosomeRegion;
import lombok.Getter;

/**
 * A single translocation half-breakpoint that has been drawn on the screen.
 */
@Getter
class PaintedTranslocHalf extends PaintedSvEvent {
    private final TranslocHalfSide halfSide;
    private final ChromosomeRegion breakEndConfRegion;

    PaintedTranslocHalf(
        final Shape shape, final UUID svEventId, final TranslocHalfSide halfSide,
        final ChromosomeRegion breakEndConfRegion) {
        super(shape, svEventId);
        this.halfSide = halfSide;
        this.breakEndConfRegion = breakEndConfRegion;
    }

    @Override
    void accept(PaintedEntityVisitor visitor) {
        visitor.visit(this);
    }
}
