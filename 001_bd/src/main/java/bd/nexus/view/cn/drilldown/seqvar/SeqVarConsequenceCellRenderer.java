/*
 * Renders a cell of transcript consequences as one line of comma-separated HTML font runs, each
 * colored by its interest level. CellValue turns a list of consequence strings into RenderTuples
 * carrying two colors and a rank ordinal, then sorts them by descending rank. CellValue is also
 * Comparable, so rows can be ordered by their consequences. RenderTuple supplies each
 * consequence's display name and picks its light color when the row is selected.
 */
package bd.nexus.view.cn.drilldown.seqvar;

import bd.nexus.view.cn.drilldown.SeqVarPopupCellRenderer;
import bd.nexus.view.cn.drilldown.seqvar.predconseq.SeqVarInterestLevels;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import legacy.bd.util.StringUtil;

/*
 * Used to render the Conseq column in a SeqVar overview table
 */
public class SeqVarConsequenceCellRenderer implements TableCellRenderer {
	
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		// A new label is built per call and made opaque so the selection or table background is
		// actually painted.
		JLabel result = new JLabel();
		result.setOpaque(true);
		result.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
		result.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
		// A null value leaves a blank label in the table colors; any other value must be a
		// CellValue or the cast fails.
		if (value != null) {
		    CellValue val = (CellValue) value;
			
			StringBuilder htmlBuilder = new StringBuilder();
			// The nowrap style keeps the whole list on one line inside the cell.
			htmlBuilder.append("<html><div style=\"white-space:nowrap;\">");
			val.buildColoredConsequenceList(htmlBuilder, isSelected);
			htmlBuilder.append("</div></html>");
			result.setText(htmlBuilder.toString());
		}
		return result;
	}
	
	
	/*
	 * Value of a consequence cell (list of Transcript Consequences) in a SeqVar, sorted by rank
	 */
	public static class CellValue implements Comparable<CellValue> {
		List<RenderTuple> renderTuples;
		
		public CellValue(List<String> consequenceList) {
			renderTuples = new ArrayList<RenderTuple>(consequenceList.size());
			for (String con : consequenceList) {
				SeqVarInterestLevels.InterestLevel level = SeqVarInterestLevels.calcInterestLevelOfConsequence(con);
				RenderTuple tup = new RenderTuple(con);
				tup.colorHex = SeqVarPopupCellRenderer.hexColorOf(level);
				tup.lightHex = SeqVarPopupCellRenderer.hexLightColorOf(level);
				tup.rankOrdinal = SeqVarInterestLevels.getTranscriptRankOrdinal(con);
				renderTuples.add(tup);
			}
			// Sorts with RenderTuple.compareTo, so the highest rank ordinal comes first.
			Collections.sort(renderTuples);
		}
		public List<RenderTuple> getRenderTuples() { return renderTuples; }
		// comparable: using rank to sort the list
		@Override public int compareTo(CellValue o) {
			if (o != null) {
				int cmp = 0;
				// Compares rank ordinals position by position over the shorter list, and the first
				// difference decides. For example, ranks [5,2] against [5,3] give 2-3 = -1.
				for (int i = 0; i < Math.min(this.renderTuples.size(), o.renderTuples.size()); i++) {
					cmp = this.renderTuples.get(i).rankOrdinal - o.renderTuples.get(i).rankOrdinal; 	// if I want descending, dont' add negative
					if (cmp != 0) { break; }
				}
				// With an equal common prefix the shorter list sorts first, e.g. [5] against [5,2]
				// gives 1-2 = -1.
				if (cmp == 0) { cmp = this.renderTuples.size() - o.renderTuples.size(); }
				return cmp;
			} else {
				// A null other value sorts before this one.
				return 1;
			}
		}

		@Override public String toString() {
			// Joins the tuples' toString values, i.e. the unformatted consequence strings, not the
			// display names.
			return StringUtil.separate(this.renderTuples, ", ");
		}
		
		/*
		 * Emits the coded version of a variant consequence cell (Overview table)
		 */
		public void buildColoredConsequenceList(StringBuilder builder, boolean isSelected) {
			boolean isFirst = true;
			for (RenderTuple t : renderTuples) {
				String consText = t.getRenderConsequence();
				String colorHex = t.getRenderColorHex(isSelected);
	
				if (isFirst) {
					isFirst = false;
				} else {
					builder.append(", ");
				}
				// Each consequence is wrapped in its own font tag, so colors differ per entry.
				builder.append("<font color=" + colorHex + ">");
				builder.append(consText);
				builder.append("</font>");
			}
		}
	}
	
	
	/*
	 * One consequence with its display colors and rank (sorted by descending rank)
	 */
	public static class RenderTuple implements Comparable<RenderTuple> {
		private String consequence;
		private String colorHex;
		private String lightHex;
		private int rankOrdinal;
		
		private RenderTuple(String con) {
			this.consequence = con;
		}
		@Override public String toString() { return consequence; }
		/**
		 * Reversed subtraction gives descending order, e.g. ordinals 7 and 3 give 3-7 = -4, so 7
		 * sorts before 3.
		 */
		@Override public int compareTo(RenderTuple o) { return (o.rankOrdinal - this.rankOrdinal); }
		/**
		 * Selected rows use the light color, unselected rows the normal one.
		 */
		public String getRenderColorHex(boolean isSelected) { return isSelected ? lightHex : colorHex; }
		public String getRenderConsequence() { return SeqVarInterestLevels.predictionOrConsequenceName(consequence, true); }
	}
}
