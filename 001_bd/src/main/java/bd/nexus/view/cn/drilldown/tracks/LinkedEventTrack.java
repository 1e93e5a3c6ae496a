/*
 * Shows the calls of a linked sample as a read-only track. Clicking an event asks the creator's
 * link handler to open the linked sample at that call's region and call type, and seqvar calls
 * show no detail.
 */
package bd.nexus.view.cn.drilldown.tracks;

import bd.nexus.view.cn.drilldown.AbstractEventTrack;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.SampleDrillDownViewCreator;
import bd.nexus.view.cn.drilldown.SampleDrillDownWindow;
import bd.nexus.view.track.TrackView;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;

/**
 * View Track for a list of events
 */
public class LinkedEventTrack extends AbstractEventTrack {
	/**
	 * The last superclass argument is passed as null.
	 */
	public LinkedEventTrack(CallDetails.CallType callType, SampleDrillDownViewCreator creator, String mainSampleName, String linkedSampleName, String sampleType) {
		super(callType, creator, mainSampleName, linkedSampleName, sampleType, null);
	}


	@Override
	public boolean include(int callIndex, ValuedRegion<Integer> call) {
		// all calls are "included" by default
		return true;
	}
	/**
	 * Always enabled; both resize and right-click are no-ops here, matching isEditable returning
	 * false.
	 */
	@Override
	public boolean isServerAccessEnabled() {
		return true;
	}
	@Override
	public boolean isEditable() {
        return false;
    }

	@Override
	protected void onResizeEvent(int index, ValuedRegion<Integer> region, double newStart, double newEnd) {}
	@Override
	public void handleRightClick(ContinuousMouseEvent originalMouseEvent, TrackView track) {}

	@Override
	public void onEventClicked(final int eventIndex) {
		// The link keeps the clicked call's region along with the inherited sampleName and
		// callType.
		final ValuedRegion<?> call = calls.get(eventIndex);

		// create a link to the linked sample
		sampleDrillDownViewCreator.getSampleLinkHandler().onLinkClicked(new SampleDrillDownWindow.SampleLink() {
			@Override
			public String getSampleName() {
				return sampleName;
			}

			@Override
			public ChromosomeRegion getRegion() {
				return call.getRegion();
			}

			@Override
			public CallDetails.CallType callType() {
				return callType;
			}
		});
	}

	@Override
	public CallDetails getEventDetail(int eventIndex) {
		// no call details for SeqVar
		if (callType == CallDetails.CallType.SEQVAR) {
			return null;
		} else {
			return super.getEventDetail(eventIndex);
		}
	}
}
