/*
 * Connects the call table's filtered row sorter to the drill-down track views. Track code names a
 * call by call type, chromosome and per-chromosome call index, and each edit or query turns that
 * into a model row through the CallIndexCache before passing it to the CallDataController. Because
 * this object listens to the sorter, every sorter change refreshes the cache and then refreshes
 * the registered UI elements, so setUpdateReceivers has to run before the first sorter change.
 * Selection goes through a shared selection model in model-row terms. SV events fill the model
 * rows after the CN and SNP call details, and count as included when the sorter maps them to a
 * view row.
 */
package bd.nexus.view.cn.drilldown.table;

import bd.kb.domain.ApprovalStatus;
import bd.kb.domain.EventKind;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.CallDetails.CallType;
import bd.nexus.view.cn.drilldown.ChromosomeViewPanel;
import bd.nexus.view.cn.drilldown.KbDialogManipulator;
import bd.nexus.view.cn.drilldown.OverviewPanel;
import bd.nexus.view.cn.drilldown.UpdateableTrack;
import bd.nexus.view.cn.drilldown.callmodel.CallDataController;
import bd.nexus.view.cn.drilldown.callmodel.MosaicCallValue;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallListSelectionModel;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;
import bd.nexus.view.cn.drilldown.kb.KbProgressObserver;
import bd.nexus.view.cn.drilldown.kb.KbProgressObserverKey;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewController;
import bd.nexus.view.cn.drilldown.tracks.CallIndexCache;
import bd.nexus.view.cn.drilldown.tracks.KBRegionTrack;
import bd.nexus.view.sv.callmodel.SvEventDetails;
import bd.nexus.view.track.Trax;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.event.RowSorterEvent;
import javax.swing.event.RowSorterListener;
import javax.swing.table.TableRowSorter;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.nexus.ui.sampledrilldown.VerticalChromIdeogramZoomTool;
import legacy.bd.ui.continuous.ViewerPanel;

public class TracksController implements RowSorterListener,
        KbProgressObserver, TableSvEvents {
	
	/**
	 * Its view rows decide which calls are included; the constructor rejects a sorter that does
	 * not re-sort on updates.
	 */
	private TableRowSorter<SampleCallModel> filteredRows;
    /**
     * Maps (call type, chromosome, call index) to model rows, and answers whether a call is
     * included; it is refreshed on every sorter change.
     */
    private CallIndexCache callIndexCache;
    private final CallDataController callDataController;
    private final SampleReviewController sampleReviewController;

	/**
	 * Shared with the table, so a row selected here is the row the table shows as selected, in
	 * model coordinates.
	 */
	private SampleCallListSelectionModel sharedSelection;

	// 'registered' UI elements:
    private Trax trax;
    private OverviewPanel overviewPanel;
    private ViewerPanel chromPanel;
    private VerticalChromIdeogramZoomTool ideogramZoomTool;
    private ChromosomeViewPanel chromosomeViewPanel;
    /**
     * Tracks added through addKbRegionTrack, with no duplicate check; the update methods below
     * scan this list by event kind and approval status.
     */
    private List<KBRegionTrack> kbRegionTracks = new ArrayList<>();

    public TracksController(
			TableRowSorter<SampleCallModel> filteredRows,
			CallIndexCache callIndexCache,
			CallDataController callDataController,
			SampleCallListSelectionModel sharedSelection,
			SampleReviewController sampleReviewController) {

		this.callIndexCache = callIndexCache;
		this.sharedSelection = sharedSelection;
		this.sampleReviewController = sampleReviewController;

		// Without re-sorting on updates, a changed row would not be re-filtered, and the view
		// mapping used by isSvEventIncluded would no longer match the data.
		if (!filteredRows.getSortsOnUpdates()) {
			throw new IllegalArgumentException("filteredRows must re-sort on updates");
		}
		this.filteredRows = filteredRows;
        // Listen to sorter update events to trigger updates to track UI elements:
        filteredRows.addRowSorterListener(this);

		this.callDataController = callDataController;
	}

	/* (non-Javadoc)
	 * @see javax.swing.event.RowSorterListener#sorterChanged(javax.swing.event.RowSorterEvent)
	 */
    @Override
	public void sorterChanged(RowSorterEvent e) {
		// The cache is refreshed before updateUI because the tracks read call-to-row mappings
		// while they rebuild and repaint.
		callIndexCache.update();
		updateUI();
	}

    /** "Revalidate" track UI elements in case something has been added or removed.
     *
     * NB: Assumes the UI elements have already been set via setUpdateReceivers.
     */
    private void updateUI() {
        // Each updateable track is told its structure changed first, then the overview, chromosome
        // panel, ideogram and shading are repainted.
        for (UpdateableTrack track : trax.getUpdateableTracks()) {
            track.structureChanged();
        }
        overviewPanel.structureChanged();
        chromPanel.hardRepaint();
        ideogramZoomTool.hardRepaint();
        chromosomeViewPanel.updateAllShading();
    }

	/**
	 * Registers the UI elements that are refreshed when the sorter changes.
	 */
	public void setUpdateReceivers(Trax trax, OverviewPanel overviewPanel, ViewerPanel chromPanel,
                                   VerticalChromIdeogramZoomTool ideogramZoomTool,
                                   ChromosomeViewPanel chromosomeViewPanel) {
        this.trax = trax;
        this.overviewPanel = overviewPanel;
        this.chromPanel = chromPanel;
        this.ideogramZoomTool = ideogramZoomTool;
        this.chromosomeViewPanel = chromosomeViewPanel;
	}


	/* =====================================
	 * Call modification methods
	 */

	public void addCall(CallType callType, ValuedRegion<Integer> call) {
		callDataController.addCall(callType, call);
	}

	/**
	 * The call index is relative to its type and chromosome, so it is turned into a model row
	 * before deleteIndexes, which works on rows.
	 */
	public void deleteCall(CallType callType, int chrom, int callIndex) {
		int row = callIndexCache.getRowIndexForCall(callType, chrom, callIndex);
		callDataController.deleteIndexes(row);
	}

    public void deleteRegion(CallType callType, ChromosomeRegion reg) {
        callDataController.deleteRegion(callType, reg);
    }

	/**
	 * Like the other index-based edits, this uses the cache as of the last sorter change to find
	 * the row, so it relies on that refresh having already run.
	 */
	public void modifyCallValue(CallType callType, int chrom, int callIndex, int newValue) {
		int row = callIndexCache.getRowIndexForCall(callType, chrom, callIndex);
		callDataController.modifyCallValue(row, newValue);
	}

	public void modifyCallValueAndMosaic(CallType callType, int chrom, int callIndex, int newValue, MosaicCallValue newMosaic) {
		int row = callIndexCache.getRowIndexForCall(callType, chrom, callIndex);
		callDataController.modifyCallValueAndMosaic(row, newValue, newMosaic);
	}


	public void modifyCallRegion(CallType callType, int chrom, int callIndex, double newStart, double newEnd) {
		int row = callIndexCache.getRowIndexForCall(callType, chrom, callIndex);
		callDataController.modifyCallRegion(row, newStart, newEnd);
	}

    /**
     * Takes a model row directly, for callers that already hold one, such as a row returned by
     * findCallByRegion.
     */
    public void modifyCallRegion(int rowIndex, double newStart, double newEnd) {
        callDataController.modifyCallRegion(rowIndex, newStart, newEnd);
    }

	public void modifyMosaicOnly(CallType callType, int chrom, int callIndex,
			MosaicCallValue newMosaic) {
		int row = callIndexCache.getRowIndexForCall(callType, chrom, callIndex);
		callDataController.modifyMosaic(row, newMosaic);
	}


	/* =====================================
	 * Call query methods
	 */

	/**
	 * Returns the model row of the given call.
	 * @param callType
	 * @param call
	 * @return
	 */
	public int getRow(CallType callType, ValuedRegion<Integer> call) {
		return callDataController.getRow(callType, call);
	}


	/**
	 * Returns the model row + call details for the call of the given type matching the given region.
	 */
	public Optional<Entry<Integer,CallDetails>> findCallByRegion(CallType callType,
			ChromosomeRegion reg) {
		return callDataController.findCallByRegion(callType, reg);
	}


	/**
	 * @param callType
	 * @param chrom
	 * @param callIndex
	 * @return
	 */
	public CallDetails getDetail(CallType callType, int chrom, int callIndex) {
		// Same index-to-row lookup as the edit methods; the details come from the data controller
		// by model row.
		int modelRow = callIndexCache.getRowIndexForCall(callType, chrom, callIndex);
		return callDataController.getDetail(modelRow);
	}

	public void selectEvent(CallType callType, int chrom, int callIndex) {
		int modelRow = callIndexCache.getRowIndexForCall(callType, chrom, callIndex);
		selectEvent(modelRow);
	}

	@SuppressWarnings("javadoc")
	public void selectEvent(CallType callType, ValuedRegion<Integer> call) {
		// Here the row is found from the call object through the data controller, not from the
		// index cache.
		int modelRow = callDataController.getRow(callType, call);
		selectEvent(modelRow);
	}

	public void selectEvent(int modelRow) {
		// Setting an interval whose start and end are the same row selects only that row and
		// replaces any earlier selection.
		sharedSelection.setModelSelectionInterval(modelRow, modelRow);
	}

	@SuppressWarnings("javadoc")
	public void clearTableSelection() {
		sharedSelection.clearSelection();
	}

	public void selectSvEvent(UUID svEventId) {
		// findSvCallById gives a pair whose first element is used as the model row; if no SV event
		// has this id, the selection is left unchanged.
		callDataController.findSvCallById(svEventId)
			.ifPresent(found -> {
				selectEvent(found.first);
			});
	}

	public boolean isEventIncluded(CallType callType, int chrom,
			int callIndex) {
		return callIndexCache.includeCall(callType, chrom, callIndex);
	}

	public boolean isSvEventIncluded(int modelIndex) {
		// check it's included in the current filters
        // (note that modelIndex refers to the *complete* sorter model index,
        // it does not offset to site the sv index after the cn/snp events)
        int viewRow = filteredRows.convertRowIndexToView(modelIndex);
		// convertRowIndexToView returns -1 for a row the filter hides, so, for example, a
		// filtered-out model row 12 gives -1 and false.
		return 0 <= viewRow;
	}

	/* (non-Javadoc)
	 * @see bd.nexus.view.cn.drilldown.table.TableSvEvents#getIncludedSvEvents(java.lang.String)
	 */
	@Override
    public Map<Integer,SvEventDetails> getIncludedSvEvents(String chrName) {
		/* drop first n (cn + snp) indexes
		 * - check they're included,
		 * - and also check they have a fusion break end within the chromosome of interest
         */
		return IntStream.range(callDataController.getCallDetailsCount(), callDataController.getCount())
                .filter(this::isSvEventIncluded)
				.filter(i -> callDataController.getSvEvent(i).getFusions().stream()
						.anyMatch(f -> f.getBreakEnds().stream()
								.anyMatch(bnd -> chrName.equals(bnd.
                                        getConfidenceRegion().chromName()))) )
				// this is the modelRow
				.boxed()
				.collect(Collectors.toMap(i -> i, callDataController::getSvEvent));
	}

    /** Get all included (in-filter) svEvents (across all chromosomes)
     */
    @Override
    public Map<Integer,SvEventDetails> getIncludedSvEvents() {
        // SV rows run from getCallDetailsCount up to getCount, not including getCount; with 40
        // call details and 45 rows, rows 40 to 44 are checked, and the keys are those model rows.
        return IntStream.range(callDataController.getCallDetailsCount(), callDataController.getCount())
                .filter(this::isSvEventIncluded)
                .boxed()
                .collect(Collectors.toMap(i -> i, callDataController::getSvEvent));
    }

	/* =====================================
	 * KnowledgeBase controller methods
	 */

	public boolean isKbSubmissinInProgress() {
		return sampleReviewController.isKbSubmissionInProgress();
	}

	@Override
	public void kbProgressStart(KbProgressObserverKey k,
			KbDialogManipulator dialogManip) {
		// The knowledge-base progress methods keep no state here and pass every call to the sample
		// review controller, with the same key.
		sampleReviewController.kbProgressStart(k, dialogManip);
	}

	@Override
	public void kbProgressFinish(KbProgressObserverKey k) {
		sampleReviewController.kbProgressFinish(k);
	}


	@Override
	public KbDialogManipulator getKbProgress(KbProgressObserverKey key) {
		return sampleReviewController.getKbProgress(key);
	}

    public void addKbRegionTrack(KBRegionTrack track) {
        kbRegionTracks.add(track);
    }

    public void updateKbRegionTrack(EventKind kind, ApprovalStatus status) {
        // Only tracks whose kind and approval status both match are reloaded.
        for (KBRegionTrack track : kbRegionTracks) {
            if (track.getEventKind() == kind &&
                    track.getApprovalStatus() == status) {
                track.setEvents();
            }
        }
    }

    public void initCounterpartNonVisibleKbTrackData(EventKind kind, ApprovalStatus status) {
        for (KBRegionTrack track : kbRegionTracks) {
            // For the same kind, this loads tracks with any other approval status whose strings
            // are still null; tracks that already hold strings are left alone.
            if (track.strings == null &&
                    track.getEventKind() == kind &&
                    track.getApprovalStatus() != status) {
                track.setEvents();
            }
        }
    }

    public boolean kbRegionTrackHasPendingEvent(EventKind kind, UUID uuid) {
        // Only tracks still awaiting review count, so an event on an approved track of the same
        // kind does not make this true.
        Predicate<KBRegionTrack> selectedTrackHasEvent = track -> track.getEventKind() == kind &&
                track.getApprovalStatus() == ApprovalStatus.TO_BE_REVIEWED &&
                track.hasEvent(uuid);
        // On an empty track list, anyMatch gives false.
        return  kbRegionTracks.stream().anyMatch(selectedTrackHasEvent);
    }
}
