/*
 * Adds and resizes CN and SNP calls from an event track, sending each edit through the
 * TracksController and keeping the Trax location where it was. Each edit is wrapped in
 * pushTraxSelection and popTraxSelection, which turn off region history, remember the current
 * location, and then restore it before turning history back on. addEvent shows an AddEventDialog,
 * can snap the ends to probe midpoints, adds the call and selects its table row. resizeEvent
 * offers to resize the call of the other type at the same region as well.
 */
package bd.nexus.view.cn.drilldown.tracks;

import bd.nexus.view.cn.drilldown.AbstractEventTrack;
import bd.nexus.view.cn.drilldown.AddEventDialog;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.CallDetails.CallType;
import bd.nexus.view.cn.drilldown.SampleDrillDownViewCreator;
import bd.nexus.view.cn.drilldown.table.TracksController;
import bd.nexus.view.track.Trax;

import java.awt.Component;
import java.util.Collections;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.IntRegion;
import legacy.bd.cgh.ValuedRegion;

/**
 * Base class for EventTracks whose regions can be added and resized.
 */
public abstract class AbstractArrayEventTrack extends AbstractEventTrack {
	
	/**
	 * Has room for a single saved location, so a second push before a pop replaces the first saved
	 * value.
	 */
	private ChromosomeRegion traxSelection;
	protected final Trax trax;
	protected final boolean canEditTrack;
	/**
	 * Read once from the organism when the track is built.
	 */
	protected final Map<String,String> regionBases;

	public AbstractArrayEventTrack(CallType callType,
			SampleDrillDownViewCreator sampleDrillDownViewCreator,
			Trax trax,
			String sampleName, String sampleType,
			TracksController controller,
			boolean canEditTrack) {
		super(callType, sampleDrillDownViewCreator, "", sampleName, sampleType, controller);

		this.trax = trax;
		this.canEditTrack = canEditTrack;
		this.regionBases = sampleDrillDownViewCreator.
				getOrganism().getRegionBasesAsMap();
	}
	
	@Override
	public boolean isServerAccessEnabled() {
		return sampleDrillDownViewCreator.isServerAccessEnabledForEventTracks();
	}
	
	@Override
	public boolean isEditable() {
		return sampleDrillDownViewCreator.areEventsEditable();
	}


	@Override
	protected void onResizeEvent(int index, ValuedRegion<Integer> region, double newStart, double newEnd) {
		// The resize runs between push and pop, so location changes during the edit are undone and
		// not recorded in history.
		pushTraxSelection();

		resizeEvent(getCallType(), index, region, newStart, newEnd, SwingUtilities.getWindowAncestor(trax));

		popTraxSelection();
	}

	void pushTraxSelection(){
		// History is turned off first, so selection changes made while editing are not recorded.
		trax.chromosomeRegionHistory.disable();
		traxSelection = trax.getCurrentLocation();
	}

	void popTraxSelection(){
		trax.setSelection(Collections.singletonList(traxSelection), false);
		trax.chromosomeRegionHistory.enable();
	}
	
	protected void addEvent(String title, ChromosomeRegion selectedRegion, int eventType){
		AddEventDialog dialog = new AddEventDialog(SwingUtilities.getWindowAncestor(trax));
		int retval = dialog
				.showDialog(title, sampleDrillDownViewCreator.getRegionSearchService(),
						selectedRegion, hasProbeData(selectedRegion.chromosome()));
		ChromosomeRegion regionToAdd = dialog.getRegion();
		// If the dialog is cancelled or returns no region, nothing is changed.
		if (retval == JOptionPane.OK_OPTION && regionToAdd != null) {
			if (dialog.shouldSnapToProbes()) {
                // The start and end are each cut to int and replaced by the closest probe midpoint
                // on that chromosome.
                int newStart = findClosestMidPoint( regionToAdd.chromosome(),
                        (int) regionToAdd.start() );
                int newEnd = findClosestMidPoint( regionToAdd.chromosome(),
                        (int) regionToAdd.end() );
				regionToAdd = new ChromosomeRegion( regionToAdd.getOrganism(),
                        regionToAdd.chromosome(), newStart, newEnd );
			}
			
			// change selection to this location in trax
			pushTraxSelection();
			// The chosen event type becomes the call's value.
			IntRegion newCall = new IntRegion(regionToAdd, eventType);
			
			// clear the table selection before adding the event
			controller.clearTableSelection();
			controller.addCall(getCallType(), (ValuedRegion) newCall);

			// now select the row
			selectTableRow((ValuedRegion) newCall);

			// restore trax and selection
			popTraxSelection();
			
			// select the location
			setSelection(regionToAdd);
		}
	}

	/** Select row based on track selection
	 */
	protected void selectTableRow(ValuedRegion<Integer> call) {
		controller.selectEvent(getCallType(), call);
	}
	

	/** Question users if they want to match size of corresponding event from other track,
	 * then resize event(s?) to new given size.
	 */
	protected void resizeEvent(CallType selfType, int index, ValuedRegion<Integer> region,
			final double newStart, final double newEnd, final Component dialogParent) {
		// CN pairs with SNP; any other type pairs with CN.
		CallType otherType = selfType == CallType.CN ? CallType.SNP : CallType.CN;
		
		// The match is found by the region of the call being resized, before it changes.
		Optional<CallDetails> optMatching = controller
				.findCallByRegion(otherType, region.getRegion() )
				.map(Entry::getValue);
		
		boolean resizeMatching;
		if (optMatching.isPresent()) {
			CallDetails matching = optMatching.get();
			int retval = JOptionPane.showConfirmDialog(dialogParent, 
					"Also resize its matching "+matching.strValue()+" Call?", 
					"Confirm", JOptionPane.YES_NO_CANCEL_OPTION);
			if (retval == JOptionPane.YES_OPTION) {
				resizeMatching = true;
			} else if (retval == JOptionPane.NO_OPTION) {
				resizeMatching = false;
			} else {
				// Cancel, or closing the dialog, stops the whole resize, including this track's
				// own call.
				return;
			}
		} else {
			resizeMatching = false;
		}
		
		controller.clearTableSelection();
		controller.modifyCallRegion(selfType, region.chromosome(), index, newStart, newEnd);
		
		if (resizeMatching) {
			// The first lookup kept only the details, so the matching row is looked up again here,
			// after this track's own call has been changed.
			Optional<Integer> optRowIndex = controller.findCallByRegion(otherType, region.getRegion() )
					.map(Entry::getKey);
			// If no match is found at this point, only this track's own call is resized.
			optRowIndex.ifPresent(rowIndex -> {
				controller.modifyCallRegion(rowIndex, newStart, newEnd);
			});
		}
	}

}
