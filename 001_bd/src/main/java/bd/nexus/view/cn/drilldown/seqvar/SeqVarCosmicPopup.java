package bd.nexus.view.cn.drilldown.seqvar;

import bd.dbentities.io.iae.gson.IAECosmic;
import bd.dbentities.io.iae.gson.IAECosmicStudy;
import bd.dbentities.io.iae.gson.IAEVariant;
import bd.nexus.view.cn.drilldown.AnnotationPopup;
import bd.nexus.view.cn.drilldown.SeqVarPopupCellRenderer;
import bd.nexus.view.cn.drilldown.seqvar.predconseq.CosmicLabel;
import bd.nexus.view.cn.drilldown.seqvar.predconseq.SeqVarInterestLevels;

import java.awt.Color;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.table.TableColumn;

import org.jdesktop.swingx.JXTreeTable;
import org.jdesktop.swingx.treetable.TreeTableModel;

/***
 * A popup window that shows the COSMIC records associated with a given variant. Each COSMIC record includes its label with some
 * key information and, if appropriate, a parent-tree structure displaying its key-value pairs. Each record is supported by a
 * list of studies, each with a label with a small amount of information and a link to its site in the COSMIC database.
 *
 ***/

public class SeqVarCosmicPopup
        extends SeqVarAbstractPopup
{

    /**
     * The text displayed in headers of the tree table
     */
    private static final String [] COLUMN_HEADERS = { "COSMIC Information", "Select" };
    
    /**
     * Class of data found in each column
     */
    private static final Class [] COLUMN_CLASSES = { String.class, Boolean.class };

    /**
     * Number of columns in the treetable
     */
    private static final int N_COLUMNS = COLUMN_HEADERS.length;

    /**
     * The width of the table
     */
    private static final int PREFERRED_WIDTH = 450;

    /**
     * The height of the table
     */
    private static final int PREFERRED_HEIGHT = 300;

    /**
     * Prefix of all URLs for COSMIC entries identified by a mutation ID, appended with the ID itself
     */
    private static final String URL_BASE_COSMIC_MUTATION = "http://cancer.sanger.ac.uk/cosmic/mutation/overview?id=";

    /**
     * Prefix of all URLs for COSMIC entries identified by a non-coding variant ID, appended with the ID itself
     */
    private static final String URL_BASE_COSMIC_NVC = "http://cancer.sanger.ac.uk/cosmic/ncv/overview?id=";

    /**
     * Prefix of all URLs for COSMIC entries identified by a paper ID, appended with the ID itself
     */
    private static final String URL_BASE_COSMIC_PAPER = "http://cancer.sanger.ac.uk/cosmic/study/overview?paper_id=";

    /**
     * Prefix of all URLs for COSMIC entries identified by a study ID, appended with the ID itself
     */
    private static final String URL_BASE_COSMIC_STUDY = "http://cancer.sanger.ac.uk/cosmic/study/overview?study_id=";

    /**
     * Pattern that separates its IDs into letter and number components, for later matching
     */
    private static final Pattern COSMIC_ID_PATTERN = Pattern.compile( "COS([A-Z])(\\d+)" );

    /**
     * Creates a new popup window, anchored to owner.
     * @param owner the top-level window to which this view should be modally associated
     * @param title title text to be displayed for this popup
     * @param variant the variant containing these Cosmic data
     * @param isWithinNonParChrXY true if the variant lies within a non-PAR region of chrX or chrY
     * @param humanBuild name of the human build under which all coordinate positions are shown
     * @param enableAddToNotes {@code true} enables the ability to add COSMIC data to notes
     */

    public SeqVarCosmicPopup( Window owner, String title, IAEVariant variant, boolean isWithinNonParChrXY, String humanBuild,
            boolean enableAddToNotes ) {
        super( owner, title, variant, isWithinNonParChrXY, humanBuild, PREFERRED_WIDTH, PREFERRED_HEIGHT, enableAddToNotes );
    }

    /**
     * @see SeqVarAbstractPopup#createTreeTable(IAEVariant)
     */
    @Override
    protected JXTreeTable createTreeTable( IAEVariant variant ) {

        // Only the invisible root is built here; each record becomes one child of it, so the
        // record nodes are the rows the user sees at the top level.
        SeqVarAnnotationNode rootNode = new SeqVarAnnotationNode();
        List< IAECosmic > cosmicRecords = variant.getCosmic();
        // An empty list is treated as a caller error rather than an empty table, matching
        // shouldDisplay, which returns false in that case.
        if( cosmicRecords.isEmpty() ) {
            throw new IllegalArgumentException( "SeqVarCosmicPopup: should only pop-up when COSMIC records are available" );
        }

        /*
         * First, sort all the records - we have to protect against the possibility the imported list is unmodifiable
         */

        ArrayList< IAECosmic > sortedCosmicRecords = new ArrayList<>( cosmicRecords );
        // Sorting a copy leaves the variant's own list in its original order, and works even when
        // that list cannot be modified.
        Collections.sort( sortedCosmicRecords, CosmicLabel.RECORD_COMPARATOR );
        for( IAECosmic cosmicRecord : sortedCosmicRecords ) {
            addCosmicRecordNode( rootNode, cosmicRecord );
        }

        /*
         * Now we can build the table and render it with the data
         */

        TreeTableModel treeTableModel = new Model( rootNode, COLUMN_HEADERS, COLUMN_CLASSES, enableCommit );
        // The model carries enableCommit, so whether the check boxes can be changed is fixed when
        // the table is built.
        JXTreeTable treeTable = new JXTreeTable( treeTableModel );
        treeTable.setSelectionForeground( SELECTION_FOREGROUND_COLOR );
        treeTable.setSelectionBackground( SELECTION_BACKGROUND_COLOR );

        /*
         * All items are contained underneath the invisible root node; tree icons are removed
         */

        treeTable.setRootVisible( false );
        // With the icons cleared, nesting is shown only by indentation.
        treeTable.setOpenIcon( null );
        treeTable.setClosedIcon( null );
        treeTable.setLeafIcon( null );

        /*
         * Size each column to its preferred width
         */

        for( int c = 0; c < N_COLUMNS; c++ ) {
            // COLUMN_WIDTHS must hold at least N_COLUMNS entries, or this loop throws an index
            // exception.
            TableColumn transcriptColumn = treeTable.getColumn( c );
            transcriptColumn.setPreferredWidth( COLUMN_WIDTHS[ c ] );
        }

        /*
         * Render checkbox in the second column
         */

        TableColumn checkBoxColumn = treeTable.getColumnModel().getColumn( CHECKBOX_COLUMN );
        // Column 1 is the Boolean "Select" column from COLUMN_CLASSES; moving the headers would
        // put the check box on the wrong column.
        checkBoxColumn.setCellRenderer( new SeqVarAnnotationCheckBoxRenderer( enableCommit ) );
        checkBoxColumn.setCellEditor( new SeqVarAnnotationCheckBoxEditor().buildEditor( treeTable ) );

        /*
         * Add MouseListener to handle activation of HTML anchors
         */

        treeTable.addMouseListener( new AnnotationPopup.HtmlAnchorMouseListener( treeTable ) );

        return treeTable;
    }

    /**
     * Converts a COSMIC ID into its corresponding URL based on id type.
     * @param cosmicId the ID to be used as the basis for the link in the label
     * @return the full URL for the target COSMIC record, or {@code null} if the pattern could not be matched for any reason
     */

    private String cosmicIdToUrl( String cosmicId ) {
        // Stays null unless the whole ID matches and its letter is M, N, P or U; the caller then
        // shows the ID as plain text. For example "COSM476" yields the mutation URL ending in
        // "id=476", while "COSX12" or "cosm12" yield null.
        String cosmicUrl = null;
        Matcher matcher = COSMIC_ID_PATTERN.matcher( cosmicId );
        if( matcher.matches() ) {
            String type = matcher.group( 1 );
            String number = matcher.group( 2 );

            /*
             * The letter after "COS" selects the kind of COSMIC page; unknown letters get no link
             */

            switch( type ) {
                case "M":
                    cosmicUrl = URL_BASE_COSMIC_MUTATION + number;
                    break;
                case "N":
                    cosmicUrl = URL_BASE_COSMIC_NVC + number;
                    break;
                case "P":
                    cosmicUrl = URL_BASE_COSMIC_PAPER + number;
                    break;
                case "U":
                    cosmicUrl = URL_BASE_COSMIC_STUDY + number;
                    break;
            }
        }
        return cosmicUrl;
    }

    /**
     * Adds a new node to this tree as a child of the root node representing a single COSMIC record
     * @param parentNode the parent to which this node should be attached
     * @param cosmicRecord the cosmic record representing this entry
     */

    private void addCosmicRecordNode( SeqVarAnnotationNode parentNode, IAECosmic cosmicRecord ) {
        // The record label is bold only when the flag is present and true; a missing flag gives
        // normal text.
        boolean isBold = cosmicRecord.hasIsAlleleSpecific() && cosmicRecord.getIsAlleleSpecific();
        Color color = SeqVarPopupCellRenderer.colorOf( SeqVarInterestLevels.InterestLevel.NOT_INTERESTING );

        String cosmicLabel;
        if( cosmicRecord.hasId() ) {
            String cosmicId = cosmicRecord.getId();
            String cosmicUrl = cosmicIdToUrl( cosmicId );
            // A link is added only when cosmicIdToUrl returned a URL, so unrecognised IDs stay
            // readable without a broken anchor.
            cosmicLabel = ( cosmicUrl == null ) ? htmlFormat( cosmicId, isBold, color ) : htmlFormat( cosmicId, isBold, color,
                    cosmicUrl );
        }

        /*
         * Records without an ID get a placeholder label
         */

        else {
            cosmicLabel = htmlFormat( "[No ID for this record]", isBold, color );
        }

        // Every node starts unselected, so nothing goes into a note until the user ticks it.
        SeqVarAnnotationNode cosmicRecordNode = new SeqVarAnnotationNode( parentNode, cosmicLabel, Boolean.FALSE );
        parentNode.add( cosmicRecordNode );

        /*
         * Add one child node for each field that is present
         */

        Boolean isAlleleSpecific = cosmicRecord.getIsAlleleSpecific();
        // The field children are added in a fixed order; buildCosmNote copies selected children in
        // that same order.
        if( isAlleleSpecific != null ) {
            String isAlleleSpecificLabel = htmlFormatPair( "isAlleleSpecific", isAlleleSpecific.toString(), Color.BLACK );
            cosmicRecordNode.add( new SeqVarAnnotationNode( cosmicRecordNode, isAlleleSpecificLabel, Boolean.FALSE ) );
        }
        String refAllele = cosmicRecord.getRefAllele();
        if( refAllele != null ) {
            String refAlleleLabel = htmlFormatPair( "Reference Allele", refAllele, Color.BLACK );
            cosmicRecordNode.add( new SeqVarAnnotationNode( cosmicRecordNode, refAlleleLabel, Boolean.FALSE ) );
        }
        String altAllele = cosmicRecord.getAltAllele();
        if( altAllele != null ) {
            String altAlleleLabel = htmlFormatPair( "Alternate Allele", altAllele, Color.BLACK );
            cosmicRecordNode.add( new SeqVarAnnotationNode( cosmicRecordNode, altAlleleLabel, Boolean.FALSE ) );
        }
        String gene = cosmicRecord.getGene();
        if( gene != null ) {
            String geneLabel = htmlFormatPair( "Gene", gene, Color.BLACK );
            cosmicRecordNode.add( new SeqVarAnnotationNode( cosmicRecordNode, geneLabel, Boolean.FALSE ) );
        }
        Long sampleCount = cosmicRecord.getSampleCount();
        if( sampleCount != null ) {
            String sampleCountLabel = htmlFormatPair( "Sample Count", sampleCount.toString(), Color.BLACK );
            cosmicRecordNode.add( new SeqVarAnnotationNode( cosmicRecordNode, sampleCountLabel, Boolean.FALSE ) );
        }

        /*
         * Finally, we make a new branch for the studies underneath the main contents of this record.
         */

        List< IAECosmicStudy > studies = cosmicRecord.getStudies();
        // getStudies must not return null; a record with no studies gets no "Studies" branch at
        // all.
        if( !studies.isEmpty() ) {
            // buildCosmNote finds this branch by the text "Studies", so this label must keep that
            // prefix.
            String studiesLabel = htmlFormat( "Studies (" + studies.size() + ")", true, Color.BLACK );
            SeqVarAnnotationNode studiesNode = new SeqVarAnnotationNode( cosmicRecordNode, studiesLabel, Boolean.FALSE );
            cosmicRecordNode.add( studiesNode );

            for( int s = 0; s < studies.size(); s++ ) {
                // The index is passed so each study label is numbered from 1 in list order.
                addCosmicStudyNode( studiesNode, studies.get( s ), s );
            }
        }
    }

    /**
     * Binds an {@link IAECosmicStudy} to its tree node so its data can be added to notes
     */

    private static class CosmicStudiesNode
            extends SeqVarAnnotationNode
    {

        /**
         * The data represented by this node
         */

        private final IAECosmicStudy study;

        /**
         * @see SeqVarAnnotationNode#SeqVarAnnotationNode(SeqVarAnnotationNode,String,Boolean)
         * @param study which may be {@code null}
         */

        CosmicStudiesNode( SeqVarAnnotationNode parent, String text, Boolean isSelected, IAECosmicStudy study ) {
            super( parent, text, isSelected );
            this.study = study;
        }
    }

    /**
     * Adds a new node to this tree as a child of the existing "Studies" node representing a single COSMIC study.
     * @param studiesNode the node representing all studies attached to a record
     * @param cosmicStudy the cosmic study representing this entry
     * @param studyIndex the index of the study in the full list of studies attached to this record
     */

    private void addCosmicStudyNode( SeqVarAnnotationNode studiesNode, IAECosmicStudy cosmicStudy, int studyIndex ) {
        StringBuilder labelText = new StringBuilder();
        // Numbering starts at 1, so the third study (index 2) is labelled "3.".
        labelText.append( studyIndex + 1 );
        labelText.append( '.' );

        String primarySite = cosmicStudy.getPrimarySite();
        if( primarySite != null ) {
            labelText.append( ' ' );
            labelText.append( primarySite );
        }
        String histology = cosmicStudy.getHistology();
        if( histology != null ) {
            labelText.append( ' ' );
            labelText.append( histology );
        }

        String studyLabel;
        if( cosmicStudy.hasId() ) {
            Long studyId = cosmicStudy.getId();
            // The prefix is written as text here and again in buildStudiesNote, so both must
            // change together.
            labelText.append( " COSU" );
            labelText.append( studyId );

            String studyUrl = URL_BASE_COSMIC_STUDY + studyId;
            studyLabel = htmlFormat( labelText.toString(), false, Color.BLACK, studyUrl );
        }

        /*
         * If there's no ID no link can be built - just leave this as text
         */

        else {
            studyLabel = htmlFormat( labelText.toString(), false, Color.BLACK );
        }

        // Storing the study object lets the note be built from its raw fields instead of parsing
        // the HTML label.
        studiesNode.add( new CosmicStudiesNode( studiesNode, studyLabel, Boolean.FALSE, cosmicStudy ) );
    }

    /**
     * {@inheritDoc}
     * <p>
     * The COSMIC note builder walks through the tree to identify each field that has been selected, and appends the text of
     * each selected record and field to the note.
     * </p>
     * @see SeqVarAbstractPopup#buildNote(SeqVarAnnotationNode,StringBuilder,String)
     */

    @Override
    void buildNote( SeqVarAnnotationNode node, StringBuilder noteBuilder, String separator ) {
        // Only ticked record nodes reach the note, each ending with a newline; with nothing ticked
        // the note is left as it was.
        for( SeqVarAnnotationNode cosmNode : getSelectedChildNodes( node ) ) {
            noteBuilder.append( cosmNode.getStrippedText() );
            buildCosmNote( cosmNode, noteBuilder, separator );
            noteBuilder.append( "\n" );
        }
    }

    /**
     * Builds a list of all children of parentNode that have been selected.
     * @param parentNode the parent node whose children should be visited
     * @return all children selected by the check box
     */

    private ArrayList< SeqVarAnnotationNode > getSelectedChildNodes( SeqVarAnnotationNode parentNode ) {
        int nChildNodes = parentNode.getChildCount();
        // Sized to the child count, the largest number of nodes that can be selected.
        ArrayList< SeqVarAnnotationNode > selectedNodes = new ArrayList<>( nChildNodes );
        for( int cn = 0; cn < nChildNodes; cn++ ) {
            SeqVarAnnotationNode childNode = parentNode.getChildAt( cn );
            if( childNode.isSelected() ) {
                selectedNodes.add( childNode );
            }
        }
        return selectedNodes;
    }

    /**
     * Appends the selected fields of one {@link IAECosmic} record to the note. The selected studies are appended after all
     * other fields, each with only its ID, Histology and Primary Site, in that order.
     * @param cosmNode the node being processed
     * @param noteBuilder the accumulated note that must be updated with the current selections
     * @param separator the separator to use between different key-value pairs
     */

    private void buildCosmNote( SeqVarAnnotationNode cosmNode, StringBuilder noteBuilder, String separator ) {
        SeqVarAnnotationNode studiesNode = null;
        String studiesText = null;
        boolean isFirstChild = true;

        /*
         * Accumulate everything that isn't the studies node
         */

        for( SeqVarAnnotationNode selectedNode : getSelectedChildNodes( cosmNode ) ) {
            String nodeText = selectedNode.getStrippedText();

            /*
             * Hard-coded dependency on the "Studies" label text
             */

            if( nodeText.startsWith( "Studies" ) ) {
                studiesNode = selectedNode;
                studiesText = nodeText;
            }

            /*
             * Else, the contents of this node will be appended as if comma-separated. A dash takes the place of the
             * separator for the very first child, then the separator is used for all the rest
             */

            else {
                // Output looks like "COSM1 - Gene: X, Sample Count: 3" when the separator is ", ".
                noteBuilder.append( isFirstChild ? " - " : separator );
                noteBuilder.append( nodeText );
                isFirstChild = false;
            }
        }

        /*
         * Accumulate studies as one big comma-separated string afterwards (if present)
         */

        if( studiesNode != null ) {
            // The studies are always written last, even when that branch appears earlier among the
            // children.
            noteBuilder.append( isFirstChild ? " - " : separator );
            noteBuilder.append( studiesText );
            buildStudiesNote( studiesNode, noteBuilder, separator );
        }
    }

    /**
     * Builds a note from all selected {@link IAECosmicStudy} entries, adding further text after anything already added.
     * @param studiesNode the node that contains all cosmic studies
     * @param noteBuilder the accumulated note that must be updated with the current selections
     * @param separator the separator to use between different key-value pairs
     */

    private void buildStudiesNote( SeqVarAnnotationNode studiesNode, StringBuilder noteBuilder, String separator ) {
        boolean isFirstStudy = true;

        // Output for two studies might be " ID: COSU5, Histology: a; ID: COSU9, Primary Site: b",
        // using ", " as the separator.
        for( SeqVarAnnotationNode studyNode : getSelectedChildNodes( studiesNode ) ) {

            /*
             * Everything should be one of these, but just in case it isn't...
             */

            if( studyNode instanceof CosmicStudiesNode ) {
                IAECosmicStudy cosmicStudy = ( (CosmicStudiesNode)studyNode ).study;

                /*
                 * The first item of a study is preceded by a space for the first study and by a semicolon for every later
                 * study; all further items inside a study are preceded by the separator.
                 */

                boolean isFirstChild = true;

                Long studyId = cosmicStudy.getId();
                if( studyId != null ) {
                    noteBuilder.append( isFirstStudy ? " ID: COSU" : "; ID: COSU" );
                    noteBuilder.append( studyId );
                    isFirstChild = false;
                }
                String histology = cosmicStudy.getHistology();
                if( histology != null ) {
                    noteBuilder.append( ( isFirstChild ? ( isFirstStudy ? " " : "; " ) : separator ) );
                    noteBuilder.append( "Histology: " );
                    noteBuilder.append( histology );
                    isFirstChild = false;
                }
                String primarySite = cosmicStudy.getPrimarySite();
                if( primarySite != null ) {
                    noteBuilder.append( ( isFirstChild ? ( isFirstStudy ? " " : "; " ) : separator ) );
                    noteBuilder.append( "Primary Site: " );
                    noteBuilder.append( primarySite );
                }
                // This is set even when the study had no fields, so the next study still begins
                // with "; ".
                isFirstStudy = false;
            }
        }
    }

    /**
     * Looks at the variant to see if it satisfies the condition of having a COSMIC record.
     * @param variant the variant from which this pop-up will be configured
     * @return {@code true} if this popup should be displayed
     */

    public static boolean shouldDisplay( IAEVariant variant ) {

        if( variant != null ) {
            // getCosmic must not return null; the guard covers only a null variant.
            List< IAECosmic > cosmicRecords = variant.getCosmic();

            /*
             * Note - requirement for COSMIC data is to have ONE record, not necessarily one study
             */

            if( !cosmicRecords.isEmpty() ) {
                return true;
            }
        }

        return false;
    }
}
