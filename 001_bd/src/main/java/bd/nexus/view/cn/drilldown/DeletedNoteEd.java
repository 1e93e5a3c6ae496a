/*
 * Provides a note editor for deleted events that can show notes or logs but never changes them: it
 * reports itself as not modifiable, not editable and locked, and its save, change-notification and
 * commit hooks do nothing. Only createElement does real work, turning text into a NoteElement.
 */
package bd.nexus.view.cn.drilldown;

import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;

import javax.swing.JTable;

import legacy.bd.cgh.ValuedGenome;

/**
 * Note editor that allows view only and no save.
 */
public class DeletedNoteEd extends AbstractNoteEd
{

  DeletedNoteEd( JTable table, SampleCallModel sampleCallModel, ValuedGenome<Notes> notesVG,
                 ValuedGenome<Notes> snpNotesVG, String arrowLabel )
  {
    super( table, sampleCallModel, notesVG, snpNotesVG );
    // The label names what the editor's arrow opens, such as "Notes" or "Logs" in the
    // deleted-events table.
    setArrowLabel( arrowLabel );
  }

  @Override
  public boolean getCanModify()
  {
    return false;
  }

  @Override
  public boolean isEditable()
  {
    return false;
  }

  @Override
  protected boolean isLocked()
  {
    return true;
  }

  @Override
  protected void saveNotes()
  {
  }

  @Override
  protected void saveSnpNotes()
  {
  }

  @Override
  protected void saveSeqVarNotes()
  {
  }

  @Override
  protected void fireChangedUpdate()
  {
  }

  @Override
  protected void commitChange( int row, int col )
  {
  }

  @Override
  protected NoteElement createElement( String s )
  {
    return NoteElement.createNoteElement( s );
  }

}
