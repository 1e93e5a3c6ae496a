/*
 * Turns progress reports from the legacy ProgressDone callback into UploadModel progress on the
 * Swing event thread, merging several steps into one overall fraction. setProgress adds each
 * increase to a running sum and divides by steps when there is more than one step. It sends UI
 * updates at most every 150 ms, except that completion is always sent. setDone while progress is
 * unfinished raises the shared cancelled flag, which isCancelled reads under the same array lock.
 */
package bd.nexus.upload;

import bd.nexus.upload.filemodel.UploadModel;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

import legacy.bd.framework.ProgressDone;

class UploadProgressDone implements ProgressDone {

    int steps;
    double sum = 0;
    double soFar = 0;
    boolean cancelled[];

    List<UploadModel> progressModels;

    UploadProgressDone(boolean cancelled[]) {
        this.cancelled = cancelled;
        this.progressModels = new ArrayList<>();
    }

    void addProgressModel(UploadModel pm){
        progressModels.add(pm);
    }

    @Override
    public synchronized void setDone(boolean done) {
        // Reporting done before progress reached 1 is treated as an abort and marks the shared
        // cancel flag.
        if (done == true && lastProgress != 1) {
            synchronized (cancelled) {
                cancelled[0] = true;
            }
        }
    }

    public void setMeasureMode(boolean b) {
        ;
    }

    long lastTime = 0;
    volatile double lastProgress = 0;
    int mySteps = 0;

    @Override
    public synchronized void setProgress(double progress) {
        if (progress == lastProgress) {
            return;
        }
        // A drop in progress means a new step began, so the per-step baseline restarts at zero.
        if (soFar > progress) {
            soFar = 0;
        }
        lastProgress = progress;
        long now = System.currentTimeMillis();

        sum = sum + (progress - soFar);
        soFar = progress;
        // Example: with steps = 2, a first step that reaches 1 gives sum = 1 and overall = 0.5; a
        // second step at 0.4 gives 1.4 / 2 = 0.7.
        final double overall = (steps > 1) ? (sum / steps) : progress;

        if( progress == 1) {
            soFar = 0;
            mySteps++;
        }

        if ((now - lastTime > 150) || progress >= 1) {
            lastTime = now;
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                        for(UploadModel pm: progressModels) {
                            // Once every step has completed, exactly 1 is shown instead of the
                            // averaged value.
                            pm.setProgress(mySteps == steps? 1 : overall);
                        }
                }
            });
        }
    }
    @Override
    public void setText(String text) {
        System.err.println(text);
    }

    @Override
    public void setIndeterminate(boolean indet) {
       ;
    }


    @Override
    public boolean isCancelled() {
            synchronized (cancelled) {
                return cancelled[0];
            }
    }

    @Override
    public String getText() {
        return null;
    }



    void updateUpload(Consumer<UploadModel> task){
        for(UploadModel pm: progressModels){
            task.accept(pm);
        }
    }
}
