/*
 * Base painted shape used for hit testing. Subclasses override accept so the matching visitor
 * overload is chosen.
 */
package bd.nexus.view.cn.drilldown.sv.circle;

import java.awt.Shape;

import lombok.Getter;

@Getter
class PaintedEntity {
    void accept(final PaintedEntityVisitor visitor) {
        visitor.visit(this);
    }

    private final Shape shape;

    public PaintedEntity(final Shape shape) {
        this.shape = shape;
    }
}
