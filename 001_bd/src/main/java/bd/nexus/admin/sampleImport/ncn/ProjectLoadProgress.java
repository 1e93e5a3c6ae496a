/*
 * Converts fractional progress to the worker's 0 to 100 scale, so 0.37 becomes 37, and records
 * cancellation once the worker's monitor reports it.
 */
package bd.nexus.admin.sampleImport.ncn;

import legacy.bd.ui.ProgressDoneAdapter;

class ProjectLoadProgress extends ProgressDoneAdapter{
    private boolean isCancelled;
    final ProjectLoadWorker  worker;

    ProjectLoadProgress(ProjectLoadWorker worker) {
        this.worker = worker;
    }
    public void setProgress(double progress) {
        worker.setCurrentProgress((int)(progress * 100));
        if(worker.progressMonitor.isCanceled()) {
            // The flag is never reset, and it is updated only when progress is reported.
            isCancelled = true;
        }
    }
    public boolean isCancelled() {
        return isCancelled;
    }
}
