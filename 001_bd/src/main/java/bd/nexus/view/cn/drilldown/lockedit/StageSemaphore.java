package bd.nexus.view.cn.drilldown.lockedit;

import java.util.concurrent.Semaphore;

public class StageSemaphore {

    /*
     * Number of permits a stage takes: all of them.
     */
    private static final int ALL_PERMITS = Integer.MAX_VALUE;

    /**
     * State of the workflow determines which locks will block.
     * Staging:     all permits held, so commits block.
     * Committing:  one permit held per commit, so stages block.
     */
    private final Semaphore semaphore;

    public StageSemaphore() {
        // Starting with every permit free means commits run freely until a stage takes them all.
        semaphore = new Semaphore(Integer.MAX_VALUE, false);
    }

    /**
     * Acquire a commit by blocking until stage-phase is complete.
     * If the data transformation runs forever, the UI will "hang" in stage-phase.
     */
    void acquireCommit() { semaphore.acquireUninterruptibly(); }

    boolean tryAcquireCommit() { return semaphore.tryAcquire(); }

    void releaseCommit() { semaphore.release(); }

    /**
     * Acquire a stage by blocking until commit-phase is complete.
     * If the server storage runs forever, the UI will "hang" in commit-phase.
     */
    void acquireStage() { semaphore.acquireUninterruptibly(ALL_PERMITS); }

    void releaseStage() { semaphore.release(ALL_PERMITS); }
}
