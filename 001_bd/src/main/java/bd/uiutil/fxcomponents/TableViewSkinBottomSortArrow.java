/*
 * A table skin that moves each column's sort arrow to the bottom centre of its header. The skin
 * installs a custom header row, and that row creates a custom root nested header. The nested
 * header builds custom headers for its child columns, recursing for grouped columns. Each leaf
 * header lays out as normal first, then uses reflection to reach the private arrow and label nodes
 * and move them.
 */
package bd.uiutil.fxcomponents;

import javafx.scene.control.skin.NestedTableColumnHeader;
import javafx.scene.control.skin.TableColumnHeader;
import javafx.scene.control.skin.TableHeaderRow;
import javafx.scene.control.skin.TableViewSkin;
import javafx.scene.control.skin.TableViewSkinBase;

import java.lang.reflect.Field;

import javafx.geometry.HPos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.TableColumnBase;
import javafx.scene.control.TableView;

public class TableViewSkinBottomSortArrow<T> extends TableViewSkin<T> {

	public TableViewSkinBottomSortArrow(final TableView<T> table) {
		super(table);
	}

	@Override
	protected TableHeaderRow createTableHeaderRow() {
		return new TableHeaderRowBottomSortArrow(this);
	}

	public static class NestedTableColumnHeaderBottomSortArrow extends NestedTableColumnHeader {

		NestedTableColumnHeaderBottomSortArrow(final TableColumnBase tc) {
			super(tc);
		}

		@Override
		protected TableColumnHeader createTableColumnHeader(final TableColumnBase col) {
			TableColumnHeader header;
			// A column with sub-columns, other than this header's own column, gets another nested
			// header, so its children are also built here. The root passes null and every other
			// column gets a leaf header.
			if (col != null && !col.getColumns().isEmpty() && col != this.getTableColumn()) {
				header = new NestedTableColumnHeaderBottomSortArrow(col);
			} else {
				header = new ColumnHeaderBottomSortArrow(col);
			}
			return header;
		}

	}

	public static class TableHeaderRowBottomSortArrow extends TableHeaderRow {

		TableHeaderRowBottomSortArrow(final TableViewSkinBase skin) {
			super(skin);
		}

		@Override
		protected NestedTableColumnHeader createRootHeader() {
			// The root header has no column of its own, so it is created with null.
			return new NestedTableColumnHeaderBottomSortArrow(null);
		}

	}

	public static class ColumnHeaderBottomSortArrow extends TableColumnHeader {

		ColumnHeaderBottomSortArrow(final TableColumnBase column) {
			super(column);
		}

		@Override
		protected void layoutChildren() {
			super.layoutChildren();
			// This is null if the field can't be read, and the default layout is then kept.
			final Node sortArrow = getField("sortArrow");
			if (sortArrow == null) {
				return;
			}
			final double headerWidth = getWidth() - (snappedLeftInset() + snappedRightInset());
			final double headerHeight = getHeight() - (snappedTopInset() + snappedBottomInset());
			// The arrow area starts 2 px right of the left inset. For a 100 px wide header with
			// zero insets, the arrow is centred at x = 52, not 50, and sits on the bottom edge.
			positionInArea(sortArrow, snappedLeftInset() + 2, snappedTopInset(), headerWidth, headerHeight, 0, HPos.CENTER,
						VPos.BOTTOM);
			// The label fills the whole content area, so the label's own alignment places its text
			// and no space is kept beside it for the arrow.
			getField("label").resizeRelocate(snappedLeftInset(), snappedTopInset(), headerWidth, headerHeight);
		}

		/**
		 * This reads a private field declared on TableColumnHeader. Any failure, such as a missing
		 * field or denied access, gives null.
		 */
		private Node getField(final String fieldName) {
			try {
				final Field field = TableColumnHeader.class.getDeclaredField(fieldName);
				field.setAccessible(true);
				return (Node) field.get(this);
			} catch (final Exception ex) {
				return null;
			}
		}

	}
}
