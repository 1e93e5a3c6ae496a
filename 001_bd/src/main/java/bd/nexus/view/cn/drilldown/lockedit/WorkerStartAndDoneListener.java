/*
 * Callback pair for being told when a worker starts and finishes.
 */
package bd.nexus.view.cn.drilldown.lockedit;

public interface WorkerStartAndDoneListener {

    void signalWorkerStart();

    void signalWorkerDone();
}
