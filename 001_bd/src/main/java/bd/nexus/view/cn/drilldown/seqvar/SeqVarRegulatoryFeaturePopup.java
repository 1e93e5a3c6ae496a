/*
 * Shows a variant's regulatory regions in a Swing tree table inside a popup. createTreeTable turns
 * each region into a top-level row with child rows for its type and each consequence, then wraps
 * them in a model with a text column and a checkbox column. IDs with the recognized prefix become
 * HTML links, coloured by the region's interest level and pointing at the Ensembl page for the
 * current human build. createTreeTable throws on a variant with no regions, so callers can check
 * shouldDisplay first.
 */
package bd.nexus.view.cn.drilldown.seqvar;

import bd.dbentities.io.iae.gson.IAERegulatoryRegion;
import bd.dbentities.io.iae.gson.IAEVariant;
import bd.nexus.view.cn.drilldown.AnnotationPopup;
import bd.nexus.view.cn.drilldown.SeqVarPopupCellRenderer;
import bd.nexus.view.cn.drilldown.seqvar.predconseq.RegulatoryInterestLevels;
import bd.nexus.view.cn.drilldown.seqvar.predconseq.SeqVarInterestLevels;

import java.awt.Color;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.TableColumn;

import org.jdesktop.swingx.JXTreeTable;
import org.jdesktop.swingx.treetable.TreeTableModel;

public class SeqVarRegulatoryFeaturePopup extends SeqVarAbstractPopup {

    private static final String[] COLUMN_HEADERS = {"Regulatory Feature Information", "Select"};
    /**
     * Parallel to COLUMN_HEADERS; the Boolean class of the second column is what lets it hold the
     * checkbox renderer and editor.
     */
    private static final Class[] COLUMN_CLASSES = {String.class, Boolean.class};
    /**
     * Bounds the width loop in createTreeTable, so the inherited COLUMN_WIDTHS must have at least
     * this many entries.
     */
    private static final int N_COLUMNS = COLUMN_HEADERS.length;
    private static final int PREFERRED_WIDTH = 450;
    private static final int PREFERRED_HEIGHT = 300;
    private static final String URL_BASE_ENSEMBL_REGULATORY = "https://www.ensembl.org/Homo_sapiens/Regulation/Summary?rf=";
    private static final String URL_BASE_ENSEMBL_GRCH37_REGULATORY = "https://grch37.ensembl.org/Homo_sapiens/Regulation/Summary?rf=";
    /**
     * Only IDs starting with this prefix get a link; the check is case-sensitive.
     */
    private static final String RECOGNIZED_ID = "ENSR";


    public SeqVarRegulatoryFeaturePopup(Window win, String sName, IAEVariant variant, boolean isWithinNonParChrXY, String humanBuild, boolean enableAddToNotes) {
        super(win, sName, variant, isWithinNonParChrXY, humanBuild, PREFERRED_WIDTH, PREFERRED_HEIGHT, enableAddToNotes);
    }

    @Override
    protected JXTreeTable createTreeTable(IAEVariant variant) {
        SeqVarAnnotationNode rootNode = new SeqVarAnnotationNode();
        List<IAERegulatoryRegion> regulatoryRegions = variant.getRegulatoryRegions();
        // Fails fast on an empty list; shouldDisplay returns false in exactly this case.
        if (regulatoryRegions.isEmpty()) {
            throw new IllegalArgumentException("SeqVarRegulatoryFeaturePopup: should only pop-up when regulatory features are available");
        }
        ArrayList<IAERegulatoryRegion> sortedRegulatory = new ArrayList<>(regulatoryRegions);
        for (IAERegulatoryRegion regulatory : sortedRegulatory) {
            addRegulatoryNode(rootNode, regulatory);
        }
        // enableCommit is passed to both the model and the checkbox renderer.
        TreeTableModel treeTableModel = new Model(rootNode, COLUMN_HEADERS, COLUMN_CLASSES, enableCommit);
        JXTreeTable treeTable = new JXTreeTable(treeTableModel);
        treeTable.setSelectionForeground(SELECTION_FOREGROUND_COLOR);
        treeTable.setSelectionBackground(SELECTION_BACKGROUND_COLOR);
        // The root is an empty holder, so hiding it makes each regulatory ID a top-level row.
        treeTable.setRootVisible(false);
        // All three icons are cleared so rows show only their HTML text.
        treeTable.setOpenIcon(null);
        treeTable.setClosedIcon(null);
        treeTable.setLeafIcon(null);

        for (int c = 0; c < N_COLUMNS; c++) {
            TableColumn transcriptColumn = treeTable.getColumn(c);
            transcriptColumn.setPreferredWidth(COLUMN_WIDTHS[c]);
        }

        // Set up check boxes
        TableColumn checkBoxColumn = treeTable.getColumnModel().getColumn(CHECKBOX_COLUMN);
        // The renderer and editor are set on the column index CHECKBOX_COLUMN, which should be the
        // Boolean "Select" column.
        checkBoxColumn.setCellRenderer(new SeqVarAnnotationCheckBoxRenderer(enableCommit));
        checkBoxColumn.setCellEditor(new SeqVarAnnotationCheckBoxEditor().buildEditor(treeTable));

        // add a mouse listener
        treeTable.addMouseListener(new AnnotationPopup.HtmlAnchorMouseListener(treeTable));

        return treeTable;
    }

    // build as
    // * regulatory id
    // ** type
    // ** consequence (one node per consequence)
    private void addRegulatoryNode(SeqVarAnnotationNode parent, IAERegulatoryRegion regulatoryRegion) {
        String id = regulatoryRegion.getId();
        // The region's overall interest sets the colour of its ID; each consequence child is
        // coloured by its own level further down.
        SeqVarInterestLevels.InterestLevel interest = RegulatoryInterestLevels.calcInterestLevel(regulatoryRegion);
        // Every node starts unchecked (Boolean.FALSE), including the type and consequence
        // children.
        SeqVarAnnotationNode regNode = new SeqVarAnnotationNode(parent, getFormattedRegId(id, interest), Boolean.FALSE);
        parent.add(regNode);

        String type = regulatoryRegion.getType();
        regNode.add(new SeqVarAnnotationNode(regNode, getFormattedTypeId(type), Boolean.FALSE));

        // One child per consequence string, in list order; a region with no consequences gets only
        // its Type row.
        for (String consequence : regulatoryRegion.getConsequence()) {
            regNode.add(new SeqVarAnnotationNode(regNode, getFormattedConsequence(consequence), Boolean.FALSE));
        }
    }

    /**
     * @return the id formatted as an HTML link to the Ensembl regulatory feature page if {@code id} has the ENSR prefix,
     * otherwise the plain id
     */
    private String getFormattedRegId(String id, SeqVarInterestLevels.InterestLevel interest) {
        // For example, an ID "ENSR0001" gets a link made of the base URL plus "ENSR0001", while an
        // ID without the prefix comes back unchanged, with no colour or link.
        if (id.startsWith(RECOGNIZED_ID)) {
            // Compromise, catch 37 builds. Still will fail if they don't say "NCBI Build 37"
            String url = "NCBI Build 37".equalsIgnoreCase(getHumanBuild()) ?
                    URL_BASE_ENSEMBL_GRCH37_REGULATORY : URL_BASE_ENSEMBL_REGULATORY;
            return htmlFormat(id, false, SeqVarPopupCellRenderer.colorOf(interest), url + id);
        } else {
            return id;
        }
    }

    private String getFormattedTypeId(String id) {
        // Type rows are always black, whatever the region's interest.
        return htmlFormatPair("Type", id, Color.BLACK);
    }

    private String getFormattedConsequence(String id) {
        // Each consequence is rated on its own, so one region can show children in different
        // colours.
        SeqVarInterestLevels.InterestLevel interestLevel = RegulatoryInterestLevels.calcInterestLevelOfRegulatoryConsequence(id);
        return htmlFormatPair("Consequence", id, SeqVarPopupCellRenderer.colorOf(interestLevel));
    }

    /**
     * @param variant any call
     * @return true if the call has regulatory records
     */
    public static boolean shouldDisplay(IAEVariant variant) {
        // A null variant counts as having nothing to display.
        if (variant != null) {
            List<IAERegulatoryRegion> regRecords = variant.getRegulatoryRegions();
            if (!regRecords.isEmpty()) {
                return true;
            }
        }
        return false;
    }

}
