/*
 * Caches per-element BAM coverage results for a gene panel and computes the missing ones in a
 * background worker. scheduleBamCoverageCalculation splits the panel's elements into cache hits
 * and misses. With no misses, it hands the hits to the ResultsReceiver on the Swing event thread;
 * otherwise it starts a GenePanelCoverageWorker seeded with the hits. The worker gives placeholder
 * results, without reading the BAM, to elements with no region, no positive minimum read or no
 * coverage regions, and to elements longer than MAX_REGION_SIZE. It turns the rest into
 * MinCovQuery batches run by one MinCovReader and matches results back to elements by list index
 * in WrappedPanelBamCoverage. In use it stores its results in the shared concurrent cache before
 * the merged map is published.
 */
package bd.nexus.view.cn.drilldown.elements;

import bd.nexus.view.cn.drilldown.mcbam.MinCovQuery;
import bd.nexus.view.cn.drilldown.mcbam.MinCovReader;
import bd.nexus.view.cn.drilldown.mcbam.MinCovResult;
import bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.PanelBamCoverageResult;
import bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.PanelDisplayElement;
import bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.SinglePanelModel;
import bd.uiutil.BdProgresslessWorker;

import htsjdk.samtools.SamInputResource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.SwingUtilities;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;

public class BAMCoverageCache {

    /**
     * Upper bound, in nucleotides, on a panel element's region length; longer regions get a
     * too-large placeholder instead of a BAM query.
     */
    public static final int MAX_REGION_SIZE = 2_500_000;

    /**
     * Source of the BAM input and its description; the availability and format checks below pass
     * straight through to it.
     */
    private final BAMLocalFileSelector localFileSelector;

    private final OrganismInfo organism;

    /**
     * Read when scheduling and filled by workers in use with their whole result map; a concurrent
     * map lets both sides touch it without external locking.
     */
    private final ConcurrentHashMap<PanelDisplayElement, PanelBamCoverageResult> coverageCache;

    /**
     * @param localFileSelector
     *            non-null; keeps track of the selected file and when the selection
     *            may occur.
     */
    public BAMCoverageCache(BAMLocalFileSelector localFileSelector, OrganismInfo organism) {
        this.localFileSelector = localFileSelector;
        this.organism = organism;
        coverageCache = new ConcurrentHashMap<>();
    }

    /**
     * @return whether the user is currently selecting a local bam file.
     */
    public boolean isLocalBamFileSelecting(CacheListener cacheListener) {
        return localFileSelector.isLocalBamFileSelecting(cacheListener);
    }

    /**
     * @return whether we have a local bam file that's selected via a valid
     *         selection.
     */
    public boolean isLocalBamFileAvailable() {
        return localFileSelector.isLocalBamFileAvailable();
    }

    /**
     * @return whether we have a supported bam format that's selected via a valid
     *         selection.
     */
    public boolean isSupportedFormat() {
        return localFileSelector.isSupportedForCoverage();
    }

    /**
     * In both branches the receiver gets its results after this method returns, either through
     * invokeLater or when the worker finishes.
     */
    public void scheduleBamCoverageCalculation(ResultsReceiver resultsReceiver, SinglePanelModel panel) {
        // Misses are the panel's elements with no cached entry, and hits are the cached ones that
        // belong to this panel; for a panel {A, B, C} with A and C cached, misses is {B} and hits
        // is {A, C}.
        Set<PanelDisplayElement> misses = new HashSet<>(panel.getElements());
        misses.removeAll(coverageCache.keySet());

        Set<PanelDisplayElement> hits = new HashSet<>(coverageCache.keySet());
        hits.retainAll(panel.getElements());

        Map<PanelDisplayElement, PanelBamCoverageResult> hitMap = new HashMap<>();
        for (PanelDisplayElement hitElement : hits) {
            hitMap.put(hitElement, coverageCache.get(hitElement));
        }

        // With everything cached no worker is needed, but the hit map is still delivered through
        // invokeLater, so the receiver runs on the Swing event thread after this call.
        if (misses.isEmpty()) {
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    resultsReceiver.finalResultsPublished(hitMap);
                }

            });
        } else {
            // Only misses trigger work; the worker recomputes its needed set from the panel minus
            // the hits seeded on the next lines.
            SamInputResource bamInput = localFileSelector.getBamInput();
            GenePanelCoverageWorker coverageWorker = new GenePanelCoverageWorker(organism, bamInput, panel, resultsReceiver);
            coverageWorker.addAllPrecomputed(hitMap);
            // Called on the scheduling thread before the worker starts, so the receiver hears of
            // the calculation before any result can be published.
            resultsReceiver.onStartOfCalculations(localFileSelector.getBamDescription());
            coverageWorker.start();
        }
    }

    /**
     * Callback for scheduleBamCoverageCalculation; finalResultsPublished gets one map merging
     * cached and freshly computed results for the panel.
     */
    public interface ResultsReceiver {

        void finalResultsPublished(Map<PanelDisplayElement, ? extends PanelBamCoverageResult> results);

        /**
         * Given the selector's BAM description; called only on the worker path, never when every
         * element was cached.
         */
        void onStartOfCalculations(String description);

    }

    /**
     * Background job for one panel; it holds the BAM input taken from the selector at scheduling
     * time.
     */
    public class GenePanelCoverageWorker extends BdProgresslessWorker<Map<PanelDisplayElement, ? extends PanelBamCoverageResult>> {

        SinglePanelModel panel;

        ResultsReceiver resultsReceiver;

        OrganismInfo organism;

        SamInputResource bamInput;

        /**
         * Cache hits handed in by the scheduler; build skips these elements and use adds them back
         * into the published map.
         */
        Map<PanelDisplayElement, PanelBamCoverageResult> precomputedResults;

        public GenePanelCoverageWorker(OrganismInfo organism, SamInputResource bamInput, SinglePanelModel panel,
                ResultsReceiver resultsReceiver) {
            this.organism = organism;
            this.bamInput = bamInput;
            this.panel = panel;
            this.resultsReceiver = resultsReceiver;
            precomputedResults = new HashMap<>();
        }

        /**
         * Called before start in scheduleBamCoverageCalculation, so build already sees these
         * entries when it excludes them; the entries are copied into this worker's own map.
         */
        public void addAllPrecomputed(Map<PanelDisplayElement, PanelBamCoverageResult> resultMap) {
            precomputedResults.putAll(resultMap);
        }

        private Set<PanelDisplayElement> getUnqueryablePanelElements(Collection<PanelDisplayElement> allElements) {
            HashSet<PanelDisplayElement> result = new HashSet<>();
            for (PanelDisplayElement e : allElements) {
                if (isPanelElementUnqueryable(e)) {
                    result.add(e);
                }
            }
            return result;
        }

        /**
         * An element is unqueryable if its region is null, its minimum read is zero or negative,
         * or it has no coverage regions; the chain stops at the first true test.
         */
        private boolean isPanelElementUnqueryable(PanelDisplayElement ele) {
            return ele.getRegion() == null || ele.getMinRead() <= 0 || ele.getCoverageRegions().isEmpty();
        }

        private Set<PanelDisplayElement> getTooLargePanelElements(Collection<PanelDisplayElement> allElements) {
            HashSet<PanelDisplayElement> result = new HashSet<>();
            for (PanelDisplayElement e : allElements) {
                if (isPanelElementRegionTooLarge(e)) {
                    result.add(e);
                }
            }
            return result;
        }

        /**
         * Strictly greater: a region of 3,000,000 is too large, while exactly 2,500,000 is still
         * queried; it dereferences the region, so it assumes a non-null one.
         */
        private boolean isPanelElementRegionTooLarge(PanelDisplayElement ele) {
            return ele.getRegion().length() > MAX_REGION_SIZE;
        }

        private Map<PanelDisplayElement, RegionTooLargeCoverageResult> immediateTooLargeResults(Collection<PanelDisplayElement> tooLargeElements) {
            Map<PanelDisplayElement, RegionTooLargeCoverageResult> results = new HashMap<>();
            for (PanelDisplayElement element : tooLargeElements) {
                results.put(element, new RegionTooLargeCoverageResult(element));
            }
            return results;
        }

        private Map<PanelDisplayElement, PanelBamCoverageResult> immediateUnqueryableResults(Collection<PanelDisplayElement> unqueryableElements) {
            Map<PanelDisplayElement, PanelBamCoverageResult> results = new HashMap<>();
            for (PanelDisplayElement element : unqueryableElements) {
                results.put(element, new RegionUnqueryableCoverageResult(element));
            }
            return results;
        }

        /**
         * Removes the unqueryable and too-large elements from the passed collection itself and
         * returns placeholder results for them, leaving only elements that need a BAM query in the
         * caller's set.
         */
        private Map<PanelDisplayElement, ? extends PanelBamCoverageResult> getImmediateResults(Collection<PanelDisplayElement> elements) {
            Map<PanelDisplayElement, PanelBamCoverageResult> immediateResults = new HashMap<>();

            Set<PanelDisplayElement> unqueryableElements = getUnqueryablePanelElements(elements);
            elements.removeAll(unqueryableElements);
            immediateResults.putAll(immediateUnqueryableResults(unqueryableElements));

            // Must follow the removal above: only elements that have a region reach the length
            // test.
            Set<PanelDisplayElement> tooLargeElements = getTooLargePanelElements(elements);
            elements.removeAll(tooLargeElements);
            immediateResults.putAll(immediateTooLargeResults(tooLargeElements));

            return immediateResults;
        }

        /**
         * Runs the BAM queries for elements neither precomputed nor given a placeholder, then
         * returns those results together with the placeholders; precomputed hits are not part of
         * this map.
         */
        @Override
        protected Map<PanelDisplayElement, ? extends PanelBamCoverageResult> build() {
            ChromosomeInfo[] chromosomes = organism.chromosomes();

            /**
             * Each query in minCovQueries corresponds by index to a result of querying
             * the bam file; the map leads from a query back to its panel element.
             */
            Map<MinCovQuery, PanelDisplayElement> queries = new HashMap<>();
            Map<PanelDisplayElement, WrappedPanelBamCoverage> elementResults = new HashMap<>();

            Set<PanelDisplayElement> needed = new HashSet<>(this.panel.getElements());
            needed.removeAll(precomputedResults.keySet());

            Map<PanelDisplayElement, ? extends PanelBamCoverageResult> immediateResults = getImmediateResults(needed);
            needed.removeAll(immediateResults.keySet());

            ArrayList<MinCovQuery> minCovQueries = new ArrayList<>();
            // Each remaining element gets one wrapper and one or more queries appended in order,
            // so one element's queries sit next to each other in minCovQueries and its results
            // arrive in exon order.
            for (PanelDisplayElement panelElement : needed) {
                WrappedPanelBamCoverage wrappedCoverage = new WrappedPanelBamCoverage(panelElement);
                elementResults.put(panelElement, wrappedCoverage);
                List<MinCovQuery> bamQueries = wrappedCoverage.createQueries();
                for (MinCovQuery mcQuery : bamQueries) {
                    queries.put(mcQuery, panelElement);
                }
                minCovQueries.addAll(bamQueries);

            }
            // A single reader runs every query in one batch, with the organism's chromosomes
            // passed alongside the input.
            MinCovReader bamReader = new MinCovReader(chromosomes, bamInput);
            List<MinCovResult> minCovResults = bamReader.determineMinimumDepthAndCoverage(minCovQueries);
            /**
             * TODO actually check that queries.size() == minCovResults.size() in the
             * receiver(s) and notify the user when there is an error.
             */
            for (int i = 0; i < minCovResults.size(); i++) {
                // Result i belongs to query i; the query leads to its element, and that element's
                // wrapper collects the result. The loop is bounded by the number of results
                // returned.
                MinCovResult mcResult = minCovResults.get(i);
                MinCovQuery mcQuery = minCovQueries.get(i);
                PanelDisplayElement panelElement = queries.get(mcQuery);
                WrappedPanelBamCoverage wrappedCoverage = elementResults.get(panelElement);
                wrappedCoverage.addResult(mcResult);
            }

            // Placeholders and wrappers share the PanelBamCoverageResult interface, so both fit
            // one map; their keys do not overlap because needed had the placeholder elements
            // removed.
            Map<PanelDisplayElement, PanelBamCoverageResult> combinedResults = new HashMap<>();
            combinedResults.putAll(immediateResults);
            combinedResults.putAll(elementResults);
            return combinedResults;
        }

        /**
         * Receives the map returned by build and caches it first, placeholder results included, so
         * later schedules treat these elements as hits; the precomputed hits are then added back
         * so the receiver sees the whole panel.
         */
        @Override
        protected void use(Map<PanelDisplayElement, ? extends PanelBamCoverageResult> result) {
            coverageCache.putAll(result);
            Map<PanelDisplayElement, PanelBamCoverageResult> combined = new HashMap<>();
            combined.putAll(result);
            combined.putAll(precomputedResults);
            resultsReceiver.finalResultsPublished(combined);
        }

    }

    /**
     * Coverage for one element assembled from one MinCovResult per query, in the order
     * createQueries produced them.
     */
    static class WrappedPanelBamCoverage implements PanelBamCoverageResult {

        private static final int[] EMPTY_INT_ARRAY = new int[0];

        /**
         * Filled only through addResult by the worker's build loop; while it is empty the two
         * aggregate getters below return null.
         */
        private List<MinCovResult> mcResults;

        private final PanelDisplayElement panelElement;

        private WrappedPanelBamCoverage(PanelDisplayElement panelElement) {
            this.panelElement = panelElement;
            mcResults = new ArrayList<>();
        }

        /**
         * One query per exon, or a single query over the whole region when the element has no
         * exons; every query shares the same one-element threshold array.
         */
        public List<MinCovQuery> createQueries() {
            List<ChromosomeRegion> exons = panelElement.getExons();
            // A single threshold, so the getters below read index 0 of each result's threshold
            // counts.
            int[] minCountParam = new int[] { panelElement.getMinRead() };
            if (exons.isEmpty()) {
                return Collections.singletonList(new MinCovQuery(panelElement.getRegion(), minCountParam));
            } else {
                List<MinCovQuery> result = new ArrayList<>(exons.size());
                for (ChromosomeRegion ex : exons) {
                    result.add(new MinCovQuery(ex, minCountParam));
                }
                return result;
            }
        }

        public void addResult(MinCovResult result) {
            mcResults.add(result);
        }

        /**
         * @see bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.PanelBamCoverageResult#getMinimumReadDepth()
         */
        @Override
        public Integer getMinimumReadDepth() {
            // Minimum over all results, e.g. exon depths 30, 12 and 45 give 12; the first result
            // seeds the running minimum, and comparing it again in the loop leaves it unchanged.
            if (mcResults.isEmpty()) {
                return null;
            } else {
                MinCovResult firstResult = mcResults.get(0);
                int runningMin = firstResult.getMinimumReadDepth();
                for (MinCovResult result : mcResults) {
                    runningMin = Math.min(runningMin, result.getMinimumReadDepth());
                }
                return runningMin;
            }
        }

        /**
         * @see bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.PanelBamCoverageResult#getNucCountBelowMin()
         */
        @Override
        public Long getNucCountBelowMin() {
            if (mcResults.isEmpty()) {
                return null;
            } else {
                // Sums index 0 of each result's threshold counts as a long, e.g. counts of 12 and
                // 3 for two exons give 15; results with an empty counts array add nothing.
                long totalNuc = 0;
                for (MinCovResult r : mcResults) {
                    int[] counts = r.getDepthThresholdCounts();
                    if (counts.length > 0) {
                        totalNuc += counts[0];
                    }
                }
                return totalNuc;
            }
        }

        /**
         * @see bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.PanelBamCoverageResult#getNucCountBelowMinForExon(int)
         */
        @Override
        public Integer getNucCountBelowMinForExon(int i) {
            // i indexes mcResults, which follows createQueries' order, so i is the exon index, or
            // 0 for a whole-region query; an index past the results makes the list throw
            // IndexOutOfBoundsException.
            int[] counts = mcResults.get(i).getDepthThresholdCounts();
            if (counts.length > 0) {
                return counts[0];
            } else {
                return 0;
            }
        }

        /**
         * @see bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.PanelBamCoverageResult#getNucCountTotal()
         */
        @Override
        public Double getNucCountTotal() {
            // Computed from the element, not from the results, so it is available before any
            // result arrives; e.g. exons of length 100 and 250 give 350.0, and with no exons the
            // region's length is used.
            PanelDisplayElement ele = getPanelElement();
            double result = 0;
            if (ele.getExons().isEmpty()) {
                result += ele.getRegion().length();
            } else {
                for (ChromosomeRegion ex : ele.getExons()) {
                    result += ex.length();
                }
            }
            return result;
        }

        /**
         * @see bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.PanelBamCoverageResult#getPanelElement()
         */
        @Override
        public PanelDisplayElement getPanelElement() {
            return panelElement;
        }

        /**
         * A wrapper only exists for elements that passed both checks in getImmediateResults, so
         * both flags are false.
         */
        @Override
        public boolean isQueryRegionTooLarge() {
            return false;
        }

        @Override
        public boolean isQueryRegionUnqueryable() {
            return false;
        }

    }

    /**
     * Placeholder for elements whose region exceeds MAX_REGION_SIZE; every numeric getter returns
     * zero and only isQueryRegionTooLarge is true.
     */
    static class RegionTooLargeCoverageResult implements PanelBamCoverageResult {

        private final PanelDisplayElement panelElement;

        private RegionTooLargeCoverageResult(PanelDisplayElement panelElement) {
            this.panelElement = panelElement;
        }

        /**
         * @see bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.PanelBamCoverageResult#getMinimumReadDepth()
         */
        @Override
        public Integer getMinimumReadDepth() {
            return 0;
        }

        /**
         * @see bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.PanelBamCoverageResult#getNucCountBelowMin()
         */
        @Override
        public Long getNucCountBelowMin() {
            return 0L;
        }

        /**
         * @see bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.PanelBamCoverageResult#getNucCountBelowMinForExon(int)
         */
        @Override
        public Integer getNucCountBelowMinForExon(int i) {
            return 0;
        }

        /**
         * @see bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.PanelBamCoverageResult#getNucCountTotal()
         */
        @Override
        public Double getNucCountTotal() {
            return 0d;
        }

        /**
         * @see bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.PanelBamCoverageResult#getPanelElement()
         */
        @Override
        public PanelDisplayElement getPanelElement() {
            return panelElement;
        }

        @Override
        public boolean isQueryRegionTooLarge() {
            return true;
        }

        @Override
        public boolean isQueryRegionUnqueryable() {
            return false;
        }

    }

    /**
     * Placeholder for elements lacking a region, a positive minimum read or coverage regions; like
     * the too-large result it reports zeros, and only isQueryRegionUnqueryable being true tells
     * the two apart.
     */
    static class RegionUnqueryableCoverageResult implements PanelBamCoverageResult {

        private final PanelDisplayElement panelElement;

        private RegionUnqueryableCoverageResult(PanelDisplayElement panelElement) {
            this.panelElement = panelElement;
        }

        /**
         * @see bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.PanelBamCoverageResult#getMinimumReadDepth()
         */
        @Override
        public Integer getMinimumReadDepth() {
            return 0;
        }

        /**
         * @see bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.PanelBamCoverageResult#getNucCountBelowMin()
         */
        @Override
        public Long getNucCountBelowMin() {
            return 0L;
        }

        /**
         * @see bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.PanelBamCoverageResult#getNucCountBelowMinForExon(int)
         */
        @Override
        public Integer getNucCountBelowMinForExon(int i) {
            return 0;
        }

        /**
         * @see bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.PanelBamCoverageResult#getNucCountTotal()
         */
        @Override
        public Double getNucCountTotal() {
            return 0d;
        }

        /**
         * @see bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.PanelBamCoverageResult#getPanelElement()
         */
        @Override
        public PanelDisplayElement getPanelElement() {
            return panelElement;
        }

        @Override
        public boolean isQueryRegionTooLarge() {
            return false;
        }

        @Override
        public boolean isQueryRegionUnqueryable() {
            return true;
        }

    }

}
