/*
 * A table skin whose height is fixed to fit exactly its current items. The preferred height adds
 * the cell heights from the custom flow, the vertical insets, a fixed 9 and the header row's
 * preferred height. The minimum and maximum both return that same value. The cast in
 * getFlowPrefHeight only works because createVirtualFlow installs MyFlow.
 */
package bd.uiutil.fxcomponents;

import javafx.scene.control.skin.TableViewSkin;
import javafx.scene.control.skin.VirtualFlow;

import javafx.scene.control.TableView;

public class TableViewSkinSizedToRows<T> extends TableViewSkin<T> {

	public TableViewSkinSizedToRows(final TableView<T> tableView) {
		super(tableView);
	}

	//rows is assumed to be 0 or more
	private double getFlowPrefHeight(
			final int rows) {
		final double height = ((MyFlow) getVirtualFlow()).getPrefLength(rows);
		// With three 24 px rows and zero insets, this gives 72 + 0 + 9 = 81.
		return height + snappedTopInset() + snappedBottomInset() + 9;
	}

	@Override
	protected double computePrefHeight(
			final double width,
			final double topInset,
			final double rightInset,
			final double bottomInset,
			final double leftInset) {
		// The header row's height is added on top of the rows, so the whole table fits without
		// scrolling.
		return getFlowPrefHeight(getItemCount()) + getTableHeaderRow().prefHeight(width);
	}

	@Override
	protected double computeMinHeight(
			final double width,
			final double topInset,
			final double rightInset,
			final double bottomInset,
			final double leftInset) {
		return computePrefHeight(width, topInset, rightInset, bottomInset, leftInset);
	}

	@Override
	protected double computeMaxHeight(
			final double width,
			final double topInset,
			final double rightInset,
			final double bottomInset,
			final double leftInset) {
		return computePrefHeight(width, topInset, rightInset, bottomInset, leftInset);
	}

	@Override
	protected VirtualFlow createVirtualFlow() {
		return new MyFlow();
	}

	private static class MyFlow extends VirtualFlow {

		//Sums the lengths of the first rows cells; an empty table gets a fixed length
		private double getPrefLength(
				final int rows) {
			if (rows != 0) {
				double sum = 0;
				for (int i = 0; i < rows; i++) {
					// This uses each cell's layout-bounds height, so rows of different heights are
					// summed one by one.
					sum += getCell(i).getLayoutBounds().getHeight();
				}
				return sum;
			} else {
				// With no items the flow still keeps 20 px below the header.
				return 20;
			}
		}

	}

}
