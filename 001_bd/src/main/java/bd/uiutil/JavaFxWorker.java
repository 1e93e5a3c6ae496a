package bd.uiutil;

import bd.common.util.BdExecutorUtils;

import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.concurrent.Task;

/** Provides a SwingWorker like api modeled on the JavaFx worker API, implemented
 *  with a JavaFx Task that runs on the shared thread pool.
 *
 */
public abstract class JavaFxWorker<T> {
			private class InternalTask extends Task<T> {
				@Override protected T call() {
					// Background work runs at lowest priority so the UI threads stay responsive.
					Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
					return build();
				}
				// can't check for EDT thread here because javafx task does not guarantee it will be on edt
				@Override protected void succeeded() {
					use(getValue());
				}
				@Override protected void cancelled() {
					onCancel();
				}
				@Override protected void failed() {
					JavaFxWorker.this.failed(getException());
				}
				private void invokeSetProgress(double workDone, double max) {
					updateProgress(workDone, max);
				}
			}
	protected abstract T build();
	protected void onCancel() {}
	protected void use(T t) { }
	/**
	 * By default a failure is rethrown unchecked; checked exceptions come out wrapped in
	 * RuntimeException.
	 */
	protected void failed(Throwable t) { throwAsUnchecked(t); }

	protected void throwAsUnchecked(Throwable e) {
               try { throw e; } // this rethrow gets around java type checking system by calling rethrow on a caught exception
               catch (RuntimeException ex) { throw (RuntimeException)e; }
               catch (Throwable t) { throw new RuntimeException(t); }
        }
	/**
	 * One task per worker, so start can usefully run only once.
	 */
	private final InternalTask fxTask = new InternalTask();

	public void start() {
		// Must be called on the Swing event thread, otherwise this throws.
		if(!ThreadCheck.isEDT()) throw new RuntimeException("Must be started from EDT");
		BdExecutorUtils.threadPool.submit(fxTask);
	}
	public void cancel(boolean b) { fxTask.cancel(b); }
	public void setProgress(double done, double max) { fxTask.invokeSetProgress(done, max); }

	public ReadOnlyDoubleProperty progressProperty() {
        return fxTask.progressProperty();
    }

	public boolean isCancelled() {
		return fxTask.isCancelled();
	}

}
