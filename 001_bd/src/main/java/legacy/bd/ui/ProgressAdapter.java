package legacy.bd.ui;

import legacy.bd.framework.ProgressDone;

/**
 * Shows the progress of a job on a status bar: its texts (when showText) and progress, with a
 * Cancel button for cancellable jobs; the bar is cleared when the job is done.
 */
public class ProgressAdapter implements ProgressDone
{
    private final BdStatusBar statusBar;
    private final boolean showText;
    /**
     * Volatile, as the job and the interface may set and read the text on different threads.
     */
    private volatile String text = "";

    public ProgressAdapter(BdStatusBar statusBar, boolean showText, boolean cancellable)
    {
        this.statusBar = statusBar;
        this.showText = showText;
        // The bar is taken over as soon as the adapter is made, so create it when the job starts.
        statusBar.begin(cancellable);
    }

    @Override
    public void setText(String text)
    {
        // A null text is kept and shown as "".
        this.text = text == null ? "" : text;
        if (showText)
            statusBar.setMessage(this.text);
    }

    @Override
    public String getText()
    {
        return text;
    }

    @Override
    public void setProgress(double progress)
    {
        statusBar.setProgress(progress);
    }

    @Override
    public void setIndeterminate(boolean indeterminate)
    {
        statusBar.setIndeterminate(indeterminate);
    }

    @Override
    public boolean isCancelled()
    {
        return statusBar.isCancelRequested();
    }

    @Override
    public void setDone(boolean done)
    {
        // Only a true done clears the bar; false changes nothing.
        if (done)
            statusBar.end();
    }
}
