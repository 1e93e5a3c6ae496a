/*
 * A gene editor pane for constitutional events whose rows are GeneInfo values. Through its public
 * constructor it always starts with no rows.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.kb.domain.GeneInfo;

import java.util.Collections;
import java.util.List;

import legacy.bd.cgh.model.OrganismInfo;

public class ConstitGeneEditorPane extends AbstractGeneEditorPane<GeneInfo> {

	public ConstitGeneEditorPane(boolean canEdit, OrganismInfo organism) {
		this(Collections.emptyList(), canEdit, organism);
	}

	private ConstitGeneEditorPane(List<GeneInfo> initialValues, boolean canEdit, OrganismInfo organism) {
		super(initialValues, canEdit, organism);
	}

	@Override
	public GeneInfo makeRowItem(String name, String note) {
		// Builds each row from only the entered name and note.
		return GeneInfo.builder().name(name).note(note).build();
	}
}
