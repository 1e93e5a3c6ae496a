package bd.nexus.view;

import bd.dbentities.SeqVarConstants;
import bd.nexus.view.cn.drilldown.tracks.SeqVarTrack;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.nexus.ui.vis.OrganismViewElement;

/**
 * Visual representation of sequence variants: SNVs as diamonds, other events as rectangles.
 */
public class ValuedGenomeSeqVarElement extends OrganismViewElement {
	protected ValuedGenome<Integer> values;
    private double lowY;
    private double highY;

	/**
	 * low and high are the vertical bounds, in global coordinates, that each region is drawn
	 * between.
	 */
	public ValuedGenomeSeqVarElement(
			OrganismInfo org, ValuedGenome<Integer> data,
			double low, double high) {
		super(org);
		this.values = data;
        this.lowY = low;
        this.highY = high;
	}

	@Override
	protected void paintChrom(Graphics2D g, 
							  AffineTransform global2view,
							  Rectangle viewRect, Rectangle updateRegion,
							  String chrom,
							  double start, double end) {
		// Draw each valued region
		for (ValuedRegion<Integer> r: values.get(chrom)) {
			// Select a color for this region
			g.setColor(selectColor(r.getValue()));
			// Compute the boundaries of the region in view space
             Point2D p1 = global2view.transform(new Point2D.Double(start + r.start() - ViewConstants.NUCLEOTIDE_HALF_WIDTH, lowY), null);
             // Both ends are widened by half a nucleotide, so a one-base region at position 10
             // spans 9.5 to 10.5 and has a visible width.
             Point2D p2 = global2view.transform(new Point2D.Double(start + r.end() + ViewConstants.NUCLEOTIDE_HALF_WIDTH, highY), null);
              // Throws when the value is not a known event code, so every value stored in the
              // genome must map to an event.
              String variantType = SeqVarConstants.getSeqVarEventOrThrow(r.getValue()).name();
            if(variantType.equals(SeqVarConstants.SNV())) {
                Shape diamond = createDiamondShape();
                // The diamond is placed at the region's left edge and the high Y bound, so its
                // top-left corner sits at (p1.x, p2.y) rather than being centred on the
                // nucleotide.
                Shape translatedShape = AffineTransform.getTranslateInstance(p1.getX(), p2.getY()).createTransformedShape(diamond);
                g.fill(translatedShape);
                g.draw(translatedShape);
            } else {
                // Non-SNV events fill the whole widened span between the low and high Y bounds.
                g.fill(createVisibleRect(p1.getX(), p1.getY(), p2.getX(), p2.getY()));
            }
        }
	}

    /**
     * Builds a 4 by 4 diamond in local coordinates, from two closed triangles sharing the
     * horizontal middle line.
     */
    private Shape createDiamondShape() {
        // Size of the diamond
        double size = 4;

        // Create a Path2D object to represent the diamond shape
        Path2D.Double diamond = new Path2D.Double();

        // Start at the left side of the diamond
        diamond.moveTo(1, size / 2);

        // Draw the upper half of the diamond
        diamond.lineTo(size / 2, 0); // Top
        diamond.lineTo(size, size / 2); // Middle-right
        diamond.closePath(); // Close the upper half

        // Draw the lower half of the diamond
        diamond.moveTo(size, size / 2); // Move back to the middle-right
        diamond.lineTo(size / 2, size); // Bottom
        diamond.lineTo(0, size / 2); // Middle-left
        diamond.closePath(); // Close the shape
        return diamond;
    }

    private Color selectColor(int val) {
        return SeqVarTrack.getSeqvarEventColor(val);
	}
}
