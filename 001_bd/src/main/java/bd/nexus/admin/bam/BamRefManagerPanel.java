/*
 * Shows multiscale BAM references in the shared reference manager. It supplies the pieces
 * AbstractCnRefManagerPanel leaves open: loading all references from the data store, saving a
 * chosen .mdr or .msr file as a new reference, and a details area. The details area is created
 * once in buildDetailsPanel and refilled in updateDetailsPanel from a BamMultiscaleReferenceModel,
 * so creation must come first. When the model shown equals the empty model, the details are
 * hidden.
 */
package bd.nexus.admin.bam;

import bd.dbentities.core.DataStore;
import bd.dbentities.io.PathExistsException;
import bd.domainentities.core.BamReference;
import bd.domainentities.core.BamReferenceLoader;
import bd.domainentities.core.Project;
import bd.nexus.admin.references.AbstractCnRefManagerPanel;
import bd.nexus.settings.bam.BamRefDbEntityCreator;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.SwingConstants;

import legacy.bd.framework.ProgressDone;

public class BamRefManagerPanel extends AbstractCnRefManagerPanel<BamMultiscaleReferenceModel> {
	
	public static String TABNAME = "BAM References";
	public static String OGM_TABNAME = "OGM BAM References";
	
	private static final String[] REFERENCE_EXTENSIONS = {"mdr", "msr"};
	private static final String FILE_TYPE_NAME = "Multiscale BAM Reference";
	
	/**
	 * Supplies the entity type given to the superclass and used again when saving, so saved and
	 * loaded references share one type. It also performs the header-only load of all references.
	 */
	private final BamReferenceLoader bamReferenceLoader;
	
	// additional controls needed on creation
	private JPanel detailsPanel;
	/**
	 * These fields are null until buildDetailsPanel creates them, and updateDetailsPanel refills
	 * them later.
	 */
	private JLabel detailsHtmlLabel;
	private JList<String> fromBamList;
	private JList<String> fromDepthList;
	
	public BamRefManagerPanel(String username, Project systemProject, DataStore systemDataStore, BamReferenceLoader bamReferenceLoader) {
		super(username, systemProject, systemDataStore, FILE_TYPE_NAME, bamReferenceLoader.getEntityType(), REFERENCE_EXTENSIONS);
		this.bamReferenceLoader = bamReferenceLoader;
	}

	/**
	 * Rebuilds the HTML and both list models from ref each time instead of editing them. The panel
	 * is hidden when ref equals the empty model, which by equals means any model whose name and
	 * build are both empty strings.
	 */
	@Override
	protected void updateDetailsPanel(BamMultiscaleReferenceModel ref) {
		detailsHtmlLabel.setText(buildDetailHTMLString(ref));
		
		fromBamList.setModel(buildBamUsedModel(ref));
		
		fromDepthList.setModel(buildDepthUsedModel(ref));
		
		detailsPanel.setVisible(!ref.equals(emptyRef()));
	}

	/**
	 * Starts from the empty model so the label and lists exist with blank content. It then hides
	 * the whole panel until updateDetailsPanel shows a real reference.
	 */
	@Override
	protected Component buildDetailsPanel() {
		
		BamMultiscaleReferenceModel ref = emptyRef();
		
		detailsPanel = new JPanel();
		detailsPanel.setLayout(new BoxLayout(detailsPanel, BoxLayout.Y_AXIS));
		
		detailsHtmlLabel = new JLabel(buildDetailHTMLString(ref));
		detailsHtmlLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		detailsHtmlLabel.setVerticalAlignment(SwingConstants.TOP);
		detailsPanel.add(detailsHtmlLabel);
		
		constructSpecificDetail(detailsPanel, ref);
		
		detailsPanel.setVisible(false);
		return detailsPanel;
	}
	
	@Override
	protected BamMultiscaleReferenceModel emptyRef() {
		return BamMultiscaleReferenceModel.EMPTY_MS_REF;
	}
	
	/**
	 * Adds one titled, scrollable list for BAM files and one for depth files below the label. The
	 * lists are kept in fields so that updateDetailsPanel can swap their models.
	 */
	private void constructSpecificDetail(JPanel detailsPanel, BamMultiscaleReferenceModel ref) {
		
		JPanel bamListPanel = new JPanel(new BorderLayout());
		bamListPanel.setBorder(BorderFactory.createTitledBorder("BAM Files used"));
		fromBamList = new JList<String>();
		fromBamList.setModel(buildBamUsedModel(ref));
		JScrollPane listScroller = new JScrollPane(fromBamList, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		bamListPanel.add(listScroller, BorderLayout.CENTER);
		detailsPanel.add(bamListPanel);
		
		JPanel depthListPanel = new JPanel(new BorderLayout());
		depthListPanel.setBorder(BorderFactory.createTitledBorder("Depth Files used"));
		fromDepthList = new JList<String>();
		fromDepthList.setModel(buildDepthUsedModel(ref));
		listScroller = new JScrollPane(fromDepthList, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		depthListPanel.add(listScroller, BorderLayout.CENTER);
		detailsPanel.add(depthListPanel);

	}
	
	/**
	 * Builds a fixed-width HTML table for the JLabel to render. The rows for total bin groups and
	 * maximum bin width appear only when those values are positive, so the empty model shows
	 * neither.
	 */
	private String buildDetailHTMLString(BamMultiscaleReferenceModel ref) {
		StringBuilder htmlBuilder = new StringBuilder();
		htmlBuilder.append("<html>").append("<div width='350'>")
				.append("<h4 align='center'>Reference Details</h4><br>")
				.append("<table style=\"border-spacing: 10px 0;\">") // 10px spaces between columns for more readability
				.append(renderBasicInfoHtmlTableRows(ref))
				// extra info
				.append("<tr>")
						.append("<td>Binnable Regions:</td>")
						.append("<td>").append(ref.getBinnableRegion()).append("</td>")
				.append("</tr>");
				
		int totalBinGroups = ref.getTotalBinGroups();
		if(totalBinGroups > 0) {
			htmlBuilder
				.append("<tr>")
						.append("<td>Total Bin Groups:</td>")
						.append("<td>").append(totalBinGroups).append("</td>")
				.append("</tr>");
		}
		
		htmlBuilder
			.append("<tr>")
					.append("<td>Minimum Bin Width:</td>")
					.append("<td>").append(ref.getMinBinWidth()).append("</td>")
			.append("</tr>");
		
		// Without a positive average read length, the bin targets stay in nucleotides. With one,
		// they are shown as reads by dividing: for example, 10000 target nucleotides over a
		// 100-long average read gives 100.0 reads per bin. The check also keeps the division away
		// from zero.
		double averageReadLen = ref.getAverageReadLength();
		if(averageReadLen <= 0) {
			htmlBuilder
				.append("<tr>")
						.append("<td>Target Nucleotides Per Bin:</td>")
						.append("<td>").append(ref.getTargetNucsPerBin()).append("</td>")
				.append("</tr>")
				.append("<tr>")
						.append("<td>Minimum Nucleotides Per Bin:</td>")
						.append("<td>").append(ref.getMinNucsPerBin()).append("</td>")
				.append("</tr>");
		} else {
			htmlBuilder
				.append("<tr>")
						.append("<td>Average Read Length:</td>")
						.append("<td>").append(averageReadLen).append("</td>")
				.append("</tr>")
				.append("<tr>")
						.append("<td>Target Reads Per Bin:</td>")
						.append("<td>").append(ref.getTargetNucsPerBin() / averageReadLen).append("</td>")
				.append("</tr>")
				.append("<tr>")
						.append("<td>Minimum Reads Per Bin:</td>")
						.append("<td>").append(ref.getMinNucsPerBin() / averageReadLen).append("</td>")
				.append("</tr>");
		}
		
		htmlBuilder
			.append("<tr>")
					.append("<td>Maximum Neighbor Bin Gap:</td>")
					.append("<td>").append(ref.getMaxNeighborBinGap()).append("</td>")
			.append("</tr>");
		
		int maxBinGroupWidth = ref.getMaxBinGroupWidth();
		if(maxBinGroupWidth > 0) {
			htmlBuilder
		.append("<tr>")
				.append("<td>Maximum Bin Width:</td>")
				.append("<td>").append(maxBinGroupWidth).append("</td>")
		.append("</tr>");
			
		}

		htmlBuilder		
				.append("<tr>")
						.append("<td>Allow Bin Groups to Overlap:</td>")
						.append("<td>").append(ref.getAllowBinGroupOverlap() ? "Yes" : "No").append("</td>")
				.append("</tr>")
				.append("</table>")
				.append("</div>").append("</html>");
		return htmlBuilder.toString();
	}
	
	/**
	 * Copies the names into a new model in list order. An empty list gives an empty model and an
	 * empty scroll area.
	 */
	private ListModel<String> buildDepthUsedModel(BamMultiscaleReferenceModel ref) {
		DefaultListModel<String> result = new DefaultListModel<String>();
		for(String bamUsed: ref.getBuiltFromDepths()) {
			result.addElement(bamUsed);
		}
		return result;
	}
	
	private ListModel<String> buildBamUsedModel(BamMultiscaleReferenceModel ref) {
		DefaultListModel<String> result = new DefaultListModel<String>();
		for(String bamUsed: ref.getBuiltFromBams()) {
			result.addElement(bamUsed);
		}
		return result;
	}

	@Override
	protected String getPotentialReferenceName(File refFile) {
		return BamRefDbEntityCreator.getRefName(refFile);
	}

	/**
	 * Creates and stores the reference through BamRefDbEntityCreator under the loader's entity
	 * type, then wraps it. A PathExistsException from creation passes to the caller and no model
	 * is made.
	 */
	@Override
	protected BamMultiscaleReferenceModel doSaveReference(File chosenFile, String username, DataStore systemDataStore, ProgressDone progress) throws PathExistsException {
		BamRefDbEntityCreator creator = new BamRefDbEntityCreator(username, chosenFile);
		BamReference ref = creator.createRef(systemDataStore, progress, bamReferenceLoader.getEntityType());
		return new BamMultiscaleReferenceModel(ref);
	}

	/**
	 * Loads only the headers and wraps each one, in order, giving one model per reference.
	 */
	@Override
	protected List<BamMultiscaleReferenceModel> loadCnRefModels(DataStore systemDataStore) {
		BamReference[] refs = bamReferenceLoader.loadAllRefsHeaders(systemDataStore); 
		List<BamMultiscaleReferenceModel> refModels = new ArrayList<BamMultiscaleReferenceModel>();
		for(BamReference r: refs) {
			refModels.add(new BamMultiscaleReferenceModel(r));
		}
		return refModels;
	}

	/**
	 * Checks identity with the shared empty instance, whereas updateDetailsPanel compares with
	 * equals.
	 */
	@Override
	protected boolean isReferenceEmpty(BamMultiscaleReferenceModel ref) {
		return ref == BamMultiscaleReferenceModel.EMPTY_MS_REF;
	}
}
