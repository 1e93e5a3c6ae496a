/*
 * Supplies the plot's tooltip text for translocation halves. The visitor from getTooltipSetter
 * looks up the hovered half's SV event and sets the panel's tooltip, and clearTooltip removes the
 * tooltip. The text for all included translocation or fusion events is built in one pass on the
 * first lookup and kept for the life of the manager.
 */
package bd.nexus.view.cn.drilldown.sv.circle;

import bd.nexus.view.cn.drilldown.table.TableSvEvents;
import bd.nexus.view.sv.callmodel.SvEventDetails;

import java.util.Collection;
import java.util.HashMap;
import java.util.UUID;
import java.util.function.Function;

import javax.swing.JPanel;

/**
 * Manages the tooltip text for each SV event and sets the current
 * tooltip (if any) of the circle plot panel for the visited painted
 * entities.
 */
class TooltipManager {

    private final TooltipSetter tooltipSetter = new TooltipSetter();
    private final JPanel plotPanel;
    private final TableSvEvents svEvents;
    private final Function<SvEventDetails, String> genesColCellValFunc;
    /**
     * Null until the first translocation half is visited, and never rebuilt after that.
     */
    private HashMap<UUID, String> svEventToolTips;

    TooltipManager(JPanel plotPanel, TableSvEvents svEvents,
                   Function<SvEventDetails, String> genesColCellValFunc) {
        this.plotPanel = plotPanel;
        this.svEvents = svEvents;
        this.genesColCellValFunc = genesColCellValFunc;
    }

    void clearTooltip() {
        plotPanel.setToolTipText(null);
    }

    PaintedEntityVisitor getTooltipSetter() {
        return tooltipSetter;
    }

    private class TooltipSetter extends PaintedEntityVisitorAdapter {
        @Override
        public void visit(PaintedTranslocHalf paintedTranslocHalf) {
            UUID svEventId = paintedTranslocHalf.getSvEventId();
            setSvEventToolTip(svEventId);
        }
    }

    private void setSvEventToolTip(UUID svEventId) {
        if (svEventToolTips == null) {
            svEventToolTips = createSvEventToolTips();
        }
        // An event without an entry gives null here, which clears the tooltip.
        plotPanel.setToolTipText(svEventToolTips.get(svEventId));
    }

    private HashMap<UUID, String> createSvEventToolTips() {
        Collection<SvEventDetails> includedEvents = svEvents.getIncludedSvEvents().values();
        HashMap<UUID, String> toolTips = new HashMap<>(includedEvents.size());
        for (SvEventDetails event : includedEvents) {
            if (isTooltipEvent(event)) {
                String toolTipText = createTooltipText(event);
                // put returns the previous value, so a non-null result means two included events
                // share a UUID, and building then fails with an IllegalStateException.
                if (toolTips.put(event.getUid(), toolTipText) != null) {
                    throw new IllegalStateException("Duplicate SV event UUID");
                }
            }
        }
        return toolTips;
    }

    private boolean isTooltipEvent(SvEventDetails event) {
        // Only events accepted by the translocation-or-fusion predicate get an entry, so other
        // events have no tooltip.
        return event.acceptVendorInfoVisitor(PlotPainter.TRANSLOC_OR_FUSION_PREDICATE);
    }

    private String createTooltipText(SvEventDetails event) {
        String iscnText = event.getIscn();
        String genesColCellVal = genesColCellValFunc.apply(event);
        // Shows the ISCN text alone when the genes value is empty. Otherwise the ISCN text and the
        // genes value appear on two lines, joined by an HTML line break inside the html wrapper.
        return genesColCellVal.isEmpty() ? "<html>" + iscnText + "</html>"
                                         : "<html>" + iscnText + "<br>" + genesColCellVal + "</html>";
    }
}
