package bd.common.util;

import java.util.concurrent.Callable;

/**
 * A Callable whose work throws no checked exceptions, so it can be called directly as well as
 * handed to code taking a Callable (such as a transaction).
 */
public abstract class CleanCallable<T> implements Callable<T> {

    /** The work. */
    protected abstract T cleanCall();

    /**
     * Narrows call() to throw no checked exception, so direct callers need no try block.
     */
    @Override
    public T call() {
        return cleanCall();
    }
}
