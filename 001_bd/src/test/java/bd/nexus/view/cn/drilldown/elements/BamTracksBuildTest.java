package bd.nexus.view.cn.drilldown.elements;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;

import bd.nexus.view.cn.drilldown.tracks.BAMTracksCreator;
import bd.nexus.view.cn.drilldown.tracks.NgsBamReadsTrack;
import bd.testsupport.TestGenome;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.ui.continuous.ViewCoordinator;

/** D16: the depth and reads tracks of a sample with BAM read depth are built (before their track views). */
public class BamTracksBuildTest {

    @Test
    public void ngsTracksAreBuilt() {
        ChromosomeInfo[] chromosomes = TestGenome.human37().chromosomes();
        BAMTracksCreator.NgsBamTracks tracks = new BAMTracksCreator(chromosomes, null,
                new ViewCoordinator(Collections.emptyList(), true, false)).createNgsBamTracks(null, null,
                new BAMEntireDepthBins(1000, chromosomes, new int[chromosomes.length][0]));
        assertEquals(NgsBamReadsTrack.class, tracks.getNgsBamReadsTrack().getClass());
    }
}
