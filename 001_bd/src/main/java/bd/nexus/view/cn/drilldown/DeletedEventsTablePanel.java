/*
 * Builds the table used for deleted events: a SampleCallTable over the sample call model, with the
 * same editors, multi-line cell rendering and sorting as the selectable-event tables, but drawn in
 * a struck-through font. The constructor first lets the superclass keep the model, then builds the
 * table and stores it in the inherited field before setupTable runs, so setupTable sees the
 * finished table. initializeTable overrides editor and renderer lookup in an anonymous subclass,
 * then attaches two DeletedNoteEd editors, a row sorter and the derived font.
 */
package bd.nexus.view.cn.drilldown;

import bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;

import java.awt.Component;
import java.awt.Font;
import java.awt.font.TextAttribute;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableRowSorter;

/**
 * Show table exactly as it is shown for retained and recalled events (select events)
 * except use a strikethrough font to show the event has been deleted.
 */
class DeletedEventsTablePanel extends AbstractSelectableTablePanel
{

  DeletedEventsTablePanel( SampleCallModel sampleCallModel ) {
    super( sampleCallModel );

    table = initializeTable( sampleCallModel );
    setupTable();
  }

  private SampleCallTable initializeTable( SampleCallModel sampleCallModel )
  {
    SampleCallTable table = new SampleCallTable( sampleCallModel, null ) {

      @Override
      public TableCellEditor getCellEditor( int row, int viewColumn )
      {
        // The view column is mapped to its model index, so the checks below still find the notes
        // and audit-log columns after the user reorders columns.
        int col = getColumnModel().getColumn( viewColumn ).getModelIndex();
        if ( col == ColumnIdentifier.NOTES.ordinal() )
        {
          return noteEd;
        }
        if ( col == ColumnIdentifier.AUDIT_LOG.ordinal() )
        {
          return auditLogEd;
        }
        // The view index is passed on, since the superclass expects a view column here.
        return super.getCellEditor( row, viewColumn );
      }

      @Override
      public TableCellRenderer getCellRenderer( int row, int column )
      {
        final TableCellRenderer renderer = super.getCellRenderer( row, column );

        // The base renderer is wrapped rather than replaced, so each column keeps its normal
        // formatting and only the text and icon are adjusted afterwards.
        return ( table, value, isSelected, hasFocus, row1, column1 ) -> {
          Component c = renderer.getTableCellRendererComponent( table, value, isSelected, hasFocus, row1, column1 );
          int modelCol = getColumnModel().getColumn( column1 ).getModelIndex();
          // Notes, variant interpretation and audit log hold multi-line text; these cells show
          // just the result of firstLine plus an arrow hinting that more content exists.
          boolean isMultiLineV =
              (modelCol == ColumnIdentifier.NOTES.ordinal() || modelCol == ColumnIdentifier.VARIANT_INTERPRETATION.ordinal()
               || modelCol == ColumnIdentifier.AUDIT_LOG.ordinal());
          if ( isMultiLineV )
          {
            // The cast relies on the base renderer returning a JLabel for these three columns.
            final JLabel label = ( (JLabel) c );
            if ( value != null
                 && !value.toString().isEmpty() )
            {
              String s = firstLine( value.toString() );
              label.setText( s );
            }

            if ( isSelected )
            {
              label.setIcon( SampleDrillDownViewCreator.rightArrowIconWhite );
            }
            else
            {
              // Swing renderers reuse one component for many cells, so the icon must be cleared
              // explicitly or an arrow from a selected row would appear in others.
              label.setIcon( null );
            }
          }
          else
          {
            if ( c instanceof JLabel )
            {
              ( (JLabel) c ).setIcon( null );
            }
          }

          // A NaN double has its text overwritten with the value's own string, so the cell shows
          // "NaN" instead of whatever the base renderer produced.
          if ( value instanceof Double )
          {
            double d1 = (Double) value;
            if ( Double.isNaN( d1 ) )
            {
              ( (JLabel) c ).setText( value.toString() );
            }
          }
          return c;
        };
      }
    };
    // The editors are built after the table because each needs the table reference; DeletedNoteEd
    // never saves, so deleted events' notes can be viewed but not changed.
    DeletedNoteEd noteEd = new DeletedNoteEd( table, this.sampleCallModel, this.sampleCallModel.getNotesVG(),
                                this.sampleCallModel.getSnpNotesVG(), "Notes" );
    table.setNoteEd( noteEd );

    DeletedNoteEd auditLogEd = new DeletedNoteEd( table, this.sampleCallModel, this.sampleCallModel.getCnAuditLogs(),
                                    this.sampleCallModel.getSnpAuditLogs(), "Logs" );
    // The audit-log editor is additionally marked read-only on top of DeletedNoteEd's own no-save
    // behaviour.
    auditLogEd.setReadOnly();
    table.setAuditLogEd( auditLogEd );

    // add a sorter
    sorter = new TableRowSorter<>( sampleCallModel );
    table.setRowSorter( sorter );

    // Wrap the normal font to include the strikethrough attribute.
    final Font normalFont = table.getFont();
    // The current table font's attributes are reused so size and family stay the same and only
    // strikethrough is added.
    final Map textAttributesMap = normalFont.getAttributes();
    textAttributesMap.put( TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON );
    final Font strikethroughFont = normalFont.deriveFont( textAttributesMap );
    // Default cell renderers take their font from the table, so setting it here strikes through
    // every cell.
    table.setFont( strikethroughFont );

    return table;
  }
}
