package bd.nexus;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.ref.WeakReference;

import org.junit.Test;

import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Sample;
import bd.nexus.view.cn.drilldown.ReviewSession;
import bd.nexus.view.cn.drilldown.SampleInfo;
import bd.testsupport.StandIn;
import bd.testsupport.Ui;

/** The sample info the review and the info dialog show, which holds its sample only weakly. */
public class SampleInfoImplTest {

    @Test
    public void preloadUpdateAfterTheSampleIsCollectedTakesThePreloadsSample() throws Exception {
        StandIn.loginAdmin();
        String name = ReviewSession.sampleWithCalls("chr1", 1000000, 3000000, 1).name();
        SampleInfo[] info = new SampleInfo[1];
        collect(sampleInfo(name, info));
        Sample reloaded = NexusUser.user().systemProject().sample(name);
        SampleInfoPreload preload = SampleInfoPreload.load(reloaded);
        Ui.onEdt(() -> info[0].update(preload));
        assertSame(reloaded, info[0].getSample());
    }

    @Test
    public void sampleIsNullOnceCollectedAfterTheCacheIsCleared() throws Exception {
        StandIn.loginAdmin();
        String name = ReviewSession.sampleWithCalls("chr1", 1000000, 3000000, 1).name();
        SampleInfo[] info = new SampleInfo[1];
        collect(sampleInfo(name, info));
        Ui.onEdt(SampleInfoImpl::clearCache); // as the next login does
        assertNull(info[0].getSample());
    }

    /** Makes info[0] on the EDT, as the review does, from a load of the sample that nothing else holds. */
    private static WeakReference<Sample> sampleInfo(String name, SampleInfo[] info) throws Exception {
        Sample s = NexusUser.user().systemProject().sample(name);
        Ui.onEdt(() -> info[0] = SampleInfoImpl.getSampleInfo(s, ProcTypeInfo.create(s), null));
        return new WeakReference<>(s);
    }

    private static void collect(WeakReference<Sample> held) throws InterruptedException {
        for (int i = 0; i < 100 && held.get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertNull(held.get());
    }
}
