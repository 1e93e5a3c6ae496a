/*
 * Forwards model events to the JavaFX thread for the variant-details components. Gene-panel, SAP
 * score and similar-case updates run on the FX thread with runAndWait, which blocks the caller
 * until they finish. Sample privilege changes are queued with runLater instead. The target panes
 * are registered after construction through setters, and each forward is skipped while its target
 * is still null.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

import bd.nexus.view.cn.drilldown.MatchingSampleCountDataManager;
import bd.nexus.view.cn.drilldown.callmodel.EvidenceScoreModel;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegeChangeListener;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegeEvent;
import bd.nexus.view.cn.drilldown.lockedit.StageSemaphore;
import bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.GenePanelController;

import com.sun.javafx.application.PlatformImpl;

import javafx.application.Platform;

/** Bridge to enable EDT tasks to communicate with the JFX thread, and vice-versa. */
public class EdtJfxBridge implements GenePanelController.PhenotypePanelUpdateListener,
		EvidenceScoreModel.SapUpdateListener, SampleReviewPrivilegeChangeListener {
	/**
	 * Package-visible targets, each null until its setter is called.
	 */
	SAPTable sapTable;
	OverlapDetailsPane overlapDetailsPane;
	AbstractBasicDetailsPane basicDetailsPane;
	VariantTabsPane notesPane;

	final VariantDetailsPanel variantDetailsPanel;
	final StageSemaphore inMemoryLock;

	EdtJfxBridge(VariantDetailsPanel variantDetailsPanel, StageSemaphore inMemoryLock) {
		this.variantDetailsPanel = variantDetailsPanel;
		this.inMemoryLock = inMemoryLock;
	}

	void setBasicDetailsPane(AbstractBasicDetailsPane basicDetailsPane) {
		this.basicDetailsPane = basicDetailsPane;
	}

	void setSapTable(SAPTable sapTable) {
		this.sapTable = sapTable;
	}

	void setOverlapDetailsPane(OverlapDetailsPane overlapDetailsPane) {
		this.overlapDetailsPane = overlapDetailsPane;
	}

	@Override
	public void panelUpdated() {
		if (sapTable != null) {
			// runAndWait blocks the caller until the table's panelUpdated has run on the FX
			// thread.
			PlatformImpl.runAndWait(sapTable::panelUpdated);
		}
	}

	@Override
	public void sapScoreUpdated() {
		if (sapTable != null) {
			PlatformImpl.runAndWait(sapTable::sapScoreUpdated);
		}
	}

	/**
	 * The start and end of similar-case updates are forwarded to the overlap pane; dataUpdated is
	 * ignored.
	 */
	private final MatchingSampleCountDataManager.MatchDataUpdateListener matchDataUpdateListener =
			new MatchingSampleCountDataManager.MatchDataUpdateListener() {
		@Override
		public void updateStarted() {
			if (overlapDetailsPane != null) {
				PlatformImpl.runAndWait(overlapDetailsPane::startSimilarCasesUpdate);
			}
		}

		@Override
		public void updateEnded() {
			if (overlapDetailsPane != null) {
				PlatformImpl.runAndWait(overlapDetailsPane::finishSimilarCasesUpdate);
			}
		}

		@Override
		public void dataUpdated(String chrname) { /* Do nothing. */ }
	};

	public MatchingSampleCountDataManager.MatchDataUpdateListener getMatchDataUpdateListener() {
		return matchDataUpdateListener;
	}

	void setNotesPane(VariantTabsPane notesPane) {
		this.notesPane = notesPane;
	}

	@Override
	public void samplePrivilegeChanged(SampleReviewPrivilegeEvent event) {
		// Queued rather than waited for, so the caller is not blocked. The notes buttons are
		// refreshed only when a notes pane is set, but the panel is always given the new editable
		// state.
		Platform.runLater(() -> {
			if (notesPane != null) {
				notesPane.enableButtons();
			}
			variantDetailsPanel.updateEditable(event.getAfterState());
		});
	}

	public StageSemaphore getInMemoryLock() {
		return inMemoryLock;
	}
}
