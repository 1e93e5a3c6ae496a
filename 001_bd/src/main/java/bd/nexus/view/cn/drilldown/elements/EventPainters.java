/*
 * Picks and supplies the painter that fills one event's rectangle in a drilldown view, based on an
 * integer call value and a mosaic flag. One instance of each painter is built up front and
 * selectPainter returns these shared instances, so UPD painters keep their color array between
 * calls. Plain painting fills with the event color. Mosaic painting lays a dot texture over that
 * fill. UPD painting fills with a vertical gradient that mixes the event color with a parental
 * color at fixed fraction marks.
 */
package bd.nexus.view.cn.drilldown.elements;

import bd.nexus.view.cn.drilldown.callmodel.MosaicCallValue;
import bd.uiutil.UIResources;
import bd.uiutil.components.RegionBarUpdPaintFactory;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;

class EventPainters {
	private final EventPainter plainEventPainter = new PlainEventPainter();
	private final EventPainter mosaicEventPainter = new MosaicEventPainter();
	private final EventPainter fatherHetUpdEventPainter = new HetUpdEventPainter(RegionBarUpdPaintFactory.FATHER_UPD_COLOR);
	private final EventPainter motherHetUpdEventPainter = new HetUpdEventPainter(RegionBarUpdPaintFactory.MOTHER_UPD_COLOR);
	private final EventPainter fatherIsoUpdEventPainter = new IsoUpdEventPainter(RegionBarUpdPaintFactory.FATHER_UPD_COLOR);
	private final EventPainter motherIsoUpdEventPainter = new IsoUpdEventPainter(RegionBarUpdPaintFactory.MOTHER_UPD_COLOR);
	
	/**
	 * Values 4 to 7 always get a UPD painter, whatever the mosaic flag. Any other value, for
	 * example 2, gets the mosaic painter only when mosaicCall is YES, and the plain painter
	 * otherwise.
	 */
	EventPainter selectPainter(int callValue, MosaicCallValue mosaicCall) {
		// 4/5: paternal/maternal heterodisomic UPD, 6/7: paternal/maternal isodisomic UPD
		switch (callValue) {
			case 4:
				return fatherHetUpdEventPainter;
			case 5:
				return motherHetUpdEventPainter;
			case 6:
				return fatherIsoUpdEventPainter;
			case 7:
				return motherIsoUpdEventPainter;
			default:
				return mosaicCall == MosaicCallValue.YES ? mosaicEventPainter : plainEventPainter;
		}
	}
	
	private static class PlainEventPainter implements EventPainter {
		@Override
		public void paintEvent(Graphics2D g, Rectangle2D.Double eventRectangle, Color eventColor) {
			g.setColor(eventColor);
			g.fill(eventRectangle);
		}
	}

	private static class MosaicEventPainter extends PlainEventPainter {
		private final TexturePaint texturePaint;
		
		MosaicEventPainter() {
			BufferedImage dotPattern = UIResources.loadImage("dot-texture.png");
			// The anchor rectangle scales the image to an 8x8 tile at the user-space origin and
			// repeats it, so the dots line up across neighbouring events.
			texturePaint = new TexturePaint(dotPattern, new Rectangle(0, 0, 8, 8));
		}
		
		@Override
		public void paintEvent(Graphics2D g, Rectangle2D.Double eventRectangle, Color eventColor) {
			super.paintEvent(g, eventRectangle, eventColor);
			// The texture is drawn over the event color that the superclass has just filled.
			g.setPaint(texturePaint);
			g.fill(eventRectangle);
		}
	}
	
	private static class UpdEventPainter implements EventPainter {
		private final float[] interpolationMarks;
		private final int[] eventColorMarks;
		private final Color[] colorAtMark;
		
		/**
		 * interpolationMarks must be valid gradient fractions, and every index in eventColorMarks
		 * must be below its length.
		 */
		UpdEventPainter(float[] interpolationMarks, int[] eventColorMarks, Color parentalColor) {
			this.interpolationMarks = interpolationMarks;
			this.eventColorMarks = eventColorMarks;
			colorAtMark = new Color[interpolationMarks.length];
			Arrays.fill(colorAtMark, parentalColor);
		}
		
		@Override
		public void paintEvent(Graphics2D g, Rectangle2D.Double eventRectangle, Color eventColor) {
			Point2D start = new Point2D.Double(eventRectangle.x, eventRectangle.getMinY());
			// Both points share the left edge x, so the gradient runs purely from top to bottom.
			Point2D end = new Point2D.Double(eventRectangle.x, eventRectangle.getMaxY() - 1);
			// marks not listed keep the parental color
			for (int eventColorMark : eventColorMarks) {
				// colorAtMark is reused across calls; only these indices are overwritten with the
				// current event color.
				colorAtMark[eventColorMark] = eventColor;
			}
			LinearGradientPaint paint = new LinearGradientPaint(start, end, interpolationMarks, colorAtMark);
			g.setPaint(paint);
			g.fill(eventRectangle);
		}
	}
	
	private static class HetUpdEventPainter extends UpdEventPainter {
		/**
		 * Indices 0, 1, 4 and 5 take the event color; any other index keeps the parental color.
		 */
		private static final int[] EVENT_COLOR_MARKS	= { 0, 1, 4, 5 };
		
		HetUpdEventPainter(Color outerColor) {
			super(RegionBarUpdPaintFactory.HET_UPD_FRACTIONS, EVENT_COLOR_MARKS, outerColor);
		}
	}
	
	private static class IsoUpdEventPainter extends UpdEventPainter {
		/**
		 * Only indices 1 and 2 take the event color; the rest keep the parental color.
		 */
		private static final int[] EVENT_COLOR_MARKS	= { 1, 2 };
		
		IsoUpdEventPainter(Color innerColor) {
			super(RegionBarUpdPaintFactory.ISO_UPD_FRACTIONS, EVENT_COLOR_MARKS, innerColor);
		}
	}
}
