/*
 * Boolean preference holding one property per VcfFilterTag constant, keyed by its serialized name,
 * with every property initially false.
 */
package bd.nexus.view.preferences;

import bd.nexus.VcfFilterTag;
import bd.nexus.view.cn.preftree.PrefTree;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.stream.Collectors;

public class VcfFilterTagFilterPreference extends PropertyListPreferenceValue<Boolean> {

	public VcfFilterTagFilterPreference(PrefTree prefTree, String id) {
		super(prefTree, id, null);
		updateProperties();
	}

	@Override
	LinkedHashSet<String> getPropNames() {
		// The LinkedHashSet keeps enum declaration order; tags serializing to the same string
		// would collapse into one property.
		return Arrays.stream(VcfFilterTag.values()).map(VcfFilterTag::serialize).collect(Collectors.toCollection(LinkedHashSet::new));
	}

	@Override
	Boolean getInitialValue(String name) {
		return false;
	}

}
