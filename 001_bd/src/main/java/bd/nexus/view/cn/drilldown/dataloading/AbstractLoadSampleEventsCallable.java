/*
 * Base for drill-down loaders that run as cancellable callables on the loader pool. It holds the
 * sample name, a label for what is loaded, the sample data and the organism. Subclasses report
 * through logLoad, which writes a fine-level line to the logger named after
 * SampleDrillDownViewCreator.
 */
package bd.nexus.view.cn.drilldown.dataloading;

import bd.domainentities.core.DNASampleData;
import bd.nexus.view.cn.drilldown.SampleDrillDownViewCreator;

import java.util.logging.Logger;

import legacy.bd.cgh.model.OrganismInfo;

public abstract class AbstractLoadSampleEventsCallable<T> implements LoaderThreadPool.CancellableCallable<T> {
    protected String sampleName;
    protected String callLabel;
    protected DNASampleData dnaData;
    protected OrganismInfo organism;

    AbstractLoadSampleEventsCallable(String sampleName, String callLabel, DNASampleData dnaData,
        OrganismInfo organism) {
        this.sampleName = sampleName;
        this.callLabel = callLabel;
        this.dnaData = dnaData;
        this.organism = organism;
    }

    protected void logLoad(int loadedSize) {
        // Example: sample "S1" with 42 items and the label "read depth" logs "Sample S1: loaded 42
        // read depth".
        logger().fine("Sample " + sampleName + ": loaded " + loadedSize + " " + callLabel);
    }

    protected static Logger logger() {
        return Logger.getLogger(SampleDrillDownViewCreator.class.getName());
    }

    public abstract boolean isDataMissing();

    @Override
    public void onCancelled() {
        // Default doesn't do anything
    }
}
