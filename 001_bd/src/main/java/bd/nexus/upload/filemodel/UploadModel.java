/*
 * Tracks one sample's upload state and renders it as table text. setError and setProgress report
 * each change to the dialog through uploadChanged; the other mark and set methods only change
 * fields. statusString picks its text in order: skip message, control-sample label, error, then
 * finish text or percent uploaded.
 */
package bd.nexus.upload.filemodel;

import bd.nexus.upload.FilesToModel;

import javax.swing.JOptionPane;

/**
 * The upload status of one sample: progress, completion, errors, skipping and overwriting.
 */
public class UploadModel {

  private static final String SKIPPED = "skipped";
  private static final String OVERWRITTEN = "overwritten";
  private FilesToModel.LoadFileTableProxy dialog;
  /**
   * -1 means no progress yet; statusString clamps it to 0 when forming the percentage.
   */
  public double fractionLoaded = -1;
  public boolean failed;
  private boolean done;
  private String skip_overwrite; // display msg if skipped or overwritten
  private String error;
  boolean isControlFile;

  private boolean cancelled = false;

  private boolean overwritten;
  private boolean processing;

  public UploadModel(FilesToModel.LoadFileTableProxy dlg) {
    this.dialog = dlg;
  }

  public void markFailed() {
    failed = true;
  }

  void markSkipped() {
    // A skipped sample also counts as failed, and this message overrides all other status text.
    skip_overwrite = "Warning: Sample " + SKIPPED;
    markFailed();
  }

  public boolean succeeded() {
    return done && (skip_overwrite == null) && !failed;
  }

  void markOverritten() {
    overwritten = true;
  }

  public void markProcessing() {
    processing = true;
  }

  public void markCancelled() {
    setCancelled(true);
    fractionLoaded = -1;
  }

  public void setError(String value) {
    setError(value, true);
  }

  public void setError(String value, boolean showMessage) {
    if (showMessage) {
      JOptionPane.showMessageDialog(dialog.getContent(), value, "Error", JOptionPane.ERROR_MESSAGE);
    }
    failed = true;
    error = "Error: " + value;
    dialog.uploadChanged(this);
  }

  public void setDone() {
    done = true;
  }

  public boolean isDone() {
    return done;
  }

  public void setProgress(double value) {
    fractionLoaded = value;
    dialog.uploadChanged(this);
  }

  private String finishString() {
    return (processing ? "Queued to process" : (overwritten ? "Finished(overwritten)" : "Finished"));
  }

  public String statusString() {
    if (skip_overwrite != null) {
      return skip_overwrite;
    } else {
      // A control file shows its label even if failed; a failure marked without setError leaves
      // err null and falls through to progress text.
      String err = isControlFile ? "Control Sample" : (failed ? error : "");
      if (err == null || err.isEmpty()) {
        // The fraction is rounded to a whole percent, e.g. 0.456 shows "46% uploaded" and -1 shows
        // "0% uploaded".
        return done ? finishString() : ((int) Math.round(Math.max(fractionLoaded, 0) * 100) + "% uploaded");
      } else {
        return err;
      }
    }
  }

  public boolean isCancelled() {
    return cancelled;
  }

  public void setCancelled(boolean cancelled) {
    this.cancelled = cancelled;
  }
}
