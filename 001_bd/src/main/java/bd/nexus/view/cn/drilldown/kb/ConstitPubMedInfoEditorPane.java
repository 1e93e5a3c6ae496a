/*
 * A PubMed reference editor pane for constitutional events whose rows are PubMedInfo values.
 * Through its public constructor it always starts with no rows.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.kb.domain.PubMedInfo;

import java.util.Collections;
import java.util.List;

import javafx.scene.control.Control;

public class ConstitPubMedInfoEditorPane extends AbstractPubMedInfoEditorPane<PubMedInfo> {

	public ConstitPubMedInfoEditorPane(boolean canEdit, Control headerComponent) {
		this(Collections.emptyList(), canEdit, headerComponent);
	}

	private ConstitPubMedInfoEditorPane(List<PubMedInfo> initialValues, boolean canEdit, Control headerComponent) {
		super(initialValues, canEdit, headerComponent);
	}

	@Override
	public PubMedInfo makeRowItem(Integer id, String note) {
		// Builds each row from only the PubMed id and note.
		return PubMedInfo.builder().pubMedId(id).note(note).build();
	}
}
