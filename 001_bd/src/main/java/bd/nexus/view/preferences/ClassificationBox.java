/*
 * Shows a ClassificationPrefValue's named properties as a multiselection box in conjunction mode.
 * It registers itself as a weak listener on that value and rebuilds its properties whenever
 * propChanged fires.
 */
package bd.nexus.view.preferences;

import bd.nexus.NamedProperty;
import bd.nexus.view.MultiselectionBox;
import bd.nexus.view.cn.preftree.PrefTree;

public class ClassificationBox extends MultiselectionBox implements PrefTree.PropChangeEventFilterListener {

	private ClassificationPrefValue classificationPrefValue;

	public ClassificationBox(ClassificationPrefValue filter) {
		super(filter.getName());
		setConjunction(true);
		this.classificationPrefValue= filter;
		updateProperties();
		classificationPrefValue.addWeakListener(this);
	}

	void updateProperties() {
		// The raw NamedProperty array takes the value's current list, in list order.
		setProperties(
				classificationPrefValue.getValue()
										.toArray(new NamedProperty[0]));
	}

	@Override
	public void propChanged() {
		updateProperties();
	}

}
