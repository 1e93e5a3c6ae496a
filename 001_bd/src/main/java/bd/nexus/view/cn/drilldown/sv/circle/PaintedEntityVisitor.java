/*
 * Double-dispatch target. Each painted type's accept calls the overload for its own class.
 */
package bd.nexus.view.cn.drilldown.sv.circle;

interface PaintedEntityVisitor {
    void visit(PaintedEntity paintedEntity);

    void visit(PaintedChromosome chromosome);

    void visit(PaintedSvEvent svEvent);

    void visit(PaintedTranslocHalf paintedSvTransloc);
}
