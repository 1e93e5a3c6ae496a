package bd.nexus.view.cn.drilldown.sv.circle;

import java.awt.Shape;
import java.util.UUID;

import lombok.Getter;

/**
 * Painted variant-info associated to a moused-over sv variant paint shape.
 */
class PaintedSvEvent extends PaintedEntity {
    @Getter
    final UUID svEventId;

    PaintedSvEvent(final Shape shape, final UUID svEventId) {
        super(shape);
        this.svEventId = svEventId;
    }

    /**
     * This override is needed so that visitors receive the PaintedSvEvent overload rather than the
     * base PaintedEntity one.
     */
    @Override
    void accept(final PaintedEntityVisitor visitor) {
        visitor.visit(this);
    }
}
