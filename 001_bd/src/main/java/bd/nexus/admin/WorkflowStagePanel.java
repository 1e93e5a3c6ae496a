/*
 * Shows and edits the ordered workflow stages of a SampleTypeModel in a one-column table, with
 * add, remove and edit buttons and drag reordering. Each change is written to the sample type
 * first, and populate then reloads the table model from it, so the sample type holds the
 * authoritative list. Remove and edit go through checkSamples, which queries how many samples use
 * each selected stage and hands the action only rows with no samples, after confirmation when some
 * rows are held back. editingEnabled, set by setEditable, gates the buttons, cell editing and
 * dragging. Selection changes are stored back into the sample type.
 */
package bd.nexus.admin;

import bd.common.util.Fun;
import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Sample;
import bd.domainentities.core.WorkflowStage;
import bd.nexus.view.TableRowTransferHandler;
import bd.uiutil.BdProgresslessWorker;
import bd.uiutil.UIResources;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import net.miginfocom.swing.MigLayout;

import scala.Option;
import scala.collection.JavaConversions;

public class WorkflowStagePanel extends JPanel implements ListSelectionListener {

	public static final String UNREVIEWED_STAGE = WorkflowStage.NOT_REVIEWED();
	public static final String LOCKED = Sample.LOCKED();

	/**
	 * Starts false, so nothing is editable until setEditable(true); setEditable needs
	 * initComponents to have created the buttons and table.
	 */
	boolean editingEnabled;

	private Window parent;

	private WorkflowStageTableModel tableModel;
	private SampleTypeModel sampleType;

	private GuardedEditableTable table;
	JButton add;
	JButton remove;
	JButton edit;

	public void setEditable(boolean value) {
		editingEnabled = value;
		add.setEnabled(value);
		edit.setEnabled(value);
		remove.setEnabled(value);
		table.setDragEnabled(value);
	}

	WorkflowStagePanel(Window parent) {

		this.parent = parent;
		initComponents();
	}

	public int getCurrentSelection() {

		return table.getSelectedRow();
	}

	/**
	 * Stores the selected row index in the sample type (-1 when nothing is selected) so
	 * setSampleType can restore it later.
	 */
	public void valueChanged(ListSelectionEvent listSelectionEvent) {

		sampleType.setSelectedWorkflowStage(table.getSelectedRow());

	}

	public static final ImageIcon plusIcon = UIResources.loadIcon("plus.png");
	public static final ImageIcon minusIcon = UIResources.loadIcon("minus.png");
	public static final ImageIcon editIcon = UIResources.loadIcon("edit.png");

	TableRowTransferHandler reorder;

	/**
	 * Stage names are captured here, before the worker starts, because the table may change while
	 * the queries run. build fills counts, and use then reads counts to decide which rows reach
	 * action. Example: rows {1,3,4} with counts {0,2,0} gives failed=1, fewer than 3, so a
	 * confirmation lists the stage at row 3 with 2 samples, and Yes calls action with {1,4}. If
	 * every row is referenced, only an error is shown and action is not called. With no
	 * references, all rows pass.
	 */
	void checkSamples(final Fun<int[], Void> action) {
		int row = table.getSelectedRow();
		if (row < 0) {
			return;
		}
		final String sampleTypeName = sampleType.getLabel();
		final int[] rows = table.getSelectedRows();
		final String[] stages = new String[rows.length];
		for (int i = 0; i < stages.length; i++) {
			stages[i] = (String) table.getValueAt(rows[i], WorkflowStageTableModel.NAME_COLUMN);
		}
		final int[] counts = new int[rows.length];
		new BdProgresslessWorker<Void>() {

			@Override
			protected Void build() {
				int i = 0;
				for (String stageName : stages) {
					// The count is the size of the set of sample names matching this stage value
					// under the given sample type label.
					int count = JavaConversions
							.asJavaSet(NexusUser.user().domainQueryClient()
									.retrieveMatchedSampleNames(JavaConversions.asScalaMap(Collections.EMPTY_MAP),
											JavaConversions.asScalaMap(Collections.singletonMap(DNASampleData.WF_STAGE(),
													stageName)),
											JavaConversions.asScalaSet(Collections.EMPTY_SET),
											Option.apply(sampleTypeName)))
							.size();
					counts[i++] = count;
				}
				return null;
			}

			@Override
			protected void use(Void nothing) {
				String message = "<html><div width='350'>The following stages are referenced by samples and cannot be edited or removed: <table><tr><th>Stage</th><th>Samples</th>";
				int failed = 0;
				for (int i = 0; i < counts.length; i++) {
					if (counts[i] > 0) {
						message += "<tr><td>" + stages[i] + "</td><td>" + counts[i] + "</td></tr>";
						failed++;
					}
				}
				message += "</table>";
				if (failed > 0) {
					if (failed < counts.length) {
						// No, Cancel and closing the dialog all leave action uncalled; only
						// YES_OPTION proceeds.
						message += "<p><p>Continue?</div><html>";
						int retval = JOptionPane.showConfirmDialog(SwingUtilities.getWindowAncestor(WorkflowStagePanel.this),
								message, "Modify Stage", JOptionPane.YES_NO_CANCEL_OPTION);
						if (retval == JOptionPane.YES_OPTION) {
							int[] newRows = new int[counts.length - failed];
							int j = 0;
							for (int i = 0; i < counts.length; i++) {
								if (counts[i] == 0) {
									newRows[j++] = rows[i];
								}
							}
							action.eval(newRows);
						}
					} else {
						message += "</div></html>";
						JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(WorkflowStagePanel.this), message,
								"Modify Stage", JOptionPane.ERROR_MESSAGE);
					}
				} else {
					action.eval(rows);
				}
			}

		}.start();
	}

	private void initComponents() {

		setLayout(new MigLayout("fill", "", ""));

		tableModel = new WorkflowStageTableModel();

		table = new GuardedEditableTable(tableModel);
		table.setPreferredScrollableViewportSize(new Dimension(10000, 10000));
		table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
		table.getSelectionModel().addListSelectionListener(this);
		add(new JScrollPane(table), "span,grow,wrap");

		add = new JButton(plusIcon);
		remove = new JButton(minusIcon);
		edit = new JButton(editIcon);

		add(add, "");
		add(remove, "");
		add(edit, "");

		add.setToolTipText("Add a workflow stage");
		remove.setToolTipText("Remove the selected stages");
		edit.setToolTipText("Edit the selected stage");

		remove.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent actionEvent) {
				checkSamples(new Fun<int[], Void>() {

					public Void eval(int[] rows) {
						// r is the first selected row, saved before sorting so the selection can
						// land near where the user was.
						int r = rows[0];
						Arrays.sort(rows);
						// Removing from the highest index down keeps lower indices valid; for
						// {2,5}, row 5 is removed before row 2.
						for (int i = rows.length - 1; i >= 0; i--) {
							tableModel.removeRow(rows[i]);
						}
						// Clamps to the new last row, so with 3 rows left and r=4 the selection
						// moves to row 2; an empty table selects nothing.
						r = Math.min(r, table.getRowCount() - 1);
						if (r >= 0) {
							table.setRowSelectionInterval(r, r);
						}
						return null;
					}

				});
			}

		});

		edit.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent actionEvent) {

				checkSamples(new Fun<int[], Void>() {

					public Void eval(int[] rows) {
						if (rows.length > 0) {
							// Opens the editor on the first selected row that no sample
							// references.
							table.editCellAt(rows[0], 0);
						}
						return null;
					}

				});
			}

		});

		add.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent actionEvent) {

				// Shows a modal name dialog; true means the user confirmed, and the last row,
				// where the new stage is expected, is then selected.
				boolean added = tableModel.addworkflowStage();
				if (added == true) {
					int row = tableModel.getRowCount() - 1;
					table.setRowSelectionInterval(row, row);
				}
			}

		});

		// Drag-and-drop drops are routed to this panel's reorder, which updates the sample type
		// rather than the table model directly.
		reorder = new TableRowTransferHandler(table) {

			public void reorder(TableModel model, int fromIndex, int toIndex) {
				WorkflowStagePanel.this.reorder(model, fromIndex, toIndex);
			}
		};

		// Both stay disabled until a row is selected while editing is enabled.
		edit.setEnabled(false);
		remove.setEnabled(false);
		table.getSelectionModel().addListSelectionListener(new javax.swing.event.ListSelectionListener() {

			public void valueChanged(javax.swing.event.ListSelectionEvent listSelectionEvent) {

				int row = table.getSelectedRow();
				boolean enable = editingEnabled && (row >= 0);
				remove.setEnabled(enable);
				edit.setEnabled(enable);
			}

		});
	}

	public void setSampleType(SampleTypeModel sampleType) {

		this.sampleType = sampleType;
		populate();
		// Restores the stored selection when it is still in range; otherwise the first row is
		// selected if any rows exist.
		int i = sampleType.getSelectedWorkflowStage();

		if (i >= 0 && i < table.getRowCount()) {
			table.setRowSelectionInterval(i, i);
		}
		else if (table.getRowCount() > 0) {
			table.setRowSelectionInterval(0, 0);
		}
	}

	/**
	 * toIndex is an insertion point in the list before removal, so it drops by one when moving
	 * down. Example: [A,B,C,D] with fromIndex 0 and toIndex 3 removes A, giving [B,C,D], then
	 * inserts at 2, giving [B,C,A,D].
	 */
	void reorder(TableModel model, int fromIndex, int toIndex) {

		List<String> list = new ArrayList<String>(Arrays.asList(sampleType.getWorkflowStages()));

		String val = list.get(fromIndex);
		list.remove(fromIndex);
		if (toIndex > fromIndex) toIndex--;
		if (toIndex > list.size()) {
			list.add(val);
		}
		else {
			list.add(toIndex, val);
		}

		sampleType.setWorkflowStages(list.toArray(new String[0]));
		populate();
	}

	public void populate() {

		// With no sample type set, the table shows only the unreviewed stage.
		String[] stageNames = (sampleType == null) ? new String[] { UNREVIEWED_STAGE } : sampleType
				.getWorkflowStages();

		tableModel.setStages(stageNames);
	}

	/**
	 * Reads names back from the table model in display order, which reflects the last populate.
	 */
	public String[] getWorkflowStages() {

		String[] result = new String[tableModel.getRowCount()];
		for (int i = 0; i < result.length; i++) {
			result[i] = (String) tableModel.getValueAt(i, WorkflowStageTableModel.NAME_COLUMN);
		}

		return result;
	}

	private class WorkflowStageTableModel extends AbstractTableModel {

		public static final int NAME_COLUMN = 0;

		private final String[] columns = new String[] { "Workflow Stages" };

		private String[] stages = new String[0];

		/**
		 * Null becomes an empty array so getRowCount never fails; the given array is kept as
		 * passed.
		 */
		private void setStages(String[] newStages) {

			stages = (newStages == null) ? new String[0] : newStages;

			fireTableDataChanged();
		}

		public int getRowCount() {
			return stages.length;
		}

		public int getColumnCount() {
			return columns.length;
		}

		@Override
		public Class getColumnClass(int columnIndex) {
			return String.class;
		}

		@Override
		public String getColumnName(int columnIndex) {
			return columns[columnIndex];
		}

		public Object getValueAt(int rowIndex, int columnIndex) {

			String stage = stages[rowIndex];

			switch (columnIndex) {

			case NAME_COLUMN:
				return stage;

			}

			return null;
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			// All cells become editable at once when editing is on, since there is only the name
			// column.
			if (editingEnabled) {
				return true;
			}
			return false;
		}

		@Override
		public void setValueAt(Object value, int row, int col) {

			// The edit goes to the sample type, and the table is rebuilt from it; the edited row
			// is then reselected because the full reload can drop the selection.
			sampleType.setWorkflowStage(row, (String) value);
			populate();
			table.setRowSelectionInterval(row, row);

		}

		public void removeRow(int row) {

			// Without a sample type nothing is removed and the table is left unchanged.
			if (sampleType != null) {
				sampleType.removeWorkflowStage(row);
				populate();
			}
		}

		public boolean addworkflowStage() {

			WorkflowStageCreateEditPanel panel = new WorkflowStageCreateEditPanel(parent);
			boolean canceled = panel.showDialog();

			if (canceled == false) {

				String workflowStageName = panel.getStageName();
				if (sampleType != null) {
					sampleType.addWorkflowStage(workflowStageName);
					populate();
				}
			}

			// Returns true whenever the dialog was confirmed, even if no sample type received the
			// stage.
			return !canceled;
		}

	}

}
