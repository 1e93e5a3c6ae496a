/*
 * Turns a range of read depths into a warped vertical axis and the labels drawn on it. calcWarp
 * reduces per-pixel average depths to a minimum of 0, a central value and a maximum. The chosen
 * Type then builds the matching subclass from those three values. Each subclass supplies apply,
 * which maps a depth into warped space, and inverse, which maps it back; getAxisLabels uses both
 * to place evenly spaced ticks in warped space and report them as depths. LogWarp replaces the
 * stored minimum and maximum with multiples of the centre, and the sigmoid variants differ in
 * steepness and in the warped range they span.
 */
package bd.nexus.view.cn.drilldown.elements;

import java.awt.Color;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;

import static java.lang.Math.abs;
import static java.lang.Math.exp;
import static java.lang.Math.log;
import static java.lang.Math.log10;
import static java.lang.Math.pow;
import static java.lang.Math.round;

abstract class BAMDepthWarp
{
    /**
     * Share of the largest depths left out of the partial mean in calcWarp; with 0.05, twenty bins
     * keep the lowest nineteen.
     */
    private static final double FRACTION_OUTLIER_REMOVAL_FOR_MEAN = 0.05;

    /**
     * LogWarp's axis runs from LOG_BELOW to LOG_ABOVE times the centre, so a centre of 20 gives an
     * axis from 1 to 1000.
     */
    private static final double LOG_BELOW = 0.05;
    private static final double LOG_ABOVE = 50.;

    /**
     * Steepness used by the clipped and full sigmoid warps; the dynamic one computes its own.
     */
    private static final double SIGMOID_ALPHA = 1.;

    private static final Color MEDIAN_LINE_COLOR  = Color.YELLOW;
    private static final Color MEDIAN_TEXT_COLOR  = Color.ORANGE;

    private static final Color MINMAX_LINE_COLOR  = Color.BLUE;
    private static final Color MINMAX_TEXT_COLOR  = Color.BLUE.darker();

    private static final Color SPACED_LINE_COLOR  = Color.BLUE.brighter().brighter();
    private static final Color SPACED_TEXT_COLOR  = Color.BLUE.brighter();

    private final double minimum;
    /**
     * Named median but holds whichever centre calcWarp picked, often a mean; calcWarp only passes
     * a value strictly between minimum and maximum, or the 0, 1, 10 fallback.
     */
    private final double median;
    private final double maximum;

    private BAMDepthWarp( final double minimum,
                          final double median,
                          final double maximum )
    {
        this.minimum = minimum;
        this.median  = median;
        this.maximum = maximum;
    }

    double getMinimum() { return minimum; }
    double getMedian()  { return median; }
    double getMaximum() { return maximum; }
    /**
     * These call the getters rather than the fields, so LogWarp's replaced bounds are what get
     * warped; FullSigmoidWarp overrides these two outright.
     */
    double getWarpedMinimum() { return apply( getMinimum() ); }
    double getWarpedMaximum() { return apply( getMaximum() ); }

    /**
     * Chooses precision by magnitude: 0.456 gives 0.46, 3.14159 gives 3.1 and 123.4 gives 123. The
     * NumberFormat uses the default locale, so its separators follow that locale.
     */
    private String formatDepth(double depth)
    {
        final double absDepth = abs( depth );
        final NumberFormat numberFormat = NumberFormat.getInstance();
        final int nFractionDigits;

        if( absDepth < 1. ) {
            nFractionDigits = 2;
        } else if( absDepth < 10. ) {
            nFractionDigits = 1;
        } else {
            nFractionDigits = 0;
        }

        numberFormat.setMinimumFractionDigits( nFractionDigits );
        numberFormat.setMaximumFractionDigits( nFractionDigits );

        return numberFormat.format( depth );
    }

    /**
     * Always three labels: the centre at priority 0 flagged as median, then minimum and maximum at
     * priority 1, each read through the overridable getters.
     */
    ArrayList<AxisLabel> getAxisLabels()
    {
        final double minimum =  getMinimum();
        final double median  =   getMedian();
        final double maximum =  getMaximum();

        final ArrayList<AxisLabel> axisLabels = new ArrayList<AxisLabel>();

        axisLabels.add( new AxisLabel( median,  formatDepth(median ), 0, MEDIAN_TEXT_COLOR, MEDIAN_LINE_COLOR, true ) );
        axisLabels.add( new AxisLabel( minimum, formatDepth(minimum), 1, MINMAX_TEXT_COLOR, MINMAX_LINE_COLOR ) );
        axisLabels.add( new AxisLabel( maximum, formatDepth(maximum), 1, MINMAX_TEXT_COLOR, MINMAX_LINE_COLOR ) );

        return axisLabels;
    }

    /**
     * Gives the same three labels plus tickSpacingDivisor - 1 ticks at priority 2, evenly spaced
     * in warped space. For a linear warp over 0 to 100 with divisor 4, the ticks land at 25, 50
     * and 75; a divisor of 1 or less adds none.
     */
    ArrayList<AxisLabel> getAxisLabels( final int tickSpacingDivisor )
    {
        final double minimum = getMinimum();
        final double median  = getMedian();
        final double maximum = getMaximum();

        final ArrayList<AxisLabel> axisLabels = new ArrayList<AxisLabel>();

        axisLabels.add( new AxisLabel( median,  formatDepth(median ), 0, MEDIAN_TEXT_COLOR, Color.YELLOW, true ) );
        axisLabels.add( new AxisLabel( minimum, formatDepth(minimum), 1, MINMAX_TEXT_COLOR, MINMAX_LINE_COLOR ) );
        axisLabels.add( new AxisLabel( maximum, formatDepth(maximum), 1, MINMAX_TEXT_COLOR, MINMAX_LINE_COLOR ) );

        double warpMin = getWarpedMinimum();
        double warpMax = getWarpedMaximum();

        double warpSpacing =  (warpMax - warpMin)/tickSpacingDivisor;

        for( int tickIndex = 1; tickIndex < tickSpacingDivisor; tickIndex++ ) {
            double warpValue = tickIndex*warpSpacing + warpMin;
            // Inverse turns each evenly spaced warped position back into a depth, so on a
            // non-linear warp the depth gaps between ticks are unequal.
            double tickValue = inverse( warpValue );
            String tickLabel = formatDepth(tickValue);
            axisLabels.add( new AxisLabel( tickValue, tickLabel, 2, SPACED_TEXT_COLOR, SPACED_LINE_COLOR ) );
        }

        return axisLabels;

    }

    /**
     * Each subclass's apply and inverse must undo each other over the axis range, or the ticks
     * from getAxisLabels(int) sit at the wrong depths.
     */
    abstract double apply( double value );
    abstract double inverse( double warpVal );

    /**
     * One labelled line on the depth axis. Value is in depth units, and label is the text shown.
     * Priority is 0 for the centre, 1 for minimum and maximum and 2 for ticks here.
     */
    static class AxisLabel
    {
        final double value;
        final String label;
        final int priority;
        final Color labelColor;
        final Color lineColor;
        final boolean isMedian;

        AxisLabel( double value, String label, int priority, Color labelColor, Color lineColor )
        {
            this( value, label, priority, labelColor, lineColor, false );
        }

        AxisLabel( double value, String label, int priority, Color labelColor, Color lineColor, boolean isMedian )
        {
            this.value     = value;
            this.label     = label;
            this.priority  = priority;
            this.labelColor = labelColor;
            this.lineColor = lineColor;
            this.isMedian  = isMedian;
        }

    }

    /**
     * Factory for the warp subclasses; callers pass the three bounds and get back the matching
     * implementation.
     */
    static enum Type
    {
        LINEAR
        {
            @Override
            BAMDepthWarp newInstance( double minimum, double median, double maximum )
            {
                return new LinearWarp( minimum, median, maximum );
            }
        },

        LOG
        {
            @Override
            BAMDepthWarp newInstance( double minimum, double median, double maximum )
            {
                return new LogWarp( minimum, median, maximum );
            }
        },

        CLIPPED_SIGMOID
        {
            @Override
            BAMDepthWarp newInstance( double minimum, double median, double maximum )
            {
                return new ClippedSigmoidWarp( minimum, median, maximum );
            }
        },

        FULL_SIGMOID
        {
            @Override
            BAMDepthWarp newInstance( double minimum, double median, double maximum )
            {
                return new FullSigmoidWarp( minimum, median, maximum );
            }
        },

        DYNAMIC_SIGMOID
        {
            @Override
            BAMDepthWarp newInstance( double minimum, double median, double maximum )
            {
                return new DynamicSigmoidWarp( minimum, median, maximum );
            }
        };


        abstract BAMDepthWarp newInstance( double minimum, double median, double maximum );
    }

    private static class LinearWarp extends BAMDepthWarp
    {
        LinearWarp(double minimum, double median, double maximum) {
            super(minimum, median, maximum);
        }

        @Override double apply(double value) { return value; }
        @Override double inverse(double warpVal) { return warpVal; }
    }

    private static class LogWarp
        extends BAMDepthWarp
    {
        LogWarp( double minimum, double median, double maximum )
        {
            super( minimum, median, maximum );
        }

        /**
         * The stored minimum from calcWarp is 0, and log10 of 0 is negative infinity, so the axis
         * instead spans 0.05 to 50 times the centre.
         */
        @Override double getMinimum() { return LOG_BELOW*getMedian(); }
        @Override double getMaximum() { return LOG_ABOVE*getMedian(); }

        /**
         * After the three standard labels, adds fixed power-of-ten labels that fall inside the log
         * bounds, at priority 2 in plain blue; a centre of 20 keeps 1.0 through 1,000.0.
         */
        @Override
        ArrayList<AxisLabel> getAxisLabels()
        {
            final ArrayList<AxisLabel> axisLabels = super.getAxisLabels();

            final String labels[] = new String[] {
                    "0.0001", "0.001", "0.01", "0.1",
                    "1.0",
                    "10.0", "100.0", "1,000.0", "10,000.0", "100,000.0"
            };

            for( String label: labels ) {
                // Commas are stripped so the grouped text parses as a double, while the displayed
                // label keeps them.
                double value = Double.parseDouble( label.replace(",", "") );
                if(
                    value >= getMinimum() &&
                    value <= getMaximum()
                ) axisLabels.add( new AxisLabel( value, label, 2, Color.BLUE, Color.BLUE ) );
            }


            return axisLabels;
        }

        @Override
        ArrayList<AxisLabel> getAxisLabels( int tickSpacingDiv )
        {
            return getAxisLabels();
        }

        @Override double apply( double value )         { return log10(value); }
        @Override double inverse( double warpVal ) { return pow( 10., warpVal ); }
    }

    private static class SigmoidWarp
        extends BAMDepthWarp
    {
        /**
         * Steepness of the logistic curve in apply, which sends the centre to 0.5 and, for
         * positive alpha, approaches 0 below it and 1 above it.
         */
        final double alpha;

        SigmoidWarp( double minimum, double median, double maximum, double alpha )
        {
            super( minimum, median, maximum );
            this.alpha = alpha;
        }

        /**
         * | RANGE E [ 0, 1 ] | CONTINUOUS | MONOTONIC |
         */
        @Override double apply( double value ) { return 1./( 1. + exp( alpha*(getMedian() - value) ) ); }

        /**
         * Warped values at or beyond the bounds clamp to minimum or maximum, which also keeps
         * 1/warpVal - 1 positive for the log. With centre 10, alpha 1 and warpVal 0.5, this gives
         * 10 - log(1) = 10.
         */
        @Override
        double inverse( double warpVal )
        {
            final double value;

            if( warpVal <= getWarpedMinimum() ) {
                value = getMinimum();
            }
            else if( warpVal >= getWarpedMaximum() ) {
                value = getMaximum();
            }
            else {
                // Solves warpVal = 1/(1 + exp(alpha*(median - value))) for value.
                value = getMedian() - log( 1./warpVal - 1. )/alpha;
            }

            return value;
        }

    }

    /**
     * Inherits apply's values at minimum and maximum as its warped range, so spaced ticks cover
     * only the stretch of curve between the two bounds.
     */
    private static class ClippedSigmoidWarp
        extends SigmoidWarp
    {
        ClippedSigmoidWarp( double minimum, double median, double maximum )
        {
            super( minimum, median, maximum, SIGMOID_ALPHA );
        }

    }

    private static class FullSigmoidWarp
        extends SigmoidWarp
    {
        FullSigmoidWarp( double minimum, double median, double maximum )
        {
            super( minimum, median, maximum, SIGMOID_ALPHA );
        }

        /**
         * Spaced ticks span the whole 0 to 1 output of the curve. With alpha 1 and divisor 4, they
         * fall at the centre minus log 3, the centre, and the centre plus log 3, possibly outside
         * minimum and maximum.
         */
        @Override double getWarpedMinimum() { return 0.; }
        @Override double getWarpedMaximum() { return 1.; }
    }

    private static class DynamicSigmoidWarp
        extends SigmoidWarp
    {
        /**
         * The warped value calculateAlpha assigns to the clipped maximum.
         */
        private static final double SIGMOID_MAXIMUM = 0.9;

        DynamicSigmoidWarp( double minimum, double median, double maximum )
        {
            super( minimum, median, maximum, calculateAlpha( median, maximum ));
        }

        /**
         * Chooses alpha so the clipped maximum, the smaller of maximum and 20 times the centre,
         * warps to exactly 0.9. With centre 10 and maximum 500, the clipped maximum is 200 and
         * alpha is log(1/9)/(10 - 200), about 0.0116. For the values calcWarp passes, the centre
         * is below the clipped maximum, so alpha is positive.
         */
        private static double calculateAlpha( double median, double maximum )
        {
            double clippedMaximum = 20.*median;
            if( clippedMaximum > maximum ) clippedMaximum = maximum;

            //Use 0.9 instead of 1. to avoid log 0
            return log( (1/SIGMOID_MAXIMUM) - 1.)/(median - clippedMaximum);
        }

    }

    /**
     * Fixes minimum at 0 and takes the largest bin average as maximum. The centre is the first
     * candidate lying strictly between them, tried in order: partial mean, upper median, full
     * mean, midpoint. The strict comparisons mean that when every depth is 0 all candidates fail,
     * and the 0, 1, 10 fallback is used, as for no bins.
     */
    static BAMDepthWarp calcWarp(
            final BAMDepthPainter.PixelDepthBin[] pixelDepthBins,
            final Type warpType
    )
    {
        if( pixelDepthBins.length == 0) return warpType.newInstance( 0., 1., 10. );

        final double[] depths = new double[pixelDepthBins.length];
        for( int p = 0; p < depths.length; p++ ) {
            final BAMDepthPainter.PixelDepthBin bin = pixelDepthBins[p];
            // A null bin counts as depth 0, so it still pulls the centre down.
            depths[p] = ( bin == null ? 0. : bin.averageDepth() );
        }

        // Ascending order puts the outliers dropped by the partial mean at the end and makes the
        // last entry the maximum.
        Arrays.sort( depths );

        final double minimum = 0.;
        final double maximum = depths[ depths.length - 1 ];

        // For a non-empty array this is at least 1, since round(0.95) is 1, so the division below
        // is never by zero; the clamps only guard the range.
        int nMeanDepths = (int)round( (1.-FRACTION_OUTLIER_REMOVAL_FOR_MEAN)*depths.length );
        if( nMeanDepths < 0              ) nMeanDepths = 0;
        if( nMeanDepths > depths.length  ) nMeanDepths = depths.length;

        double meanSum = 0.0;
        for( int md = 0; md < nMeanDepths; md++ ) meanSum += depths[md];
        final double partialMean = meanSum/nMeanDepths;

        final double median;
        final double fullMean;


        //Partial Mean

        if( minimum < partialMean && partialMean < maximum ) {
            return warpType.newInstance( minimum, partialMean, maximum );
        }

        //Median

        median = depths[ depths.length/2 ];
        // depths[length/2] is the upper of the two middle values when the count is even, for
        // example index 2 of 4.
        if( minimum < median && median < maximum ) {
            return warpType.newInstance( minimum, median, maximum );
        }

        //Full Mean

        double fullSum = 0.0;
        for( double depth : depths ) fullSum += depth;
        fullMean = fullSum/depths.length;

        if( minimum < fullMean && fullMean < maximum ) {
            return warpType.newInstance( minimum, fullMean, maximum );
        }

        //Start/End Average

        final double middle = (minimum + maximum)/2.;
        // With minimum 0 the midpoint is half the maximum, which passes whenever the maximum is
        // positive.
        if( minimum < middle && middle < maximum ) {
            return warpType.newInstance( minimum, middle, maximum );
        }

        //Failed
        return warpType.newInstance( 0., 1., 10. );
    }

}
