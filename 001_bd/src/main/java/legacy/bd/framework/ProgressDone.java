package legacy.bd.framework;

/**
 * Progress of an operation that also reports its end, can be cancelled by the user and can
 * switch to an indeterminate display.
 */
public interface ProgressDone extends Progress {

    void setDone(boolean done);

    /**
     * Long loops poll this between steps and stop when it is true.
     */
    boolean isCancelled();

    String getText();

    void setIndeterminate(boolean indeterminate);
}
