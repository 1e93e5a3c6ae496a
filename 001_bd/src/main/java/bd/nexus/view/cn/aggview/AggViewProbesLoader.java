/*
 * Loads probe data for the samples shown in the aggregate view, choosing per request between the
 * chromosome under the middle of the view and the whole genome. A multi-chromosome request first
 * sums the samples' stored probe stream sizes in a worker. If the estimated memory exceeds the
 * JVM's free heap, it asks the user before loading; after one such load goes ahead, the check is
 * skipped. The loading worker calls each sample's AggViewProbesDataManager, publishes the returned
 * chunks, applies them in process and then runs the registered listeners. At the end it shows a
 * dialog listing samples that lack probes for the display mode, after which that mode is no longer
 * checked.
 */
package bd.nexus.view.cn.aggview;

import bd.nexus.NexusMainFrame;
import bd.nexus.view.AggViewDisplayMode;
import bd.nexus.view.cn.aggview.AggViewProbesDataManager.PublishChunk;
import bd.uiutil.BdProgresslessWorker;

import java.awt.Container;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.framework.ProgressDone;
import legacy.bd.ui.BdSwingxWorker;
import legacy.bd.util.HtmlUtil;

public class AggViewProbesLoader {

    private final OrganismInfo organismInfo;
    private final JComponent parentComp;
    /**
     * Run after each batch of applied chunks; listeners cannot be removed.
     */
    private final List<Runnable> dataChunkLoadedListeners = new ArrayList<>();
    /**
     * Modes whose missing-probes dialog has been shown; for these the worker no longer collects
     * sample names.
     */
    private final Set<AggViewDisplayMode> sampleProbesWarningShown = EnumSet.noneOf(AggViewDisplayMode.class);
    /**
     * Set once a multi-chromosome load goes ahead, whether or not a dialog was needed; a declined
     * confirmation leaves it false, so the next multi-chromosome request checks the size again.
     */
    private boolean multiChromosomeLoadWarningShown = false;

    public AggViewProbesLoader(OrganismInfo organismInfo, JComponent parentComp) {
        this.organismInfo = organismInfo;
        this.parentComp = parentComp;
    }

    /**
     * Loads probes of a collection of samples for the given view range.
     */
    public void load(final AggViewDisplayMode displayMode, final double currentLow, final double currentHigh, final Collection<AggViewSample> avSamples, final ProgressDone pd) {

        // Check if we need to warn user about loading too many probes.
        if (!isZoomOneChromosome(currentLow, currentHigh) && !multiChromosomeLoadWarningShown) {
            // The size check runs asynchronously and starts loading only when the load is
            // confirmed; if the user declines, nothing is loaded for this request.
            checkProbeDataSpaceThenLoad(parentComp, avSamples, () -> beginLoadingProbesAtZoom(displayMode, avSamples, currentLow, currentHigh, pd));
        } else {
            beginLoadingProbesAtZoom(displayMode, avSamples, currentLow, currentHigh, pd);
        }
    }

    /**
     * One worker handles every sample in turn; its result is the list of sample names that lack
     * probes for the display mode.
     */
    private void beginLoadingProbesAtZoom(final AggViewDisplayMode displayMode, final Collection<AggViewSample> avSamples, final double currentLow, final double currentHigh, final ProgressDone pd) {
        BdSwingxWorker<ArrayList<String>, PublishChunk> worker = new BdSwingxWorker<ArrayList<String>, PublishChunk>() {
            @Override
            protected ArrayList<String> compute(ProgressDone progress) {
                double progressVal = 0;
                final ArrayList<String> result = new ArrayList<>(avSamples.size());
                for (AggViewSample avSample : avSamples) {
                    // Names are gathered only until the dialog has been shown for this mode.
                    if (!sampleProbesWarningShown.contains(displayMode)) {
                        if (!sampleHasProbesForMode(avSample, displayMode)) {
                            result.add(avSample.sample.getDisplayName());
                        }
                    }

                    if (isZoomOneChromosome(currentLow, currentHigh)) {
                        loadSingleChromosome(avSample, progress);
                    } else {
                        loadAllChromosomes(avSample, progress);
                    }
                    // Each sample adds an equal share, so with 4 samples the progress goes 0.25,
                    // 0.5, 0.75 and then about 1.0.
                    progressVal += 1.0 / avSamples.size();
                    progress.setProgress(progressVal);
                }
                return result;
            }

            @Override
            protected void process(List<PublishChunk> chunks) {
                for (PublishChunk chunk : chunks) {
                    // Samples without probes produce null chunks, which are skipped.
                    if (chunk != null)
                        chunk.processChunk();
                }
                // Listeners run once per batch, after all its chunks are applied, and also when
                // every chunk in the batch was null.
                notifyDataChunkLoaded();
            }

            @Override
            protected void finishUp(boolean cancelled) {
                // The dialog needs a top-level window; without one the mode is not marked, so the
                // names are collected again on the next load.
                final Container container = parentComp.getTopLevelAncestor();
                final ArrayList<String> withoutProbes = bdGet();

                if (!withoutProbes.isEmpty()) {
                    if (container != null) {
                        String content = "<h4>There are no " + displayMode.displayName + " for following samples:</h4>";
                        content += HtmlUtil.getHtmlList(withoutProbes);
                        content = HtmlUtil.wrap(content);
                        JEditorPane pane = new JEditorPane("text/html", HtmlUtil.wrap(content));
                        pane.setEditable(false);
                        JScrollPane scroll = new JScrollPane(pane);
                        JOptionPane.showMessageDialog(container, scroll, "Missing Probes", JOptionPane.INFORMATION_MESSAGE, NexusMainFrame.ICON);
                        sampleProbesWarningShown.add(displayMode);
                    }
                }
            }

            // Picks the chromosome at the middle of the view, so low 1000 and high 3000 give
            // genome position 2000. Loading is skipped when the whole genome is already held (-1)
            // or when that chromosome is already loaded.
            private void loadSingleChromosome(AggViewSample avSample, ProgressDone pd) {
                if (!pd.isCancelled()) {
                    AggViewProbesDataManager probesData = avSample.getProbesData();

                    double middle = (currentLow + currentHigh) / 2;
                    ChromosomeInfo chrInfo = probesData.organismInfo.getChromosomeFromGenomePosition(middle);
                    int chrIndex = probesData.organismInfo.getChromosomeIndex(chrInfo.name);
                    pd.setText("Loading " + avSample.sample.getDisplayName() + " " + chrInfo.name);

                    if (probesData.loadedChr == -1 || probesData.loadedChr == chrIndex)
                        return;

                    final int previousChr = probesData.loadedChr;
                    // Recording the chromosome before loading makes a repeated request for it
                    // return at the check above; the finally block restores the old value if
                    // nothing is published, including when loading throws.
                    probesData.loadedChr = chrIndex;
                    boolean published = false;
                    try {
                        PublishChunk loadedChunk = probesData.loadProbesSingleChr(chrIndex, avSample.getCallProfileOrNull());
                        // A cancelled load is not published; loadedChr goes back to the earlier
                        // chromosome so a later request loads this one again.
                        if (pd.isCancelled())
                            return;
                        publish(loadedChunk);
                        published = true;
                    } finally {
                        if (!published)
                            probesData.loadedChr = previousChr;
                    }
                }
            }

            // Skips samples whose whole genome is already applied; loadedChr becomes -1 only when
            // the chunk is processed, and a null chunk from a sample without probes leaves it
            // unchanged.
            private void loadAllChromosomes(AggViewSample avSample, ProgressDone pd) {
                if (!pd.isCancelled()) {
                    AggViewProbesDataManager probesData = avSample.getProbesData();
                    pd.setText("Loading " + avSample.sample.getDisplayName());

                    if (probesData.loadedChr == -1)
                        return;

                    PublishChunk loadedChunk = probesData.loadProbesAllChr();
                    // A load cancelled while reading is dropped, so its data is never applied.
                    if (pd.isCancelled())
                        return;
                    publish(loadedChunk);
                }
            }
        };
        worker.start(false, pd);
    }

    /**
     * Sizes are summed in build and the decision is made in use, which runs loader only when the
     * load is confirmed.
     */
    private void checkProbeDataSpaceThenLoad(final JComponent parentComp, final Collection<AggViewSample> avSamples, Runnable loader) {

        BdProgresslessWorker<Long> w = new BdProgresslessWorker<Long>() {
            @Override
            protected Long build() {
                long result = 0;
                for (AggViewSample s : avSamples) {
                    // Both probe streams are counted for every sample, whatever the display mode.
                    long sampleProbeSizeBytes = s.sample.dnaData().probesStreamSize("probes");
                    long sampleSnpProbeSizeByte = s.sample.dnaData().probesStreamSize("snp-probes");
                    result += sampleProbeSizeBytes + sampleSnpProbeSizeByte;
                }
                return result;
            }

            @Override
            protected void use(Long value) {
                boolean doLoad = confirmLoad(value);
                if (doLoad) {
                    multiChromosomeLoadWarningShown = true;
                    loader.run();
                }
            }

            private boolean confirmLoad(long allProbesFileSize) {
                double requiredBytes = estimateRequiredBytes(allProbesFileSize);

                // Example: 400 MB of stored probes is estimated at 1100 MB, and the dialog appears
                // only if that exceeds the free memory.
                if (requiredBytes > getProbesSizeThreshold()) {
                    // The dialog offers OK and Cancel; JOptionPane.OK_OPTION and YES_OPTION share
                    // the value 0, so OK counts as confirmation.
                    return showProbesSizeConfirmation() == JOptionPane.YES_OPTION;
                } else {
                    return true;
                }
            }

            private double estimateRequiredBytes(long actualProbeBytes) {
                // rough estimate of the memory needed for the loaded probes, relative to their stored size
                return actualProbeBytes * 2.75;
            }

            private long getProbesSizeThreshold() {
                // Runtime.freeMemory reports free space in the heap currently allocated, not in
                // the maximum the heap could grow to.
                return Runtime.getRuntime().freeMemory();
            }

            private int showProbesSizeConfirmation() {
                Container container = parentComp.getTopLevelAncestor();
                // Without a top-level window the answer counts as cancel, so the load does not
                // start.
                if (container != null)
                    return JOptionPane.showConfirmDialog(
                        container,
                        "Showing probes while viewing multiple chromosomes\n"
                            + "will load probes for all chromosomes.\n"
                            + "Your VIA does not seem to have enough memory allocated.\n"
                            + "Loading all probes may cause the software to slow down significantly.",
                        "Probes data too large", JOptionPane.OK_CANCEL_OPTION);
                else
                    return JOptionPane.CANCEL_OPTION;
            }

        };
        w.start();
    }

    void addDataChunkLoadedListener(final Runnable r) {
        dataChunkLoadedListeners.add(r);
    }

    private void notifyDataChunkLoaded() {
        for (Runnable r : dataChunkLoadedListeners)
            r.run();
    }

    /**
     * Only the two probe modes are checked; for any other mode, every sample counts as lacking
     * probes.
     */
    private boolean sampleHasProbesForMode(final AggViewSample avSample, final AggViewDisplayMode displayMode) {
        switch (displayMode) {
            case CNPROBES:
                return avSample.sample.dnaData().hasProbes();
            case ZYGOSITYPROBES:
                return avSample.sample.dnaData().hasSNPProbes();
        }
        return false;
    }

    /**
     * The view lies on one chromosome when both of its ends map to chromosomes with the same name.
     */
    private boolean isZoomOneChromosome(double currentLow, double currentHigh) {
        ChromosomeInfo lowChr = organismInfo.getChromosomeFromGenomePosition(currentLow);
        ChromosomeInfo highChr = organismInfo.getChromosomeFromGenomePosition(currentHigh);
        return lowChr.name.equals(highChr.name);
    }
}
