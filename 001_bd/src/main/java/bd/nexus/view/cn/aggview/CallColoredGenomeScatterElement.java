package bd.nexus.view.cn.aggview;

import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.ChromosomeScatterPlotPanel;
import bd.nexus.view.cn.drilldown.tracks.CNEventTrack;
import bd.nexus.view.cn.drilldown.tracks.ZygosityEventTrack;

import java.awt.Color;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Map;

import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.ui.continuous.AbstractScatterElement;

public class CallColoredGenomeScatterElement extends ChromosomeScatterPlotPanel.GenomeScatterElement
{
    // Scatter plot element for genome scatter plot with a call value stored per probe for the call type.
    // Color is determined on the fly based on the cached call data.

    /** Default color to use if no call found. */
    private final static Color DEFAULT_NO_CALL_COLOR = Color.GRAY;

    /** Type of call data held by this element. */
    private CallDetails.CallType type;

    /** Call value per probe for a chromosome, mapped to a color when drawn. */
    private int[] chrCallColor;

    public CallColoredGenomeScatterElement(double[] boundaries, IntBuffer[] starts, IntBuffer[] midpoints,
                                    IntBuffer[] ends, FloatBuffer[] values, int[] cachedCallColorsForChr,
                                    boolean showOusideX, boolean showOutsizeY, double spotRad,
                                    CallDetails.CallType type)
    {
        // No per-probe colour arrays are passed up, because colours are computed from the call
        // values in seek().
        super(boundaries, starts, midpoints, ends, values, (Color[][]) null,
            showOusideX, showOutsizeY, spotRad);
        this.type = type;
        this.chrCallColor = cachedCallColorsForChr;
    }

    /**
     * Get the color from the call val; this class is intended for either CN or zygosity vals.
     */
    private Color getColorFromVal(int callValue)
    {
        Color result = DEFAULT_NO_CALL_COLOR;
        // A call value of 0 means no call and is always drawn in gray.
        if (callValue == 0)
            return result;

        if (this.type == CallDetails.CallType.CN)
            {
                result = CNEventTrack.getCNEventColor(callValue);
            }
        else if (this.type == CallDetails.CallType.SNP)
        {
            result = ZygosityEventTrack.selectColor(callValue);
        }

        // A call type other than CN or SNP, or a null colour from a track, also falls back to
        // gray.
        if (result != null)
            return result;

        return DEFAULT_NO_CALL_COLOR;
    }

    /**
     * Create CallColoredDataInfo subinstance rather than parent GenomeScatterDataInfo so color is
     * computed for each event from the call array.
     */
    @Override
    protected AbstractScatterElement.Info getGenomeInfo(int startChrom, int endChrom, int totalSize, double scaleX, double shearX, double translateX, double scaleY, double shearY, double translateY)
    {
        return new CallColoredDataInfo(startChrom, endChrom, totalSize, scaleX, shearX, translateX, scaleY, shearY, translateY);
    }

    /**
     * Color needs to be computed on the fly rather than looked up from color arrays, so seek
     * derives it from the call value of each probe.
     */
    private class CallColoredDataInfo extends ChromosomeScatterPlotPanel.GenomeScatterElement.GenomeScatterDataInfo
    {
        // Genome positions of the current probe.
        double startBase, endBase;
        Map<Integer, ValuedRegionList<Integer>> callsCache;

        public CallColoredDataInfo(int startChrom, int endChrom, int totalSize, double scaleX, double shearX, double translateX, double scaleY, double shearY, double translateY)
        {
            super(startChrom, endChrom, totalSize, scaleX, shearX, translateX, scaleY, shearY, translateY);
        }

        /**
         * Seek to the <code>ind</code>'th (absolute) index in the dataset. This method updates the
         * chr, index, midX, startX, endX, y and color fields.
         * @param ind the index to seek
         */
        @Override
        protected void seek(int ind)
        {
            // Seeking to the current index is a no-op, which keeps repeated seeks to the same
            // probe cheap.
            if (index == ind && chr == chrStart)
                return;

            // The index is absolute across the visible chromosomes; each chromosome's probe count
            // is subtracted until the index falls inside one. For example, with counts 100 and 50,
            // ind 120 becomes index 20 of the second chromosome.
            for (int i = chrStart; i < chrEnd; i++)
            {
                if (ind < midpoints[i].limit())
                {
                    chr = i;
                    double currentBase = boundries[chr];
                    IntBuffer currX = midpoints[chr];
                    FloatBuffer currY = values[chr];
                    index = ind;
                    double adjX = currentBase + currX.get(ind);
                    midX = sx * adjX + rx * currY.get(ind) + tx;
                    startBase = currentBase + starts[chr].get(ind);
                    // The +1 makes the end exclusive, so a single-base probe still has a width of
                    // one base.
                    endBase = currentBase + ends[chr].get(ind) + 1;

                    startX = sx * startBase + rx * currY.get(ind) + tx;
                    endX = sx * endBase + rx * currY.get(ind) + tx;
                    y = sy * currY.get(ind) + ry * adjX + ty;
                    color = DEFAULT_NO_CALL_COLOR;
                    // Call colours are indexed by the index within the chromosome, and an
                    // out-of-range index is drawn gray instead of throwing.
                    if (chrCallColor != null && index>= 0 && index <chrCallColor.length)
                        color = getColorFromVal(chrCallColor[index]);

                    return;
                }
                ind -= midpoints[i].limit();
            }
        }
    }
}
