package legacy.bd.framework;

/**
 * The progress display of work done at program start (applying a software update): progress,
 * cancellation and messages shown to the user with a title.
 */
public interface StartupUIClient extends ProgressDone {

    /**
     * Three severities, each pairing a message with its own title.
     */
    void showMessage(String message, String title);

    void showWarning(String message, String title);

    void showError(String message, String title);
}
