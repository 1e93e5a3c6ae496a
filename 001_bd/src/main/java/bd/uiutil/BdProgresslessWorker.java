package bd.uiutil;

import bd.common.util.BdExecutorUtils;

import java.beans.PropertyChangeListener;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Runs build() off the EDT, then use() on the worker's completion path and later() on the EDT;
 * failures go to failed() and optionally are rethrown on the EDT.
 */
public abstract class BdProgresslessWorker <T>
{
   private class InternalWorker extends SwingWorker <T,Object>
   {
      @Override
      protected T doInBackground()
      {
         // Background work yields to other threads at minimum priority.
         Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
         try
         {
          // Stored in the volatile field so done() can still hand it to use() after cancellation,
          // when get() would throw.
          result = build();
         }
         catch (RuntimeException rte)
         {
            BdProgresslessWorker.this.runtimeException = rte;
            return null;
         }
         catch (Error err)
         {
            // Errors are wrapped so the single RuntimeException path handles them too.
            BdProgresslessWorker.this.runtimeException = new RuntimeException(err);
            return null;
         }
         return result;
      }
      
      /**
       * Must be in terminal state when use() called. Must try to NOT be in terminal
       * state when later() called.
       */
      @Override
      protected final void done()
      {
         /**
          * Does anything need to be done to ensure that later() gets called with the most
          * current values committed to memory?
          * 
          * When .done() is invoked, there is no guarantee that all messages up until then
          * have been processed, perhaps?
          * */
                  
         if (BdProgresslessWorker.this.runtimeException==null) // caches may have value
         {
            // result is cached local instance in base class, and same as this.get() if base != null
            if (isCancelled())
            {
               // Cancelled workers make get() throw CancellationException, so the cached field is
               // used; it may still be null.
               BdProgresslessWorker.this.use(result); 
            }
            else
            {
               try 
               {
                  BdProgresslessWorker.this.use(get());
               } 
               catch (ExecutionException ee)
               {
                  // Exceptions thrown by use() are not caught here and escape done().
                  BdProgresslessWorker.this.runtimeException = BdExecutorUtils.unwrapExecutionException(ee);
               } 
               catch (InterruptedException ie)
               {
                  BdProgresslessWorker.this.runtimeException = new RuntimeException("Worker interrupted");
               }
            }
         }
         // Runs for failures from build(), from get(), or both; failed() is called on the thread
         // running done().
         if (BdProgresslessWorker.this.runtimeException!=null)
         {
            BdProgresslessWorker.this.failed(BdProgresslessWorker.this.runtimeException);
         }
         // later() or the rethrow is queued onto the EDT even when done() is already on it, so it
         // follows use().
         SwingUtilities.invokeLater
         (
            new Runnable()
            {
               @Override
               public void run()
               {
                  if (BdProgresslessWorker.this.runtimeException==null)
                  {
                     BdProgresslessWorker.this.later();
                  }
                  else
                  {
                     if (BdProgresslessWorker.this.shouldThrow(BdProgresslessWorker.this.runtimeException))
                        throw BdProgresslessWorker.this.runtimeException;
                  }
               }
            }
         );
      }
      
      private void invokeSetProgress(int progress)
      {
         this.setProgress(progress);
      }
   }


   /**
    * volatile because it is written on the pool thread and read from done().
    */
   private volatile T result=null;
   /**
    * Non-volatile; written on worker threads and read on the EDT.
    */
   private RuntimeException runtimeException;
   private InternalWorker worker = new InternalWorker();

   // required
   abstract protected T build();
   
   // optional
   protected void use(T retVal) {} /* this should not try to set GUI components */
   protected void later() {} /* this should try to set GUI components */
   protected void failed(RuntimeException rte) {}
   protected boolean shouldThrow(RuntimeException rte) {return true;} /* hooking into this may be odd during .run() */
   
   /**
    * To be used when in the middle of a chain of workers, ie off the GUI thread
    */
   public void run()
   {
      // Off-EDT entry point; the worker is submitted to the shared pool rather than SwingWorker's
      // executor.
      if (ThreadCheck.isEDT())
         throw new RuntimeException("Must be started as sub-worker");
      
      BdExecutorUtils.threadPool.submit(worker);
   }
   
   /**
    * To be used when a background thread just wants a runnable pushed to a separate thread
    * @param rnb - The runnable to be invoked on a separate thread.
    */
   public static void submitRunnable(final Runnable rnb)
   {
      // failed() rethrows, so an exception from the runnable propagates out of done() on the pool
      // thread.
      BdProgresslessWorker<Boolean> toSubmit = new BdProgresslessWorker<Boolean>()
      {
         @Override
         protected Boolean build()
         {
            rnb.run();
            
            return true;
         }
         
         @Override
         protected void failed(RuntimeException rte)
         {
            throw rte;
         }
      };
      
      BdExecutorUtils.threadPool.submit(toSubmit.worker);
   }
   
   /**
    ** To be used when not in the middle of a chain of workers, ie on the GUI thread
    */
   public void start()
   {
      // EDT entry point; execute() uses SwingWorker's own executor.
      if (!ThreadCheck.isEDT())
         throw new RuntimeException("Must be started from EDT");
      
      worker.execute();
   }
   
   public void cancel(boolean mayInterruptIfRunning)
   {
      worker.cancel(mayInterruptIfRunning);
   }
   
   /**
    * Forwards to the protected SwingWorker setProgress; values outside 0 to 100 make it throw
    * IllegalArgumentException.
    */
   public void setProgress(int progress)
   {
      worker.invokeSetProgress(progress);
   }
   
   public void addPropertyChangeListener(PropertyChangeListener listener)
   {
      worker.addPropertyChangeListener(listener);
   }
}
