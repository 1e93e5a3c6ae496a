/*
 * Table model behind the label editor, holding rows of a label string and a LinkedRelationship.
 * setLinkMeanings replaces all rows from a map, and getLinkMeanings checks the rows and then
 * rebuilds a map from them.
 */
package bd.nexus.admin.linkedsamples;

import bd.nexus.view.cn.drilldown.LinkedRelationship;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

import legacy.bd.util.CompletionException;

public class LinkMeaningsTableModel extends DefaultTableModel {

	private static final String LABEL_COL_NAME = "Linked Sample Relationship label";
	private static final String MEANING_COL_NAME = "Relationship Meaning";

	private static String[] colNames = new String[] { LABEL_COL_NAME,
			MEANING_COL_NAME };

	static final int LINK_DESCRIPTION_INDEX = 0;
	static final int RELATIONSHIP_INDEX = 1;

	LinkMeaningsTableModel(Map<String, LinkedRelationship> linkMeanings) {
		// The rows created here are replaced at once by setLinkMeanings.
		super(LinkMeaningsTableModel.colNames, linkMeanings.size());
		this.setLinkMeanings(linkMeanings);
	}

	public Map<String, LinkedRelationship> getLinkMeanings() {
		Map<String, LinkedRelationship> meaningMap = new HashMap<String, LinkedRelationship>();

		List<String> labels = new ArrayList<String>();
		int rowIndex = 0;
		for (Object dataRow : getDataVector()) {
			// Incremented before use, so error messages count rows from 1.
			rowIndex++;
			Vector row = (Vector) dataRow;

			String labelVal = (String) row.get(0);
			if (labelVal == null) {
				throw new CompletionException(LABEL_COL_NAME + " on row "
						+ rowIndex + " can not be empty.");
			}
			// Labels are compared lower-cased, so "Sibling" after "sibling" is rejected, while the
			// map keeps each label as it was typed.
			if (labels.contains(labelVal.toLowerCase())) {
				throw new CompletionException(LABEL_COL_NAME + " \"" + labelVal
						+ "\" already exists.");
			}
			if (row.get(1) == null) {
				throw new CompletionException(MEANING_COL_NAME + " for label \""
						+ labelVal + "\" can not be empty.");
			}

			labels.add(labelVal.toLowerCase());
			meaningMap.put((String) row.get(0),
					(LinkedRelationship) row.get(1));
		}

		return meaningMap;
	}

	public void setLinkMeanings(Map<String, LinkedRelationship> linkMeanings) {
		// Builds a fresh row vector, so all earlier rows are dropped; the row order follows the
		// map's iteration order.
		dataVector = new Vector();
		for (Map.Entry<String, LinkedRelationship> entry : linkMeanings
				.entrySet()) {
			Object[] row = new Object[getColumnCount()];
			row[LINK_DESCRIPTION_INDEX] = entry.getKey();
			row[RELATIONSHIP_INDEX] = entry.getValue();

			dataVector.add(convertToVector(row));
		}

		fireTableDataChanged();
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		switch (columnIndex) {
		case LINK_DESCRIPTION_INDEX:
			return String.class;
		case RELATIONSHIP_INDEX:
			return LinkedRelationship.class;
		default:
			throw new IllegalArgumentException("Unknown column index "
					+ columnIndex);
		}
	}
}
