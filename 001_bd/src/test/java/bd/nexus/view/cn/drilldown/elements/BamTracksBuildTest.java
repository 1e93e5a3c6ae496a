/*
 * Checks two parts of the BAM views without showing them: the tracks BAMTracksCreator builds from
 * empty depth bins, and the reference-sequence cache that reads bases from a resource store. The
 * second test uses a resource store whose reference stream depends on a flag. That store first
 * fails a blocking read, then serves ten bases to a non-blocking read started on the event thread.
 */
package bd.nexus.view.cn.drilldown.elements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

import bd.common.io.Outputable;
import bd.common.io.Streamable;
import bd.dbentities.core.ResourceStore;
import bd.nexus.view.cn.drilldown.tracks.BAMTracksCreator;
import bd.nexus.view.cn.drilldown.tracks.NgsBamReadsTrack;
import bd.testsupport.TestGenome;
import bd.testsupport.Ui;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.ui.continuous.ViewCoordinator;
import scala.Option;

/** The depth and reads tracks of a sample with BAM read depth are built (before their track views). */
public class BamTracksBuildTest {

    @Test
    public void ngsTracksAreBuilt() {
        ChromosomeInfo[] chromosomes = TestGenome.human37().chromosomes();
        // Each chromosome gets a zero-length depth array.
        BAMTracksCreator.NgsBamTracks tracks = new BAMTracksCreator(chromosomes, null,
                new ViewCoordinator(Collections.emptyList(), true, false)).createNgsBamTracks(null, null,
                new BAMEntireDepthBins(1000, chromosomes, new int[chromosomes.length][0]));
        assertEquals(NgsBamReadsTrack.class, tracks.getNgsBamReadsTrack().getClass());
    }

    /** The reference under the reads loads on screen after an export could not read it from the server. */
    @Test
    public void referenceLoadsOnScreenAfterAFailedExport() throws Exception {
        boolean[] serverUp = {false};
        ResourceStore server = new ResourceStore(null) {
            @Override
            public Option<Outputable> streamReferenceSequence(String species, String build, String chromosome,
                    long position, long length) {
                // While the flag is false no stream is returned, just as when the reference cannot
                // be read.
                return serverUp[0] ? Option.apply(bases("ACGTACGTAC")) : Option.empty();
            }
        };
        SequenceTrackCache reference = new SequenceTrackCache(TestGenome.human37(), server);
        // With no stream, the blocking read returns an empty array rather than throwing.
        assertEquals(0, reference.getBlocking(16, 7578001, 7578010).length);

        serverUp[0] = true;
        AtomicBoolean loaded = new AtomicBoolean();
        // loaded::set is the callback; Ui.await below waits for it to set loaded to true.
        Ui.onEdt(() -> reference.getNonBlocking(16, 7578001, 7578010, loaded::set)); // as the track paints
        assertTrue(Ui.await(loaded::get));
        // This second call passes no callback and expects the bases the earlier load brought in to
        // be returned directly.
        assertEquals("ACGTACGTAC", new String(reference.getNonBlocking(16, 7578001, 7578010, null), StandardCharsets.US_ASCII));
    }

    /**
     * Wraps the text as a Streamable whose stream yields its ASCII bytes; release does nothing.
     */
    private static Outputable bases(String text) {
        return new Streamable() {
            public InputStream inputStream() {
                return new ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII));
            }

            public void release() {
            }
        };
    }
}
