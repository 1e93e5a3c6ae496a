/*
 * Marks or unmarks, in one bulk call, every event row the table currently shows, and chooses what
 * a click does from how many of those rows are already marked. Filter and data-change
 * notifications from the coordinator recount the visible rows and switch the action among three
 * states, each with its own icon, tooltip and click behaviour. Enablement is recomputed separately
 * when edit privileges or column visibility change. It needs both the mark-event column to be
 * present and the current user to hold the edit lock with the right to edit events.
 */
package bd.nexus.view.cn.drilldown;

import bd.nexus.view.cn.drilldown.callmodel.CallDataChangeEvent;
import bd.nexus.view.cn.drilldown.callmodel.CallDataController;
import bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;
import bd.nexus.view.cn.drilldown.coordination.ModelFilterChangeListener;
import bd.nexus.view.cn.drilldown.coordination.ModelFilterCoordinator;
import bd.nexus.view.cn.drilldown.lockedit.LockEditState;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegeChangeListener;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegesState;
import bd.nexus.view.cn.drilldown.table.TableColumnVisibilityChangeListener;
import bd.nexus.view.sv.callmodel.SvEventDetails;
import bd.uiutil.TableUtils;
import bd.uiutil.UIShapes;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.RowFilter;

public class ExportMarkedEventsAggAction extends AbstractAction {
	/**
	 * Starts as PARTIAL_MARKED and is recounted only on a filter or data change, so until one
	 * arrives a click opens the popup.
	 */
	private ActionState state;
	private SelectableTablePanel tableView;
	
	private final SampleCallModel sampleCallModel;
	private final CallDataController dataController;
	
	private final SampleReviewPrivilegesState privState;
	/**
	 * Held in a field for the lifetime of the action, because privState registers it through
	 * addWeakListener.
	 */
	private final SampleReviewPrivilegeChangeListener privListener;
	
	public ExportMarkedEventsAggAction(SelectableTablePanel tableView, SampleCallModel sampleCallModel, CallDataController dataController, ModelFilterCoordinator coordinator, SampleReviewPrivilegesState privs) {
		setActionState(ActionState.PARTIAL_MARKED);
		this.tableView = tableView;
		this.sampleCallModel = sampleCallModel;
		this.dataController = dataController;
		
		this.privState = privs;
		privListener = makePrivilegeListener();
		privState.addWeakListener(privListener);
		
	    assignModelFilterChangeListener(coordinator);
		assignColumnListener();
		// Sets the first enabled state from the current privileges, since the listeners react only
		// to later changes.
		updateEnable(privState.getState());
	}
		
	@Override
	public void actionPerformed(ActionEvent e) {
		// When all visible rows are marked, a click unmarks them. When none are marked, a click
		// marks them. With any mix, a popup offers both.
		if (state == ActionState.ALL_MARKED) {
			doSetAll(false);
		} else if (state == ActionState.NONE_MARKED) {
			doSetAll(true);
		} else {
			JPopupMenu pop = makePopupMenu();
			JComponent buttonComp = (JComponent) e.getSource();
			// Opens the popup at the bottom-left corner of the clicked component; the cast
			// requires the event source to be a JComponent.
			pop.show(buttonComp, 0, buttonComp.getHeight());
		}
	}
	
	private void assignColumnListener() {
		tableView.addColumnVisibilityListener(new TableColumnVisibilityChangeListener() {
			@Override
			public void columnVisibilityChanged(AbstractSelectableTablePanel tableView) {
				updateEnable(privState.getState());
			}
		});
	}
	
	private SampleReviewPrivilegeChangeListener makePrivilegeListener() {
		return event -> {
   		    LockEditState state = event.getAfterState();
   		    updateEnable(state);
   	    };
	}

	private void assignModelFilterChangeListener(ModelFilterCoordinator coordinator) { 
		coordinator.addModelFilterChangeListener(new ModelFilterChangeListener() {
			@Override
			public void callDataChanged(CallDataChangeEvent e) {
				doUpdateState();
			}
			@Override
			public void filterChanged(RowFilter<SampleCallModel, Integer> rowFilter) {
				doUpdateState();
			}
			
		});
	}
	
	private void updateEnable(LockEditState priv) {
		boolean hasRelevantCol = TableUtils.tableHasColumn(tableView.table, ColumnIdentifier.MARK_EVENT);
		// Both checks read the lock state passed in, which for privilege events is the state after
		// the change.
		boolean canEdit = priv.isLockedForEditByMe() && priv.canEditEvents();
		setEnabled(hasRelevantCol && canEdit);
	}
	
	private JPopupMenu makePopupMenu() {
		JPopupMenu menu = new JPopupMenu();
		// The menu items reuse the state texts: the NONE_MARKED text labels marking and the
		// ALL_MARKED text labels unmarking.
		JMenuItem markItem = new JMenuItem(ActionState.NONE_MARKED.displayText);
		markItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				doSetAll(true);
			}
		});
		JMenuItem unmarkItem = new JMenuItem(ActionState.ALL_MARKED.displayText);
		unmarkItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				doSetAll(false);
			}
		});
		menu.add(markItem);
		menu.add(unmarkItem);
		return menu;
	}
	
	//Convenience method that recalculates state and updates action accordingly.
	private void doUpdateState() {
		ActionState state = getTableViewState();
		setActionState(state);
	}
	
	private void doSetAll(boolean marked) {
		// Only rows that pass the current filter change. Each view index is turned into its model
		// index, e.g. view rows 0 and 1 mapping to model rows 7 and 2 give [7, 2], and the whole
		// list goes to the controller in one call.
		int viewRows = tableView.sorter.getViewRowCount();
		List<Integer> modelIndexes = IntStream.range(0, viewRows)
			.map(viewIndex -> tableView.sorter.convertRowIndexToModel(viewIndex))
			.boxed().collect(Collectors.toList());		
		dataController.bulkModifyEventMarked(modelIndexes, marked);
	}
	
	/**
	 * Counts the marked rows among the visible rows. SV event rows are read through getSvEvent and
	 * all other rows through getDetail.
	 */
	private ActionState getTableViewState() {
		int viewRows = tableView.sorter.getViewRowCount();
		int markedCount = 0;
		for (int i = 0; i < viewRows; i++) {
			int modelIndex = tableView.sorter.convertRowIndexToModel(i);
			if (sampleCallModel.isSvEvent(modelIndex)) {
				SvEventDetails det = dataController.getSvEvent(modelIndex);
				if (det.isEventMarked())
					markedCount++;
			} else {
				CallDetails det = dataController.getDetail(modelIndex);
				if (det.eventMarked)
				markedCount++;				
			}
			
		}
		// With no visible rows the count is 0, which gives NONE_MARKED. For example, 3 of 5 marked
		// gives PARTIAL_MARKED and 5 of 5 gives ALL_MARKED.
		if (markedCount == 0)
			return ActionState.NONE_MARKED;
		else if (markedCount == viewRows)
			return ActionState.ALL_MARKED;
		else 
			return ActionState.PARTIAL_MARKED;
	}
	
	/**
	 * Besides storing the state, this sets the large icon and tooltip that any button bound to
	 * this action displays.
	 */
	public void setActionState(ActionState state) {
		this.state = state;
		putValue(AbstractAction.LARGE_ICON_KEY, UIShapes.getIcon(state.iconKey));
		putValue(AbstractAction.SHORT_DESCRIPTION, state.displayText);
	}
	
	/**
	 * Each state's text names what a click will do, not the current marking: NONE_MARKED reads
	 * Select All because a click in that state marks every row.
	 */
	public static enum ActionState {
		NONE_MARKED("Select All", "exportSelect"),
		ALL_MARKED("Deselect All", "exportDeselect"),
		PARTIAL_MARKED("Select...", "exportPartial");
		
		private String displayText;
		private String iconKey;
		private ActionState(String text, String iconKey) {
			this.displayText = text;
			this.iconKey = iconKey;
		}
		public String getIconKey() {
			return this.iconKey;
		}
	}
}
