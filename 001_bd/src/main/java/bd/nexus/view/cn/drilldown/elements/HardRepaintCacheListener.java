package bd.nexus.view.cn.drilldown.elements;

import legacy.bd.ui.continuous.ViewerPanel;

/**
 * Cache listener implementation that only performs a hard repaint, instead
 * of a soft recalculation.
 */
class HardRepaintCacheListener implements CacheListener {
    private final ViewerPanel viewerPanel;


    HardRepaintCacheListener(ViewerPanel viewerPanel) {
        this.viewerPanel = viewerPanel;
    }


    /**
     * Ignores whether the query succeeded; it repaints in both cases.
     */
    @Override
    public void onQueryFinished(boolean wasSuccessful) {
        viewerPanel.hardRepaint();
    }
}
