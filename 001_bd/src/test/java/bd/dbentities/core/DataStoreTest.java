package bd.dbentities.core;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

import bd.testsupport.StandIn;

/** Reading documents through the data layer while another user of it rewrites them. */
public class DataStoreTest {

    @Test
    public void documentReadDuringItsRewriteIsWhole() throws Exception {
        DataStore ds = StandIn.loginAdmin().dataStore();
        Path doc = Path.of("tests", StandIn.unique("rewritten"));
        // The two texts differ a lot in length (5 against 8000 characters), so a read that lands
        // mid-rewrite matches neither of them.
        String[] texts = {"short", "long".repeat(2000)};
        ds.putDocument(doc, texts[0]);
        // One deadline shared by all writers and readers, so they run together for about three
        // seconds.
        long until = System.currentTimeMillis() + 3000;
        // Eight threads: four writers and four readers, all running at the same time.
        ExecutorService pool = Executors.newFixedThreadPool(8);
        try {
            List<Future<Integer>> workers = new ArrayList<>();
            for (int w = 0; w < 4; w++) {
                workers.add(pool.submit(() -> {
                    for (int i = 0; System.currentTimeMillis() < until; i++) {
                        // Writes alternate the short and the long text, so every write changes the
                        // document's length.
                        ds.putDocument(doc, texts[i % 2]);
                    }
                    return 0;
                }));
                workers.add(pool.submit(() -> {
                    int broken = 0;
                    while (System.currentTimeMillis() < until) {
                        try {
                            String text = ds.getDocument(doc).get();
                            if (!text.equals(texts[0]) && !text.equals(texts[1])) {
                                broken++;
                            }
                        } catch (RuntimeException cutShort) {
                            // An exception during a read counts as a broken read, just like a
                            // partial text.
                            broken++;
                        }
                    }
                    return broken;
                }));
            }
            int broken = 0;
            for (Future<Integer> f : workers) {
                broken += f.get();
            }
            assertEquals("reads that were cut short or failed", 0, broken);
        } finally {
            // shutdownNow ends any loop still running if an assertion or get() throws first.
            pool.shutdownNow();
        }
    }
}
