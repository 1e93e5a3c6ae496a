/*
 * A painted chromosome shape tagged with its chromosome index, which accept passes to the
 * visitor's PaintedChromosome overload.
 */
package bd.nexus.view.cn.drilldown.sv.circle;

import java.awt.Shape;

import lombok.Getter;

@Getter
class PaintedChromosome extends PaintedEntity {
    private final int chromIndex;

    PaintedChromosome(final Shape shape, final int chromIndex) {
        super(shape);
        this.chromIndex = chromIndex;
    }

    @Override
    void accept(final PaintedEntityVisitor visitor) {
        visitor.visit(this);
    }
}
