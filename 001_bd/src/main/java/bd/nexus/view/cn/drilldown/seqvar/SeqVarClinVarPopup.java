/*
 * Builds the tree table for a popup that lists a variant's ClinVar records under a hidden root.
 * Each record gets one top-level row: its ID as an HTML link, or a placeholder, colored by its
 * interest level. Under that row sit child rows for each present field among significance, review
 * status, phenotype, allele specificity and allele origin. The tree feeds a two-column Model of
 * text and a select checkbox. Callers should check shouldDisplay first, since createTreeTable
 * rejects a variant with no records.
 */
package bd.nexus.view.cn.drilldown.seqvar;

import bd.dbentities.io.iae.gson.IAEClinVar;
import bd.dbentities.io.iae.gson.IAEVariant;
import bd.nexus.view.cn.drilldown.AnnotationPopup;
import bd.nexus.view.cn.drilldown.SeqVarPopupCellRenderer;
import bd.nexus.view.cn.drilldown.seqvar.predconseq.ClinvarLabel;
import bd.nexus.view.cn.drilldown.seqvar.predconseq.SeqVarInterestLevels;

import java.awt.Color;
import java.awt.Window;
import java.util.List;

import javax.swing.table.TableColumn;

import org.jdesktop.swingx.JXTreeTable;
import org.jdesktop.swingx.treetable.TreeTableModel;

public class SeqVarClinVarPopup extends SeqVarAbstractPopup {
	private static final String[] COLUMN_HEADERS       = { "ClinVar Information", "Select"};
	private static final Class[] COLUMN_CLASSES        = { String.class,          Boolean.class};	
	/**
	 * Taken from the header array, so it is 2 and stays in step with COLUMN_CLASSES.
	 */
	private static final int N_COLUMNS = SeqVarClinVarPopup.COLUMN_HEADERS.length;
	
	// Viewer logistics
	private static final int PREFERRED_WIDTH = 450;
	private static final int PREFERRED_HEIGHT = 300;

	/**
	 * The record ID is appended as is, e.g. ID "12345" gives this base followed by "12345".
	 */
	public static final String URL_BASE_CLINVAR_ID = "https://www.ncbi.nlm.nih.gov/clinvar/";

	
	/*--- Construction ---*/

	public SeqVarClinVarPopup(Window window, String title, IAEVariant annotations, boolean isWithinNonParChrXY, String humanBuild, boolean enableAddToNotes) {
		super(window, title, annotations, isWithinNonParChrXY, humanBuild, PREFERRED_WIDTH, PREFERRED_HEIGHT, enableAddToNotes);
	}
	
	
	/*--- Initialization ---*/

	@Override
	protected JXTreeTable createTreeTable(IAEVariant annotations) {
		SeqVarAnnotationNode rootNode = new SeqVarAnnotationNode();
		List<IAEClinVar> clinVarRecords = annotations.getClinVar();
		// Throws instead of building an empty popup, which shouldDisplay is meant to prevent.
		if (clinVarRecords.isEmpty()) {
			// shouldDisplay() check should prevent this popup from being created when no ClinVar records are available
			throw new IllegalArgumentException("SeqVarClinVarPopup: should only pop-up when ClinVar records are available");
		}
		for (IAEClinVar clinVarRecord : clinVarRecords) {
			// ClinVar record
			SeqVarInterestLevels.InterestLevel interestLevel = ClinvarLabel.calcInterestLevel(clinVarRecord);
			Color color                 = SeqVarPopupCellRenderer.colorOf(interestLevel);
			
			String clinVarLabel;
			if (clinVarRecord.hasId()) {
				String clinVarId = clinVarRecord.getId();
				String url = URL_BASE_CLINVAR_ID + clinVarId;
				clinVarLabel = htmlFormat(clinVarId, true, color, url);
			} else {
				clinVarLabel = htmlFormat("[No ID for this record]", true, color);
			}
			// Record and field rows start unselected and use the two-column constructor, so only
			// the select column is editable.
			SeqVarAnnotationNode clinVarNode = new SeqVarAnnotationNode(rootNode, clinVarLabel, false);
			rootNode.add(clinVarNode);
			
			// Significance
			String significance = clinVarRecord.getSignificance();
			// Null fields are skipped, so a record with none of them shows as a row with no
			// children.
			if (significance != null) {
				String significanceLabel = htmlFormatPair("Significance", significance, color);
				clinVarNode.add(new SeqVarAnnotationNode(clinVarNode, significanceLabel, false));
			}
			// Review Status
			String reviewStatus = clinVarRecord.getReviewStatus();
			if (reviewStatus != null) {
				String reviewStatusLabel = htmlFormatPair("Review Status", reviewStatus, color);
				clinVarNode.add(new SeqVarAnnotationNode(clinVarNode, reviewStatusLabel, false));
			}
			// Phenotype
			String phenotype = clinVarRecord.getPhenotype();
			if (phenotype != null) {
				String phenotypeLabel = htmlFormatPair("Phenotype", phenotype, Color.BLACK);
				clinVarNode.add(new SeqVarAnnotationNode(clinVarNode, phenotypeLabel, false));
			}
			// Is Allele Specific
			Boolean isAlleleSpecific = clinVarRecord.getIsAlleleSpecific();
			if (isAlleleSpecific != null) {
				String isAlleleSpecificLabel = htmlFormatPair("isAlleleSpecific", isAlleleSpecific.toString(), Color.BLACK);
				clinVarNode.add(new SeqVarAnnotationNode(clinVarNode, isAlleleSpecificLabel, false));
			}
			// Allele Origin
			String alleleOrigin = clinVarRecord.getAlleleOrigin();
			if (alleleOrigin != null) {
				String alleleOriginLabel = htmlFormatPair("Allele Origin", alleleOrigin, Color.BLACK);
				clinVarNode.add(new SeqVarAnnotationNode(clinVarNode, alleleOriginLabel, false));
			}
		}
		// enableCommit comes from the superclass and also drives the checkbox renderer below.
		TreeTableModel treeTableModel = new Model(rootNode, COLUMN_HEADERS, COLUMN_CLASSES, enableCommit);
		JXTreeTable treeTable = new JXTreeTable(treeTableModel);
		treeTable.setSelectionForeground(SELECTION_FOREGROUND_COLOR);
		treeTable.setSelectionBackground(SELECTION_BACKGROUND_COLOR);
		// With the root hidden, the record rows appear at the top level.
		treeTable.setRootVisible(false);
		treeTable.setOpenIcon(null);
		treeTable.setClosedIcon(null);
		treeTable.setLeafIcon(null);

		// apply column widths
		for (int c = 0; c < N_COLUMNS; c++) {
			TableColumn transcriptColumn = treeTable.getColumn(c);
			transcriptColumn.setPreferredWidth(COLUMN_WIDTHS[c]);
		}
		// customize the checkboxes
		TableColumn checkBoxColumn = treeTable.getColumnModel().getColumn(CHECKBOX_COLUMN);
		checkBoxColumn.setCellRenderer(new SeqVarAnnotationCheckBoxRenderer(enableCommit));
		checkBoxColumn.setCellEditor(new SeqVarAnnotationCheckBoxEditor().buildEditor(treeTable));

		
		// Attaches the listener for clicks on HTML anchors, such as the ClinVar ID links built
		// above.
		treeTable.addMouseListener(new AnnotationPopup.HtmlAnchorMouseListener(treeTable)); 	
		return treeTable;
	}

	/*
	 * Whether the variant has any ClinVar records to show
	 */
    public static boolean shouldDisplay(IAEVariant variant) {
    	// A null variant yields false; otherwise the result is true only when its ClinVar list is
    	// non-empty.
    	if (variant != null) {
    		List<IAEClinVar> clinVarRecords = variant.getClinVar();
    		if (!clinVarRecords.isEmpty()) {
    			return true;
    		}
    	}
		return false;
    }
}
