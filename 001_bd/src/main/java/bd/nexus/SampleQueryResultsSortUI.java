/*
 * Builds the sort controls shown above sample query results: a combo box of sort fields and an
 * arrow button for the direction. setQueryAction wires both controls so that any change reruns the
 * supplied query action. getSampleSortCriteria then reads the current field and arrow state and
 * turns them into the query client's sort criteria. The arrow pointing NORTH means ascending and
 * SOUTH means descending.
 */
package bd.nexus;

import bd.dbentities.query.QueryClient;
import bd.domainentities.core.DNASampleData;
import bd.uiutil.DefaultFont;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicArrowButton;

import scala.Enumeration;

class SampleQueryResultsSortUI {
	/** Order items available for sorting the results. */
	private enum SampleResultOrders {
		SAMPLE_NAME("Sample Name", "", SwingConstants.NORTH),
		PROCESSING_DATE("Processing Date", DNASampleData.PROC_END_TIMESTAMP(), SwingConstants.SOUTH),
		CN_QUALITY("CN Quality", DNASampleData.QUALITY(), SwingConstants.NORTH),
		PCT_AOH("% AOH", DNASampleData.PERCENT_AOH(), SwingConstants.NORTH),
		UPLOAD_DATE("Upload Date", DNASampleData.CREATION_END_TIMESTAMP(), SwingConstants.SOUTH);

		final String description;
		final String attributeName;
		final int defaultDirection;
		SampleResultOrders(String description, String attributeName, int defaultDirection) {
			this.description = description;
			this.attributeName = attributeName;
			this.defaultDirection = defaultDirection;
		}
		
		@Override
		public String toString() {
			return description;
		}
	}

	private JComboBox<SampleResultOrders> orderItemsCombo;
	private BasicArrowButton orderDirectionArrow;

	public SampleQueryResultsSortUI() {
		initComponents();
	}

	private void initComponents() {
		// The combo lists the items in this order, not in enum order, so Upload Date comes second.
		// Sample Name is first and selected at start, which matches the arrow's initial NORTH.
		orderItemsCombo = new JComboBox<>(new SampleResultOrders[]{SampleResultOrders.SAMPLE_NAME, SampleResultOrders.UPLOAD_DATE, SampleResultOrders.PROCESSING_DATE,  SampleResultOrders.CN_QUALITY, SampleResultOrders.PCT_AOH});
		orderItemsCombo.setOpaque(false);
		orderItemsCombo.setBorder(new EmptyBorder(0, 0, 0, 0));
		orderItemsCombo.setFont(new DefaultFont(Font.PLAIN, 11));
		orderItemsCombo.setRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				// Passes false for selection and focus, so no list entry is ever drawn
				// highlighted.
				return super.getListCellRendererComponent(list, value, index, false, false);
			}
		});
		orderDirectionArrow = new BasicArrowButton(SwingConstants.NORTH) {
			@Override
			public Dimension getMinimumSize() {
				return new Dimension(28, 28);
			}
		};
		orderDirectionArrow.setOpaque(false);
		orderDirectionArrow.setBorder(new EmptyBorder(0, 0, 0, 0));
		orderDirectionArrow.setForeground(Color.LIGHT_GRAY);
		orderDirectionArrow.setBackground(Color.WHITE);
	}

	/**
	 * Each call adds a new pair of listeners, so calling it twice would run the query twice per
	 * change. A new field selection resets the arrow to that field's default direction before the
	 * query runs. A click on the arrow flips it between NORTH and SOUTH.
	 */
	void setQueryAction(Action queryAction) {
		orderItemsCombo.addActionListener(e -> {
			orderDirectionArrow.setDirection(getSelectedOrder().defaultDirection);
			orderDirectionArrow.repaint();
			queryAction.actionPerformed(null);
		});
		orderDirectionArrow.addActionListener(e -> {
			if (orderDirectionArrow.getDirection() == SwingConstants.NORTH) {
				orderDirectionArrow.setDirection(SwingConstants.SOUTH);
			} else {
				orderDirectionArrow.setDirection(SwingConstants.NORTH);
			}
			queryAction.actionPerformed(null);
		});
	}

	private SampleResultOrders getSelectedOrder() {
		return ((SampleResultOrders) orderItemsCombo.getSelectedItem());
	}

	/**
	 * Example: with Processing Date selected and the arrow at SOUTH, the result is
	 * SortByAttributeValue(DESCENDING, DNASampleData.PROC_END_TIMESTAMP()). With Sample Name
	 * selected, the empty key gives SortBySampleName instead.
	 */
	QueryClient.SampleSortCriteria getSampleSortCriteria() {
		final String key = getSelectedOrder().attributeName;
		final boolean descending = (orderDirectionArrow.getDirection() == SwingConstants.SOUTH);
		final Enumeration.Value sortOrder = (descending) ? QueryClient.SortOrder$.MODULE$.DESCENDING() : QueryClient.SortOrder$.MODULE$.ASCENDING();
		return (key.isEmpty()) ? new QueryClient.SortBySampleName(sortOrder) : new QueryClient.SortByAttributeValue(sortOrder, key);
	}

	Component getSelectionCombo() {
		return orderItemsCombo;
	}

	Component getOrderDirectionArrow() {
		return orderDirectionArrow;
	}
}
