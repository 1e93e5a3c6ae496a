/*
 * Read-only note cell: it shows the stored note text in a label whose text can be selected, with
 * no editing controls.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

import bd.nexus.view.cn.drilldown.NoteElement;
import bd.uiutil.fxcomponents.SelectableLabel;

import javafx.scene.Node;

class NoteDisplayCell extends AbstractNoteCell {
    NoteDisplayCell(NoteElement elem, int modelIndex) {
        super(elem, modelIndex);
    }

    @Override
    Node makeNote() {
        return new SelectableLabel(elem.note);
    }
}
