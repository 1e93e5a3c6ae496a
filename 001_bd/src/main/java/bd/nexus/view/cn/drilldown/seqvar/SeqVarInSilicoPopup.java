package bd.nexus.view.cn.drilldown.seqvar;

import bd.dbentities.io.iae.gson.BDIMutAssessor;
import bd.dbentities.io.iae.gson.IAEVariant;
import bd.nexus.view.cn.drilldown.AnnotationPopup;
import bd.nexus.view.cn.drilldown.seqvar.predconseq.InSilicoKeys;

import java.awt.Color;
import java.awt.Window;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.JXTreeTable;
import org.jdesktop.swingx.treetable.DefaultTreeTableModel;
import org.jdesktop.swingx.treetable.TreeTableModel;

/**
 * A popup window that shows all in-silico predictions associated with a given variant, as rendered in the main tree table. It
 * follows a similar structure - each prediction listed in order as top-level nodes, then each set of label-value pairs added
 * directly underneath .
 */
public class SeqVarInSilicoPopup
        extends AnnotationPopup
{

    /**
     * The text displayed in the header of the tree table
     */
    private static final String[] COLUMN_HEADERS = { "In-Silico Prediction Information" };

    /**
     * Column width for each of the columns.
     */
    private static final int[] COLUMN_WIDTHS = { 400 };

    /**
     * Class of data found in each column
     */
    private static final Class[] COLUMN_CLASSES = { String.class };

    /**
     * The width of the table
     */
    private static final int PREFERRED_WIDTH = 450;

    /**
     * The height of the table
     */
    private static final int PREFERRED_HEIGHT = 300;

    /**
     * @see AnnotationPopup#AnnotationPopup(Window,String,IAEVariant, boolean,String,int,int,boolean)
     */
    public SeqVarInSilicoPopup( Window owner, String title, IAEVariant variant, boolean isWithinNonParChrXY,
            String humanBuild ) {
        super( owner, title, variant, isWithinNonParChrXY, humanBuild, PREFERRED_WIDTH, PREFERRED_HEIGHT, false );
    }

    /***
     * Creates a tree table displaying all Mutation Assessor predictions for the selected variant.
     * @see AnnotationPopup#createDataComponent(IAEVariant, boolean)
     */
    @Override
    protected JComponent createDataComponent( IAEVariant variant, boolean isWithinNonParChrXY ) {

        SeqVarAnnotationNode rootNode = new SeqVarAnnotationNode( null, null, null );
        // getInSilico and getMutAssessors must both be non-null here; only emptiness is checked.
        List<BDIMutAssessor> allMutAssessorScores = variant.getInSilico().getMutAssessors();

        if( allMutAssessorScores.isEmpty() ) {
            throw new IllegalArgumentException(
                "SeqVarInSilicoPopup: should only pop up when there are Mutation Assessor predictions" );
        }
        
        int rowsToExpand = 0;

        for( BDIMutAssessor mutas : allMutAssessorScores ) {
            // The heading rows are made read-only, while the value rows below them keep the
            // default behaviour.
            SeqVarAnnotationNode mutasNode = new SeqVarAnnotationNode( rootNode, "Mutation Assessor", null ) {
                @Override
                public boolean isEditable( int column ) {
                    return false;
                }
            };

            addMutAssessor( mutasNode, mutas );
            rootNode.add( mutasNode );
            // Counts the top-level rows so each can be expanded after the table is built.
            rowsToExpand++;
        }

        TreeTableModel treeTableModel = new Model( rootNode );
        JXTreeTable treeTable = new JXTreeTable( treeTableModel );
        treeTable.setSelectionForeground( SELECTION_FOREGROUND_COLOR );
        treeTable.setSelectionBackground( SELECTION_BACKGROUND_COLOR );

        treeTable.setRootVisible( false );
        treeTable.setOpenIcon( null );
        treeTable.setClosedIcon( null );
        treeTable.setLeafIcon( null );

        /*
         * Expand every top-level node, starting from the last one
         */

        while( --rowsToExpand >= 0 ) {
            treeTable.expandRow( rowsToExpand );
        }

        return treeTable;
    }

    /**
     * Looks at the variant to see if it satisfies the condition of having Mutation Assessor scores.
     * @param variant the variant from which this pop-up will be configured
     * @return {@code true} if this popup should be displayed
     */
    public static boolean shouldDisplay( IAEVariant variant ) {
        if( variant != null ) {

            List<BDIMutAssessor> allMutAssessor = variant.getInSilico().getMutAssessors();
            if( !allMutAssessor.isEmpty() ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the entries stored in one MutAssessor score as child nodes
     * @param parentNode the parent node which to which this score's information will be added
     * @param mutas the mutas score to render
     */
    private void addMutAssessor( SeqVarAnnotationNode parentNode, BDIMutAssessor mutas ) {

        /*
         * Optional fields are only rendered when present.
         */

        String predLabel = SeqVarAbstractPopup.htmlFormatPair( "Prediction",
                InSilicoKeys.getMutAssessorLabel( mutas.getPrediction() ), Color.BLACK );
        parentNode.add( new SeqVarAnnotationNode( parentNode, predLabel, Boolean.FALSE ) );
        // Prediction and Score are always shown; a null score would throw here.
        String scoreLabel = SeqVarAbstractPopup.htmlFormatPair( "Score", mutas.getScore().toString(), Color.BLACK );
        parentNode.add( new SeqVarAnnotationNode( parentNode, scoreLabel, Boolean.FALSE ) );
        if( mutas.getRankscore() != null ) {
            String rankscoreLabel = SeqVarAbstractPopup.htmlFormatPair( "Rankscore", mutas.getRankscore().toString(),
                    Color.BLACK );
            parentNode.add( new SeqVarAnnotationNode( parentNode, rankscoreLabel, Boolean.FALSE ) );
        }
        if( mutas.getUniprotId() != null ) {
            String uniprotLabel = SeqVarAbstractPopup.htmlFormatPair( "Uniprot ID", mutas.getUniprotId(), Color.BLACK );
            parentNode.add( new SeqVarAnnotationNode( parentNode, uniprotLabel, Boolean.FALSE ) );
        }
        if( mutas.getVariant() != null ) {
            String variantLabel = SeqVarAbstractPopup.htmlFormatPair( "Variant", mutas.getVariant(), Color.BLACK );
            parentNode.add( new SeqVarAnnotationNode( parentNode, variantLabel, Boolean.FALSE ) );
        }
    }

    /**
     * Tree table model with this popup's column headers and column classes.
     */
    private static class Model
            extends DefaultTreeTableModel
    {

        /**
         * @see DefaultTreeTableModel#DefaultTreeTableModel(Object,List)
         */
        Model( SeqVarAnnotationNode rootNode ) {
            super( rootNode, Arrays.asList( COLUMN_HEADERS ) );
        }

        /**
         * {@inheritDoc}
         * @see DefaultTreeTableModel#getColumnClass(int)
         */
        @Override
        public Class<?> getColumnClass( int columnIndex ) {
            return COLUMN_CLASSES[ columnIndex ];
        }
    }

    /**
     * Creates a new pop-up window from the specified variant and displays it to the user. The popup is created and shown later
     * on the event thread, and disposed once it has been closed.
     * @param table the table whose top-level window owns the popup
     * @param popupTitle this popup window title view
     * @param variant the variant from which this pop-up will be configured
     * @param isWithinNonParChrXY true if the variant lies within a non-PAR region of chrX or chrY
     * @param build the build to which coordinates of this view correspond
     */
    public static void showLater( JTable table, String popupTitle, IAEVariant variant, boolean isWithinNonParChrXY, String build ) {
        Window window = (Window)table.getTopLevelAncestor();
        SwingUtilities.invokeLater( () -> {
            SeqVarInSilicoPopup popup = new SeqVarInSilicoPopup( window, popupTitle, variant, isWithinNonParChrXY, build );
            // setVisible blocks for a modal dialog, so dispose runs only after the user closes it.
            popup.setVisible( true );
            popup.dispose();
        } );
    }
}
