/*
 * Turns mouse movement and clicks over the circle plot into highlight, tooltip and selection
 * changes. Both handlers ask PaintedEntityManager for the entity under the pointer, then pass that
 * entity a visitor taken from the relevant manager. Hovering over empty space clears the highlight
 * and tooltip.
 */
package bd.nexus.view.cn.drilldown.sv.circle;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Optional;

class PlotMouseListener
        extends MouseAdapter
{
    private final HighlightManager highlightManager;
    private final TooltipManager tooltipManager;
    private final SelectionManager selectionManager;
    private final PaintedEntityManager paintedEntityManager;

    PlotMouseListener(
            HighlightManager highlightManager,
            TooltipManager tooltipManager,
            SelectionManager selectionManager,
            PaintedEntityManager paintedEntityManager)
    {
        this.highlightManager = highlightManager;
        this.tooltipManager = tooltipManager;
        this.selectionManager = selectionManager;
        this.paintedEntityManager = paintedEntityManager;
    }


    @Override
    public void mouseMoved(MouseEvent e) {
        Optional<PaintedEntity> optEntity = paintedEntityManager.findForPoint(e.getX(), e.getY());

        // On a hit, the entity visits the highlighter and the tooltip setter in turn, so the
        // entity's own type decides what is highlighted and shown.
        if (optEntity.isPresent()) {
            var entity = optEntity.get();
            entity.accept(highlightManager.getSingleEntityHighlighter());
            entity.accept(tooltipManager.getTooltipSetter());
        }
        else {
            highlightManager.clearHighlights();
            tooltipManager.clearTooltip();
        }
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        Optional<PaintedEntity> optEntity = paintedEntityManager.findForPoint(e.getX(), e.getY());

        // A click on empty space changes nothing; a hit first clears the hover highlight and
        // tooltip, then lets the selector visit the entity.
        optEntity.ifPresent(entity -> {
            highlightManager.clearHighlights();
            tooltipManager.clearTooltip();
            entity.accept(selectionManager.getSingleEntitySelector());
        });
    }
}
