/*
 * Draws the structural-variant events of one chromosome in a drill-down track and keeps a dashed
 * outline around the selected event in step with a table held by the TracksController.
 * structureChanged fetches the chromosome's included events from the controller, hands them to the
 * SvTrackElement, lays them out and resizes the track. After every resize, a task queued on the
 * Swing event thread looks up the selected event's view again by table model index and redraws the
 * outline. Selection travels both ways: eventSelected passes the choice on to the controller,
 * while selectEventFromTable only moves the outline. Mouse presses and moves are forwarded to the
 * element.
 */
package bd.nexus.view.cn.drilldown.tracks;

import bd.domainentities.core.Sample;
import bd.nexus.view.cn.drilldown.AbstractTrack;
import bd.nexus.view.cn.drilldown.SampleDrillDownViewCreator;
import bd.nexus.view.cn.drilldown.UpdateableTrack;
import bd.nexus.view.cn.drilldown.elements.sv.SvEventView;
import bd.nexus.view.cn.drilldown.elements.sv.SvTrackElement;
import bd.nexus.view.cn.drilldown.table.TracksController;
import bd.nexus.view.sv.callmodel.FusionDetails;
import bd.nexus.view.sv.callmodel.SvBreakEndDetails;
import bd.nexus.view.sv.callmodel.SvEventDetails;
import bd.nexus.view.track.TrackView;
import bd.nexus.view.track.Trax;
import bd.uiutil.UIResources;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.util.Map;
import java.util.Optional;

import javax.swing.SwingUtilities;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.ui.continuous.SceneElement;
import legacy.bd.ui.continuous.ShapeElement;
import legacy.bd.ui.continuous.ViewElement;
import legacy.bd.ui.continuous.event.ContinuousMouseAdapter;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;

@SuppressWarnings("serial")
public class SvEventTrack extends AbstractTrack implements UpdateableTrack{
	public static final String NAME = "SV Events";

	private final OrganismInfo organism;
	private final Sample sample;
	private final String defaultRegionBase;
	private final TracksController controller;
	
	//track elements
	private final SvTrackElement callsElement; //displays the calls as rectangles
	/**
	 * setChromosome only stores this index, so structureChanged must run afterwards before the new
	 * chromosome's events are shown.
	 */
	private int chromIndex;			//index in OrganismInfo.chromosomes of the chromosome displayed
	//used to outline the selected event
	private final ShapeElement<Rectangle2D> selectionRect;
	private SvEventView selectedEvent = null;
	
	public SvEventTrack(TracksController controller, OrganismInfo organism, Trax trax, Sample sample, String defaultRegionBase){
		this.organism = organism;
		this.sample = sample;
		this.defaultRegionBase = defaultRegionBase;
		this.controller = controller;
		callsElement = new SvTrackElement(this, organism, trax);
		chromIndex = 0;	
		selectionRect = new ShapeElement<>();
		selectionRect.setColor(Color.black);
		selectionRect.setStroke(SampleDrillDownViewCreator.dashedStroke);
		selectionRect.setAntialiased(false);
		//set font preference
		setFont(UIResources.getTrackFontPref());
		
		// The outline sits on a separate top layer above the event scene, so it is drawn over the
		// events.
		SceneElement toolLayer = new SceneElement(new ViewElement[]{ selectionRect });
		setScene(callsElement);
		setTopLayer(toolLayer);
		
		addContinuousMouseListener(new SvEventTrackMouseAdapter());
	}

	/**
	 * Get index in OrganismInfo.chromosomes of the chromosome for which callValues are displayed
	 */
	public int getChromosome(){
		return chromIndex;
	}

	/**
	 * Set the chromosome -- this corrisponds to an index in OrganismInfo.chromosomes
	 */
	public void setChromosome(int chromIndex){
		this.chromIndex = chromIndex;
	}

	/**
	 * Reset track internals if the call arrays are redefined
	 */
	@Override
	public void structureChanged(){
		// The selection is dropped first because the old event views are replaced by the reload
		// that follows.
		clearSelection();
		String chromName = organism.chromosomes()[chromIndex].name;
		Map<Integer, SvEventDetails> chromEvents = controller.getIncludedSvEvents(chromName);
		callsElement.setEvents(chromEvents, chromName);
		updatePreferredSize();
	}

	/**
	 * Set whether or not this track is open (i.e. drawn)
	 */
	@Override
	public boolean setIsOpen(boolean value){
	    boolean changed = super.setIsOpen(value);
		if(changed) hardRepaint();
		return changed;
	}

	/**
	 * Causes the track to repaint itself -- should be called if the view rectangle changes.
	 */
	@Override
	public void updatePreferredSize(){
		callsElement.doLayout(getView().global2display(), getView().displayRect());
		updatePreferredSize(callsElement.boundingBox());
	}
	public void updatePreferredSize(Rectangle2D elemPrefSize){
		// The preferred size reaches the far corner of the element's bounding box. For example, a
		// box at x 10 with width 90.7 gives a width of 100, because the cast truncates.
		setPreferredSize(new Dimension((int)(elemPrefSize.getX() + elemPrefSize.getWidth()),
							(int)(elemPrefSize.getY() + elemPrefSize.getHeight())));
		
		// Queued with invokeLater so it runs on the event thread after this call returns. The
		// layout above built new event views, so the selected view is found again before the
		// outline is rebuilt from it.
		SwingUtilities.invokeLater(()->{
		    //update tracker selection rect if a call removed etc
			updateSelectedEventFromView();
			updateSelectionRect();
			hardRepaint();
		});
	}
	
	/**
	 * Does nothing if no view has this index. Unlike eventSelected, it does not call back into the
	 * controller.
	 */
	public void selectEventFromTable( int tableModelIndex ){
	    callsElement.findEventView(tableModelIndex).ifPresent(e->{
	        selectedEvent = e;
	        updateSelectionRect();
	    });
	}
	
	public void eventSelected(SvEventView eventView){
	    selectedEvent = eventView;
	    updateSelectionRect();
	    controller.selectEvent(eventView.getTableModelIndex()); 
	}
	
	private void clearSelection(){
	    selectedEvent = null;
        updateSelectionRect();
	}
	
	private void updateSelectedEventFromView(){
	    if(selectedEvent != null){
	        Optional<SvEventView> updatedView = callsElement.findEventView(selectedEvent.getTableModelIndex());
	        // If the event has no view after the update, the previous view object is kept as the
	        // selection.
	        updatedView.ifPresent(svEventView -> selectedEvent = svEventView);
	    }
	}
	
	public Sample getSample(){ return sample; }
	public TrackView getTrack(){ return track; }
	public String getDefaultRegionBase(){ return defaultRegionBase; }

	/**
	 * Causes selection rect to update. Clears the rect if no selection is made.
	 */
	private void updateSelectionRect(){
		// The outline spans the union of the confidence regions of the break ends that lie on the
		// displayed chromosome. For example, regions 100–200 and 150–400 give start 100, end 400
		// and width 300.
		if(selectedEvent != null){
            SvEventDetails event = selectedEvent.getEvent();
            double start = Double.MAX_VALUE;
            double end = 0;
            for(FusionDetails fus : event.getFusions()){
                for(SvBreakEndDetails bnd : fus.getBreakEnds()){
                    if(bnd.getConfidenceRegion().chromosome() == chromIndex){
                        if(start > bnd.getConfidenceRegion().start()){
                            start = bnd.getConfidenceRegion().start();
                        }
                        if(end < bnd.getConfidenceRegion().end()){
                            end = bnd.getConfidenceRegion().end();
                        }
                    }
                }
            }
            double w = end - start;
            // When the track is closed, the outline starts at display y 0 instead of the event's
            // row.
            int eventY = isOpen() ? selectedEvent.getEventY() : 0;
            // The y values are converted to global coordinates because the rectangle's x values,
            // taken from the break ends, are already in that space.
            double yLoGlobal = getView().displayToGlobalY(eventY); 
            double yHiGlobal = getView().displayToGlobalY(eventY + selectedEvent.getOutlineHeight()); 
            selectionRect.setShape( new Rectangle2D.Double(start, yLoGlobal, w, yHiGlobal - yLoGlobal));
        } else {
            selectionRect.setShape(null);
        }
	}
		
	//respond to mouse events
	private class SvEventTrackMouseAdapter extends ContinuousMouseAdapter{
		public void mousePressed(ContinuousMouseEvent e){ callsElement.mousePressed(e); }
		public void mouseMoved(ContinuousMouseEvent e){ callsElement.mouseMoved(e); }
	}
}
