/*
 * Shows a modal dialog with a table of the genes overlapping one or more chromosome regions,
 * together with each gene's external annotations. The public show collects the overlapping genes
 * in a background worker, drops duplicates and builds the table model. Its use step then either
 * opens the dialog through the private show or reports that no genes were found. Gene-name cells
 * act as links: a left click opens the gene in the current default gene base. A right click offers
 * a menu of gene bases, and the one chosen also becomes the new default.
 */
package bd.nexus.view.cn.drilldown;

import bd.nexus.view.GeneBaseInfo;
import bd.uiutil.BdProgresslessWorker;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.DefaultValuedRegionListBuilder;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.nexcommon.annotations.ExplicitAnnotationMap;
import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.table.ToolTipCellRenderer;
import legacy.bd.util.CompletionException;
import legacy.bd.util.SystemUtil;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.HighlightPredicate;
import org.jdesktop.swingx.decorator.HighlighterFactory;

/**
 * A table panel which shows annotations for genes overlapping regions.  
 * The first column of this table are the gene names, which are also links 
 * to the gene bases.  Additional columns are determined 
 * by the organism's annotation map.
 * 
 */
public class GeneAnnotationsPanel {

	private final JXTable table;
	private final GeneBaseInfo geneBaseInfo;
	
	private GeneAnnotationsPanel(ExplicitAnnotationsTableModel tableModel, GeneBaseInfo gBaseInfo) {
		this.geneBaseInfo = gBaseInfo;
		table = new JXTable(tableModel);
		table.setDefaultRenderer(Object.class, new ToolTipCellRenderer());
		table.setColumnControlVisible(true);
		table.setIntercellSpacing(new Dimension(2, 2));
		table.addHighlighter(HighlighterFactory.createAlternateStriping(new Color(250, 250, 250), new Color(240, 240, 240)));
		// Model column 0, the gene column, gets blue foreground text so it reads as links; the
		// null background leaves the striping intact.
		table.addHighlighter(new ColorHighlighter(new HighlightPredicate.ColumnHighlightPredicate(0), null, Color.BLUE));
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				Point p = e.getPoint();
				int row = table.rowAtPoint(p);
				// rowAtPoint returns -1 for a click below the last row, and this check ignores
				// such clicks.
				if (row < 0 || row >= table.getRowCount())
					return;
				int col = table.columnAtPoint(p);
				// Compares the model index rather than the view index, so the gene column is still
				// found after the user moves or hides columns.
				if (table.getColumnModel().getColumn(col).getModelIndex() == 0) {
					String gene = table.getValueAt(row, col).toString();
					if (SystemUtil.isRightClick(e)) {
						handleRightClick(gene, p);
					} else {
						// The URL is the gene base string with the gene name appended directly,
						// e.g. base B and gene TP53 give BTP53.
						String url = geneBaseInfo.getDefaultGeneBase() + gene;
						SampleReviewUtils.displayURL(url);
					}	
				}
				
			}
		});
	}
	
	private void handleRightClick(String gene, Point point) {
		JPopupMenu linkMenu = new JPopupMenu();
		ButtonGroup bg = new ButtonGroup();
		for (Map.Entry<String, String> ent : geneBaseInfo.getGeneBases().entrySet()) {
			// The entry keyed default is skipped, so it never appears as a menu choice.
			if ("default".equals(ent.getKey()))
				continue;
			final String u = ent.getValue();
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(ent.getKey() + "...") {
				{
					// Choosing an item makes its base the default for later left clicks and opens
					// the gene there at once.
					addActionListener(actionEvent -> {
						geneBaseInfo.setDefaultGeneBase(u);
						SampleReviewUtils.displayURL(u + gene);
					});
				}
			};
			bg.add(item);
			// The item whose URL equals the current default shows as selected.
			item.setSelected(geneBaseInfo.getDefaultGeneBase().equals(u));
			linkMenu.add(item);
		}
		linkMenu.show(table, point.x, point.y);
	}
	
	/*
	 * Reports an error if no known genes overlap the regions.  The caller is 
	 * expected to find out if there are actually gene annotations.
	 */
	public static void showLater(JComponent parentComp, List<ChromosomeRegion> regs, OrganismInfo organism, GeneBaseInfo geneBaseInfo) {
		// Posts the work to the event thread and uses the top-level ancestor as the dialog parent;
		// the cast requires that ancestor to be a Window.
		SwingUtilities.invokeLater(() -> show((Window)parentComp.getTopLevelAncestor(), regs, organism, geneBaseInfo));
	}
	
	public static void show(Window parent, List<ChromosomeRegion> regs, OrganismInfo organism, GeneBaseInfo geneBaseInfo) {
		//Built in a background worker because it is a potentially long operation. 
		new BdProgresslessWorker<ExplicitAnnotationsTableModel>() {
			@Override
			protected ExplicitAnnotationsTableModel build() {
				ValuedRegionListBuilder<String> builder = new DefaultValuedRegionListBuilder(organism);
				for (ChromosomeRegion reg : regs) {
					builder.addAll(organism.genes().getOverlapping(reg));
				}
				// A gene overlapping more than one region is added once per region; extracting
				// here removes those duplicates.
				ValuedRegionList<String> genes = builder.extractRemovingDuplicates();
				if (!genes.isEmpty()) {
					// Passing 0 and size - 1 covers the whole list, since the end index is
					// inclusive.
					return new ExplicitAnnotationsTableModel(genes, organism.getExternalAnnotationMap(), 0, genes.size() - 1);
				} else 
					return null;
			};
			
			@Override
			protected void use(ExplicitAnnotationsTableModel model) {
				if (model != null) {
					GeneAnnotationsPanel.show(parent, regs, model, geneBaseInfo);
				} else {
					// An empty gene list reaches this point as null and becomes a
					// CompletionException carrying this message.
					throw new CompletionException("There are no known genes in this region");
				}
			};
		}.start();
	}

	private static void show(Window parent, List<ChromosomeRegion> regs, ExplicitAnnotationsTableModel tableModel, GeneBaseInfo geneBaseInfo) {
		final GeneAnnotationsPanel instance = new GeneAnnotationsPanel(tableModel, geneBaseInfo);
		JDialog dlg = new JDialog(parent);
		dlg.getContentPane().add(new JScrollPane(instance.table));
		if (regs.size() == 1) {
			final ChromosomeRegion reg = regs.get(0);
			// A single region's title is its text plus its length in bp, formatted through
			// ChromosomeRegion's shared format. For example, a rounded length of 1000 is shown as
			// 1001bp because 1 is added.
			dlg.setTitle(reg.toString() + " (" + 
					((DecimalFormat)ChromosomeRegion.nf.get()).format(Math.round(reg.length()) + 1L) + "bp)");
		} else {
			// For several regions the title joins their texts with semicolons, e.g. A;B.
			dlg.setTitle(regs.stream().map(ChromosomeRegion::toString).collect(Collectors.joining(";")));
		}
		// Modal, so setVisible blocks the caller until the dialog is closed.
		dlg.setModal(true);		
		dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		Dimension dim = DialogUtil.getHeightRelativeScreenSize(.8, .6);
		dlg.setSize(dim);
		dlg.setLocation(DialogUtil.getCenteredLocation(parent, dlg));
		dlg.setVisible(true);
	}
	
	/**
	 * Presents the gene list from start to end. Column 0 holds the gene name, column 1 its region,
	 * and each further column one annotation name in the order the annotation map returns them.
	 */
	private static class ExplicitAnnotationsTableModel extends AbstractTableModel {
		private final String [] annotNames;
		private final ValuedRegionList<String> genes;
		private final ExplicitAnnotationMap<String> annotMap;
		private final int start;
		private final int end;
		
		/**
		 * @param startInd
		 * @param endInd inclusive
		 *
		 */
		private ExplicitAnnotationsTableModel(ValuedRegionList<String> genes, ExplicitAnnotationMap<String> annotations, int startInd, int endInd) {
			this.annotNames = annotations.getAnnotationNames();
			this.genes = genes;
			annotMap = annotations;
			start = startInd;
			end = endInd;
			
		}
		
		@Override
		public int getRowCount() {
			// The bounds are inclusive: start 0 and end 4 give 5 rows.
			return end - start + 1;
		}
		
		@Override
		public int getColumnCount() {
			// The two fixed columns plus one per annotation, e.g. three annotation names give five
			// columns.
			return 2 + annotNames.length;
		}
		
		@Override
		public Class getColumnClass(int colInd) {
			// Only the region column is typed as ChromosomeRegion; every other column, the gene
			// names included, is String.
			if (colInd == 1)
				return ChromosomeRegion.class;
			else 
				return String.class;
		}
		
		@Override	
		public String getColumnName(int col) {
			if (col == 0)
				return "Gene";
			else if (col == 1)
				return "Region";
			else
				return annotNames[col - 2];
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			// The row index is offset by start into the gene list.
			ValuedRegion<String> geneReg = genes.get(rowIndex + start);
			if (columnIndex == 0)
				return geneReg.getValue();
			else if (columnIndex == 1)
				return geneReg.getRegion();
			else {
				// A gene with no entry in the annotation map yields null in every annotation
				// column. Otherwise column index c reads the annotation named at c - 2.
				Map<String, String> forGene = ((ExplicitAnnotationMap) annotMap).get(geneReg.getValue());
				if (forGene == null)
					return null;
				else
					return forGene.get(annotNames[columnIndex - 2]);
			}
		}
	}
	
}
