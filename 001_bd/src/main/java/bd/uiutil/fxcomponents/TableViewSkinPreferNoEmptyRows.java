/*
 * Keeps the inherited preferred height, which fits every row, but lets layout shrink the table to
 * 70 px or stretch it without limit.
 */
package bd.uiutil.fxcomponents;

import javafx.scene.control.TableView;

public class TableViewSkinPreferNoEmptyRows<T> extends TableViewSkinSizedToRows<T> {

	public TableViewSkinPreferNoEmptyRows(final TableView<T> tableView) {
		super(tableView);
	}

	@Override
	protected double computeMinHeight(
			final double width,
			final double topInset,
			final double rightInset,
			final double bottomInset,
			final double leftInset) {
		return 70;
	}

	@Override
	protected double computeMaxHeight(
			final double width,
			final double topInset,
			final double rightInset,
			final double bottomInset,
			final double leftInset) {
		return Double.POSITIVE_INFINITY;
	}

}
