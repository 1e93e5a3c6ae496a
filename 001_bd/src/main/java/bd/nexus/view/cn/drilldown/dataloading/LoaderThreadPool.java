/*
 * Runs loader tasks on a supplied ExecutorService and records every submitted Future in a shared
 * pending list, so that stopLoading can cancel all outstanding work at once. All three submit
 * overloads refuse new work after a stop. tick drops finished entries so the list does not keep
 * completed futures. The CancellableCallable overload wraps the task in a FutureTask whose done
 * hook calls onCancelled, which lets a cancelled task react. Every access to pending synchronizes
 * on the list itself.
 */
package bd.nexus.view.cn.drilldown.dataloading;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Logger;

public class LoaderThreadPool
{
    private static Logger logger = Logger.getLogger(LoaderThreadPool.class.getName());

    public interface CancellableCallable<T>
            extends Callable<T>
    {
        void onCancelled();
    }

    /**
     * volatile so that a stop set on one thread is seen by submitting threads without taking the
     * pending lock.
     */
    private volatile boolean      loaderPoolShutdown;
    private ExecutorService       loaderPoolImpl;
    private final List<Future<?>> pending = new ArrayList<>();

    public LoaderThreadPool(ExecutorService executorService)
    {
        loaderPoolShutdown = false;
        loaderPoolImpl = executorService;
    }

    public void tick()
    {
        synchronized(pending)
        {
            for(Iterator<Future<?>> it = pending.iterator(); it.hasNext(); )
            {
                final Future<?> f = it.next();
                // A cancelled future also reports isDone, so either way the entry is dropped here.
                if(f.isDone() || f.isCancelled())
                {
                    logger.fine("removing completed task: " + f);
                    it.remove();
                }
            }
        }
    }

    public <T> Future<T> submit(Callable<T> callable)
    {
        if(loaderPoolShutdown) { throw new RejectedExecutionException("loading was stopped"); }

        final Future<T> result = loaderPoolImpl.submit(callable);
        synchronized(pending)
        {
            pending.add(result);
        }
        return result;
    }

    public <T> Future<T> submit(final CancellableCallable<T> callable)
    {
        if(loaderPoolShutdown) { throw new RejectedExecutionException("loading was stopped"); }

        // done runs once, whether the task finishes normally, throws or is cancelled; only
        // cancellation is forwarded to onCancelled.
        FutureTask<T> task = new FutureTask<T>(callable)
        {
            @Override
            protected void done()
            {
                super.done();
                if(isCancelled())
                {
                    callable.onCancelled();
                }
            }
        };

        // The task is recorded before execute, so it is tracked even if it starts and finishes at
        // once; a later tick removes it.
        synchronized(pending)
        {
            pending.add(task);
        }
        loaderPoolImpl.execute(task);
        return task;
    }

    public Future<?> submit(Runnable runner)
    {
        if(loaderPoolShutdown) { throw new RejectedExecutionException("loading was stopped"); }

        final Future<?> result = loaderPoolImpl.submit(runner);
        synchronized(pending)
        {
            pending.add(result);
        }
        return result;
    }

    public boolean isStopped()
    {
        return loaderPoolShutdown;
    }

    public void stopLoading()
    {
        // The flag is set first so that new submits are rejected. pending is then copied and
        // cleared under the lock, and the copies are cancelled outside it. cancel(true) interrupts
        // running tasks, and for CancellableCallable tasks it triggers onCancelled without the
        // lock being held.
        loaderPoolShutdown = true;
        List<Future<?>> toKill = new ArrayList<>();
        synchronized(pending)
        {
            toKill.addAll(pending);
            pending.clear();
        }
        for(Future<?> fut : toKill)
        {
            logger.fine("stop is cancelling task: " + fut);
            fut.cancel(true);
        }
    }
}
