/*
 * Keeps cached evidence columns in step with the sample's phenotypes, its expressivity values and
 * the selected transcript. It snapshots the phenotype factor and a copy of the expressivity map
 * when built. On each sample change it compares current values with those snapshots, clears the
 * affected column caches and then asks the controller once to refresh data columns. A transcript
 * change clears only the SAP entries for that one call.
 */
package bd.nexus.view.cn.drilldown.callmodel;

import bd.domainentities.core.Sample;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.SampleInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

public class EvidenceCachingColumnUpdater implements SampleInfo.Listener, CallDataController.TranscriptSelectionListener {
	private SampleInfo sampleInfo;
	private CachingGenomeDataColumn phenotypeColumn;
	private CachingGenomeDataColumn sapColumn;
	private CachingGenomeDataColumn sapCommentColumn;
	private CallDataController callDataController;
	private boolean phenotypeChanged;
	private boolean expressivityChanged;
	private Map<String,Integer> lastExpressivity;
	private String lastPhenotypes;

	public EvidenceCachingColumnUpdater(SampleInfo sampleInfo, CachingGenomeDataColumn phenotypeColumn,
	                                    CachingGenomeDataColumn sapColumn, CachingGenomeDataColumn sapCommentColumn,
	                                    CallDataController callDataController) {
		this.sampleInfo = sampleInfo;
		this.phenotypeColumn = phenotypeColumn;
		this.sapColumn = sapColumn;
		this.sapCommentColumn = sapCommentColumn;
		this.callDataController = callDataController;

		// These snapshots are the baseline, so the first sampleInfoChanged acts only if something
		// differs from construction time.
		lastPhenotypes = getCurrentPhenotypes();
		lastExpressivity = getCurrentExpressivities();

		phenotypeChanged = false;
		expressivityChanged = false;
	}

	private String getCurrentPhenotypes() {
		return sampleInfo.getFactor(Sample.PHENOTYPES());
	}

	private Map<String, Integer> getCurrentExpressivities() {
		// Copies the map so the snapshot stays as it was even if the sample's map is later changed
		// in place, which would otherwise make every comparison equal.
		return new HashMap<>(sampleInfo.getExpressivityMap());
	}

	@Override
	public void sampleInfoChanged() {
		testChange();
		notifyDownstream();
	}

	private boolean phenotypeUpdated(String last, String current) {
		return !Objects.equals(last, current);
	}

	private void notifyDownstream() {
		// Phenotype changes clear only the phenotype column and expressivity changes clear both
		// SAP columns; each flag is reset before the controller is told, once even if both changed
		// and not at all if neither did.
		if (phenotypeChanged || expressivityChanged) {
			if (phenotypeChanged) {
				phenotypeChanged = false;
				phenotypeColumn.invalidateCache();
			}
			if (expressivityChanged) {
				expressivityChanged = false;
				sapColumn.invalidateCache();
				sapCommentColumn.invalidateCache();
			}
			callDataController.dataColumnChanged();
		}
	}

	private void testChange() {
		String currentPhenotypes = getCurrentPhenotypes();
		// Objects.equals treats two nulls as equal and a null against a value as a change.
		if (phenotypeUpdated(lastPhenotypes, currentPhenotypes)) {
			lastPhenotypes = currentPhenotypes;
			phenotypeChanged = true;
		}
		Map<String, Integer> currentExpressivity = getCurrentExpressivities();
		if (expressivityUpdated(lastExpressivity, currentExpressivity)) {
			lastExpressivity = currentExpressivity;
			expressivityChanged = true;
		}
	}

	private boolean expressivityUpdated(@Nullable Map<String, Integer> last, @Nullable Map<String, Integer> current) {
		return !Objects.equals(last, current);
	}

	@Override
	public void transcriptSelectionChanged(CallDetails callDetails) {
		 // Clears only this call's cached values rather than the whole column; the controller is
		 // not notified here.
		 sapColumn.invalidateCache(callDetails);
		 sapCommentColumn.invalidateCache(callDetails);
	}
}
