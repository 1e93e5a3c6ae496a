package bd.nexus.view.cn.drilldown.lockedit;

import bd.uiutil.BdProgresslessWorker;

import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

/**
 * Template Method that saves a particular type of data to the server.
 *
 * @param <T> Data convertable to server-storable form inside the server.  Examples include Arrays, Lists, Maps
 */
public abstract class SaveDataWorker<T> {

    private final SampleReviewPrivilegesState privState;
    private final ReentrantLock persistLock;
    /**
     * Indicates if we're in the stage or commit phase of the view workflow.
     */
    private final StageSemaphore stageSemaphore;

    /**
     * Creates a worker that stores data in the server while holding the persistence lock.
     */
    public SaveDataWorker(SampleReviewPrivilegesState privs, ReentrantLock persistenceLock, StageSemaphore stageSemaphore) {
        this.privState = privs;
        this.persistLock = persistenceLock;
        this.stageSemaphore = stageSemaphore;
    }

    /**
     * Executes the client-side conversion on the calling thread and does the server-side storage on a worker thread.
     */
    public void save() {
        // Conversion runs on the caller's thread before any permit is taken, so it sees the data
        // as staged.
        T result = preConvertData();
        // Blocks while a stage holds all permits; the permit is released in both use and failed.
        stageSemaphore.acquireCommit(); // Signals commit phase of view workflow.
        // Must run on the EDT, since signalStartPersistence throws otherwise, so save is an EDT
        // call.
        privState.signalStartPersistence(); // Updates view privileges
        new InternalWorker(result).start();
    }

    /**
     * Calculates server-storable data such as ArrayLists, Vectors, ID-Maps.
     */
    protected abstract T preConvertData();

    /**
     * This method runs on a non-EDT thread.
     */
    protected abstract void storeInServer(T result);

    protected void optionalPostSuccessOperation() { }

    protected void logStore(String gdName, int size, Logger logger) {
        logger.info("Saving " + size + " " + gdName);
    }

    /**
     * Executes server operations to store data.
     */
    private class InternalWorker extends BdProgresslessWorker<Void> {
        private final T result;

        @Override
        protected Void build() {
            // Only one worker stores in the server at a time.
            persistLock.lock();
            try {
                storeInServer(result);
            } finally {
                persistLock.unlock();
            }
            return null;
        }

        @Override
        protected void use(Void value) {
            // Runs after a successful build; the permit is released before post-success work so a
            // waiting stage is not held up by it.
            stageSemaphore.releaseCommit(); // Ends the commit phase of the view workflow.
            privState.signalDonePersistence();
            optionalPostSuccessOperation();
        }

        @Override
        protected void failed(RuntimeException ret) {
            // Failure releases the same permit and count as success, keeping start and done calls
            // balanced, but skips the post-success hook.
            stageSemaphore.releaseCommit(); // Ends the commit phase of the view workflow.
            privState.signalDonePersistence();
        }

        public InternalWorker(T result) { this.result = result; }
    }
}
