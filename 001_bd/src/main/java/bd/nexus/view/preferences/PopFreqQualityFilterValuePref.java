/*
 * Keeps a Double threshold for each variant filter parameter, in the order quality, read depth,
 * GAF, then every name from allFilterNames. Defaults are 50 for quality, 20 for read depth and 1
 * for everything else.
 */
package bd.nexus.view.preferences;

import bd.nexus.operations.snv.VariantFilterOperation;
import bd.nexus.view.cn.preftree.PrefTree;

import java.util.LinkedHashSet;

import scala.collection.JavaConversions;

public class PopFreqQualityFilterValuePref extends PropertyListPreferenceValue<Double> {



    public PopFreqQualityFilterValuePref(PrefTree prefTree, String id) {
        super(prefTree, id, null);
        updateProperties();
    }

	@Override
	LinkedHashSet<String> getPropNames() {
		LinkedHashSet<String> result = new LinkedHashSet<>();
		result.add(VariantFilterOperation.qcParam());
		result.add(VariantFilterOperation.readDepthParam());
		result.add(VariantFilterOperation.gafParam());
		result.addAll(JavaConversions.asJavaSet(VariantFilterOperation.allFilterNames()));
		return result;
	}

	@Override
	Double getInitialValue(String name) {
		if (name.equals(VariantFilterOperation.qcParam())) {
			return 50.0;
		} else if (name.equals(VariantFilterOperation.readDepthParam())) {
			return 20.0;
		} else {
			// GAF and every filter name from allFilterNames fall through to 1.0.
			return 1.0;
		}
	}
}
