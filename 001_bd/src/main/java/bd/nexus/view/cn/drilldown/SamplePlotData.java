/*
 * Holds the per-sample probe data that the sample drill-down plot draws: copy-number probes,
 * optional SNP probes and an optional rescaled copy of the copy-number values. The constructor
 * copies each probe set into memory-mapped temporary files under PROBES_CACHE_DIR. These are split
 * into per-chromosome slices that a GenomeValues object wraps. Moving averages start as
 * zero-filled arrays and are filled only by a later updateMovingAverage call, and
 * needsMovingAverage reports whether that is still pending. Scaled values must be built with
 * createCnScaledValues after construction. setCnScaledMode then switches getCnValues between raw
 * and scaled data and notifies listeners registered for the scale subject.
 */
package bd.nexus.view.cn.drilldown;

import bd.nexus.ui.config.preferences.persist.file.FilePersistenceConfig;
import bd.nexus.view.cn.drilldown.parentalanalysis.ParentOfOriginProbeColors;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.cgh.CGHAlgorithms;
import legacy.bd.cgh.ChannelVal;
import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.PARRegionData;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.nexus.ui.sampledrilldown.ProbeDataExtractor;
import legacy.bd.ui.continuous.ColorRef;

/**
 * Represents plot object data for CN and SNP probes.
 *
 *
 *
 * This class preparates data for drawing of CN plot on
 * {@link SamplePlot}(Sample Drill Down) component and
 * contains data for plot for single sample.
 */
public class SamplePlotData
{
    /**
     * Subject string under which listeners must register to hear about scaled-mode changes; it is
     * also the source object of the fired ChangeEvent.
     */
    public static final String SCALE_SUBJECT = "scale";
    public static final String CN_SCALED_PROBES = "cnScaledProbes";
    /**
     * Name handed to LrToCnConverter.computeCnScaledProbes when the scaled moving averages are
     * recomputed.
     */
    public static final String CN_SCALED_AVERAGE = "cnScaledAvg";

    // The organism representing the native genome built-in assembly or custom genome uploaded by the user.
    private OrganismInfo organism;

    // CNV specific
    private ValuedGenome<Double> cnScaledSegments;
    /**
     * Stored and handed back unchanged; nothing in this class reads it.
     */
    private List<Map<String,String>> cnScaledCallThresholds;
    /**
     * Selects which GenomeValues getCnValues returns; false, meaning raw values, until changed.
     */
    private boolean cnScaledMode;

    /**
     * Raw copy-number probe genome, used for the Y PAR overlap check and as the guard in
     * updateMovingAverage; may be null.
     */
    private ValuedGenome<ChannelVal> cnProbeValues;

    // For storing SNP allele colors for these probes that have parent of origins
    private ParentOfOriginProbeColors[] parentOfOriginSnpProbeColors;

    /**
     * Weak keys mean a listener referenced only from this map can be garbage collected and
     * silently drop out; the value is the subject the listener registered for.
     */
    private final  WeakHashMap<ChangeListener, String> listeners = new WeakHashMap<ChangeListener, String>();

    /**
     * Registering the same listener again replaces its subject, since each listener is a single
     * map key.
     */
    public void addChangeListener(ChangeListener listener, String subject)
    {
        listeners.put(listener, subject);
    }

    public void setCnScaledMode(boolean value)
    {
        // A call with the current value fires nothing.
        if (cnScaledMode != value)
        {
            cnScaledMode = value;
            final ChangeEvent event = new ChangeEvent(SCALE_SUBJECT);
            // Only listeners registered under SCALE_SUBJECT are notified; listeners with other
            // subjects stay in the map untouched.
            for (ChangeListener l : listeners.keySet())
            {
                if (SCALE_SUBJECT.equals(listeners.get(l)))
                    l.stateChanged(event);
            }
        }
    }

    public boolean isCnScaledMode()
    {
        return cnScaledMode;
    }

    public boolean hasCnScaledValues()
    {
        // True only once createCnScaledValues has run; setting scaled segments or thresholds does
        // not make it true.
        return cnScaledCnvValues != null;
    }

    public void setCnScaledSegments(ValuedGenome<Double> segments)
    {
        this.cnScaledSegments = segments;
    }

    public ValuedGenome<Double> getCnScaledSegments() { return cnScaledSegments; }

    public void setCnScaledCallThresholds(List<Map<String, String>> callThresholds)
    {
        this.cnScaledCallThresholds = callThresholds;
    }

    public List<Map<String, String>> getCnScaledCallThresholds() { return cnScaledCallThresholds; }

    public ParentOfOriginProbeColors[] getParentOfOriginProbeColors()
    {
        return parentOfOriginSnpProbeColors;
    }

    public void createCnScaledValues(FloatBuffer[] scaledProbes, FloatBuffer[] scaledAverages)
    {
        // Passes the raw data's start, midpoint and end arrays, so the scaled values line up probe
        // for probe with cnvValues. cnvValues must already exist here, which needs non-empty CN
        // probes at construction. The scaled set gets its own fresh parent-of-origin entries.
        cnScaledCnvValues = new GenomeValues(cnvValues.totalCnt, cnvValues.starts, cnvValues.midpoints,
                cnvValues.ends, scaledProbes, scaledAverages, initParentOfOrigins(organism.chromosomes().length));
        // Color arrays are shared by reference with the raw values.
        cnScaledCnvValues.setChromColors(cnvValues.chromColors);
        cnScaledCnvValues.setChannelColors(cnvValues.channelColors);
    }

    /**
     * Probe positions and values for one probe set, held as one buffer per chromosome index; for a
     * chromosome, the start, midpoint, end and value buffers are filled for the same number of
     * probes. Accessors with (chr, i) index directly, while the single-argument forms take a
     * genome-wide offset counted across chromosomes in index order.
     */
    public static class GenomeValues
    {
        /**
         * Probe total recorded at construction; getSize() recomputes the count from the buffer
         * limits instead.
         */
        private int totalCnt;
        private IntBuffer[] starts;
        private IntBuffer[] midpoints;
        private IntBuffer[] ends;
        private FloatBuffer[] values;
        private Color[][] channelColors;
        private Color[] chromColors;
        private FloatBuffer[] movingaverages;
        /**
         * False while the moving-average arrays hold only zero placeholders; true from
         * construction when no averages are kept, or after updateMovingAverage fills them.
         */
        private boolean movingAverageLoaded;
        /**
         * Fixed gray color for single-channel drawing.
         */
        public ColorRef singleChannelColor = new ColorRef()
        {
            @Override
            public Color getColor()
            {
                return Color.gray;
            }
        };

        private ParentOfOriginProbeColors[] parentOfOrigins;

        /**
         * The chromosome count comes from the midpoint array, so that array must be set.
         */
        public int getChrCount()
        {
            return midpoints.length;
        }

        public int getSize(int chr)
        {
            return midpoints[chr].limit();
        }

        public int getStart(int chr, int i)
        {
            return starts[chr].get(i);
        }

        public int getMid(int chr, int i)
        {
            return midpoints[chr].get(i);
        }

        public int getEnd(int chr, int i)
        {
            return ends[chr].get(i);
        }

        public float getValue(int chr, int i)
        {
            return values[chr].get(i);
        }

        /**
         * Walks the chromosomes, subtracting each size until the offset falls inside one. With
         * sizes 3 and 5, offset 4 passes chromosome 0 (4 >= 3), becomes 1, and gives start 1 of
         * chromosome 1. An offset at or past the total returns 0.
         */
        public int getStart(int offset)
        {
            int cnt = getChrCount();
            for (int i = 0; i < cnt; ++i)
            {
                int size = getSize(i);
                if (offset < size)
                    return getStart(i, offset);
                offset -= size;
            }
            return 0;
        }

        public int getMid(int offset)
        {
            int cnt = getChrCount();
            for (int i = 0; i < cnt; ++i)
            {
                int size = getSize(i);
                if (offset < size)
                    return getMid(i, offset);
                offset -= size;
            }
            return 0;
        }

        public int getEnd(int offset)
        {
            int cnt = getChrCount();
            for (int i = 0; i < cnt; ++i)
            {
                int size = getSize(i);
                if (offset < size)
                    return getEnd(i, offset);
                offset -= size;
            }
            return 0;
        }

        /**
         * Same walk as the other offset getters; an out-of-range offset returns 0, which cannot be
         * told apart from chromosome 0.
         */
        public int getChrom(int offset)
        {
            int cnt = getChrCount();
            for (int i = 0; i < cnt; ++i)
            {
                int size = getSize(i);
                if (offset < size)
                    return i;
                offset -= size;
            }
            return 0;
        }

        /**
         * An out-of-range offset returns 0, which looks the same as a real zero value.
         */
        public float getValue(int offset)
        {
            int cnt = getChrCount();
            for (int i = 0; i < cnt; ++i)
            {
                int size = getSize(i);
                if (offset < size)
                    return getValue(i, offset);
                offset -= size;
            }
            return 0;
        }

        /**
         * Sum of the per-chromosome limits, recomputed on each call by a pass over all
         * chromosomes.
         */
        public int getSize()
        {
            int n = 0;
            int cnt = getChrCount();
            for (int i = 0; i < cnt; ++i)
                n += getSize(i);
            return n;
        }

        /**
         * Private, so only the enclosing class builds instances; colors are set afterwards through
         * the setters.
         */
        private GenomeValues(int cnt, IntBuffer[] starts, IntBuffer[] mids, IntBuffer[] ends,
                             FloatBuffer[] val, FloatBuffer[] avg, ParentOfOriginProbeColors[] snpParentOfOrigins)
        {
            this.totalCnt = cnt;
            this.midpoints = mids;
            this.starts = starts;
            this.ends = ends;
            this.values = val;
            this.movingaverages = avg;
            this.parentOfOrigins = snpParentOfOrigins;
        }

        public IntBuffer[] midpoints()
        {
            return midpoints;
        }

        public IntBuffer[] starts()
        {
            return starts;
        }

        public IntBuffer[] ends()
        {
            return ends;
        }

        public FloatBuffer[] values()
        {
            return values;
        }

        public void setChannelColors(Color[][] colors)
        {
            channelColors = colors;
        }

        public Color[][] channelColors()
        {
            return channelColors;
        }

        public void setChromColors(Color[] colors)
        {
            chromColors = colors;
        }

        public Color[] chromColors()
        {
            return chromColors;
        }

        public FloatBuffer[] averages()
        {
            return movingaverages;
        }

        public IntBuffer getMidpoints(int chr)
        {
            return midpoints[chr];
        }

        public IntBuffer getStarts(int chr)
        {
            return starts[chr];
        }

        public IntBuffer getEnds(int chr)
        {
            return ends[chr];
        }

        public FloatBuffer getValues(int chr)
        {
            return values[chr];
        }

        public Color[] getColors(int chr)
        {
            // Null when the data is single-channel, in which case chromColors is set instead.
            return channelColors == null ? null : channelColors[chr];
        }

        public ParentOfOriginProbeColors getParentOfOriginProbeColors(int chr)
        {
            return parentOfOrigins[chr];
        }

        public ParentOfOriginProbeColors[] getParentOfOriginProbeColors()
        {
            return parentOfOrigins;
        }

        public int cnt()
        {
            return totalCnt;
        }

        public FloatBuffer getMovingAverages(int chr)
        {
            return movingaverages[chr];
        }

        /**
         * Counts probes on the region's chromosome whose midpoint lies within start..end, both
         * ends inclusive; for region 100..200, midpoints of 100 and 200 both count. A linear scan
         * over that chromosome's probes.
         */
        public int withMidpointInside(ChromosomeRegion region)
        {
            IntBuffer pos = midpoints[region.chromosome()];
            int count = pos.limit();
            int result = 0;
            for(int i = 0; i < count; i++)
            {
                int mid= pos.get(i);
                if (region.start() <= mid && region.end() >= mid)
                    result++;
            }
            return result;
        }

        private boolean needsMovingAverage() { return !movingAverageLoaded; }
    }

    /**
     * Raw CN values; null when the constructor got no CN probes.
     */
    private GenomeValues cnvValues;
    /**
     * Built only by createCnScaledValues.
     */
    private GenomeValues cnScaledCnvValues;
    /**
     * Null when the constructor got no SNP probes.
     */
    private GenomeValues snpValues;
    /**
     * Genome boundary positions from the organism; size() reports one fewer than its length.
     */
    private double[] boundries;

    private boolean multichannel;

    /**
     * Computed once at construction from the chrY pseudo-autosomal regions.
     */
    final boolean hasProbesOnYPar;

    /**
     * Creates a temp file from the prefix with a .plot suffix, sets its length to sz bytes and
     * maps it read-write, so the returned buffer is backed by the file rather than the heap.
     */
    static MappedByteBuffer createBuffer(String name, long sz) throws IOException
    {
        File temp = File.createTempFile(name, ".plot", PROBES_CACHE_DIR);
        RandomAccessFile map = new RandomAccessFile(temp, "rw");
        map.setLength(sz);
        return map.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, sz);
    }

    /**
     * Shared zero-length buffers used for every chromosome when the probe set is empty.
     */
    final static IntBuffer emptyInt = IntBuffer.wrap(new int[]{});
    final static FloatBuffer emptyFloat = FloatBuffer.wrap(new float[]{});

    /**
     * Allocates one file per array kind, each holding every probe of the genome in chromosome
     * order. Each chromosome gets a slice that starts at the running offset and is limited to its
     * probe count. With chromosomes of 3 and 5 probes, each file is 8 * 4 = 32 bytes; chromosome 0
     * gets elements 0-2 and chromosome 1 gets elements 3-7. extractData then writes the probe data
     * through these slices.
     */
    private GenomeValues createBuffers(String name, ChromosomeInfo[] chroms, ValuedGenome<ChannelVal> vals,
                                       boolean average, ParentOfOriginProbeColors[] probeColors) throws IOException
    {
        IntBuffer[] probeStarts = new IntBuffer[chroms.length];
        IntBuffer[] probeMids = new IntBuffer[chroms.length];
        IntBuffer[] probeEnds = new IntBuffer[chroms.length];
        FloatBuffer[] probeYs = new FloatBuffer[chroms.length];
        FloatBuffer[] probeMovingAverage = average ? new FloatBuffer[chroms.length] : null;
        int size = vals.size();
        IntBuffer midBuffer = null;
        IntBuffer startBuffer = null;
        IntBuffer endBuffer = null;
        FloatBuffer valueBuffer = null;
        if (size > 0)
        {
            // Four bytes per probe fits one int or float; the letter suffix keeps the four temp
            // files apart, while their names still begin with the given name that
            // cleanupProbeCache matches.
            midBuffer = createBuffer(name + "x", size * 4).asIntBuffer();
            startBuffer = createBuffer(name + "s", size * 4).asIntBuffer();
            endBuffer = createBuffer(name + "e", size * 4).asIntBuffer();
            valueBuffer = createBuffer(name + "y", size * 4).asFloatBuffer();
        }

        int off = 0;
        for (int i = 0; i < chroms.length; ++i)
        {
            ValuedRegionList vrList = vals.get(chroms[i].name);
            if (midBuffer == null)
                probeStarts[i] = probeMids[i] = probeEnds[i] = emptyInt;
            else
            {
                // position is counted in elements, not bytes, and slice starts a new view at that
                // point over the same mapped content, so writes through the slice land in the
                // file.
                midBuffer.position(off);
                probeMids[i] = midBuffer.slice();
                probeMids[i].limit(vrList.size());
                startBuffer.position(off);
                probeStarts[i] = startBuffer.slice();
                probeStarts[i].limit(vrList.size());
                endBuffer.position(off);
                probeEnds[i] = endBuffer.slice();
                probeEnds[i].limit(vrList.size());
            }

            if (valueBuffer == null)
                probeYs[i] = emptyFloat;
            else
            {
                valueBuffer.position(off);
                probeYs[i] = valueBuffer.slice();
                probeYs[i].limit(vrList.size());
            }

            // Advance by this chromosome's count so the next slice starts right after it.
            off += vrList.size();
        }

        return extractData(chroms, vals, probeStarts, probeMids, probeEnds,
                probeYs, probeMovingAverage, probeColors);
    }


    /**
     * A null or empty probe set leaves the matching GenomeValues null, so hasSnpValues, or
     * needsMovingAverage for CN data, reads false.
     */
    public SamplePlotData(OrganismInfo organismInfo, ValuedGenome<ChannelVal> cnProbes, ValuedGenome<ChannelVal> snpProbes) throws IOException
    {
        organism = organismInfo;
        boundries = organismInfo.boundaries();
        this.cnProbeValues = cnProbes;
        final PARRegionData parRegionData = organismInfo.getPARRegionData();
        final ChromosomeRegion[] yParRegions = parRegionData.getParRegions("chrY");
        // A null cnProbes counts as having no probes on the Y PAR regions.
        hasProbesOnYPar = cnProbes != null && Arrays.stream(yParRegions).anyMatch(region -> cnProbeValues.countOverlapping(region) > 0);
        // The SNP values are built with this same array, while the CN values get a separate one,
        // so the getter exposes the SNP probe colors.
        parentOfOriginSnpProbeColors = initParentOfOrigins(organismInfo.chromosomes().length);
        if (cnProbes != null && cnProbes.size() > 0)
        {
            cnvValues = createBuffers("probes", organismInfo.chromosomes(), cnProbes, true,
                    initParentOfOrigins(organismInfo.chromosomes().length));
            // multichannel follows whether the CN set came out with channel colors; SNP data does
            // not affect it.
            multichannel = cnvValues.channelColors() != null;
        }
        if (snpProbes != null && snpProbes.size() > 0 )
        {
            snpValues = createBuffers("snps", organismInfo.chromosomes(), snpProbes, false,
                    parentOfOriginSnpProbeColors);
        }
    }

    /**
     * One empty color holder per chromosome, so per-chromosome lookups never see null entries.
     */
    private static ParentOfOriginProbeColors[] initParentOfOrigins(int length)
    {
        ParentOfOriginProbeColors[] parentOfOriginColors = new ParentOfOriginProbeColors[length];
        for (int i = 0; i < length; i++)
        {
            parentOfOriginColors[i] = new ParentOfOriginProbeColors();
        }
        return parentOfOriginColors;
    }

    /**
     * Fills the CN moving averages per chromosome, passing half the window size; a window of
     * 100000 passes 50000. The current buffer for each chromosome is passed in, and whatever the
     * algorithm returns replaces it. Does nothing when there are no CN probes.
     */
    public void updateMovingAverage(ChromosomeInfo[] chroms, double movingAverageWindowSize)
    {
        if (cnProbeValues != null && cnProbeValues.size() > 0)
        {
            double avgWindow = movingAverageWindowSize / 2;
            FloatBuffer[] probeMovingAverage = cnvValues.movingaverages;
            for (int i = 0; i < chroms.length; i++) {
                probeMovingAverage[i] = CGHAlgorithms.computeMovingAverage(cnvValues.midpoints[i], cnvValues.values[i], avgWindow, probeMovingAverage[i]);
            }
            // Marks the averages as computed, so needsMovingAverage turns false.
            cnvValues.movingAverageLoaded = true;
        }
    }

    /**
     * Runs the raw update first because the scaled averages are derived from the fresh raw
     * averages; the scaled part is skipped until createCnScaledValues has run.
     */
    public void updateMovingAverage(ChromosomeInfo[] chroms, double movingAverageWindowSize, LrToCnConverter lrCnConverter)
    {
        updateMovingAverage(chroms, movingAverageWindowSize);

        if (cnProbeValues != null && cnProbeValues.size() > 0 && cnScaledCnvValues != null)
        {
            cnScaledCnvValues.movingaverages =
                lrCnConverter.computeCnScaledProbes(CN_SCALED_AVERAGE,
                        cnvValues.starts, cnvValues.ends,
                        cnvValues.movingaverages, cnScaledCnvValues.movingaverages);
        }
    }

    /**
     * Copies positions and values from the region lists into the given buffers, then builds the
     * GenomeValues and attaches colors. Midpoints, starts and ends are cast to int, truncating any
     * fraction, so a midpoint of 1234.7 is stored as 1234.
     */
    private static GenomeValues extractData(ChromosomeInfo[] chroms, ValuedGenome<ChannelVal> vals,
                                     IntBuffer[] probeStarts, IntBuffer[] probeMids, IntBuffer[] probeEnds,
                                     FloatBuffer[] probeYs, FloatBuffer[] probeMovingAverage,
                                     ParentOfOriginProbeColors[] snpParentOfOrigins)
            throws IOException
    {
        int totalProbes = 0;

        ProbeDataExtractor dataExtractor = new ProbeDataExtractor(chroms.length);
        for (int i = 0; i < chroms.length; ++i)
        {
            ValuedRegionList vr = vals.get(chroms[i].name);
            double[] dAllX = ValuedRegionLists.extractMidpoints(vr);
            // The extractor returns the buffer to keep, which replaces the slice in the array.
            probeYs[i] = dataExtractor.extractFloatValues(vals.get(chroms[i].name), probeYs[i]);
            totalProbes += dAllX.length;

            for (int j = 0; j < dAllX.length; ++j)
            {
                probeMids[i].put(j, (int) dAllX[j]);
                ValuedRegion v = vr.get(j);
                probeStarts[i].put(j, (int) v.start());
                probeEnds[i].put(j, (int) v.end());
            }

            if (probeMovingAverage != null)
                probeMovingAverage[i] = FloatBuffer.wrap(new float[probeMids[i].limit()]);
        }

        GenomeValues gv = new GenomeValues(totalProbes, probeStarts, probeMids, probeEnds, probeYs, probeMovingAverage,
                snpParentOfOrigins);
        // Without an averages array there is nothing to compute, so the set counts as loaded.
        gv.movingAverageLoaded = probeMovingAverage == null;

        // Queried only after the value loop has passed every chromosome through the extractor.
        boolean multichannel = dataExtractor.isMultiChannel();
        Color[][] probeColors = multichannel ? new Color[chroms.length][] : null;
        // extract colors
        for (int i = 0; i < chroms.length; ++i)
        {
            // extract actual colors from probes
            if (multichannel)
            {
                probeColors[i] = dataExtractor.extractChnnelColors(vals.get(chroms[i].name));
            }
        }

        // Only one of channelColors or chromColors is set here, which is how callers can tell the
        // two modes apart.
        if (multichannel)
            gv.setChannelColors(probeColors);
        else
            gv.setChromColors(dataExtractor.getChromColors());

        return gv;
    }

    public boolean needsMovingAverage()
    {
        // False when there are no CN values at all, even though nothing has been averaged.
        return cnvValues != null && cnvValues.needsMovingAverage();
    }

    public int size()
    {
        // Number of intervals between consecutive boundaries; 25 boundaries give 24.
        return boundries.length - 1;
    }

    public double[] boundries()
    {
        return boundries;
    }

    public GenomeValues getCnValues()
    {
        // In scaled mode this is null until createCnScaledValues runs.
        return cnScaledMode ? cnScaledCnvValues : cnvValues;
    }

    public GenomeValues getLrValues()
    {
        // Always the unscaled values, whatever the mode.
        return cnvValues;
    }

    public boolean hasSnpValues()
    {
        return snpValues != null;
    }

    public GenomeValues getSnpValues()
    {
        return snpValues;
    }

    public boolean isMutliChannel()
    {
        return multichannel;
    }

    /**
     * Lies under the default cache folder; the static block below creates the directory when the
     * class loads.
     */
    public static final File PROBES_CACHE_DIR = new File(FilePersistenceConfig.defaultCacheFolder() + File.separator + "probes");

    static
    {
        PROBES_CACHE_DIR.mkdirs();
    }

    /**
     * Deletes only files named like those createBuffers makes (a probes or snps prefix and a .plot
     * suffix) and reports each one to standard error; other files in the folder are left alone.
     */
    public static void cleanupProbeCache()
    {
        for (File f : PROBES_CACHE_DIR.listFiles())
        {
            if ((f.getName().startsWith("probes") || f.getName().startsWith("snps"))
                    && f.getName().endsWith(".plot"))
            {
                System.err.println("removing probe file: " + f.getName());
                f.delete();
            }
        }
    }
}
