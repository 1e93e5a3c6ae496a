package bd.nexus.view.cn.drilldown;

/**
 * Receives the result a dialog or editor produced, to act on it (store it, submit it).
 */
public interface ResultSubmitter<T> {
    /**
     * Implementations decide how a null result is treated.
     */
    void onSubmit(T result);
}
