/*
 * Forwards a sample's expressivity map to a gene panel controller. Once a handler is supplied, the
 * current map is pushed to it right away and the listener then registers for sample changes,
 * forwarding the map again only when its contents differ from the last one recorded.
 */
package bd.nexus.view.cn.drilldown.sidepanel;

import bd.nexus.view.cn.drilldown.SampleInfo;
import bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.GenePanelControlHandler;
import bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.GenePanelControlInterface;

import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

public class PhenotypePanelSampleInfoListener implements GenePanelControlInterface, SampleInfo.Listener {
    private final SampleInfo sampleInfo;

    private GenePanelControlHandler handler;

    private Map<String, Integer> lastExpressivity;

    public PhenotypePanelSampleInfoListener(SampleInfo sampleInfo)
    {
        this.sampleInfo = sampleInfo;
    }

    @Override
    public void acceptControlHandler(GenePanelControlHandler handler)
    {
        this.handler = handler;

        // Runs before registering so the handler gets the current map at once; with nothing
        // recorded yet, any non-null map counts as a change.
        sampleInfoChanged();

        sampleInfo.addWeakListener(this);
    }

    public void closeAction()
    {
        sampleInfo.removeListener(this);
    }

    @Override
    public void sampleInfoChanged()
    {
        Map<String, Integer> currentExpressivity = sampleInfo.getExpressivityMap();

        if (expressivityUpdated(lastExpressivity, currentExpressivity))
        {
            if (handler != null)
            {
                handler.updateSamplePhenotype(currentExpressivity);
            }
            lastExpressivity = currentExpressivity;
        }
    }

    private boolean expressivityUpdated(@Nullable Map<String, Integer> last, @Nullable Map<String, Integer> current)
    {
        // Map equality compares entries, so an equal but newly built map is not forwarded, and two
        // nulls count as unchanged.
        return !Objects.equals(last, current);
    }
}
