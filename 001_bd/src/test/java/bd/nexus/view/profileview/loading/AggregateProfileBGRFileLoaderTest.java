/*
 * Runs the loader's private loadTrackDatas through reflection on temporary BEDGraph files and
 * checks the per-track genomes it returns. One file holds two track lines, with valid, negative,
 * unknown-chromosome and non-numeric rows. A second file has no track line and must fail with a
 * CompletionException carrying a fixed message.
 */
package bd.nexus.view.profileview.loading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

import bd.testsupport.TestGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.util.CompletionException;

/**
 * Profile view > "Load BGR file": the BEDGraph is split into one genome per track line
 * (BdBEDGraphCodec's track context), values taken as their absolute integers; regions on unknown
 * chromosomes or with non-integer values are set aside for the warning; a file without a track
 * line is refused. (The track-to-type dialog that follows needs a display.)
 */
public class AggregateProfileBGRFileLoaderTest {

    private static final OrganismInfo ORG = TestGenome.human37();

    @SuppressWarnings("unchecked")
    private static List<AggregateProfileBGRFileLoader.TrackData> tracks(AggregateProfileBGRFileLoader loader,
                                                                        ProfileBGRValidator validator) throws Exception {
        // The method is private, so reflection reaches it. Unwrapping InvocationTargetException
        // lets callers catch the method's own exception, such as the CompletionException expected
        // below.
        Method m = AggregateProfileBGRFileLoader.class.getDeclaredMethod("loadTrackDatas", OrganismInfo.class,
                ProfileBGRValidator.class);
        m.setAccessible(true);
        try {
            return (List<AggregateProfileBGRFileLoader.TrackData>) m.invoke(loader, ORG, validator);
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }

    private static File bgr(String text) throws Exception {
        File f = File.createTempFile("profile", ".bgr");
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    @Test
    public void tracksAreSplitAtTheirTrackLines() throws Exception {
        ProfileBGRValidator validator = new ProfileBGRValidator();
        List<AggregateProfileBGRFileLoader.TrackData> tracks = tracks(new AggregateProfileBGRFileLoader(bgr(
                "track type=bedGraph name=\"CN Gain\" sampleCount=25\n"
                        + "chr1\t0\t1000000\t3\n"
                        + "1\t2000000\t3000000\t-5\n"
                        + "chrZ\t100\t200\t4\n"
                        + "track type=bedGraph name=\"CN Loss\" sampleCount=25\n"
                        + "chr2\t100\t200\t7\n"
                        + "chr3\t100\t200\tmany\n"
                        + "chrX\t5000\t9000\t2\n"), null), validator);

        assertEquals(2, tracks.size());
        assertEquals("CN Gain", tracks.get(0).trackDef.getString("name"));
        assertEquals(25, tracks.get(0).trackDef.getInt("sampleCount", 0));
        // The first track keeps two regions, both on chr1, because the bare "1" row is read as
        // chr1; the chrZ row is set aside as an unknown chromosome.
        assertEquals(2, tracks.get(0).data.size());
        ValuedRegion<Integer> second = tracks.get(0).data.get("chr1").get(1);
        // BEDGraph starts are zero-based, so 2000000 becomes 2000001, and the value -5 is stored
        // as its absolute value, 5.
        assertEquals(2000001, second.getRegion().start(), 0);
        assertEquals(Integer.valueOf(5), second.getValue());
        assertEquals("CN Loss", tracks.get(1).trackDef.getString("name"));
        assertEquals(1, tracks.get(1).data.get("chr2").size());
        assertEquals(1, tracks.get(1).data.get("chrX").size());
        // "many" is not an integer, so chr3 keeps no region, while chr2 and chrX keep one each.
        assertEquals(0, tracks.get(1).data.get("chr3").size());

        // Here the first line is a data row instead of a track line, so the loader refuses the
        // file.
        try {
            tracks(new AggregateProfileBGRFileLoader(bgr("chr1\t0\t1000\t3\n"), null), new ProfileBGRValidator());
            fail("a file without track line was read");
        } catch (CompletionException expected) {
            assertEquals("BEDGraph file does not have track definition.", expected.getMessage());
        }
    }
}
