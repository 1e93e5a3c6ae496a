/*
 * Builds and caches the radial gradient paints that fill the chromosome ring, keyed by band type
 * or by SNP call value. Each paint is centred on the plot circle and ends at the outer chromosome
 * radius, so the shading falls in the band between the inner and outer chromosome radii.
 * Everything nearer the centre keeps the first colour. SNP calls use a UPD gradient from
 * ChromosomeUpdPaintFactory when the factory has one for the value, and otherwise a specular shade
 * of the allele colour. The caches last as long as the instance and depend on the PlotDim given at
 * construction, so a new geometry needs a new RadialPaints.
 */
package bd.nexus.view.cn.drilldown.sv.circle;

import java.awt.Color;
import java.awt.MultipleGradientPaint;
import java.awt.RadialGradientPaint;
import java.util.HashMap;
import java.util.Optional;

import legacy.bd.nexus.ui.ChromosomeUpdPaintFactory;
import legacy.bd.nexus.ui.ChromosomeVisualElement;

class RadialPaints {

    /**
     * Fraction of the outer radius where a UPD gradient ends: 1.0 puts its last stop on the outer
     * chromosome edge.
     */
    private static final double OUTER_FRACTION = 1.00;

    private final ChromosomeUpdPaintFactory updatePaintFactory;
    /**
     * Filled lazily with one paint per distinct key, so repeated lookups return the same object.
     */
    private final HashMap<Integer, RadialGradientPaint> bandRadialPaints;
    private final HashMap<Integer, RadialGradientPaint> snpCallRadialPaints;
    private final PlotDim plotDim;

    RadialPaints(PlotDim plotDim) {
        this.updatePaintFactory = new ChromosomeUpdPaintFactory();
        this.bandRadialPaints = new HashMap<>();
        this.snpCallRadialPaints = new HashMap<>();
        this.plotDim = plotDim;
    }

    RadialGradientPaint getBandRadialPaint(int bandType) {
        return bandRadialPaints.computeIfAbsent(bandType, this::createBandRadialPaint);
    }

    RadialGradientPaint getSnpCallRadialPaint(int snpCallValue) {
        return snpCallRadialPaints.computeIfAbsent(snpCallValue, this::createSnpCallRadialPaint);
    }

    private RadialGradientPaint createBandRadialPaint(int bandType) {
        Color bandColor = ChromosomeVisualElement.bandColor(bandType);
        return createSpecularRadialPaint(bandColor);
    }

    private RadialGradientPaint createSnpCallRadialPaint(int snpCallValue) {
        Optional<ChromosomeUpdPaintFactory.UpdPaintData> updPaintData = updatePaintFactory.getUpdPaintData(snpCallValue);
        return updPaintData
                .map(this::createUpdRadialPaint)
                .orElse(createSnpSpecularRadialPaint(snpCallValue));
    }

    private RadialGradientPaint createSnpSpecularRadialPaint(int snpCallValue) {
        Color snpCallColor = ChromosomeVisualElement.ALLELE_COLORS.eval(snpCallValue);
        return createSpecularRadialPaint(snpCallColor);
    }

    /**
     * Shades the ring with the plain colour at both edges and a flat specular strip just outside
     * its middle. With inner radius 80 and outer radius 100, innerFraction is 0.8 and the stops
     * are 0, 0.8, 0.89, 0.91 and 1. The colour fills up to the inner edge, ramps to the specular
     * colour by 0.89, holds it to 0.91 and ramps back by the outer edge. RadialGradientPaint needs
     * strictly increasing stops, so the inner radius must be positive and smaller than the outer
     * radius.
     */
    private RadialGradientPaint createSpecularRadialPaint(Color color) {
        Color specular = ChromosomeVisualElement.getSpecular(color);
        double centerX = plotDim.getCircleCenterX();
        double centerY = plotDim.getCircleCenterY();
        double innerRadius = plotDim.getNormalChromInnerSideRadius();
        double outerRadius = plotDim.getNormalChromOuterSideRadius();
        double innerFraction = innerRadius / outerRadius;
        float cx = (float) centerX;
        float cy = (float) centerY;
        float radius = (float) outerRadius;
        float[] fractions = {0f,
                             (float) innerFraction,
                             (float) (0.55*innerFraction+0.45),
                             (float) (0.45*innerFraction+0.55),
                             1f};
        Color[] colors = {color, color, specular, specular, color};
        MultipleGradientPaint.CycleMethod cycleMethod = MultipleGradientPaint.CycleMethod.NO_CYCLE;
        return new RadialGradientPaint(cx, cy, radius, fractions, colors, cycleMethod);
    }

    /**
     * Rescales the factory's stops from the range 0..1 onto the ring and prepends a stop at 0.
     * With innerFraction 0.8, raw stops 0, 0.5 and 1 become 0.8, 0.9 and 1.0.
     */
    private RadialGradientPaint createUpdRadialPaint(ChromosomeUpdPaintFactory.UpdPaintData updPaintData) {
        double centerX = plotDim.getCircleCenterX();
        double centerY = plotDim.getCircleCenterY();
        double innerRadius = plotDim.getNormalChromInnerSideRadius();
        double outerRadius = plotDim.getNormalChromOuterSideRadius();
        double innerFraction = innerRadius / outerRadius;
        float[] rawFractions = updPaintData.getFractions();
        Color[] rawColors = updPaintData.getColors();
        float cx = (float) centerX;
        float cy = (float) centerY;
        float radius = (float) outerRadius;
        float[] fractions = new float[rawFractions.length + 1];
        fractions[0] = 0f;
        for (int rawFractionIndex = 0; rawFractionIndex < rawFractions.length; rawFractionIndex++) {
            double rawFraction = rawFractions[rawFractionIndex];
            double scaledFraction = ((1.0 - rawFraction) * innerFraction) + (rawFraction * OUTER_FRACTION);
            fractions[rawFractionIndex+1] = (float) scaledFraction;
        }
        Color[] colors = new Color[rawColors.length + 1];
        // The prepended stop reuses the first colour, so the disc inside the ring stays flat up to
        // the first rescaled stop. rawColors must be non-empty and as long as rawFractions,
        // because the paint needs arrays of equal length.
        colors[0] = rawColors[0];
        System.arraycopy(rawColors, 0, colors, 1, rawColors.length);
        MultipleGradientPaint.CycleMethod cycleMethod = MultipleGradientPaint.CycleMethod.NO_CYCLE;
        return new RadialGradientPaint(cx, cy, radius, fractions, colors, cycleMethod);
    }
}
