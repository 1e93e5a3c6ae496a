/*
 * Implements a table cell editor that opens a popup listing the note elements of one call row,
 * where the user can read, add, edit and delete notes. getTableCellEditorComponent finds the Notes
 * for the clicked row and column, fills a list model with copies of its elements, records an
 * EditState and returns an empty anchor panel; shouldSelectCell then shows the popup on that
 * panel. A CardLayout switches between the list card and a detail card holding a text pane, and
 * text changes set a dirty flag. When the popup closes or the arrow is clicked while dirty,
 * performCommit writes the list back into the live Notes and calls commitChange and the save hook
 * for the call type. Subclasses supply permissions, element creation, saving and change
 * notification.
 */
package bd.nexus.view.cn.drilldown;

import bd.nexus.TimeFormat;
import bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;
import bd.nexus.view.sv.callmodel.SvEventDetails;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Date;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.TableCellEditor;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;

import legacy.bd.cgh.ValuedGenome;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Subclasses decide permissions through getCanModify, isEditable and isLocked, and persist edits
 * through the save hooks. The component handed to the table is only the anchor panel comp, and all
 * real editing happens in popupMenu.
 */
public abstract class AbstractNoteEd extends AbstractCellEditor implements TableCellEditor {
  /**
   * Switches content between the "list" and "detail" cards added in configureComponents.
   */
  private final CardLayout layout = new CardLayout();
  private final JPanel content = new JPanel();
  private final JLabel detailTitle = new JLabel();
  private final JPanel detailEd = new JPanel(new BorderLayout());
  /**
   * Anchor returned to the table as the editor component; it contains popupMenu, and the popup is
   * shown at its top-left corner.
   */
  private final JPanel comp = new JPanel();
  private final JPopupMenu popupMenu = new JPopupMenu();
  /**
   * Plain-text body of the selected note; showDetail sets its editability per note, and hideDetail
   * and popup closing set it back to read-only.
   */
  private final JEditorPane field = new JEditorPane();
  private final JPanel title = new JPanel();
  private final JLabel arrow = new JLabel();
  private final JLabel plus = new JLabel();
  private final JLabel minus = new JLabel();

  /**
   * Holds copies of the NoteElements, since getTableCellEditorComponent copies each one, so edits
   * reach the stored Notes only through commitNote.
   */
  private final DefaultListModel<NoteElement> listModel;
  private final JList<NoteElement> notesList;
  private final DefaultListCellRenderer cellRenderer;
  private final DocumentListener docListener;
  
  private final JTable table;
  final SampleCallModel sampleCallModel;
  
  private final ValuedGenome<Notes> notesVG;
  private final ValuedGenome<Notes> snpNotesVG;
  
  /**
   * True while the detail card is shown; it hides the plus and minus labels and makes
   * performCommit commit the detail text first.
   */
  private boolean detailShowing = false;
  /**
   * Set only while isEditable holds, by text edits, adding or deleting; cleared after the commit
   * that runs on popup close.
   */
  private boolean dirty = false;
  /**
   * Marks the selected element as freshly created; commitDetail drops it if its text is blank, and
   * hideDetail clears the flag.
   */
  private boolean isNew;
  /**
   * Set when the text field gains focus; the arrow handler reads it to decide whether to hide the
   * popup at once.
   */
  private boolean isNoteEditorOpen;
  /**
   * Once set, cannot be reset.
   */
  boolean readOnly;

  /**
   * Describes the cell being edited and is replaced on every getTableCellEditorComponent call;
   * commitNote, getCellEditorValue and notifyIfLostSelection all read it, so they assume a cell
   * has been loaded.
   */
  EditState currentEdit;
  
  /**
   * Immutable record of one edit; notes is the live Notes object that commitNote overwrites, and
   * columnIndex receives the view column index colIndex rather than the converted model column.
   */
  static final class EditState {
    private final Notes notes;
    private final CallDetails detail;
    private final CallDetails.CallType callType;
    private final int modelIndex;
    private final int columnIndex;

    public EditState(Notes notes, CallDetails detail, CallDetails.CallType callType, int modelIndex,
        int columnIndex) {
      super();
      this.notes = notes;
      this.detail = detail;
      this.callType = callType;
      this.modelIndex = modelIndex;
      this.columnIndex = columnIndex;
    }

    public Notes getNotes() {
      return notes;
    }

    public CallDetails getDetail() {
      return detail;
    }

    public CallDetails.CallType getCallType() {
      return callType;
    }

    public int getModelIndex() {
      return modelIndex;
    }

    public int getColumnIndex() {
      return columnIndex;
    }

    /**
     * Two states are equal when both indices match and notes, detail and callType are equal, with
     * null equal only to null.
     */
    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (!(o instanceof EditState)) {
        return false;
      }
      EditState other = (EditState) o;
      if (getModelIndex() != other.getModelIndex()) {
        return false;
      }
      if (getColumnIndex() != other.getColumnIndex()) {
        return false;
      }
      Object $notes = getNotes();
      Object other$notes = other.getNotes();
      if ($notes == null ? other$notes != null : !$notes.equals(other$notes)) {
        return false;
      }
      Object $detail = getDetail();
      Object other$detail = other.getDetail();
      if ($detail == null ? other$detail != null : !$detail.equals(other$detail)) {
        return false;
      }
      Object $callType = getCallType();
      Object other$callType = other.getCallType();
      if ($callType == null ? other$callType != null : !$callType.equals(other$callType)) {
        return false;
      }
      return true;
    }

    /**
     * Combines the same five fields in the same order as equals, using 59 as the multiplier and 43
     * for a null field, so equal states hash alike.
     */
    @Override
    public int hashCode() {
      final int PRIME = 59;
      int result = 1;
      result = result * PRIME + getModelIndex();
      result = result * PRIME + getColumnIndex();
      Object $notes = getNotes();
      result = result * PRIME + ($notes == null ? 43 : $notes.hashCode());
      Object $detail = getDetail();
      result = result * PRIME + ($detail == null ? 43 : $detail.hashCode());
      Object $callType = getCallType();
      result = result * PRIME + ($callType == null ? 43 : $callType.hashCode());
      return result;
    }

    @Override
    public String toString() {
      return "AbstractNoteEd.EditState(notes=" + getNotes() + ", detail=" + getDetail() + ", callType=" + getCallType() + ", modelIndex=" + getModelIndex() + ", columnIndex=" + getColumnIndex() + ")";
    }
  }
  
  AbstractNoteEd(JTable table, SampleCallModel sampleCallModel,
      ValuedGenome<Notes> notesVG, ValuedGenome<Notes> snpNotesVG) {
    this.table = table;
    this.sampleCallModel = sampleCallModel;
    this.notesVG = notesVG;
    this.snpNotesVG = snpNotesVG;
    this.listModel = new DefaultListModel<>();
    this.notesList = new JList<>(listModel);
    this.cellRenderer = new CellRenderer();
    this.docListener =  new DocListener();
    this.currentEdit = null;
    
    initComponents();
  }
  
  private void initComponents() {
    configureComponents();
    createAndConnectListeners();
  }
  
  /**
   * Builds the popup: a title strip in the north holding the arrow, plus and minus labels, and the
   * two-card content panel in the center.
   */
  private void configureComponents() {
    comp.add(popupMenu);
    field.setEditable(false);
    field.setContentType("text/plain");
  
    detailEd.add(detailTitle, BorderLayout.NORTH);
    detailEd.add(makeScrollPane(field), BorderLayout.CENTER);

    detailEd.setBackground(Color.white);
    content.setBackground(Color.white);
    notesList.setCellRenderer(cellRenderer);
    notesList.setSelectionBackground(new Color(0.85f, 0.85f, 0.85f));
    notesList.setSelectionForeground(new Color(0.1f, 0.1f, 0.1f));
    final Color winBg = Color.white;
    title.setBackground(winBg);
    // With no layout manager the labels keep the sizes and positions set below; the preferred
    // height of 20 is later replaced by the table row height minus 2.
    title.setLayout(null);
    title.setPreferredSize(new Dimension(1, 20));
    popupMenu.setBackground(winBg);
    title.add(arrow);
    arrow.setText("Notes");
    arrow.setIcon(SampleDrillDownViewCreator.downArrowIcon);
    arrow.setSize(arrow.getPreferredSize().width, 16);
    arrow.setToolTipText("Close");
    arrow.setLocation(0, 0);
    
    plus.setIcon(SampleDrillDownViewCreator.plusIcon);
    minus.setIcon(SampleDrillDownViewCreator.minusIcon);
    
    plus.setToolTipText("Add a new note");
    minus.setToolTipText("Remove selected notes");
    
    plus.setSize(16, 16);
    minus.setSize(16, 16);
    // The popup width; plus sits 5 pixels from the right edge at x = 400 - 5 - 16 = 379, and minus
    // one icon and a 1-pixel gap to its left at x = 400 - 5 - 16 - 16 - 1 = 362.
    final int w = 400;
    plus.setLocation(w - 5 - 16, 0);
    minus.setLocation(w - 5 - 16 - 16 - 1, 0);
    
    title.add(plus);
    title.add(minus);

    popupMenu.setLayout(new BorderLayout());
    popupMenu.add(title, BorderLayout.NORTH);
   
    content.setLayout(layout);
    content.add(makeScrollPane(notesList), "list");
    content.add(detailEd, "detail");
    content.setBorder(new EmptyBorder(0, 5, 0, 5));

    popupMenu.add(content, BorderLayout.CENTER);

    // using arbitrary popup window size here, and resizing later according
    // to the displayed size and position of the editor panel
    final int h = 250;
    popupMenu.setPopupSize(new Dimension(w, h));
    popupMenu.setBackground(winBg);
  }
  
  private void createAndConnectListeners() {
    popupMenu.addPopupMenuListener(new EditingPopupMenuListener());
    notesList.addKeyListener(new NotesListKeyListener());
    notesList.addMouseListener(new NotesListMouseListener());
    // Deleting is allowed only for selections wholly authored by the current user, so each
    // selection change recomputes whether minus is visible.
    notesList.addListSelectionListener(lse -> 
      checkButtons());
    arrow.addMouseListener(new ArrowMouseListener());
    plus.addMouseListener(new PlusMouseListener());
    minus.addMouseListener(new MinusMouseListener());
  }

  public abstract boolean getCanModify();
  public abstract boolean isEditable();
  
  private void startPopupEditing() {
    popupMenu.setVisible(true);
  }

  private void stopPopupEditing() {
    popupMenu.setVisible(false);
  }

  /** Once set, cannot be reset. */
  void setReadOnly() { readOnly = true; }

  /**
   * The width follows the preferred size so a longer label is not clipped, while the height stays
   * at the 16 pixels used in configureComponents.
   */
  void setArrowLabel(String label) {
    this.arrow.setText(label);
    this.arrow.setSize(this.arrow.getPreferredSize().width, 16);
  }
  
  /**
   * The epoch-millisecond value is wrapped in a Date and rendered by TimeFormat in relative form.
   */
  public static String formatTimestamp(long when){
    Date d = new Date(when);
    return TimeFormat.relativeFormat(d);
  }
  
  /**
   * Does nothing when the editor is not editable, so a non-editable editor never commits when the
   * popup closes.
   */
  private void markDirty() {
    if (isEditable()) dirty = true;
  }
  private boolean isDirty() {
    return dirty;
  }

  private void markClean() {
    dirty = false;
  }

  /**
   * Shows the selected element in the detail card; it returns at once on an empty list and
   * otherwise expects a selected row.
   */
  private void showDetail() {
    if (notesList.getModel().getSize() == 0) return;
    
    NoteElement elem = listModel.getElementAt(notesList.getSelectedIndex());
    // The text is editable only if the editor is editable, the note is new or modification is
    // allowed, and the current user wrote the note; a note by another user therefore stays
    // read-only even when canModify is true.
    field.setEditable(isEditable() && (isNew || canModify()) && elem.authorIsCurrentUser());
    detailTitle.setForeground(Color.gray);
    detailTitle.setText(formatTimestamp(elem.timestamp));
    detailTitle.setHorizontalAlignment(SwingConstants.CENTER);
    detailTitle.setBackground(Color.white);
    // The listener is detached while the text is loaded so that loading does not count as an edit,
    // then attached to whatever document the field holds after any reset.
    field.getDocument().removeDocumentListener(docListener);
    if (isNew)
      resetFieldHTMLTemplate();
    field.setText(elem.note);
    field.getDocument().addDocumentListener(docListener);
    field.addFocusListener(new FocusListener() {
      @Override
      public void focusGained(FocusEvent e) {
        isNoteEditorOpen = true;
      }
      @Override
      public void focusLost(FocusEvent e) {}
    });
    layout.show(content, "detail");
    // A lone new note has no list to return to, so the arrow keeps its close role; in every other
    // case it becomes a back arrow.
    if (!isNew || listModel.getSize() > 1) {
      arrow.setIcon(SampleDrillDownViewCreator.leftArrowIcon);
      arrow.setToolTipText("Back");
    }
    detailShowing = true;
    checkButtons();
    // Focus is requested after pending events are handled, so it reaches the field once the card
    // switch has been processed.
    SwingUtilities.invokeLater(field::requestFocus);
  }

  /**
   * Replaces the contents of the live Notes with the list model in display order, so an edited
   * note moved to index 0 ends up first. It then calls commitChange and the save hook for CN, SNP
   * or SEQVAR; for SV only commitChange runs.
   */
  private void commitNote() {
    currentEdit.notes.clear();
    
    for (int i = 0; i < listModel.size(); i++) {
      currentEdit.notes.add(listModel.elementAt(i));
    }
  
    commitChange(currentEdit.modelIndex, currentEdit.columnIndex);
    
    if (currentEdit.callType == CallDetails.CallType.CN) {
      saveNotes();
    } else if (currentEdit.callType == CallDetails.CallType.SNP) {
      saveSnpNotes();
    } else if (currentEdit.callType == CallDetails.CallType.SEQVAR) {
      saveSeqVarNotes();
    }
  }
  
  protected abstract void saveNotes();
  protected abstract void saveSnpNotes();
  protected abstract void saveSeqVarNotes();
  protected abstract boolean isLocked();
  protected abstract void fireChangedUpdate();
  protected abstract NoteElement createElement(String noteText);
  protected abstract void commitChange(int modelIndex, int columnIndex);

  private boolean canModify() {
    return isEditable() && getCanModify();
  }

  /**
   * Applies the detail text to the list when the note is new or modification is allowed. A new
   * note whose text trims to empty, such as "  ", is removed. Changed text replaces the element
   * with a fresh one from createElement, placed first and selected. Unchanged text leaves the list
   * alone, and hideDetail runs in every case.
   */
  private void commitDetail() {
    if (isNew || canModify()) {
      NoteElement elem = listModel.getElementAt(notesList.getSelectedIndex());
      String text = field.getText();

      if (isNew && text.trim().length() == 0) {
        listModel.remove(notesList.getSelectedIndex());
      } else if (!text.equals(elem.note)) {
        // replace the edited note with a new element at the top of the list
        listModel.remove(notesList.getSelectedIndex());
        NoteElement editedElement = createElement(field.getText());
        listModel.add(0, editedElement);
        notesList.setSelectedIndex(0);
      }
    }
    hideDetail();
  }

  /**
   * Returns to the list card and clears isNew, so a later commitDetail on the same element treats
   * it as an existing note.
   */
  private void hideDetail() {
    arrow.setIcon(SampleDrillDownViewCreator.downArrowIcon);
    arrow.setToolTipText("Close");
    layout.show(content, "list");
    detailShowing = false;
    isNew = false;
    field.setEditable(false);
    notesList.requestFocusInWindow();
    checkButtons();
    notesList.ensureIndexIsVisible(notesList.getSelectedIndex());
    SwingUtilities.invokeLater(notesList::requestFocus);
  }

  /**
   * Runs only when every selected note belongs to the current user, and commits at once instead of
   * waiting for the popup to close. For example, with 5 rows and rows 3 and 4 selected, i is 3;
   * removing 4 and then 3 leaves 3 rows, so i is clamped to 2 and row 2 is selected.
   */
  private void deleteSelectedNotes() {
    if (isEditable() && getCanModify() && selectionAuthoredByCurrentUser()) {
      int i = notesList.getSelectedIndex();
      // Only the selected indices are removed, from the highest down. Afterwards the
      // selection moves to the same position, clamped to the last remaining row.
      int[] selected = notesList.getSelectedIndices();
      // Removing from the highest index down keeps the lower indices still to be removed valid.
      for (int k = selected.length - 1; k >= 0; k--) listModel.remove(selected[k]);
      if (i == listModel.size()) --i;
      if (listModel.size() > 0) notesList.setSelectedIndex(i);
      commitNote();
      markDirty();
    }
  }
  
  /**
   * The scroll pane has no border, so both cards sit flush inside the popup.
   */
  private JComponent makeScrollPane(JComponent comp) {
    JScrollPane sp = new JScrollPane(comp);
    sp.setViewportBorder(null);
    sp.setBorder(BorderFactory.createEmptyBorder());
    return sp;
  }

  /**
   * The detail text must reach the list model before commitNote copies the list into the Notes,
   * hence this order.
   */
  private void performCommit() {
    if (detailShowing) commitDetail();
    if (isEditable()) commitNote();
  }

  /**
   * While the popup is visible this reports success without ending the edit, so the table keeps
   * this editor; once the popup is hidden, AbstractCellEditor ends editing normally.
   */
  @Override
  public boolean stopCellEditing() {
    if (!popupMenu.isVisible()) {
      return super.stopCellEditing();
    }
    return true;
  }

  @Override
  public void cancelCellEditing() {
    super.cancelCellEditing();
  }

  @Override
  public Object getCellEditorValue() {
    // Returns the string form of the edited Notes, or the field text if that Notes is null.
    return currentEdit.notes == null ? field.getText() : currentEdit.notes.toString();
  }

  /**
   * For a mouse event while the anchor is on screen, shows the popup at the anchor's origin. Focus
   * goes later to the list if existing notes are shown, or to the text field when the cell was
   * empty and a new note was started. It always returns true.
   */
  @Override
  public boolean shouldSelectCell(EventObject eventObject) {
    if (eventObject instanceof MouseEvent && comp.isShowing()) {
      Window frame = SwingUtilities.getWindowAncestor(comp);
      if (frame != null) {
        frame.setVisible(true);
        comp.revalidate();
        popupMenu.show(comp, 0, 0);
        SwingUtilities.invokeLater(() -> {
          if (!isNew && notesList.getModel().getSize() > 0)
            notesList.requestFocus();
          else
            field.requestFocus();
        });
      }
    }
    return true;
  }

  /**
   * Only a mouse click on the row that is already selected starts editing. A click on another row
   * returns false and only selects that row, and key or other events never start editing.
   */
  @Override
  public boolean isCellEditable(EventObject event) {
    if (event instanceof MouseEvent) {
      MouseEvent me = (MouseEvent) event;
      int row = table.rowAtPoint(me.getPoint());
      return row == table.getSelectedRow();
    }
    return false;
  }

  /**
   * Both the invisible and the canceled callbacks can fire for one close, so
   * alreadyNotifiedLostSelection queues the filtering check once per showing; it is reset each
   * time the popup opens.
   */
  private class EditingPopupMenuListener implements PopupMenuListener {
    boolean alreadyNotifiedLostSelection = false;
    @Override
    public void popupMenuWillBecomeVisible(PopupMenuEvent popupMenuEvent) {
      notesList.requestFocusInWindow();
      alreadyNotifiedLostSelection = false;
    }

    @Override
    public void popupMenuWillBecomeInvisible(PopupMenuEvent popupMenuEvent) {
      fireChangedUpdate();
      field.setEditable(false);
      // Commits only when something changed, then clears the flag so the next close does not
      // commit again.
      if (isDirty()) {
        performCommit();
        fireChangedUpdate();
        stopCellEditing();
        markClean();
      }
      if (!alreadyNotifiedLostSelection) {
        alreadyNotifiedLostSelection = true;
        // The check is deferred so it runs after the table has finished handling the close and any
        // selection change.
        SwingUtilities.invokeLater(() -> notifyIfLostSelection());
      }

    }

    @Override
    public void popupMenuCanceled(PopupMenuEvent popupMenuEvent) {
      // The popup is hidden first, so the following stopCellEditing ends the edit instead of being
      // held back by a visible popup; the cancel is then queued.
      stopPopupEditing();
      stopCellEditing();
      SwingUtilities.invokeLater(() -> cancelCellEditing());
      if (!alreadyNotifiedLostSelection) {
        alreadyNotifiedLostSelection = true;
        SwingUtilities.invokeLater(() -> notifyIfLostSelection());
      }
    }
  }

  /**
   * Returns true when every selected element was written by the current user, and also when
   * nothing is selected.
   */
  private boolean selectionAuthoredByCurrentUser() {
    boolean authSelected = true;
    for (NoteElement el : notesList.getSelectedValuesList()) {
      authSelected = authSelected && el.authorIsCurrentUser();
    }
    return authSelected;
  }

  /**
   * Plus shows only on the list card of an editable editor. Minus additionally needs modification
   * rights, a non-empty list and a selection wholly authored by the current user.
   */
  private void checkButtons() {
    plus.setVisible(isEditable() && !detailShowing);
    minus.setVisible(canModify() && !detailShowing &&
        listModel.size() > 0 && selectionAuthoredByCurrentUser());
  }

  /**
   * Loads the Notes for the edited cell and prepares the popup. It expects a non-null value, whose
   * string form seeds the text field.
   */
  @Override
  public Component getTableCellEditorComponent(JTable table, Object value,
      boolean isSelected, int rowIndex, int colIndex) {
  
    field.getDocument().removeDocumentListener(docListener);
    String val = value.toString();
    field.setText(val);
    field.getDocument().addDocumentListener(docListener);
    // The title strip follows the table's row height; for example, a row height of 22 gives a
    // strip 20 pixels high.
    title.setPreferredSize(new Dimension(1, table.getRowHeight() - 2));
    listModel.clear();

    // The column is converted to the model index to compare with ColumnIdentifier ordinals, and
    // the row to the model index so sorting or filtering cannot pick the wrong call.
    int column = table.convertColumnIndexToModel(colIndex);
    int modelIndex = table.convertRowIndexToModel(rowIndex);
    Notes notes;
    CallDetails currentDetail;
    CallDetails.CallType callType;
    // SV events take their notes from SvEventDetails according to the column and have no
    // CallDetails, so currentDetail stays null.
    if (sampleCallModel.isSvEvent(modelIndex)) {
      SvEventDetails details = sampleCallModel.getSvEvent(modelIndex);
      if (column ==ColumnIdentifier.NOTES.ordinal()) {
        notes = details.getNotes();
      } else if (column == ColumnIdentifier.VARIANT_INTERPRETATION.ordinal()) {
        notes = details.getVariantInterpretation();
      } else if (column == ColumnIdentifier.AUDIT_LOG.ordinal()) {
        notes = details.getAudit();
      } else {
        throw new IllegalArgumentException("Unknown column with SV call type: " + column);
      }
      currentDetail = null;
      callType = CallDetails.CallType.SV;
    } else {
      CallDetails detail = sampleCallModel.getDetail(modelIndex);
      int callIndex = detail.callIndex;
      int chrom = detail.region.chromosome();
      callType = detail.callType;

      // SEQVAR notes live on the CallDetails and are created on demand, so an empty cell still has
      // a Notes object to write into.
      if (callType == CallDetails.CallType.SEQVAR) {
        if (column == ColumnIdentifier.NOTES.ordinal()) {
          if(detail.notes == null) {
            detail.notes = new Notes();
          }
          notes = detail.notes;
        } else if (column == ColumnIdentifier.VARIANT_INTERPRETATION.ordinal()) {
          notes = detail.getOrCreateVariantInterpretation();
        } else if (column == ColumnIdentifier.AUDIT_LOG.ordinal()) {
          notes = detail.getOrCreateAudit();
        } else {
          throw new IllegalArgumentException("Unknown column with SEQVAR call type: " + column);
        }
      } else {
        // CN and SNP notes come from the matching genome-wide store, looked up by chromosome and
        // then by call index; any other call type throws.
        ValuedGenome<Notes> vg;
        switch (callType) {
          case CN:
            vg = notesVG;
            break;
          case SNP:
            vg = snpNotesVG;
            break;
          default:
            throw new IllegalArgumentException("Unknown call type: " + callType);
        }
        notes = vg.get(chrom).get(callIndex).getValue();
      }
      currentDetail = detail;
    }

    isNew = false;
    // There are three cases: existing notes are copied and shown as a list with the first
    // selected; an empty cell in an editable editor gets a blank new note opened in the detail
    // card; otherwise only the detail title is cleared.
    if (notes.size() > 0) {
      for (NoteElement elem : notes) {
        listModel.addElement(new NoteElement(elem));
      }
      notesList.setSelectedIndex(0);
      hideDetail();
    } else if (isEditable()) {
      isNew = true;
      NoteElement newElem = createElement("");
      listModel.addElement(newElem);
      notesList.setSelectedIndex(0);
      showDetail();
    } else {
      detailTitle.setText("");
    }
    checkButtons();
  
    // The popup runs from below the cell to the bottom of the visible table, but is at least 8
    // rows tall. With the visible area at y 0 and 600 high and the cell at y 100 and 20 high, the
    // space is 480; with 20-pixel rows the minimum is 160, so the height is 480.
    if (notes.size() > 0 || isNew) {
      Rectangle rect = table.getCellRect(rowIndex, colIndex, true);
      Rectangle tableRect = table.getVisibleRect();
      popupMenu.setPopupSize(new Dimension(400, Math.max((int)(tableRect.getY() + tableRect.getHeight() - rect.getY() - rect.getHeight()),
          table.getRowHeight() * 8)));
    }
    currentEdit = new EditState(notes, currentDetail, callType, modelIndex, colIndex);
    
    // Returns the anchor panel rather than a visible editor; the popup is opened later by
    // shouldSelectCell.
    return comp;
  }

  /**
   * Closes the popup when the list card is shown, the list is empty or only one new note exists;
   * otherwise it goes back from the detail card to the list. Pending changes are committed before
   * either step.
   */
  private class ArrowMouseListener extends MouseAdapter {
    @Override
    public void mouseClicked(MouseEvent mouseEvent) {
      stopCellEditing();
      boolean isClosing = !detailShowing || listModel.getSize() == 0 || (isNew && listModel.getSize() == 1);
      // If the text field never gained focus, the popup is hidden at once, which also runs the
      // commit logic in popupMenuWillBecomeInvisible.
      if (!isNoteEditorOpen) {
        stopPopupEditing();
      }
      isNoteEditorOpen = false;
      if (isDirty()) {
        performCommit();
        stopCellEditing();
      }
      if (isClosing)
        stopPopupEditing();
      else
        hideDetail();
    }
  }

  /**
   * A blank note is inserted at the top and opened for editing; it is marked dirty so closing
   * commits, though commitDetail drops it again if it is still blank.
   */
  private class PlusMouseListener extends MouseAdapter {
    @Override
    public void mouseClicked(MouseEvent mouseEvent) {
      listModel.insertElementAt(createElement(""), 0);
      isNew = true;
      notesList.setSelectedIndex(0);
      startPopupEditing();
      markDirty();
      showDetail();
    }
  }

  private class MinusMouseListener extends MouseAdapter {
    @Override
    public void mouseClicked(MouseEvent mouseEvent) {
      deleteSelectedNotes();
    }
  }

  /**
   * Right arrow or Enter opens the selected note in the detail card, and Delete or Backspace
   * removes the selection.
   */
  private class NotesListKeyListener extends KeyAdapter {
    @Override
    public void keyPressed(KeyEvent keyEvent) {
      if (keyEvent.getKeyCode() == KeyEvent.VK_RIGHT)
        showDetail();
      if (keyEvent.getKeyCode() == KeyEvent.VK_ENTER)
        showDetail();
      if (keyEvent.getKeyCode() == KeyEvent.VK_DELETE || keyEvent.getKeyCode() == KeyEvent.VK_BACK_SPACE)
        deleteSelectedNotes();
    }
  }

  private class NotesListMouseListener extends MouseAdapter {
    @Override
    public void mouseClicked(MouseEvent mouse) {
      // A double click, or a click within 40 pixels of the right edge where the renderer draws the
      // arrow image, opens the detail card.
      if (mouse.getClickCount() > 1 || mouse.getX() > notesList.getWidth() - 40)
        showDetail();
    }
  }

  /**
   * Any insert, removal or attribute change in the field marks the editor dirty, provided it is
   * editable.
   */
  private class DocListener implements DocumentListener {
    @Override
    public void insertUpdate(DocumentEvent e) {
      markDirty();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
      markDirty();
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
      markDirty();
    }
  }

  /**
   * Gives the field a new default document from its current editor kit, so the new note starts
   * from an empty document without the previous one's listeners.
   */
  private void resetFieldHTMLTemplate() {
    EditorKit kit = field.getEditorKit();
    Document doc = kit.createDefaultDocument();
    Document doc2 = kit.createDefaultDocument();
    field.setDocument(doc2);
  }

  /**
   * Compares the model row now selected in the table, or -1 when none, with the edited row, and
   * warns when they differ.
   */
  private void notifyIfLostSelection() {
    int selectedRow = table.getSelectedRow();
    int tableSelect = selectedRow < 0 ? -1 : table.convertRowIndexToModel(selectedRow);
    if (tableSelect != currentEdit.modelIndex) {
      JOptionPane.showMessageDialog(null, "The event is no longer visible because the filtering" +
              " has changed.",
          "Filtering Changed", JOptionPane.WARNING_MESSAGE);
    }
  }

  /**
   * Takes colors, border, opacity and font from the default renderer, then returns one shared
   * label whose HTML shows the bold user id, the relative time, an arrow image and the note text
   * wrapped to the list width minus 24.
   */
  public static class CellRenderer extends DefaultListCellRenderer {
    final JLabel myLabel = new JLabel() {
      @Override
      public void paintComponent(Graphics g) {
        // Unselected rows get a light-gray line along the bottom edge as a separator.
        super.paintComponent(g);
        g.setColor(Color.lightGray);
        if (!cellIsSelected)
          g.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1);
      }
    };
    boolean cellIsSelected;

    @Override
    public Component getListCellRendererComponent(JList jList, Object obj, final int index, final boolean isSelected, boolean cellHasFocus) {
      JLabel def = (JLabel) super.getListCellRendererComponent(jList, obj, index, isSelected, cellHasFocus);
      NoteElement elem = (NoteElement) obj;
      String content = "<html><table width='100%'><tr>" +
          "<td style='color:black;font-weight:bold;'>"
          + elem.userId
          + "</td><td align='right' style='color:gray'>"
          + formatTimestamp(elem.timestamp)
          + "</td><td align='right'><img src='"
          + getClass().getClassLoader().getResource("right-arrow-open.png")
          + "'/></td></tr><tr><td colspan='3'>"
          + "<div width='" + (jList.getWidth() - 24) + "'>"
          + notePlainTextToLabelHtml(elem.note)
          + "</div></td></tr>"
          + "</table></html>";
      // The single label is reused for every row, so the selection state is stored right before
      // the list paints it.
      cellIsSelected = isSelected;
      myLabel.setOpaque(def.isOpaque());
      myLabel.setBorder(def.getBorder());
      myLabel.setBackground(def.getBackground());
      myLabel.setForeground(def.getForeground());
      myLabel.setFont(def.getFont());
      myLabel.setText(content);
      return myLabel;
    }

  }


  /**
   * Escapes the note for HTML so text such as "a<b" is shown literally, then turns line breaks
   * into br tags; "a<b\nc" becomes "a&lt;b<br/>c".
   */
  private static String notePlainTextToLabelHtml(final String note) {
    // escape
    String escaped = StringEscapeUtils.escapeHtml4(note);

    // turn new lines into breaks
    return escaped.replace("\n", "<br/>");
  }
}
