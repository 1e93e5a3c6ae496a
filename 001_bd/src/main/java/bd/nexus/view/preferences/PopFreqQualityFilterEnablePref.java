/*
 * Keeps one on/off Boolean per variant filter parameter, in the order quality, read depth, GAF,
 * then every name from VariantFilterOperation.allFilterNames; all start false.
 */
package bd.nexus.view.preferences;

import bd.nexus.operations.snv.VariantFilterOperation;
import bd.nexus.view.cn.preftree.PrefTree;

import java.util.LinkedHashSet;

import scala.collection.JavaConversions;

public class PopFreqQualityFilterEnablePref extends PropertyListPreferenceValue<Boolean> {
	public PopFreqQualityFilterEnablePref(PrefTree prefTree, String id) {
		super(prefTree, id, null);
		updateProperties();
	}

	@Override
	LinkedHashSet<String> getPropNames() {
		LinkedHashSet<String> result = new LinkedHashSet<>();
		result.add(VariantFilterOperation.qcParam());
		result.add(VariantFilterOperation.readDepthParam());
		result.add(VariantFilterOperation.gafParam());
		// The Scala set is converted to Java, and names already present are not duplicated by the
		// LinkedHashSet.
		result.addAll(JavaConversions.asJavaSet(VariantFilterOperation.allFilterNames()));
		return result;
	}

	@Override
	Boolean getInitialValue(String name) {
		return false;
	}
}
