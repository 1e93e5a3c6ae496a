package bd.nexus.view.cn.drilldown.seqvar;

import bd.nexus.view.cn.drilldown.elements.SequenceTrackElement;
import bd.uiutil.ColorUtil;

import java.awt.Color;

import javax.swing.table.DefaultTableCellRenderer;

import legacy.bd.util.HtmlUtil;

/**
 * Renderer for cells displaying ref and alt alleles.
 */
public class SeqVarRefAltCellRenderer
        extends DefaultTableCellRenderer
{

    /*
     * Renders each non-black nucleotide as white text on its nucleotide color
     */
    @Override
    public void setValue( Object value ) {
        Object result = value;
        // Values that are not strings are passed through unchanged.
        if( value instanceof String ) {
            StringBuilder stringBuilder = new StringBuilder();

            for( char nucleotide : ( (String)value ).toCharArray() ) {
                Color nucleotideColor = SequenceTrackElement.getNucleotideColor( nucleotide );
                // Nucleotides that map to black are left as plain characters, so only coloured
                // bases get white text on a coloured background.
                if( SequenceTrackElement.NUCLEOTIDE_BLACK.equals( nucleotideColor ) ) {
                    stringBuilder.append( nucleotide );
                }
                else {
                    String bgColor = ColorUtil.getHexColorString( nucleotideColor );
                    stringBuilder.append( getStyledFontTag( "white", bgColor, nucleotide ) );
                }
            }

            // The whole sequence is wrapped once so the Swing label renders it as HTML.
            result = HtmlUtil.wrap( stringBuilder.toString() );
        }
        super.setValue( result );
    }

    /**
     * Creates a styled font tag.
     * @param color the text color
     * @param background the background color
     * @param nucleotide the nucleotide
     * @return the font tag
     */
    private String getStyledFontTag( String color, String background, char nucleotide ) {
        String properties = "\"" + "color:" + color + ";" + "background-color:" + background + ";" + "\"";
        return "<font style=" + properties + ">" + nucleotide + "</font>";
    }

}
