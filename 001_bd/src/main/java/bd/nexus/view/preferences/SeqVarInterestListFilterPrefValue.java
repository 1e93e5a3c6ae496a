/*
 * Boolean choice for each known consequence name, listed in descending transcript rank, where a
 * name starts out true only when its rank ordinal is below that of the default line.
 */
package bd.nexus.view.preferences;

import bd.nexus.view.cn.drilldown.seqvar.predconseq.SeqVarInterestLevels;
import bd.nexus.view.cn.preftree.PrefTree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * List of transcript consequences with sorting and filtering according to some criteria.
 *
 */
public class SeqVarInterestListFilterPrefValue extends PropertyListPreferenceValue<Boolean> {
	/**
	 * Sorts higher rank ordinals first: comparing a name of ordinal 3 with one of ordinal 7 gives
	 * 7 - 3 = 4, so the ordinal-7 name comes ahead.
	 */
	private Comparator<String> comp = new Comparator<String>() {
		public int compare(String o1, String o2) {
			int o1rank = SeqVarInterestLevels.getTranscriptRankOrdinal(o1);
			int o2rank = SeqVarInterestLevels.getTranscriptRankOrdinal(o2);
			return o2rank - o1rank;
		}
	};
	
	private String defaultLine;

	public SeqVarInterestListFilterPrefValue(PrefTree prefTree, String id, String displayName, String defLine) {
		super(prefTree, id, displayName);
		this.defaultLine = defLine;
		updateProperties();
	}

	@Override
	LinkedHashSet<String> getPropNames() {
		return new LinkedHashSet<>(getSortedNameList());
	}

	@Override
	Boolean getInitialValue(String name) {
		// compare(defaultLine, name) equals rank(name) - rank(defaultLine); with the default at
		// ordinal 5, a name at 3 gives -2 and starts true, while the default line itself gives 0
		// and starts false.
		return comp.compare(defaultLine, name) < 0;
	}

	private List<String> getSortedNameList() {
		List<String> available = new ArrayList<>(SeqVarInterestLevels.getAllConsequenceNames());
		Collections.sort(available, comp);
		
		return available;
	}

	public String getDefaultLine() {
		return defaultLine;
	}

}
