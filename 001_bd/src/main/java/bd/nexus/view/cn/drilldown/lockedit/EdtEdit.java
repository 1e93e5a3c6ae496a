package bd.nexus.view.cn.drilldown.lockedit;

import java.util.Optional;

import javafx.application.Platform;

import javax.swing.SwingUtilities;

import legacy.bd.util.CompletionException;

/**
 * Runs an edit on the Swing thread while holding an in-memory commit lock.
 * First call either {@link #proceed(Delegate)} or {@link #cancel()},
 * providing enough contextual information for this class to decide
 * what to do and when.
 */
public class EdtEdit<R> {

    private final StageSemaphore inMemoryLock;
    private State currentState;

    private EdtEdit(StageSemaphore inMemoryLock) {
        this.inMemoryLock = inMemoryLock;
        currentState = State.ACQUIRED;
    }

    /**
     * Runs the edit on the Swing thread. The lock is released later on the JavaFX thread, and only
     * then is update called with the result.
     */
    public void proceed(Delegate<R> delegate) {
        // Only one proceed is allowed per acquired lock, and never after cancel.
        if (currentState != State.ACQUIRED)
            throw new IllegalStateException("Expect EdtEdit state ACQUIRED, currentState: " + currentState.name());
        currentState = State.PROCEEDING;
        SwingUtilities.invokeLater(() -> {
            R result = null;
            boolean hasResult = false;
            // run edit
            RuntimeException deferredFail = null;
            try {
                result = delegate.edit();
                hasResult = true;
            } catch (Exception editException) {
                // The failure handler runs on the Swing thread. If it throws, that exception is
                // rethrown only after the lock release has been scheduled, so the lock is not
                // leaked.
                try {
                    delegate.fail(editException);
                } catch (Exception failException) {
                    deferredFail = new CompletionException(failException);
                }
            }
            // save necessary variables, because we're operating on a closure here
            R finalResult = result;
            boolean finalHasResult = hasResult;
            // back on the JavaFX thread
            Platform.runLater(() -> {
                // release lock
                inMemoryLock.releaseCommit();
                // update state machine
                currentState = State.RELEASED;
                // we have the result, so it's time to fire the follow up
                if (finalHasResult)
                    delegate.update(finalResult);
            });
            if (deferredFail != null)
                throw deferredFail;
        });
    }

    /**
     * Allowed from ACQUIRED or PROCEEDING. Cancelling during PROCEEDING releases the lock early,
     * and the pending release then runs a second time.
     */
    public void cancel() {
        if (currentState == State.RELEASED)
            throw new IllegalStateException("Unexpected EdtEdit state RELEASED");
        // release lock
        inMemoryLock.releaseCommit();
        // update state machine
        currentState = State.RELEASED;
    }

    /*============*
     * PRIVATES
     *============*/

    enum State {
        ACQUIRED,
        PROCEEDING,
        RELEASED
    }

    /*===========*
     * NESTED
     *===========*/

    abstract public static class Delegate<T> {
        abstract public T edit();
        public void fail(Exception e) {}
        public void update(T result) {}
    }

    /*============*
     * FACTORIES
     *============*/

    public static <S>Optional<EdtEdit<S>> tryStart(StageSemaphore inMemoryLock) {
        // Returns empty when the commit lock is already held, so the caller does nothing rather
        // than waiting.
        if(inMemoryLock.tryAcquireCommit())
            return Optional.of(new EdtEdit<>(inMemoryLock));
        else return Optional.empty();
    }

    /**
     * Runs r only if the lock can be taken right away. Otherwise the call is silently skipped.
     */
    public static void basic(StageSemaphore inMemoryLock, Runnable r) {
        EdtEdit.<Void>tryStart(inMemoryLock).ifPresent(edtEdit -> edtEdit.proceed(new Delegate<Void>() {
            @Override
            public Void edit() {
                r.run();
                return null;
            }
        }));
    }
}
