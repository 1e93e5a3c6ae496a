/*
 * Holds one sample's sequence-variant calls and finds, for each query call, the stored entries
 * that compare equal to it. findAllMatches scans each sample's list forward from a saved cursor.
 * For that, every list must be sorted in VARIANT_REGION_COMPARATOR order, and queries must arrive
 * in ascending VARIANT_DETAILS_COMPARATOR order. All three comparators share one ordering:
 * chromosome, then begin, end, variant type and alternate allele.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import bd.dbentities.io.iae.gson.IAEVariant;
import bd.nexus.view.cn.drilldown.AffectedStatus;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.LinkedRelationship;

import java.util.ArrayList;
import java.util.Comparator;

import legacy.bd.cgh.ValuedRegion;

public class PerSampleVariantCalls extends AbstractPerSampleCalls {
	public static final VariantRegionComparator VARIANT_REGION_COMPARATOR = new VariantRegionComparator();
	public static final VariantDetailsComparator VARIANT_DETAILS_COMPARATOR = new VariantDetailsComparator();
	private static final VariantMixedComparator VARIANT_MIXED_COMPARATOR = new VariantMixedComparator();

	/**
	 * Must stay sorted in VARIANT_REGION_COMPARATOR order, because findAllMatches stops at the
	 * first entry past the query.
	 */
	private final ArrayList<ValuedRegion<IAEVariant>> variantRegions;
	
	public PerSampleVariantCalls(LinkedRelationship relationship, AffectedStatus disease, ArrayList<ValuedRegion<IAEVariant>> variantRegions) {
		this.relationship = relationship;
		this.disease = disease;
		this.variantRegions = variantRegions;
	}
	
	/**
	 * Leaves the affected status null.
	 */
	PerSampleVariantCalls(LinkedRelationship relationship, ArrayList<ValuedRegion<IAEVariant>> svCalls) {
		this(relationship, null, svCalls);
	}
	

	public static void findAllMatches(CallDetails query, ArrayList<PerSampleVariantMatches> perSampleMatchesList) {
		for (PerSampleVariantMatches perSampleMatches : perSampleMatchesList) {
			perSampleMatches.foundCalls.clear();
			ArrayList<ValuedRegion<IAEVariant>> variants = ((PerSampleVariantCalls)perSampleMatches.perSampleCalls).variantRegions;
			int index;
			// Skips entries that sort before the query. Because the cursor only moves forward, an
			// entry skipped here is never seen by a later query.
			for (index = perSampleMatches.startSearchAt; index < variants.size() && VARIANT_MIXED_COMPARATOR.compare(query, variants.get(index)) > 0; index++) {
				// Have not reached any variants that match or extend beyond
				// this query, keep looking
			}

			// Now collect the variants that match this query
			for ( ; index < variants.size() && VARIANT_MIXED_COMPARATOR.compare(query, variants.get(index)) == 0; index++) {
				perSampleMatches.foundCalls.add(variants.get(index));
			}

			// Saves the cursor just past the last match. Example: entries begin at 100, 200, 200
			// and 300, and the query begins at 200 with equal end, type and allele. Index 0 is
			// skipped, 1 and 2 are collected, and the cursor becomes 3. Repeating an equal query
			// then finds nothing.
			perSampleMatches.startSearchAt = index;
		}
	}
	
	private static class VariantComparator {
		public int compare(IAEVariant v1, IAEVariant v2) {
			// Orders by begin, then end, variant type and alternate allele. When the first
			// alternate allele is null, the allele step is skipped and the result stays 0.
			int dif = v1.getBegin() - v2.getBegin();
			if (dif == 0) {
				dif = v1.getEnd() - v2.getEnd();
				if (dif == 0) {
					dif = v1.getVariantType().compareTo(v2.getVariantType());
					if (dif == 0) {
						String alt1 = v1.getAltAllele();
						String alt2 = v2.getAltAllele();
						if (alt1 != null) {
							dif = alt1.compareTo(alt2);
						}
					}
				}
			}
			return dif;
		}
	}
	
	private static class VariantDetailsComparator extends VariantComparator implements Comparator<CallDetails> {
		@Override
		public int compare(CallDetails cd1, CallDetails cd2) {
			// Chromosome decides first; the variant fields only break ties.
			int dif = cd1.region.chromosome() - cd2.region.chromosome();
			if (dif == 0) {
				dif = super.compare(cd1.sequenceVariant, cd2.sequenceVariant);
			}
			return dif;
		}
	}
	
	private static class VariantRegionComparator extends VariantComparator implements Comparator<ValuedRegion<IAEVariant>> {
		@Override
		public int compare(ValuedRegion<IAEVariant> vr1, ValuedRegion<IAEVariant> vr2) {
			int dif = vr1.chromosome() - vr2.chromosome();
			if (dif == 0) {
				dif = super.compare(vr1.getValue(), vr2.getValue());
			}
			return dif;
		}
	}
	
	private static class VariantMixedComparator extends VariantComparator {
		public int compare(CallDetails cd1, ValuedRegion<IAEVariant> vr2) {
			int dif = cd1.region.chromosome() - vr2.chromosome();
			if (dif == 0) {
				dif = super.compare(cd1.sequenceVariant, vr2.getValue());
			}
			return dif;
		}
	}
}
