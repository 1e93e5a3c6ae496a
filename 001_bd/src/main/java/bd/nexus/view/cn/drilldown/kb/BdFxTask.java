/*
 * Base for background JavaFX tasks. start submits the task to a shared thread pool, the worker
 * thread's priority is lowered when the task begins running, and a failure is rethrown as an
 * unchecked exception from failed().
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.common.util.BdExecutorUtils;

import javafx.concurrent.Task;

public abstract class BdFxTask<T> extends Task<T> {

    @Override
    protected void running() {
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
    }

    @Override
    protected void failed() {
        final Throwable throwable = getException();
        throw throwable instanceof RuntimeException ?
                (RuntimeException) throwable : new RuntimeException(throwable);
    }

    public void start() {
        BdExecutorUtils.threadPool.submit(this);
    }
}
