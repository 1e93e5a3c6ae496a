/*
 * Builds the parameter form for one step. After the common name/value rows from the inherited
 * constructor, it adds a "Type:" row when the adapter offers operation types, then shows the
 * selected type's description and parameter rows below it. When there are several types, a combo
 * box lets the user switch between them. Each switch tells the adapter the new type and rebuilds
 * every component after the type row. The constructor records, once, the panel index of the last
 * type-row component, and switchToOperation uses it to know what to remove.
 */
package bd.nexus.admin.paramui;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

import legacy.bd.nexcommon.settings.OperationType;
import legacy.bd.nexcommon.settings.StepAdapter;
import legacy.bd.ui.table.ParamValuesTableModel;

public class StepParamUI extends NameValueParamUI {
	protected StepAdapter adapter;
	/**
	 * Panel index of the Type row's last component; everything after it belongs to the shown
	 * operation and is replaced on every switch.
	 */
	private int lastTypeRowComponentIndex;

	public StepParamUI(StepAdapter adapter, Font formFont) {
		super(adapter.displayName(), adapter.getCommonParamValues(), formFont);
		this.adapter = adapter;
		OperationType ops[] = adapter.getAllOperationTypes();
		if (ops.length > 0) {
			JLabel typeLabel = new JLabel("Type:");
			typeLabel.setFont(font);
			contentPanel.add(typeLabel, "align right");
			OperationType selectedOp = adapter.getSelectedOperationType();
			// With a single type a fixed label replaces the combo box, so the type can't change,
			// but its parameter rows are still added by the call to switchToOperation below.
			if (ops.length == 1) {
				contentPanel.add(new JLabel(ops[0].getDisplayName()), "align left, wrap");
			} else {
				final JComboBox<OperationType> opBox = new JComboBox<>();
				opBox.setRenderer(new DefaultListCellRenderer() {
					@Override
					public Component getListCellRendererComponent(JList<?> list, Object value, int index,
							boolean isSelected, boolean cellHasFocus) {
						JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected,
								cellHasFocus);
						// Only the selected entry paints its own background.
						label.setOpaque(isSelected);
						if (value instanceof OperationType) {
							// Entries show the type's display name instead of the object's
							// toString text.
							label.setText(((OperationType) value).getDisplayName());
						}
						return label;
					}
				});
				opBox.setFont(font);
				for (OperationType opType : ops) {
					opBox.addItem(opType);
				}
				contentPanel.add(opBox, "align left, wrap");
				opBox.setEnabled(editable);
				// The selection is set before the listener is attached, so this initial choice
				// triggers no switch; the constructor performs the first switch itself further
				// down.
				opBox.setSelectedItem(selectedOp);
				opBox.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent ie) {
						switchToOperation(((OperationType) opBox.getSelectedItem()).getName());
					}
				});
			}
			// Counts the Type row itself.
			rowsUsed++;

			lastTypeRowComponentIndex = contentPanel.getComponentCount() - 1;

			// Allocate enough rows so that switching never affects dialog size
			rowsUsed += getMaxStepParamCount(adapter);
			switchToOperation(selectedOp.getName());
		}
	}

	/**
	 * Sets the operation by name, then reads the selection back from the adapter, so the rows
	 * follow what the adapter actually chose. It removes every component after the type-row
	 * marker, adds a Description row only for a non-empty description, then adds rows from that
	 * type's parameter table model. Revalidate and repaint are needed because a live panel changed
	 * its children.
	 */
	private void switchToOperation(String opName) {
		adapter.setOperationType(opName);
		OperationType ot = adapter.getSelectedOperationType();
		ParamValuesTableModel tm = ot.getParamTableModel();

		removeComponentsAfterIndex(contentPanel, lastTypeRowComponentIndex);

		String typeDesc = ot.getDesc();
		if (!typeDesc.isEmpty()) {
			JLabel descLabel = new JLabel("Description:");
			descLabel.setFont(font);
			contentPanel.add(descLabel, "align right");
			JLabel descText = new JLabel(typeDesc);
			descText.setFont(font);
			contentPanel.add(descText, "align left, wrap");
		}

		addTableRowsForParamValues(tm, contentPanel);
		contentPanel.revalidate();
		contentPanel.repaint();
	}

	private void removeComponentsAfterIndex(JPanel panel, int lastComponentIndex) {
		// Removes from the end backwards so lower indices stay valid. With marker 3 and 7
		// components, indices 6, 5 and 4 go.
		for (int cind = panel.getComponentCount() - 1; cind > lastComponentIndex; cind--) {
			panel.remove(cind);
		}
	}

	/**
	 * Largest parameter-row count over all operation types; for types with 2, 5 and 3 rows it
	 * returns 5, and 0 if every table is empty.
	 */
	private int getMaxStepParamCount(StepAdapter step) {
		int max = 0;
		for (OperationType op : step.getAllOperationTypes()) {
			int current = op.getParamTableModel().getRowCount();
			if (current > max) {
				max = current;
			}
		}
		return max;
	}
}
