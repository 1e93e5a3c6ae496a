package bd.nexus.upload.batch;

import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.Project;
import bd.domainentities.core.Sample;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import legacy.bd.framework.ProgressDone;

/**Monitors the processing of a list of samples
 *
 */
class ProcessingMonitor {

    /**
     * Keyed by sample; samples are removed once their status leaves pending.
     */
    private ConcurrentHashMap<Sample, ProgressDone> samplesInProgress = new ConcurrentHashMap<Sample, ProgressDone>();
    private Project project;
    private ScheduledExecutorService scheduler;

    /**
     * Volatile so that close() on one thread is seen by callers of monitor() on another.
     */
    private volatile boolean closed;

    /**Constructor
     * @param project project
     */
    ProcessingMonitor(Project project) {
        this.project = project;
    }

    /**Monitor the loading of one sample
     * @param sample sample being loaded
     * @param progress object whose text shows the current processing status of the sample
     */
    void monitor(final Sample sample, ProgressDone progress) {
        if (!closed) {
            progress.setText("Pending");
            samplesInProgress.put(sample, progress);
            // The scanner is started lazily by the first monitored sample, and only once.
            if (scheduler == null) {
                scheduler = Executors.newScheduledThreadPool(1);
                Runnable scanner = new Runnable() {
                    public void run() {
                        scanSubmittedSamples();
                    }
                };
                // Polls every 3 seconds, measured from the end of the previous scan, so scans
                // never overlap.
                scheduler.scheduleWithFixedDelay(scanner, 3, 3, TimeUnit.SECONDS);
            }
        }
    }

    /*extract this into a separate object, and make it communicate via the model*/
    private void scanSubmittedSamples() {
        // Done samples are collected first and removed after the loop.
        Set<Sample> sampleKeys = samplesInProgress.keySet();
        ArrayList<Sample> doneSamples = new ArrayList<Sample>(sampleKeys.size());
        for (Sample sample : sampleKeys) {
            sample.dnaData().retrieveAttributes();
            String status = sample.dnaData().getAttributeVal(DNASampleData.STATUS());
            // Error statuses get the status message appended, e.g. "<error>: <message>".
            if (status.equals(DNASampleData.ERROR())) {
                status += ": " + sample.dnaData().getAttributeVal(DNASampleData.STATUS_MSG());
            }
            samplesInProgress.get(sample).setText(status);
            // Any status other than pending, including an error, counts as finished and stops
            // monitoring.
            if ( ! DNASampleData.PENDING().equals(status)) {
                doneSamples.add(sample);
            }
        }
        for (Sample s: doneSamples) {
            samplesInProgress.remove(s);
        }
    }

    /**Closes the background processing
     */
    void close() {
        // Set before shutdown so no later monitor() call can restart the scanner.
        closed = true;
        if (scheduler != null) {
            // shutdown() lets a running scan finish but schedules no more.
            scheduler.shutdown();
            scheduler = null;
        }
    }
}
