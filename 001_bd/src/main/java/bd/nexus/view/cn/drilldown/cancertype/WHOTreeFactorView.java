/*
 * Cancer type view backed by the WHO tumor tree. It uses the default single-selection chooser and
 * labels a selection by its name alone, without the code.
 */
package bd.nexus.view.cn.drilldown.cancertype;

import bd.common.util.Fun;
import bd.nexus.canceront.CancerOntologies;
import bd.nexus.canceront.TumorTypeCore;
import bd.nexus.canceront.TumorTypeTree;

public class WHOTreeFactorView extends CancerTypeFactorView<TumorTypeCore> {

	public WHOTreeFactorView(String loadedValues, boolean editable, Fun<String, Void> saveAction) {
		super(loadedValues, editable, saveAction);
	}

	@Override
	protected String getDisplayString(TumorTypeCore type) {
		return type.getName();
	}

	@Override
	protected TumorTypeTree<TumorTypeCore> createTree() {
		return CancerOntologies.getWHOTree();
	}
}
