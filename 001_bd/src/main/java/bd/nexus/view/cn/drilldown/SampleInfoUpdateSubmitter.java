package bd.nexus.view.cn.drilldown;

import bd.domainentities.core.Sample;
import bd.nexus.SampleInfoPreload;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegesState;
import bd.uiutil.BdProgresslessWorker;

import java.util.LinkedHashMap;
import java.util.Map;

import scala.collection.JavaConversions;

/**
 * Submits a change of the sample's attributes (factors) made from the review: the subclass
 * updates the factors of the sample info, then {@link #saveAndUpdateSample()} stores them with
 * the sample and refreshes the sample info.
 */
public abstract class SampleInfoUpdateSubmitter implements ResultSubmitter<String> {

    protected final SampleInfo sampleInfo;
    protected final SampleReviewPrivilegesState lockEditPrivs;

    protected SampleInfoUpdateSubmitter(SampleInfo sampleInfo, SampleReviewPrivilegesState lockEditPrivs) {
        this.sampleInfo = sampleInfo;
        this.lockEditPrivs = lockEditPrivs;
    }

    /**
     * Stores the sample info's factors with the sample on a worker thread: directly on a staged
     * (locked for review) sample, else in a transaction; then the review's sample version and the
     * sample info are brought up to date.
     */
    protected void saveAndUpdateSample() {
        final Sample sample = sampleInfo.getSample();
        // Copied on the calling thread before the worker starts, so later edits do not change this
        // save.
        final Map<String, String> factors = new LinkedHashMap<>(sampleInfo.getFactors());
        new BdProgresslessWorker<SampleInfoPreload>() {
            @Override
            protected SampleInfoPreload build() {
                // A staged sample is updated directly; any other one inside a transaction.
                if (sample.isStaged()) {
                    sample.updateFactors(JavaConversions.mapAsScalaMap(factors));
                } else {
                    Sample.transactSampleWithThrowRuntime(sample, () -> {
                        sample.updateFactors(JavaConversions.mapAsScalaMap(factors));
                        return null;
                    });
                }
                // Reloaded on the worker, so the update carries the state just stored.
                return SampleInfoPreload.load(sample);
            }

            @Override
            protected void use(SampleInfoPreload preload) {
                // Only a non-staged save moves on the version the review privileges track.
                if (!sample.isStaged()) {
                    lockEditPrivs.updateVersion(sample.getVersion());
                }
                sampleInfo.update(preload);
            }
        }.start();
    }
}
