package legacy.bd.ui;

/**
 * The framework's background worker: doInBackground() runs on a worker thread, publish()/process()
 * carry interim results to the event thread and done() runs there at the end. It is the JDK's
 * SwingWorker under the framework's name.
 */
public abstract class SwingWorker<T, V> extends javax.swing.SwingWorker<T, V>
{
}
