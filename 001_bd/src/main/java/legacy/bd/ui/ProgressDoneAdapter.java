package legacy.bd.ui;

/**
 * The framework's ProgressDone adapter: bd.uiutil.ProgressDoneAdapter's defaults, plus a done
 * notice that is ignored, so subclasses only supply the progress they track.
 */
public abstract class ProgressDoneAdapter extends bd.uiutil.ProgressDoneAdapter
{
    @Override
    public void setDone(boolean done) {}
}
