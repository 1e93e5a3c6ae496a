package legacy.bd.framework;

/**
 * A ProgressDone for work that shows no progress: values are kept but not displayed, and the
 * work is never cancelled.
 */
public class AbsorbingProgressDone implements ProgressDone {

    private volatile String text;
    private volatile double progress;
    private volatile boolean done;
    private volatile boolean indeterminate;

    @Override
    public void setProgress(double progress) {
        this.progress = progress;
    }

    @Override
    public void setText(String text) {
        this.text = text;
    }

    @Override
    public void setDone(boolean done) {
        this.done = done;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public void setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
    }

    public double getProgress() {
        return progress;
    }

    public boolean isDone() {
        return done;
    }

    public boolean isIndeterminate() {
        return indeterminate;
    }
}
