/*
 * Each overload forwards to the overload for the parent type, ending in a no-op for PaintedEntity,
 * so subclasses override only the types they handle.
 */
package bd.nexus.view.cn.drilldown.sv.circle;

class PaintedEntityVisitorAdapter implements PaintedEntityVisitor {
    @Override
    public void visit(PaintedEntity paintedEntity) { }

    @Override
    public void visit(PaintedChromosome paintedChromosome) { visit((PaintedEntity) paintedChromosome); }

    @Override
    public void visit(PaintedSvEvent paintedSvEvent) { visit((PaintedEntity) paintedSvEvent); }

    @Override
    public void visit(PaintedTranslocHalf paintedTranslocHalf) {
        visit((PaintedSvEvent) paintedTranslocHalf);
    }
}
