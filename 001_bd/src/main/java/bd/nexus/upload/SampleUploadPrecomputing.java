/*
 * Base background worker that computes one value for a single file and turns it into file models
 * with useInternal. It passes each model to the registered callbacks and reports progress and
 * completion to the UploadProgressMonitor. Callbacks added before completion are queued and run in
 * order. A callback added after completion is scheduled on the Swing event thread with the stored
 * model. Failures are routed to failed, which reports an error message instead of throwing.
 */
package bd.nexus.upload;

import bd.nexus.admin.SampleTypeBasicInfo;
import bd.nexus.upload.filemodel.SampleUploadFileModel;
import bd.uiutil.BdProgresslessWorker;
import bd.uiutil.ProgressDoneAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

import legacy.bd.framework.ProgressDone;

import org.jetbrains.annotations.NotNull;

public abstract class SampleUploadPrecomputing<T> extends BdProgresslessWorker<T> {
  final FilesToModel.LoadFileTableProxy dialog;
  final File file;
  final SampleTypeBasicInfo sampleType;

  private final UploadProgressMonitor message;
  /**
   * Handed to subclasses' parsing code. Its methods read message, file and myParsed when called,
   * not when this field is initialized.
   */
  final ProgressDone progr = createProgressDone();
  private final List<Callback> callbacks = new ArrayList<>();
  private SampleUploadFileModel result = null;
  /**
   * Running total of whole percentage points reported for this file, passed to the monitor when
   * loading finishes.
   */
  private int myParsed = 0;

  SampleUploadPrecomputing(FilesToModel.LoadFileTableProxy dialog, File file, SampleTypeBasicInfo sampleType,
                 UploadProgressMonitor message) {
    this.dialog = dialog;
    this.file = file;
    this.sampleType = sampleType;
    this.message = message;
  }

  @NotNull
  private ProgressDone createProgressDone() {
    return new ProgressDoneAdapter() {
      // Last progress value actually reported. Updates inside the throttle window do not change
      // it.
      double myProg = 0;
      boolean isDone = false;
      double prog = 0;
      long lastTime;

      @Override
      public synchronized void setDone(boolean done) {
        isDone = done;
      }

      @Override
      public synchronized void setProgress(double progress) {
        prog = progress;
        long now = System.currentTimeMillis();
        // At most one report per 32 ms. For example, if 0.40 follows a report at 0.25 after 50 ms,
        // 15 points are added and "name (40%)" is shown.
        if (now - lastTime > 32) {
          lastTime = now;
          double delta = progress - myProg;
          int d = (int) (delta * 100);
          if (d < 0) {
            // never report backwards progress
            d = 0;
          }
          myProg = progress;
          myParsed += d;
          message.progress(d, file, file.getName() + " (" + (int) (progress * 100) + "%)");
        }
      }


      @Override
      public synchronized boolean isCancelled() {
        // Counted as cancelled when it was marked done before progress reached exactly 1.
        return isDone && prog != 1;
      }
    };
  }

  @Override
  protected boolean shouldThrow(RuntimeException rte) {
    // Returning false means a runtime failure is handed to failed rather than rethrown.
    return false;
  }

  @Override
  protected final void use(T result) {
    List<SampleUploadFileModel> resultModels = useInternal(result);
    for (final SampleUploadFileModel resultModel : resultModels) {
      fireCallbacks(resultModel);
    }
    message.finishedSingleLoad(file, myParsed, null);
  }

  protected abstract List<SampleUploadFileModel> useInternal(T result);

  @Override
  protected void failed(RuntimeException rte) {
    message.finishedSingleLoad(file, myParsed, "Error: " + file.getName() + ": " + rte.getMessage());
  }

  /**
   * The stored result is the last model fired, so a callback added after completion sees only that
   * one model.
   */
  private void fireCallbacks(SampleUploadFileModel result) {
    for (Callback cb : callbacks) {
      cb.accept(result);
    }
    this.result = result;
  }

  void addCallback(Callback cb) {
    if (result == null) {
      callbacks.add(cb);
    } else {
      SwingUtilities.invokeLater(() -> cb.accept(result));
    }
  }

  interface Callback extends Consumer<SampleUploadFileModel> {
  }
}
