package legacy.bd.framework;

/**
 * A ProgressDone for work that shows no progress: only the text is kept, progress, done and
 * indeterminate are ignored, and the work is never cancelled.
 */
public class AbsorbingProgressDone implements ProgressDone {

    /**
     * volatile so that getText on another thread sees the latest setText.
     */
    private volatile String text;

    @Override
    public void setProgress(double progress) {
        // Absorbed: nothing shows progress.
    }

    @Override
    public void setText(String text) {
        this.text = text;
    }

    @Override
    public void setDone(boolean done) {
        // Absorbed: nothing waits for it.
    }

    @Override
    public boolean isCancelled() {
        // Never cancelled, so loops that poll it run to the end.
        return false;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public void setIndeterminate(boolean indeterminate) {
        // Absorbed: nothing shows progress.
    }
}
