/*
 * Lets a user edit the sample attributes (factors) of each sample type and the labels each
 * attribute allows. A card panel shows one factor table per sample type, picked through the shared
 * combo box model. The label table beside it is switched to the selected factor's own label model.
 * checkFactorButtons and checkFactorLabelButtons recompute which buttons are enabled from the
 * selection, builtin status, edit permission and any pending placeholder rows. Before removing or
 * editing an attribute or label, a BdSwingxWorker counts the samples that reference it through the
 * domain query client; finishUp then blocks the change, asks for confirmation, or applies it.
 */
package bd.nexus.admin;

import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.NexusUser;
import bd.uiutil.dnd.DefaultReorderableTableModel;
import bd.uiutil.dnd.TableRowTransferHandler;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import javax.swing.ComboBoxModel;
import javax.swing.DropMode;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

import legacy.bd.framework.ProgressDone;
import legacy.bd.ui.BdSwingxWorker;

import net.miginfocom.swing.MigLayout;

import scala.Option;
import scala.collection.JavaConversions;

public class SampleAttributesPanel extends JPanel {

	/**
	 * Factor control button to add a new factor.
	 */
	private JButton addFactor;

	/**
	 * Factor control button to remove a factor.
	 */
	private JButton removeFactor;

	/**
	 * Factor control button to edit a factor.
	 */
	private JButton editFactor;

	/**
	 * Factor control button to add a new label to the current factor.
	 */
	private JButton addLabel;

	/**
	 * Factor control button to remove a label from the current factor.
	 */
	private JButton removeLabel;

	/**
	 * Factor control button to edit a label of the current factor.
	 */
	private JButton editLabel;

	/**
	 * The label list.
	 */
	private final JTable labelList = createLabelList();

	/**
	 * A sample type panel for each sample type.
	 */
	private JPanel cardPanel;

	/**
	 * A card layout that is initiated from {@link #initComponents()} as
	 * {@link #cardPanel}'s layout.
	 */
	private CardLayout cardLayout;

	/**
	 * Shared selection; its selected item is the sample type every button handler and check method
	 * acts on, read through getSampleType.
	 */
	private ComboBoxModel<SampleTypeModel> sampleTypeSelection;

	/**
	 * Grants edit rights for sample types that are not external, and makes factor rows draggable
	 * in every table registered by addToCards.
	 */
	private boolean isAdmin;

	/**
	 * Creates a new sample attribute panel.
	 */
	public SampleAttributesPanel(ComboBoxModel<SampleTypeModel> sampleTypeSelection, boolean isAdmin) {
		// The "fill" constraint, together with the "grow" constraints in initComponents, lets the
		// card panel and the label scroll pane take the available space.
		super(new MigLayout("fill","",""));
		this.sampleTypeSelection = sampleTypeSelection;
		this.isAdmin = isAdmin;
		// Field initializers run before this, so labelList already exists when initComponents
		// attaches its listener; the button fields stay null until initComponents creates them.
		initComponents();
	}

	/**
	 * Label rows can be reordered by dragging, are dropped between rows, and only one row can be
	 * selected at a time.
	 */
	private static JTable createLabelList() {
		final JTable table = new GuardedEditableTable(
				new DefaultReorderableTableModel(new String[]{"Labels"}));
		table.setDragEnabled(true);
		table.setDropMode(DropMode.INSERT_ROWS);
		table.setTransferHandler(new TableRowTransferHandler(table));
		table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		return table;
	}

	private void initComponents() {
		// Make cardPanel
		cardPanel = new JPanel();
		cardPanel.setBackground(getBackground());
		cardLayout = new CardLayout();
		cardPanel.setLayout(cardLayout);

		final JComponent factorControls = createFactorPanel();

		final JComponent labelControls = createLabelPanel();

		// list selection listener
		labelList.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(final ListSelectionEvent listSelectionEvent) {
				checkFactorLabelButtons();
			}
		});

		// A very large preferred viewport size makes the scroll pane ask for as much room as the
		// layout can give, instead of the table's default size.
		labelList.setPreferredScrollableViewportSize(new Dimension(10000, 10000));

		add(cardPanel, "grow");

		// add scroll pane containing the table holding the
		// labels of a given factor
		add(new JScrollPane(labelList), "grow, wrap");

		add(factorControls, "align left");
		add(labelControls, "align left");
	}

	/**
	 * Registers the sample type's panel under its id so showSample can switch to it; the id is the
	 * card name.
	 */
	void addToCards(SampleTypeModel t) {
		cardPanel.add(t.sp, t.id);
		t.factorTable.setDragEnabled(isAdmin);
	}

	void removeFromCards(SampleTypeModel t) {
		cardPanel.remove(t.sp);
	}

	/**
	 * Only ids registered through addToCards have a card; CardLayout does nothing for a name it
	 * has never been given.
	 */
	void showSample(SampleTypeModel t) {
		cardLayout.show(cardPanel, t.id);
	}

	/**
	 * Label buttons need a selected factor whose labels can be modified, plus edit permission. Add
	 * is also blocked while a row reading "New Label" (any case) exists, so only one unnamed label
	 * can be pending. Edit and remove also need a selected label row.
	 */
	void checkFactorLabelButtons() {
		final int labelRow = labelList.getSelectedRow();
		SampleTypeModel t = getSampleType();
		final SampleTypeModel.Factor fac = getSelectedFactorOrNull(t);
		boolean canEdit = hasEditPermissions(t);
		boolean enable = fac != null && fac.canModifyLabels() && canEdit;
		boolean canAddLabel = true;
		// The loop stops at the first placeholder found.
		for (int i = 0; i < labelList.getRowCount() && canAddLabel; ++i) {
			canAddLabel = !"New Label".equalsIgnoreCase(labelList.getValueAt(i, 0).toString());
		}
		addLabel.setEnabled(enable && canAddLabel);
		editLabel.setEnabled(enable && labelRow >= 0);
		removeLabel.setEnabled(enable && labelRow >= 0);
	}

	/**
	 * Binds the label table to the selected factor's label model and sets the factor buttons; with
	 * no factor selected, every button except add-factor is disabled.
	 */
	void checkFactorButtons() {
		SampleTypeModel t = getSampleType();
		SampleTypeModel.Factor fac = getSelectedFactorOrNull(t);
		boolean canEdit = hasEditPermissions(t);
		//If fac is null, no attribute is selected and no labels are available
		//else list the labels assigned to the corresponding factor
		if (fac != null) {
			labelList.setModel(fac.labels);
			// The first label is selected only when rows exist, since setRowSelectionInterval(0,
			// 0) throws on an empty table.
			boolean enableModifyLabels = canEdit&& fac.labels.getRowCount() > 0;
			if (enableModifyLabels) {
				labelList.setRowSelectionInterval(0, 0);
			}
			//Builtin factors cannot be removed or edited
			if (fac.isBuiltin()) {
				removeFactor.setEnabled(false);
				editFactor.setEnabled(false);
			} else {
				removeFactor.setEnabled(canEdit);
				editFactor.setEnabled(canEdit);
			}
			// Builtin status only affects the factor buttons; label buttons are decided separately
			// by the factor's own canModifyLabels.
			checkFactorLabelButtons();
		}
		else {
			// A new empty single-column model, so no previous factor's labels stay visible.
			labelList.setModel(new DefaultTableModel(new String[]{"Labels"},0));
			addLabel.setEnabled(false);
			removeLabel.setEnabled(false);
			removeFactor.setEnabled(false);
			editLabel.setEnabled(false);
			editFactor.setEnabled(false);
		}

		// Determine if 'New Sample Attribute' exists in any row
		boolean found = false;
		// Add-factor stays disabled while an attribute still named "New Sample Attribute" exists;
		// with no sample type selected the loop is skipped and found stays false.
		for (int r = 0; t != null && r < t.factorTable.getRowCount() && !found; ++r) {
			if ("New Sample Attribute".equalsIgnoreCase((t.tableModel.getValueAt(r, 0).toString()))) {
				found = true;
			}
		}

		addFactor.setEnabled(canEdit && !found);

		// Registered on the model just bound, so inserts, removals and renames of labels refresh
		// the label buttons at once.
		labelList.getModel().addTableModelListener(new TableModelListener() {
			@Override
			public void tableChanged(TableModelEvent e) {
				checkFactorLabelButtons();
			}
		});
	}

	/**
	 * Null when no sample type is selected, no factor row is selected, or the selected index is
	 * not below the table's row count.
	 */
	private SampleTypeModel.Factor getSelectedFactorOrNull(SampleTypeModel t) {
		int factorRow = t == null ? -1 : t.factorTable.getSelectedRow();
		if (factorRow >= 0 && t.factorTable.getRowCount() > factorRow) {
			return t.tableModel.getFactor(factorRow);
		}
		return null;
	}

	/**
	 * External sample types are editable only when the current user's isBiodiscovery is true; all
	 * others, including a null type, follow isAdmin.
	 */
	private boolean hasEditPermissions(SampleTypeModel t) {
		boolean isExternal = t == null ? false : t.isExternal();
		return isExternal ? NexusUser.user().isBiodiscovery() :	isAdmin;
	}

	/**
	 * create the panel containing all the control buttons at the bottom of the
	 * layout used for the label list.
	 * 
	 * @return the panel created
	 */
	private JPanel createLabelPanel() {
		// create the bottom panel
		JPanel botPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));

		// create the final buttons
		final JButton plus = new JButton(SampleTypePanel.plusIcon);
		final JButton minus = new JButton(SampleTypePanel.minusIcon);
		// plus button configuration
		plus.setToolTipText("Add a new label");
		plus.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				// Nothing happens unless a factor row is selected; the label goes into that
				// factor's own model, which the label table displays.
				SampleTypeModel t = getSampleType();
				int row = t.factorTable.getSelectedRow();
				if (row >= 0) {
					SampleTypeModel.Factor fac = t.tableModel.getFactor(row);
					int i = labelList.getSelectedRow();
					// With no selection or the first row selected (i <= 0), the label is appended;
					// otherwise it goes right after the selection. Example: row 2 selected inserts
					// at 3; row 0 selected appends at the end.
					if (i <= 0) {
						fac.labels.addRow(new Object[]{"New Label"});
						i = labelList.getRowCount() - 1;
					} else {
						i = i + 1;
						fac.labels.insertRow(i, new Object[]{"New Label"});
					}
					labelList.scrollRectToVisible(labelList.getCellRect(i, 0, true));
					labelList.setRowSelectionInterval(i, i);
					labelList.requestFocus();
					final int editRow = i;
					// Starting the editor in a later event lets the selection and focus changes
					// above take effect first.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							labelList.editCellAt(editRow, 0);
                        }
					});
				}
			}
		});

		// minus button configuration
		minus.setToolTipText("Remove the selected labels");
		minus.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				SampleTypeModel t = getSampleType();
				final String sampleTypeName = t.getLabel();
				final int row = t.factorTable.getSelectedRow();
				if (row >= 0) {
					final SampleTypeModel.Factor fac = t.tableModel.getFactor(row);
					// Label texts are copied from the table now, so compute reads only these
					// arrays; counts[j] belongs to labels[j] and rows[j].
					final int[] rows = labelList.getSelectedRows();
					final String labels[] = new String[rows.length];
					final int counts[] = new int[labels.length];
					for(int i = 0; i < rows.length; ++i) {
						labels[i] = (String)labelList.getValueAt(rows[i],0);
					}
					(new BdSwingxWorker<int[], Void>(SwingUtilities.getWindowAncestor(SampleAttributesPanel.this), false) {

						@Override
						protected int[] compute(ProgressDone progress) {
							for(int j = 0; j < labels.length; ++j) {
								// Counts processed samples of this sample type whose value for
								// this factor equals the label.
								int count =JavaConversions.asJavaSet(NexusUser.user().domainQueryClient().retrieveMatchedSampleNames(JavaConversions.asScalaMap(
										Collections.singletonMap(fac.getName(), (Object)labels[j])),
										JavaConversions.asScalaMap(Collections.singletonMap((Object)DNASampleData.STATUS(),
												(Object)DNASampleData.PROCESSED())),
												JavaConversions.asScalaSet(Collections.emptySet()),
												Option.apply(sampleTypeName))).size();
								counts[j] = count;

							}
							return counts;
						}

						@Override
						protected void finishUp(boolean cancelled) {
							// Counts from compute; a label with a nonzero count is listed in the
							// HTML table and is not removed.
							int[] counts = bdGet();
							String message = "<html><div width='350'>The following labels are referenced by existing samples and cannot be removed:<table><tr><th>Label</th><th>Samples</th></tr> ";
							int failed = 0;
							for(int i = 0; i < labels.length; ++i) {
								if(counts[i] != 0) {
									message +="<tr><td>"+labels[i]+"</td><td>"+counts[i]+"</td></tr>";
									++failed;
								}
							}
							message+="</table>";
							if(failed > 0) {
								// If every selected label is referenced, only an error is shown.
								// Otherwise the user is asked whether to remove the rest; only OK
								// (the same value as YES) goes on, while No, Cancel or closing the
								// dialog stops.
								if(failed >= counts.length) {
									message+="</div></html>";
									JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(SampleAttributesPanel.this), message, "Remove labels", JOptionPane.ERROR_MESSAGE);
									return;
								}
								message+="<p><p>Continue?</div><html>";
								int retval = JOptionPane.showConfirmDialog(SwingUtilities.getWindowAncestor(SampleAttributesPanel.this), message, "Remove labels", JOptionPane.YES_NO_CANCEL_OPTION);
								if(retval != JOptionPane.OK_OPTION) {
									return;
								}
							}
							// When every selected label is free, the old selected row is kept for
							// reselection; after a partial removal r becomes -1 and nothing is
							// reselected.
							int r = labelList.getSelectedRow();
							int[] rs = rows;
							if(failed > 0) { //We have to remove some of them
								int[] newRows = new int[rows.length - failed];
								int j = 0;
								for(int i = 0; i < rows.length; ++i) {
									if(counts[i] == 0) {
										newRows[j++] = rows[i];
									}
								}
								rs = newRows;
								r = -1;
							}
							// Sorting and then deleting from the highest index down keeps the
							// lower indices valid. Example: rows {1, 3}; removing 3 first leaves
							// row 1 in place, but removing 1 first would shift the old row 3 to 2.
							Arrays.sort(rs);
							for (int i = rs.length - 1; i >= 0; --i) {
								fac.labels.removeRow(rs[i]);                            
							}
							// Clamps the old selection to the new last row. Example: row 4 was
							// selected and 3 rows remain, so row 2 is selected; an empty table
							// gives -1 and nothing is selected.
							r = Math.min(r, labelList.getRowCount() - 1);
							if (r >= 0) {
								labelList.setRowSelectionInterval(r, r);

							}        
						}                    
					}).start(false);
				}
			}
		});

		// edit button configuration
		final JButton edit = new JButton(SampleTypePanel.editIcon);
		edit.setToolTipText("Edit the selected label");
		edit.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				// A label referenced by any processed sample of this type cannot be renamed; only
				// when the count is zero does the cell editor open on the captured row.
				SampleTypeModel t = getSampleType();
				final String sampleTypeName = t.getLabel();
				final int i = labelList.getSelectedRow();
				final String label = (String) labelList.getValueAt(i, 0);
				final SampleTypeModel.Factor fac = t.tableModel.getFactor(t.factorTable.getSelectedRow());
				(new BdSwingxWorker<Integer,Void>(SwingUtilities.getWindowAncestor(SampleAttributesPanel.this), false) {

					@Override
					protected Integer compute(ProgressDone progress) {
						Set samples = JavaConversions.asJavaSet(NexusUser.user().domainQueryClient().retrieveMatchedSampleNames(JavaConversions.asScalaMap(Collections.singletonMap(fac.getName(), (Object)label)),
																		   JavaConversions.asScalaMap(Collections.singletonMap((Object)DNASampleData.STATUS(), (Object)DNASampleData.PROCESSED())), JavaConversions.asScalaSet(Collections.emptySet()),Option.apply(sampleTypeName)));
						return samples.size();
					}

					@Override
					protected void finishUp(boolean cancelled) {
						Integer count = bdGet();
						// The Integer from bdGet is unboxed for the comparison with zero.
						if(count != 0) {
							JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(SampleAttributesPanel.this), "\"" + label + "\" is referenced by " + count + " sample(s) and cannot be edited.", "Edit label", JOptionPane.ERROR_MESSAGE);
						} else {
							labelList.requestFocus();
							final int editRow = i;
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									labelList.editCellAt(editRow, 0);
								}
							});
						}
					}                    
				}).start(false);
			}
		});

		// add buttons to panel and return it
		botPanel.add(plus);
		botPanel.add(minus);
		botPanel.add(edit);
		// The buttons are stored in fields only here; check methods enable them later from
		// selection and permission.
		addLabel = plus;
		removeLabel = minus;
		addLabel.setEnabled(false);
		removeLabel.setEnabled(false);
		editLabel = edit;
		editLabel.setEnabled(false);
		return botPanel;
	}

	/**
	 * Create the panel containing all the control buttons at the bottom of the layout.
	 * used for the factor table.
	 * @return a panel containing all the necessary controls.
	 */
	private JPanel createFactorPanel() {
		JPanel botPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
		final JButton plus = new JButton(SampleTypePanel.plusIcon);
		final JButton minus = new JButton(SampleTypePanel.minusIcon);
		plus.setToolTipText("Add a new sample attribute");
		plus.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				SampleTypeModel t = getSampleType();
				// The new factor goes right after the selected row, or is appended when nothing is
				// selected; row ends as its index either way.
				final SampleTypeModel.Factor createdFactor= new SampleTypeModel.Factor();
				int row = t.factorTable.getSelectedRow();
				if (row >= 0) {
					row = row + 1;
					t.tableModel.insertRow(row, createdFactor);
				} else {
					row = t.factorTable.getRowCount();
					t.tableModel.addRow(createdFactor);
				}
				// Connects the new factor's label model to the sample type's label listener, so
				// later label changes reach it.
				createdFactor.labels.addTableModelListener(t.labelChangeListener);
				t.factorTable.scrollRectToVisible(t.factorTable.getCellRect(row, 0, true));
				t.factorTable.setRowSelectionInterval(row, row);
				t.factorTable.requestFocus();
				final int frow = row;
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						// Model column 0 is mapped to its view position, so the editor opens on
						// the right column even if columns were moved.
						t.factorTable.editCellAt(frow, t.factorTable.convertColumnIndexToView(0));
					}
				});
			}
		});

		minus.setToolTipText("Remove the selected sample attributes");
		minus.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				SampleTypeModel t = getSampleType();
				final String sampleTypeName = t.getLabel();
				final int[] rows = t.factorTable.getSelectedRows();
				final SampleTypeModel.Factor[] facs = new SampleTypeModel.Factor[rows.length];
				for(int i = 0; i < rows.length; ++i) {
					facs[i] = t.tableModel.getFactor(rows[i]);
				}
			
				// Names are read now so the worker queries by name only; counts[j] belongs to
				// facNames[j].
				final String[] facNames = new String[facs.length];
				for(int i = 0; i < rows.length; ++i) {
					facNames[i] = facs[i].getName();
				}

				final int[] counts = new int[facNames.length];
				(new BdSwingxWorker<int[], Void>(SwingUtilities.getWindowAncestor(SampleAttributesPanel.this), false) {

					@Override
					protected int[] compute(ProgressDone progress) {
						for(int j = 0; j < facNames.length; ++j) {
							// Counts the samples of this sample type that have the attribute,
							// whatever its value.
							int count =NexusUser.user().domainQueryClient().retrieveSamplesHavingFactors(JavaConversions.asScalaSet(Collections.singleton(facNames[j])), Option.apply(sampleTypeName)).size();
							counts[j] = count;
						}
						return counts;
					}

					@Override
					protected void finishUp(boolean cancelled) {
						// Attributes with a nonzero count are listed and kept; the dialogs follow
						// the same rules as label removal.
						int[] counts = bdGet();
						String message = "<html><div width='350'>The following attributes are referenced by existing samples and cannot be removed: <table><th>Attribute</th><th>Samples</th></tr> ";
						int failed = 0;
						for(int i = 0; i < facNames.length; ++i) {
							if(counts[i] != 0) {
								message +="<tr><td>"+facNames[i]+"</td><td>"+counts[i]+"</td><tr>";
								++failed;
							}
						}
						message+="</table>";
						if(failed > 0) {
							if(failed >= counts.length) {
								message+="</div></html>";
								JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(SampleAttributesPanel.this), message, "Remove attributes", JOptionPane.ERROR_MESSAGE);
								return;
							}
							message+="<p><p>Continue?</div><html>";
							int retval = JOptionPane.showConfirmDialog(SwingUtilities.getWindowAncestor(SampleAttributesPanel.this), message, "Remove attributes", JOptionPane.YES_NO_CANCEL_OPTION);
							if(retval != JOptionPane.OK_OPTION) {
								return;
							}
						}

						//Remove the no-error ones
						SampleTypeModel t = getSampleType();
						int row = t.factorTable.getSelectedRow();
						int[] rows = t.factorTable.getSelectedRows();
						if(failed > 0) { //We have to remove some of them
							int[] newRows = new int[rows.length - failed];
							int j = 0;
							for(int i = 0; i < rows.length; ++i) {
								if(counts[i] == 0) {
									newRows[j++] = rows[i];
								}
							}
							rows = newRows;
							row = -1;
						}
						Arrays.sort(rows);
						// Any open cell edit is cancelled before rows are removed, so the editor
						// does not write its value into a removed or shifted row.
						if (t.factorTable.getCellEditor() != null) {
							t.factorTable.getCellEditor().cancelCellEditing();
						}
						// Removes from the highest index down, so earlier indices stay valid, as
						// in label removal.
						for (int i = rows.length - 1; i >= 0; --i) {
							t.tableModel.removeRow(rows[i]);
						}
						row = Math.min(row, t.factorTable.getRowCount() - 1);
						if (row >= 0) {
							t.factorTable.setRowSelectionInterval(row, row);
						}
					}                    
				}).start(false);
			}
		});

		// edit button configuration
		final JButton edit = new JButton(SampleTypePanel.editIcon);
		edit.setToolTipText("Edit the selected sample attribute");
		edit.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				SampleTypeModel t = getSampleType();
				final String sampleTypeName = t.getLabel();
				// The row and name are captured when the button is pressed; the editor later opens
				// on that same row index.
				final int row = t.factorTable.getSelectedRow();
				final SampleTypeModel.Factor fac = t.tableModel.getFactor(row);
				final String facName = fac.getName();
				(new BdSwingxWorker<Integer,Void>(SwingUtilities.getWindowAncestor(SampleAttributesPanel.this), false){

					@Override
					protected Integer compute(ProgressDone progress) {
						// Any sample of this type having the attribute blocks renaming it.
						scala.collection.Set samples = NexusUser.user().domainQueryClient().retrieveSamplesHavingFactors(JavaConversions.asScalaSet(Collections.singleton(facName)), Option.apply(sampleTypeName));
						return samples.size();
					}

					@Override
					protected void finishUp(boolean cancelled) {
						Integer count = bdGet();
						if(count != 0) {
							JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(SampleAttributesPanel.this), "\"" + facName + "\" is referenced by " + count + " sample(s) and cannot be edited.", "Edit Attribute", JOptionPane.ERROR_MESSAGE);
						} else {
							t.factorTable.requestFocus();
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									t.factorTable.editCellAt(row, t.factorTable.convertColumnIndexToView(0));
								}
							});
						}
					}                    
				}).start(false);
			}
		});

		// add buttons to panel and return it
		botPanel.add(plus);
		botPanel.add(minus);
		botPanel.add(edit);

		// save controls and disable them
		addFactor = plus;
		removeFactor = minus;
		removeFactor.setEnabled(false);
		editFactor = edit;
		editFactor.setEnabled(false);

		return botPanel;
	}

	/**
	 * Null when the combo model has nothing selected; getSelectedFactorOrNull and
	 * hasEditPermissions accept null.
	 */
	private SampleTypeModel getSampleType() {
		return (SampleTypeModel)sampleTypeSelection.getSelectedItem();
	}
}
