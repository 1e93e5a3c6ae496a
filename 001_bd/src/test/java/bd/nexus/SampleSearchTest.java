/*
 * Runs the home search over the system project with a two-thread pool, once with a text query and
 * once with paging. Three samples are created: alpha and beta of one new type, and a third of
 * another type whose name also contains alpha. Only the first type is in types, and the query is
 * expected to return alpha alone.
 */
package bd.nexus;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;

import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Sample;
import bd.testsupport.StandIn;

/** Home search (NewHomePanel.updateSampleData -> SampleSearch.retrieveProjectSamples). */
public class SampleSearchTest {

    @Test
    public void queryFiltersAndPagesKeepTheWholeResult() {
        NexusUser u = StandIn.loginAdmin();
        String type = StandIn.unique("searchtype");
        String alpha = StandIn.unique("s-alpha");
        String beta = StandIn.unique("s-beta");
        StandIn.createSample(alpha, type);
        StandIn.createSample(beta, type);
        StandIn.createSample(StandIn.unique("s-alpha-other"), StandIn.unique("othertype"));
        Map<String, String> types = Collections.singletonMap(type, "NCBI Build 37");
        ExecutorService pool = Executors.newFixedThreadPool(2);
        try {
            SampleSearch.Result found = new SampleSearchBuilder(u.systemProject(), types).setQuery("alpha").create()
                    .retrieveProjectSamples(pool);
            assertEquals(Collections.singletonList(alpha), Arrays.asList(names(found)));

            // With one result per page and offset 1, the page holds only beta. totalResults still
            // lists both matches of the type, alpha then beta.
            SampleSearch.Result page2 = new SampleSearchBuilder(u.systemProject(), types).setResultsPerPage(1)
                    .setPageOffset(1).create().retrieveProjectSamples(pool);
            assertEquals(Collections.singletonList(beta), Arrays.asList(names(page2)));
            assertEquals(Arrays.asList(alpha, beta), page2.totalResults);
        } finally {
            pool.shutdown();
        }
    }

    private static String[] names(SampleSearch.Result r) {
        return r.samples.stream().map(Sample::name).toArray(String[]::new);
    }
}
