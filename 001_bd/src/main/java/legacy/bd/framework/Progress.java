package legacy.bd.framework;

/**
 * Receives the progress of a long operation: a fraction or percentage and a status text.
 */
public interface Progress {

    /**
     * ZipUpdate passes fractions from 0 to 1 here.
     */
    void setProgress(double progress);

    void setText(String text);
}
