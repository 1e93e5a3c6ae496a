/*
 * Turns a click on a painted entity into navigation through the visitor returned by
 * getSingleEntitySelector. It reacts to chromosomes and translocation halves, and any other entity
 * kind gets the behaviour inherited from PaintedEntityVisitorAdapter. Both paths close the
 * overview and switch to the tracks tab through the supplied Runnable.
 */
package bd.nexus.view.cn.drilldown.sv.circle;

import bd.nexus.view.cn.drilldown.table.TracksController;
import bd.nexus.view.track.Trax;

import java.util.UUID;

import legacy.bd.cgh.ChromosomeRegion;

class SelectionManager {

    private final SingleEntitySelector singleEntitySelector = new SingleEntitySelector();
    private final Trax trax;
    private final Runnable tracksTabSelector;
    private final TracksController tracksController;

    SelectionManager(Trax trax, Runnable tracksTabSelector, TracksController tracksController) {
        this.trax = trax;
        this.tracksTabSelector = tracksTabSelector;
        this.tracksController = tracksController;
    }

    PaintedEntityVisitor getSingleEntitySelector() {
        return singleEntitySelector;
    }

    private class SingleEntitySelector extends PaintedEntityVisitorAdapter {

        @Override
        public void visit(PaintedChromosome paintedChromosome) {
            int chromIndex = paintedChromosome.getChromIndex();
            selectChromosome(chromIndex);
        }

        @Override
        public void visit(PaintedTranslocHalf paintedTranslocHalf) {
            ChromosomeRegion breakEndConfRegion = paintedTranslocHalf.getBreakEndConfRegion();
            UUID svEventId = paintedTranslocHalf.getSvEventId();
            goToRegion(svEventId, breakEndConfRegion);
        }
    }

    private void selectChromosome(int chromIndex) {
        // Shows the clicked chromosome in the tracks view before the overview is closed and the
        // tracks tab is raised.
        trax.setChromosome(chromIndex, true);
        trax.closeOverview();
        tracksTabSelector.run();
    }

    private void goToRegion(UUID svEventId, ChromosomeRegion breakEndConfRegion) {
        trax.closeOverview();
        tracksTabSelector.run();
        // The SV event is selected in the tracks controller before the view jumps to the break
        // end's confidence region.
        tracksController.selectSvEvent(svEventId);
        trax.goToRegion(breakEndConfRegion, true);
    }
}
