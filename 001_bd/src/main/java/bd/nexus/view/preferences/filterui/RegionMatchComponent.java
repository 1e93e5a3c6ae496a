/*
 * Filter unit component that shows "Loading..." with an animated icon in its quick text label
 * while matching-sample count data is being updated, and clears both when the update ends. The
 * listener is registered weakly with the data manager, and the field holds the reference that
 * keeps it registered.
 */
package bd.nexus.view.preferences.filterui;

import bd.nexus.view.cn.drilldown.MatchingSampleCountDataManager;
import bd.nexus.view.cn.drilldown.callmodel.CompilationIcon;
import bd.nexus.view.cn.drilldown.coordination.ModelFilterCoordinationObservers;
import bd.nexus.view.cn.drilldown.filter.graph.node.PipelineFilterNode;

public class RegionMatchComponent extends FilterUnitComponent {

    /**
     * Repaints of the animated icon are sent to the label it sits in.
     */
    private CompilationIcon workingIcon = new CompilationIcon() {
        @Override
        protected void repaint() {
            quickTextLabel.repaint();
        }
    };

    // strong reference keeps the weakly registered listener alive
    private MatchingSampleCountDataManager.MatchDataUpdateListener matchDataUpdateListener;


    /**
     * Sets text, icon and animation together on start, and clears all three on end.
     */
    class LoadingMessageUpdater extends MatchingSampleCountDataManager.MatchDataUpdateAdapter {
        @Override
        public void updateStarted() {
            quickTextLabel.setText("Loading...");
            quickTextLabel.setIcon(workingIcon);
            workingIcon.startProgress();
        }
        @Override
        public void updateEnded() {
            quickTextLabel.setText(null);
            quickTextLabel.setIcon(null);
            workingIcon.stop();
        }
    }


    public RegionMatchComponent(
            PipelineFilterNode unit,
            ContentCreator prefAction,
            NodeInactivationController inactivationController,
            LockableFilterNodeController nodeLockController,
            MatchingSampleCountDataManager regionMatchData,
            NodeBypassController bypassIntentController,
            ModelFilterCoordinationObservers cursorUpdater) {


        super(
                unit,
                prefAction,
                cursorUpdater,
                bypassIntentController,
                inactivationController,
                nodeLockController
        );

        // Without a data manager no loading indicator is shown.
        if (regionMatchData != null) {
            LoadingMessageUpdater loadingMessageUpdater = new LoadingMessageUpdater();
            matchDataUpdateListener = loadingMessageUpdater;
            regionMatchData.addWeakUpdateListener(loadingMessageUpdater);
            // An update already running missed its start event, so the loading state is shown at
            // once.
            if (regionMatchData.isWorking())
                loadingMessageUpdater.updateStarted();
        }
    }


    /**
     * Empty, so this class writes no quick text of its own.
     */
    @Override
    protected void updateQuickText() { }
}
