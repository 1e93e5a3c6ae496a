/*
 * Loads one sample's probe values from its DNA data, either for a single chromosome or for the
 * whole genome, and holds the most recently applied result for drawing. The loading methods are
 * called from the loader's background worker and write nothing to this manager; they return a
 * PublishChunk, and only PublishChunk.processChunk copies the plot data, call caches and loaded
 * chromosome into the manager's fields. For a single chromosome, each probe is also matched to the
 * call covering its midpoint, which gives per-probe call arrays in the same order as that
 * chromosome's probe list.
 */
package bd.nexus.view.cn.aggview;

import bd.dbentities.io.ivg.IvgDataStream;
import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.Sample;
import bd.nexus.io.indexed.GenomeIvgParser;
import bd.nexus.view.cn.drilldown.SamplePlotData;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import legacy.bd.cgh.ChannelVal;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.nexus.data.SampleData;
import legacy.bd.util.CompletionException;

import lombok.Data;

import scala.Option;

class AggViewProbesDataManager {

    private final Sample sample;
    /**
     * Package-visible so the loader can map view positions to chromosome indices with it.
     */
    final OrganismInfo organismInfo;

    /**
     * Integer.MIN_VALUE until a chunk is applied, -1 once a whole-genome chunk is applied, and
     * otherwise the loaded chromosome index; the loader also sets it before a single-chromosome
     * load and puts the old value back if that load is not published.
     */
    int loadedChr = Integer.MIN_VALUE;
    /**
     * Replaced only by processChunk, so it stays null until the first non-null chunk is processed.
     */
    private SamplePlotData probesProfile = null;
    /**
     * One call per probe, with the same order and length as the loaded chromosome's probe list;
     * null after a whole-genome load or when no call profile was given.
     */
    private int[] cnProbesCallCache = null;
    /**
     * Null when the sample has no SNP probes, has no zygosity calls, or the whole genome was
     * loaded.
     */
    private int[] snpProbesCallCache = null;

    AggViewProbesDataManager(OrganismInfo organismInfo, Sample sample) {
        this.sample = sample;
        this.organismInfo = organismInfo;
    }

    SamplePlotData getProbesProfileOrNull() {
        return probesProfile;
    }

    int[] getCnProbeCalls() {
        return cnProbesCallCache;
    }

    int[] getSnpProbeCalls() {
        return snpProbesCallCache;
    }

    /**
     * Returns null when the sample has no probes, so no usable chunk is published; an IOException
     * while reading is rethrown as CompletionException naming the sample and chromosome.
     */
    PublishChunk loadProbesSingleChr(final int chr, final SampleData callsData) {
        DNASampleData dnaSampleData = sample.dnaData();

        PublishChunk result = null;
        try {
            long startTime = System.currentTimeMillis();
            if (dnaSampleData.hasProbes()) {
                ValuedGenome<ChannelVal> probesVG = getProbeVG(dnaSampleData.probesStream(DNASampleData.PROBES(), chr, 0), chr);
                // Without a call profile no per-probe call cache is built, and the chunk carries
                // null for it.
                int[] cachedCNProbeCalls = callsData != null ? cacheCallsPerProbe(chr, probesVG, callsData.cn) : null;
                ValuedGenome<ChannelVal> snpVG = null;
                int[] cachedSnpPrbeCalls = null;
                if (dnaSampleData.hasSNPProbes()) {
                    snpVG = getProbeVG(dnaSampleData.probesStream(DNASampleData.SNP_PROBES(), chr, 0), chr);
                    // The zygosity calls can be absent even when a call profile exists; the SNP
                    // cache is then left null.
                    if (callsData != null && callsData.zygosity != null) {
                        cachedSnpPrbeCalls = cacheCallsPerProbe(chr, snpVG, callsData.zygosity);
                    }
                }
                SamplePlotData plotData = new SamplePlotData(organismInfo, probesVG, snpVG);
                // Nothing is written to this manager here; the chunk takes effect only when
                // processChunk runs later.
                result = new PublishChunk(chr, this, plotData, cachedCNProbeCalls, cachedSnpPrbeCalls);
            }
            // The timing line is printed even when the sample has no probes and the result is
            // null.
            System.out.println("Finished Loading sample " + sample.getDisplayName() + " Chromosome " + chr + " in " + (System.currentTimeMillis() - startTime) + "ms");
            return result;
        } catch (IOException e) {
            throw new CompletionException("Could not load probes data for sample " + sample.getDisplayName() + " chromosome " + chr);
        }
    }

    /**
     * Chromosome-bounded variant used by loadProbesSingleChr; an empty stream option yields an
     * empty genome for the organism rather than null.
     */
    private ValuedGenome<ChannelVal> getProbeVG(Option<IvgDataStream> dataOpt, int chr) throws IOException {
        return dataOpt.isDefined()
            ? GenomeIvgParser.readChannelValGenome(organismInfo, dataOpt.get(), chr, chr + 1, 0)
            : new ValuedGenome<ChannelVal>(ValuedRegionLists.createEmpty(organismInfo));
    }

    /**
     * Whole-genome variant used by loadProbesAllChr, with the same empty-genome result when the
     * stream option is empty.
     */
    private ValuedGenome<ChannelVal> getProbeVG(Option<IvgDataStream> dataOpt) throws IOException {
        return dataOpt.isDefined()
            ? GenomeIvgParser.readChannelValGenome(organismInfo, dataOpt.get())
            : new ValuedGenome<ChannelVal>(ValuedRegionLists.createEmpty(organismInfo));
    }

    /**
     * Walks the chromosome's probes and calls together in one pass, which relies on both lists
     * being in ascending position order; each probe gets the value of the call whose span holds
     * its midpoint, or 0 when no call covers it. Example: calls [0,100]=1 and [200,300]=-1 with
     * probe midpoints 50, 150 and 250 give 1, 0 and -1.
     */
    private static int[] cacheCallsPerProbe(int chr, ValuedGenome<ChannelVal> probesData, ValuedGenome<Integer> callsData) {

        final ValuedRegionList<ChannelVal> probesRegionsChr = probesData.get(chr);
        final ValuedRegionList<Integer> callsRegionsChr = callsData.get(chr);

        Iterator<ValuedRegion<ChannelVal>> probesIterator = probesRegionsChr.iterator();
        Iterator<ValuedRegion<Integer>> callsIterator = callsRegionsChr.iterator();

        ValuedRegion<ChannelVal> currentProbe = probesIterator.hasNext() ? probesIterator.next() : null;
        ValuedRegion<Integer> currentCall = callsIterator.hasNext() ? callsIterator.next() : null;
        // Index i advances with the probe iterator, so slot i belongs to the i-th probe; slots no
        // call covers keep Java's default 0.
        int[] result = new int[probesRegionsChr.size()];
        int i = 0;
        while (currentProbe != null) {
            // Skip calls that end before this probe's midpoint; they cannot hold this or any later
            // probe.
            while (currentCall != null && currentCall.end() < currentProbe.midpoint()) {
                currentCall = callsIterator.hasNext() ? callsIterator.next() : null;
            }

            // After the skip, the current call ends at or after the midpoint but may still start
            // after it, which is a gap between calls; in the example, midpoint 150 reaches
            // [200,300], fails the start test and stays 0.
            if (currentCall != null)
                if (currentCall.start() <= currentProbe.midpoint() && currentProbe.midpoint() <= currentCall.end()) {
                    result[i] = currentCall.getValue();
                }
            // The call pointer is not advanced here, because the next probe may fall inside the
            // same call.
            currentProbe = probesIterator.hasNext() ? probesIterator.next() : null;
            i++;
        }

        return result;
    }

    /**
     * Reads probes and SNP probes for every chromosome, builds no call caches, and tags the chunk
     * with chromosome -1 so that processing it records a whole-genome load; returns null when the
     * sample has no probes.
     */
    PublishChunk loadProbesAllChr() {
        DNASampleData dnaSampleData = sample.dnaData();
        PublishChunk result = null;
        try {
            long starttime = System.currentTimeMillis();

            if (dnaSampleData.hasProbes()) {
                ValuedGenome<ChannelVal> probesVG = getProbeVG(dnaSampleData.probesStream(DNASampleData.PROBES(), 0, 0));
                ValuedGenome<ChannelVal> snpVG = null;
                if (dnaSampleData.hasSNPProbes()) {
                    snpVG = getProbeVG(dnaSampleData.probesStream(DNASampleData.SNP_PROBES(), 0, 0));
                }
                SamplePlotData plotData = new SamplePlotData(organismInfo, probesVG, snpVG);
                result = new PublishChunk(-1, this, plotData, null, null);
            }
            System.out.println("Finished Loading sample " + sample.getDisplayName() + " in " + (System.currentTimeMillis() - starttime) + "ms");
            return result;
        } catch (IOException e) {
            throw new CompletionException("Could not load probes data for sample " + sample.getDisplayName());
        }
    }

    /*
     * Chunk type that is passed from the background loading thread back into the UI thread.
     */
    @Data
    final static class PublishChunk {

        private final int loadedChr;
        private final AggViewProbesDataManager dataManager;
        private final SamplePlotData plotData;
        private final int[] cnProbeCallCache;
        private final int[] snpProbeCallCache;

        /**
         * Replaces all four manager fields together, so the null caches of a whole-genome chunk
         * drop any caches left by an earlier single-chromosome load.
         */
        void processChunk() {
            dataManager.loadedChr = loadedChr;
            dataManager.probesProfile = plotData;
            dataManager.cnProbesCallCache = cnProbeCallCache;
            dataManager.snpProbesCallCache = snpProbeCallCache;
        }
    }
}
