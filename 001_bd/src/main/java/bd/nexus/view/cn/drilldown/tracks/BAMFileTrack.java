/*
 * A ViewerPanel that shows BAM data by passing the chromosome and track view to a BAMFileElement
 * and repainting through a BAMTrackView. The element is not set in this class's code, so it must
 * be assigned before setTrackView, setChromosome or isAvailableToShow is called.
 */
package bd.nexus.view.cn.drilldown.tracks;

import bd.nexus.view.cn.drilldown.elements.BAMFileElement;
import bd.nexus.view.track.BAMTrackView;
import bd.nexus.view.track.TrackLabelButton;

import java.awt.Dimension;
import java.util.Optional;

import legacy.bd.ui.continuous.ViewerPanel;

public class BAMFileTrack extends ViewerPanel {

	private BAMTrackView trackView = null;
	private boolean isPrinting = false;
	private Dimension preferredSize = null;
	BAMFileElement bamFileElement;

	/** Creates an empty BAMFileTrack
	 */
	public BAMFileTrack(){
		super();
        gapChromEdges();
		
	}

	
	public void setTrackView(BAMTrackView baiTrackView){
		trackView = baiTrackView;
		bamFileElement.setTrackView(baiTrackView);
	}
	
	public void setChromosome(int chromIndex){
		bamFileElement.setChromosome(chromIndex);
	}
	
	public boolean isPrinting(){
		return isPrinting;
	}
	
	
	public void setPrinting(boolean isPrinting){
		this.isPrinting = isPrinting;
	}
	
	public void hardRepaint(){
		// The inherited cacheValid flag is cleared before the track view is asked to repaint.
		cacheValid = false;
		trackView.repaintTrackView();
	}
	
	public void setPreferredSize(Dimension pref){
		preferredSize = pref;
	}
	
	public Dimension getPreferredSize(){
		// Falls back to the current size until a preferred size is set; setting null brings the
		// fallback back.
		return preferredSize==null? getSize(): preferredSize;
	}
	
	public boolean isAvailableToShow(){
		return bamFileElement.isAvailableToShow();
	}


	public Optional<TrackLabelButton> createTrackLabelButtonIfNeeded() {
	    // This track never adds a label button.
	    return Optional.empty();
    }
}
