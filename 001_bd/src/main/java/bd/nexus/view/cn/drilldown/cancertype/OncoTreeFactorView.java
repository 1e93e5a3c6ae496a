/*
 * Cancer type view backed by the OncoTree ontology. It keeps the inherited name-and-code label and
 * swaps in a single-selection OncoTreeChooser, so the dialog also shows code and tissue columns
 * and filters on tissue.
 */
package bd.nexus.view.cn.drilldown.cancertype;

import bd.common.util.Fun;
import bd.nexus.canceront.CancerOntologies;
import bd.nexus.canceront.TumorType;
import bd.nexus.canceront.TumorTypeTree;

import java.util.Collection;

public class OncoTreeFactorView extends CancerTypeFactorView<TumorType> {

	public OncoTreeFactorView(String loadedValues, boolean editable, Fun<String, Void> saveAction) {
		super(loadedValues, editable, saveAction);

	}

	@Override
	protected TumorTypeTree<TumorType> createTree() {
		return CancerOntologies.getOncoTree();
	}

	@Override
	protected CancerTypeChooser<TumorType> createChooser(TumorTypeTree<TumorType> resourceTree, Collection<String>
			prevSelected) {
		return new OncoTreeChooser(resourceTree, prevSelected, false);
	}
}
