package bd.nexus.view.preferences.filterui;

import bd.nexus.NamedProperty;
import bd.nexus.view.cn.drilldown.SeqVarPopupCellRenderer;
import bd.nexus.view.cn.drilldown.seqvar.predconseq.SeqVarInterestLevels;
import bd.nexus.view.preferences.EventFilterPreferenceValue;
import bd.nexus.view.preferences.PropertyListPreferenceValue;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * A SeqVar list of interest level checkbox selection list.  Checked items
 * will be filtered from all SeqVar results.
 */
public class SeqVarTranscriptFilterSelectionList extends JTable {

	private static final int RESIZE_CURSOR_ID = Cursor.N_RESIZE_CURSOR;
	private static final int NORMAL_CURSOR_ID = Cursor.DEFAULT_CURSOR;
	private static final Color LINE_COLOR = Color.DARK_GRAY;
	/**
	 * Half-range for hit-testing the line in pixels as well as the stroke width when painting.
	 */
	private static int LINE_THICKNESS = 5;
	private TranscriptFilterSettingModel model;
	private PropertyListPreferenceValue<Boolean> interestListPref;
	private EventFilterPreferenceValue<String> lineVal;
	/**
	 * Set only while the line is dragged; commitListDragged clears it, so a drag commits exactly
	 * once on release, exit or the next plain move.
	 */
	private boolean wasDragging = false;

	/**
	 * C'tor.  This stores preferences for this UI to keep track of.
	 *
	 * @param	selectionPref Pref object for the selection choices to make.
	 * @param	lineVal Seq user object to store the line value in, per pref
	 * 				settings.
	 * @param	editable False means the box is disabled for editing.
	 */
	public SeqVarTranscriptFilterSelectionList(
	    PropertyListPreferenceValue<Boolean> selectionPref,
	    EventFilterPreferenceValue<String> lineVal, boolean editable) {
		interestListPref = selectionPref;
		this.lineVal = lineVal;
		// The line starts at the row named by the saved line value, or the last row if that name
		// is null or absent.
		model = new TranscriptFilterSettingModel(interestListPref, lineVal.getValue(), editable);
		setModel(model);
		setDefaultRenderer(String.class, new SeqVarTranscriptFilterSelectionList.ConsequenceRenderer());
		MouseAdapter mouse = new MouseAdapter() {

			/*
			 * (non-Javadoc)
			 * @see java.awt.event.MouseAdapter#mouseReleased(java.awt.event.MouseEvent)
			 */
			@Override
			public void mouseReleased(MouseEvent e) {
				super.mouseReleased(e);
				commitListDragged();
			}

			/*
			 * (non-Javadoc)
			 * @see java.awt.event.MouseAdapter#mouseExited(java.awt.event.MouseEvent)
			 */
			@Override
			public void mouseExited(MouseEvent e) {
				super.mouseExited(e);
				commitListDragged();
			}

			/*
			 * (non-Javadoc)
			 * @see java.awt.event.MouseAdapter#mouseDragged(java.awt.event.MouseEvent)
			 */
			@Override
			public void mouseDragged(MouseEvent e) {
				super.mouseDragged(e);
				if (getCursor().getType() == RESIZE_CURSOR_ID) {
					wasDragging = true;
					dragLine(e);
				}
			}

			/*
			 * (non-Javadoc)
			 * @see java.awt.event.MouseAdapter#mouseMoved(java.awt.event.MouseEvent)
			 */
			@Override
			public void mouseMoved(MouseEvent e) {
				super.mouseMoved(e);
				cursorChange(e);
				// A move after a drag commits the list too, covering the case where release was
				// missed.
				commitListDragged();
			}

		};

		// only allow interactions if the box is editable
		if (editable) {
			// Listeners are attached only when editable, so read-only lists never change cursor,
			// drag the line or commit.
			addMouseMotionListener(mouse);
			addMouseListener(mouse);
		}

		stylize();
	}

	/**
	 * Implement this in a subclass to obtain notification of a list change.
	 * The change will be given now in the subsequent list.
	 *
	 * @param	afterChange A list in its changed state.
	 */
	void listChanged(List<NamedProperty<Boolean>> afterChange) {

	}

	/**
	 * Called to commit a list to into the superior model.  Calls subclass
	 * changed method, if any.
	 */
	private void commitListDragged() {
		if (wasDragging) {
			commitList();
			wasDragging = false;
		}
	}

	/**
	 * Commit the list to the model.
	 */
	private void commitList() {
		// Row i of the model is assumed to map to element i of the preference list; the model was
		// built from this list in order, so sizes must still match.
		List<NamedProperty<Boolean>> prop = interestListPref.getValue();
		for (int i = 0; i < model.getRowCount(); ++i) {
			prop.get(i).set(model.getChecked(i));
		}
		listChanged(prop);
	}

	/**
	 * Make sure the table is as pretty as possible, with a nice, simple look
	 * and no selection highlights.
	 */
	private void stylize() {
		setDefaultRenderer(String.class, new SeqVarTranscriptFilterSelectionList.ConsequenceRenderer());

		// no highlighting
		setRowSelectionAllowed(false);
		setColumnSelectionAllowed(false);

		// keep it simple
		getTableHeader().setReorderingAllowed(false);
		getTableHeader().setResizingAllowed(false);

		// center the checkbox in its cell
		JCheckBox tempBox = new JCheckBox();
		tempBox.addActionListener(new ActionListener() {

			/*
			 * (non-Javadoc)
			 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
			 */
			@Override
			public void actionPerformed(ActionEvent e) {
				commitList();
			}

		});
		tempBox.setHorizontalAlignment(JCheckBox.CENTER);
		final TableColumnModel columnModel = getColumnModel();
		TableColumn col = columnModel.getColumn(TranscriptFilterSettingModel.FILTER_COL);

		// remove checkbox
		col.setCellEditor(new DefaultCellEditor(tempBox));
		col.setMaxWidth(64);

		// consequence width
		final TableColumnModel consequenceColumnModel = getColumnModel();
		col = consequenceColumnModel.getColumn(TranscriptFilterSettingModel.CONSEQUENCE_COL);
		col.setMaxWidth(400);
		col.setMinWidth(400);
		col.setResizable(false);
	}

	/**
	 * Given the Y value of the mouse, find out which row of the table it is at or
	 * nearest to.  This is used for the movable line function.
	 *
	 * @param	y Mouse's y value.
	 *
	 * @return	A row ID.
	 */
	private int getIndexForLine(int y) {
		// Rounds to the nearest row boundary, minus one. With row height 16, y=40 gives
		// (40+8)/16-1 = 2, meaning the line sits below row 2; y near 0 gives -1, the line above
		// all rows.
		return (y + getRowHeight() / 2) / getRowHeight() - 1;
	}

	/**
	 * Move the line to the given mouse event's point.
	 *
	 * @param	e Mouse event of the last position the line was dragged to.
	 */
	private void dragLine(MouseEvent e) {
		final Point mouseP = e.getPoint();
		int selectIndex = getIndexForLine(mouseP.y);
		// -1 (above every row) is allowed; indexes past the last row are ignored.
		if (selectIndex != model.getLineItemIndex()
		        && selectIndex >= -1 && selectIndex < getRowCount()) {
			model.setLineItemIndex(selectIndex);
			// At index -1 the stored line value is the empty string.
			lineVal.setValue(model.getConsequence(selectIndex));
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					repaint();
				}
			});
		}
	}

	/**
	 * Change the cursor type based upon the given mouse event which may have
	 * been given while hovering over the line.
	 *
	 * @param	e Mouse event given while this component was receiving
	 * 				motion info.
	 */
	private void cursorChange(MouseEvent e) {
		final Point mouseP = e.getPoint();
		int lineY = getLineY();
		// The cursor changes to resize within LINE_THICKNESS pixels of the line, which enables
		// dragging in mouseDragged.
		if (Math.abs(mouseP.y - lineY) < LINE_THICKNESS)
			setCursor(new Cursor(RESIZE_CURSOR_ID));
		else
			setCursor(new Cursor(NORMAL_CURSOR_ID));
	}

	/**
	 * Get the y value for the line in the current jtable state.
	 *
	 * @return	Y value.
	 */
	private int getLineY() {
		// The line is drawn at the bottom edge of row lineItemIndex, so index -1 gives y=0.
		return getRowHeight() * (model.getLineItemIndex() + 1);
	}

	/**
	 * Paint the line after checkbox components are painted.
	 *
	 * @param	g Current graphics reference.
	 */
	@Override
	public void paint(Graphics g) {
		// The line is drawn after the table so it stays on top of the cells.
		super.paint(g);
		Graphics2D g2 = (Graphics2D) g;
		int y = getLineY();
		g2.setColor(LINE_COLOR);
		g2.setStroke(new BasicStroke(LINE_THICKNESS));
		g2.drawLine(0, y, getSize().width, y);
	}

	/**
	 * A class to provide the model for the checkbox list which keeps track of
	 * whether filtering for a given interest level should be on or off.
	 */
	private static class TranscriptFilterSettingModel extends DefaultTableModel {

		static int FILTER_COL = 1;
		static int CONSEQUENCE_COL = 0;

		static String[] COL_NAMES = {
			"Interest Level",
			"Remove"
		};

		static Class<?>[] COL_CLASSES = {
			String.class,
			Boolean.class
		};

		private int lineItemIndex;
		private boolean editable;

		/**
		 * C'tor.
		 *
		 * @param	interestListPref Preference with pre-populated list.
		 * @param	lineID Line item ID.  This is set to the largest item by
		 * 				default if this is null or can't be found.
		 * @param	editable False means the box is disabled for editing.
		 */
		public TranscriptFilterSettingModel(PropertyListPreferenceValue<Boolean> interestListPref, String lineID,
		                                    boolean editable) {
			setDataVector(getInitialModelData(interestListPref.getValue()), COL_NAMES);
			lineItemIndex = findIndex(lineID);
			this.editable = editable;
		}

		/**
		 * Get the class for rendering and editing the nth column.
		 *
		 * @return	class of data.
		 */
		@Override // DefaultTableModel
		public Class<?> getColumnClass(int columnIndex) {
			return COL_CLASSES[columnIndex];
		}

		/**
		 * The filter checkbox is editable, if the model is editable.
		 *
		 * @return	whether the cell can be edited.
		 */
		@Override // DefaultTableModel
		public boolean isCellEditable(int row, int column) {
			return column == FILTER_COL
			       &&
			       editable;
		}

		/**
		 * Create a function matrix for the transcript column with settings for
		 * the the remove checkbox column.
		 *
		 * @param	interestListPref From preferences
		 *
		 * @return	Data for this type of column/function
		 */
		private Object[][] getInitialModelData(List<NamedProperty<Boolean>> interestListPref) {
			Object[][] result = new Object[interestListPref.size()][2];

			for (int i = 0; i < interestListPref.size(); ++i) {
				NamedProperty<Boolean> prop = interestListPref.get(i);
				result[i][CONSEQUENCE_COL] = prop.getName();
				result[i][FILTER_COL] = prop.get();
			}

			return result;
		}

		/**
		 * Get the index of the named consequence in our model.
		 *
		 * @param	consequence Name for the consequence/interest level.  This
		 * 				is a null-able value.
		 *
		 * @return	Index in the model of that consequence.
		 */
		private int findIndex(String consequence) {
			if (consequence != null) {
				for (int i = 0; i < getRowCount(); ++i) {
					String v = (String) getValueAt(i, CONSEQUENCE_COL);
					if (consequence.equals(v))
						return i;
				}
				// The empty name stands for a line above all rows.
				if (consequence.isEmpty())
					return -1;
			}
			// An unknown or null name puts the line after the last row; an empty model gives -1.
			return getRowCount() - 1;
		}

		/**
		 * Change the line position in the multiselect table for purposes of
		 * adjusting the checkboxes next to it.
		 *
		 * @param	newLine New row index of the line.
		 */
		void setLineItemIndex(int newLine) {
			// Checkboxes must be adjusted before lineItemIndex changes, since adjustCheckboxes
			// reads the old index.
			adjustCheckboxes(newLine - lineItemIndex);
			lineItemIndex = newLine;
		}

		/**
		 * Get the index of the row at which the line for transcript filtering is
		 * positioned.  Whatever is below this row gets filtered out.
		 *
		 * @return	Row index.
		 */
		int getLineItemIndex() {
			return lineItemIndex;
		}

		/**
		 * After moving the line, we must adjust the checkboxes between the
		 * old and new positions.
		 *
		 * @param	delta In indexing positions between old and new location.
		 */
		private void adjustCheckboxes(int delta) {
			if (delta > 0) { // moving the line down
				// Moving down unchecks rows that pass from below the line to above it. Old 1,
				// delta 2 unchecks rows 2 and 3.
				for (int i = lineItemIndex + 1; i <= lineItemIndex + delta; ++i) {
					if (i < getRowCount())
						setValueAt(false, i, FILTER_COL);
				}
			} else { // moving the line up
				// Moving up checks rows that now fall below the line. Old 3, delta -2 checks rows
				// 3 and 2.
				for (int i = lineItemIndex; i > lineItemIndex + delta; --i) {
					if (i >= 0)
						setValueAt(true, i, FILTER_COL);
				}
			}
		}

		/**
		 * Get the consequence name for the row at the given position.
		 *
		 * @param	index Row position in the current model state.
		 *
		 * @return	Consequence name at that position.
		 */
		String getConsequence(int index) {
			// The empty string stands for a line above all rows; past-the-end indexes clamp to the
			// last row.
			if (index < 0)
				return "";
			else if (index < getRowCount())
				return (String) getValueAt(index, CONSEQUENCE_COL);
			else
				return (String) getValueAt(getRowCount() - 1, CONSEQUENCE_COL);
		}

		/**
		 * Get the filter check box value at the current position.
		 *
		 * @param	index Row position of the checkbox desired.
		 *
		 * @return	Is that item checked?
		 */
		Boolean getChecked(int index) {
			// Out-of-range rows read as unchecked rather than throwing.
			if (index >= 0 && index < getRowCount())
				return (Boolean) getValueAt(index, FILTER_COL);
			else
				return false;
		}

	}

	/**
	 * Render the consequence names in the proper color, as well as keeping up
	 * the name_id syntax and using the tool tip to indicate the full name.
	 */
	private static class ConsequenceRenderer implements TableCellRenderer {
		private DefaultTableCellRenderer defaultRenderer;

		/**
		 * C'tor.
		 */
		ConsequenceRenderer() {
			defaultRenderer = new DefaultTableCellRenderer();
		}

		/* (non-Javadoc)
		 * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
		 */
		@Override // TableCellRenderer
		public Component getTableCellRendererComponent(JTable table,
		        Object oValue, boolean isSelected, boolean hasFocus, int row, int column) {
			final String value = (String) oValue;
			String displayName = SeqVarInterestLevels
			                           .predictionOrConsequenceName(value, true);
			String srcName =
			    SeqVarInterestLevels.predictionOrConsequenceSource(value, true);
			String labelText = displayName + (srcName.isEmpty() ? "" : " (" + srcName + ")");
			final JLabel result = (JLabel)
			                            defaultRenderer.getTableCellRendererComponent(table, labelText, isSelected,
			                                                                          hasFocus, row, column);

			final SeqVarInterestLevels.InterestLevel interest = SeqVarInterestLevels
			                                     .calcInterestLevelOfConsequence(value);
			final Color textColor = SeqVarPopupCellRenderer.colorOf(interest);
			result.setForeground(textColor);
			// The tooltip shows the raw value, while the cell shows the display name plus its
			// source in parentheses when the source is non-empty.
			result.setToolTipText(value);

			return result;
		}
	}
}
