package bd.nexus.view.cn.drilldown.variantdetails;

import bd.nexus.view.cn.drilldown.NoteElement;
import bd.uiutil.fxcomponents.WebViewNote;

import javafx.scene.Node;

/**
 * Interpretation cell representing non-editable text in the interpretation table.
 */
class InterpretationDisplayCell extends AbstractNoteCell {
  /**
   * Instantiates a new interpretation display cell.
   *
   * @param elem Interpretation element to display
   * @param row  model index of the note
   */
  InterpretationDisplayCell(NoteElement elem, int row) {
    super(elem, row);
  }

  @Override
  Node makeNote() {
    // The note is rendered read-only through a web view, matching the display-only role of this
    // cell.
    return new WebViewNote(elem.note).getWebView();
  }
}
