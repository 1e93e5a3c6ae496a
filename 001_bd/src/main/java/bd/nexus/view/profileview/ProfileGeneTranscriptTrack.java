/*
 * Draws gene transcripts over a genome-wide background for the profile view, and opens its menus
 * where the cursor last was. A motion listener set up in the constructor caches the cursor
 * position, and showPop reads it. Transcript regions are widened by half a base on each side when
 * mapped to genome coordinates.
 */
package bd.nexus.view.profileview;

import bd.nexus.view.OncologyGeneBaseInfo;
import bd.nexus.view.cn.drilldown.elements.GeneTranscriptElement;
import bd.nexus.view.cn.drilldown.tracks.GeneTranscriptTrack;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPopupMenu;

import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.nexus.ui.GenomeBackgroundElement;
import legacy.bd.nexus.ui.MarkModel;
import legacy.bd.ui.continuous.SceneElement;
import legacy.bd.ui.continuous.ViewElement;

public class ProfileGeneTranscriptTrack extends GeneTranscriptTrack
{
	/**
	 * Both stay zero until the mouse first moves over the track, so an earlier menu opens at the
	 * top-left corner.
	 */
	private int lastMouseX, lastMouseY;

	ProfileGeneTranscriptTrack(OrganismInfo organism)
	{
		// Gene info and canonical transcripts both come from the same organism.
		super(new OncologyGeneBaseInfo(organism),organism, organism.getGeneCanonicalTranscript());

		MouseMotionListener mousePosCacher = new MouseMotionAdapter()
		{
			@Override
			public void mouseMoved(MouseEvent e)
			{
				lastMouseX = e.getX();
				lastMouseY = e.getY();
			}
		};

		addMouseMotionListener(mousePosCacher);
	}

	@Override
	protected SceneElement makeInternalScene()
	{
		 List<ViewElement> views = new ArrayList<ViewElement>();

		 MarkModel markModel = new MarkModel();
		 // Uses the organism passed to the superclass, not one taken from the data.
		 views.add(new GenomeBackgroundElement(organism, markModel, false));
		 views.add(makeGeneTranscriptElement());

		 return new SceneElement(views);
	}

	@Override
	protected ViewElement makeGeneTranscriptElement()
	{

		// The element is stored in genesElement as well as returned, so the scene and the
		// inherited field hold the same instance.
		genesElement = new GeneTranscriptElement(organism, genes, transcriptCoordinator,this)
		{
			@Override
			public boolean isOpen()
			{
				return ProfileGeneTranscriptTrack.this.isOpen();
			}

			@Override
			protected double getRegionLeft(ValuedRegion<?> vr)
			{
	            // A region from start s to end e maps to genomePosition(s) - 0.5 through
	            // genomePosition(e) + 0.5. A single base at position p therefore spans one full
	            // unit.
	            return ProfileGeneTranscriptTrack.this.organism.genomePosition(vr.chromosome(), vr.start()) - 0.5;
			}

			@Override
			protected double getRegionRight(ValuedRegion<?> vr)
			{
	            return ProfileGeneTranscriptTrack.this.organism.genomePosition(vr.chromosome(), vr.end()) + 0.5;
			}
		};
		return genesElement;
	}

	@Override
	protected void showPop(JPopupMenu menu)
	{
		menu.show(this, lastMouseX, lastMouseY);
	}

}
