/*
 * Lays out one name/value row per field in a grid. createView walks standardFields in order and
 * skips any field not in includedFields. For each remaining field it asks the subclass for a
 * display name and a value node, then sets a minimum width on the first column. Because createView
 * calls abstract methods, a subclass must call it only after its own fields are assigned.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

import bd.nexus.view.cn.drilldown.EventDetails;
import bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier;

import java.text.DecimalFormat;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;

abstract class AbstractDetailsPane<T extends EventDetails> extends GridPane {
	/**
	 * The pattern gives at most one decimal place, for example 12.34 becomes "12.3" and 5.0
	 * becomes "5".
	 */
	static DecimalFormat PERCENT_FORMAT = new DecimalFormat("#.#");

	List<ColumnIdentifier> includedFields;
	T details;

	AbstractDetailsPane(List<ColumnIdentifier> includedFields,
						  T details) {
        this.includedFields = includedFields;
		this.details = details;
    }

    abstract ColumnIdentifier[] standardFields();
	abstract Node getElementFor(ColumnIdentifier colId);
	abstract String getNameFor(ColumnIdentifier colId);
	abstract String getStyleClassName();
	abstract double getFirstColumnWidth();

	void createView() {
		getStyleClass().add(getStyleClassName());
		int rowIndex = 0;
		for (ColumnIdentifier field : standardFields()) {
			if (includedFields.contains(field)) {
				Label name =
					new Label(
						getNameFor(field) +
						":");
				name.setPadding(new Insets(1.0d, 0, 0.0, 0));
				Node value = getElementFor(field);
				// A null value means the field gets no row, and its name label is dropped.
				if (value != null) {
					addRow(rowIndex, name, value);
					// Top-aligned so the name stays level with the first line of a taller value
					// node.
					setValignment(name, VPos.TOP);
				}
				rowIndex++; // increment regardless of whether value is null
			}
		}
		addColumnConstraints();
	}

	/**
	 * Only the first column is constrained; the value column sizes to its content.
	 */
	private void addColumnConstraints() {
		ColumnConstraints col1 = new ColumnConstraints();
		col1.setMinWidth(getFirstColumnWidth());
		getColumnConstraints().addAll(col1);
	}
}
