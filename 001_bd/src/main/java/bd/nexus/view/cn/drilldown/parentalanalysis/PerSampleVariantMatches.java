/*
 * Pairs one sample's variant calls with the forward-only search cursor that findAllMatches
 * advances.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import bd.dbentities.io.iae.gson.IAEVariant;

public class PerSampleVariantMatches extends AbstractPerSampleMatches<IAEVariant> {
	/**
	 * Only grows, so rescanning from the start needs a new object.
	 */
	int startSearchAt = 0;
	
	public PerSampleVariantMatches(PerSampleVariantCalls perSampleVariantRegions) {
		perSampleCalls = perSampleVariantRegions;
	}
}
