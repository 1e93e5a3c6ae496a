package bd.nexus.view.cn.drilldown;

import bd.nexus.view.CompositeChromosomeRegion;
import bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier;
import bd.uiutil.BdProgresslessWorker;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.TableColumn;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.ui.BrowserControl;

public class SampleReviewUtils {

	/**
	 * Binds Alt+R anywhere in the focused window to a popup of genome browser links for the single
	 * selected row's region.
	 */
	static void addUCSCBrowserLinkage(final JTable table,
			final Map<String, String> regionBases) {
		table.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke("alt R"), "toUCSC");
		table.getActionMap().put("toUCSC", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				// Acts only with exactly one selected row and at least one browser base; otherwise
				// the key is ignored.
				if (table.getSelectedRowCount() == 1 && !regionBases.isEmpty()) {
					int row = table.getSelectedRow();
					// The row is converted to model order so a sorted or filtered view still reads
					// the region of the row the user sees.
					int modelRow = table.convertRowIndexToModel(row);
					TableColumn tc = table.getColumn(ColumnIdentifier.CALL_REG
							.getName());
					int modelColumn = tc.getModelIndex();

					final ChromosomeRegion region = ((CompositeChromosomeRegion) table
							.getModel().getValueAt(modelRow, modelColumn)).first();

					JPopupMenu menu = getPopupMenu(region, regionBases);
					// Only the y of the selected row is used, so the popup appears beside that row
					// at a fixed x of 100.
					Rectangle rect = table.getCellRect(row, 1, true);
					menu.show(table, 100, rect.y);
				}
			}
		});
	}

	private static JPopupMenu getPopupMenu(final ChromosomeRegion region,
			final Map<String, String> regionBases) {
		JPopupMenu menu = new JPopupMenu();
		for (final Map.Entry<String, String> entry : regionBases.entrySet()) {
			// The "default" entry is skipped and never becomes a menu item.
			if (!entry.getKey().equals("default")) {
				JMenuItem item = new JMenuItem(entry.getKey());
				item.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						displayURL(getRegionCompleteURL(region,
								entry.getValue()));
					}
				});
				menu.add(item);
			}
		}
		return menu;
	}

	private static String regionToString(ChromosomeRegion chrRegion) {
		return chrRegion.chromName() + ":" + (int) chrRegion.start() + "-"
				+ (int) chrRegion.end();
	}

	/**
	 * Returns the complete URL facilitating its inputs. Useful when the genome
	 * browser has its own syntax such as UCSC and NCBI. It does that by
	 * exploiting the fact that the URL can contain a "*" which says the region
	 * components to go (ie chrom, or start or end). For example with UCSC, when
	 * given a hg19 ucsc base and chromRegion "chr1:1-10", the user can input the
	 * following : "http://genome.ucsc.edu/cgi-bin/hgTracks?db=hg19&position="
	 * "http://genome.ucsc.edu/cgi-bin/hgTracks?db=hg19&position=*", or other
	 * legal combinations of "*".
	 */
	public static String getRegionCompleteURL(ChromosomeRegion chrRegion,
			String url) {
		String completeURL;
		// The number of "*" placeholders picks the layout; split drops trailing empty pieces, so a
		// URL ending in one "*" gives one part and behaves like a URL with none.
		String[] parts = url.split("\\*");
		if (parts.length == 1) {
			completeURL = parts[0] + regionToString(chrRegion);
		} else if (parts.length == 2) {
			// With two parts, "base*rest" gives base + chrom + rest + "1-10" for region chr1:1-10.
			completeURL = parts[0] + chrRegion.chromName() + parts[1]
					+ (int) chrRegion.start() + "-" + (int) chrRegion.end();

		} else if (parts.length == 3) {
			// With three parts, the first three characters of the chromosome name are dropped, so
			// "chr1" becomes "1"; a name shorter than three characters throws.
			completeURL = parts[0] + chrRegion.chromName().substring(3)
					+ parts[1] + (int) chrRegion.start() + parts[2]
					+ (int) chrRegion.end();
		} else {
			// unsupported number of "*" parts: append the region as is
			completeURL = url + regionToString(chrRegion);
		}

		return completeURL;
	}

	public static void displayURL(final String url) {
		// display the URL
		new BdProgresslessWorker<Void>() {
			@Override
			protected Void build() {
				BrowserControl.displayURL(url);
				return null;
			}
		}.start();
	}
}
