/*
 * Draws a track of annotated copy-number regions on a genome-wide background, and opens region
 * popups where the cursor last was. A motion listener records the cursor position on each move,
 * and showPopup reads it. setStrings rebuilds the decoder before passing the region list to the
 * superclass. makeStringElement wraps the regions in an element whose callbacks all lead back to
 * this track. Closing a popup does nothing in this track.
 */
package bd.nexus.view.profileview;

import bd.collections.regions.CNVsDecoder;
import bd.nexus.view.cn.drilldown.CNVTrack;
import bd.nexus.view.cn.drilldown.SampleReviewUtils;
import bd.nexus.view.cn.drilldown.StringTrack;
import bd.nexus.view.cn.drilldown.elements.StringTrackElement;

import java.awt.Paint;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.Popup;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.nexus.data.AnnotatedRegions;
import legacy.bd.nexus.ui.GenomeBackgroundElement;
import legacy.bd.nexus.ui.MarkModel;
import legacy.bd.ui.continuous.SceneElement;
import legacy.bd.ui.continuous.ViewElement;

public class DGVProfileTrack extends CNVTrack
{
	Popup popup;

	/* Cache the mouse position while moving, so the popup can be shown where it was triggered.
	 */
		
	private MouseMotionListener mousePosCacher = new MouseMotionAdapter()
	{
		// Only plain moves update the position. MouseMotionAdapter leaves mouseDragged empty, so a
		// drag keeps the last position seen before it.
		@Override
		public void mouseMoved(MouseEvent e)
		{
			lastMouseX = e.getX();
			lastMouseY = e.getY();					
		}
	};
	/**
	 * These are in this component's coordinates, which is why showPopup can pass them straight to
	 * JPopupMenu.show with this track as the invoker. Both are zero until the first move.
	 */
	private int lastMouseX, lastMouseY;
	
	
	DGVProfileTrack(String build,ValuedGenome<AnnotatedRegions.RegionData> reg)
	{
		super(build, reg);
		popupHasCloseLink = false;
		addMouseMotionListener(mousePosCacher); 
	}	

	@Override
	public void setStrings(int callOffset, ValuedRegionList<AnnotatedRegions.RegionData> strings)
	{
		// The decoder is rebuilt from the same list just before the superclass stores it, so it
		// always matches the latest regions passed in.
		decoder = new CNVsDecoder(strings);
		super.setStrings(callOffset, strings);
	}

	@Override
	protected StringTrackElement<AnnotatedRegions.RegionData> makeStringElement(ValuedRegionList<AnnotatedRegions.RegionData> data)
	{
		 
		 // self is typed as the superclass, but calls through it still dispatch to this track's
		 // overrides.
		 final StringTrack<AnnotatedRegions.RegionData> self = this;
	
		 StringTrackElement<AnnotatedRegions.RegionData> result = new StringTrackElement<AnnotatedRegions.RegionData>(data) {

				@Override
				public boolean isOpen()
				{
					return DGVProfileTrack.this.isOpen();
				}

				@Override
				public String formatString(AnnotatedRegions.RegionData t)
				{
					return DGVProfileTrack.this.format(t);
				}

				@Override
				public Paint getRegionPaint(int i, ValuedRegion<AnnotatedRegions.RegionData> reg, double x, double y, double height)
				{
					return self.getRegionPaint(i, reg, x, y, height);
				}

				@Override
				public int getRegionHeight()
				{
					return self.getRegionHeight();
				}

				@Override
				protected int getTrackHeight()
				{
					return self.getTrackHeight();
				}

				// The left edge is half a base before the start. A region starting at genome
				// position p begins at p - 0.5.
				@Override
				protected double getRegionLeft(ValuedRegion<?> reg)
				{
					OrganismInfo org = reg.getOrganism();
					return org.genomePosition(reg.chromosome(), reg.start()) - 0.5;
				}

				@Override
				protected double getRegionRight(ValuedRegion<?> reg)
				{
					OrganismInfo org = reg.getOrganism();
					// For the right edge, 0.5 is added to the end coordinate before it is
					// converted to a genome position.
					return org.genomePosition(reg.chromosome(), reg.end() + 0.5);
				}
			};
			// The new element takes the track's show-text setting as it is when the element is
			// made.
			result.setShowText(getShowText());
			return result;
	}

	
	@Override
	protected SceneElement makeInternalScene()
	{
		 List<ViewElement> views = new ArrayList<ViewElement>();

		 MarkModel markModel = new MarkModel();
		 // This reads the organism from the current region list, so strings must already be set
		 // when the scene is built.
		 views.add(new GenomeBackgroundElement(strings.getOrganism(), markModel, false));

		 
		 views.add(stringsElement);
		 
		 return new SceneElement(views);
	}

	@Override
	public void closePopup()
	{
		//do nothing
	}

	@Override
	public void showPopup(JComponent comp)
	{
		if (popup == null)
		{
			JPopupMenu p = new JPopupMenu();
			p.add(comp);
			p.setBorderPainted(false);
			// The menu opens at the last cached cursor position, or at 0,0 if the mouse has not
			// yet moved over the track.
			p.show(this, lastMouseX, lastMouseY);
		}
	}

	@Override
	public void gotoURL(String url)
	{	
		// Link clicks go to the shared review helper instead of the inherited behaviour.
		SampleReviewUtils.displayURL(url);
	}
	
}
