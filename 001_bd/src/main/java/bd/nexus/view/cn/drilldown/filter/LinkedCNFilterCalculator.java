package bd.nexus.view.cn.drilldown.filter;

import bd.dbentities.io.iae.gson.IAESample.Zygosity;
import bd.nexus.view.cn.drilldown.AffectedStatus;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.LinkedRelationship;
import bd.nexus.view.cn.drilldown.parentalanalysis.AbstractPerSampleMatches;
import bd.nexus.view.cn.drilldown.parentalanalysis.PerSampleCalls;
import bd.nexus.view.cn.drilldown.parentalanalysis.PerSampleMatches;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.PARRegionData;

/**
 * Class to calculate the {@link AbstractLinkedFilterCalculator} filters for {@link CallDetails}.
 *
 *
 */
public
class LinkedCNFilterCalculator extends AbstractLinkedFilterCalculator<Integer> {

	private final ArrayList<PerSampleCalls> perSampleCallsList
						= new ArrayList<>();

	/**
	 * Construct Calculator
	 */
	public LinkedCNFilterCalculator() {
		super();
	}

	/**
	 * Add CN calls for proband or family member
	 *
	 * @param linkedRelationship -- relationship to proband
	 * @param affectedStatus -- disease status
	 * @param cnCallsVG -- CN calls
	 */
	public
	void addLinkedCNCalls(LinkedRelationship linkedRelationship, AffectedStatus affectedStatus,
			ValuedGenome<Integer> cnCallsVG)
	{
		perSampleCallsList.add(
				new PerSampleCalls(linkedRelationship, affectedStatus, cnCallsVG));
	}

	/**
	 * Calculate the linked inheritance filters in toCalculate
	 * for proband calls in callDetailsList.
	 *
	 * @param callDetailsList proband calls
	 * @param minimumSimilarityScore the minimum similarity score
	 * @param toCalculate the linked inheritance filters to calculate
	 * @param organism the organism (to get autosomes etc)
	 */
	public
	void calculate(List<CallDetails> callDetailsList,
			double minimumSimilarityScore,
			EnumSet<LinkedInheritanceFilter> toCalculate,
			OrganismInfo organism)
	{
		// Built once per calculate call for autosome lookups.
		HashSet<String> autosomes = new HashSet<>(Arrays.asList(organism
				.autosomeChromosomeNames()));

		PARRegionData parRegionData = organism.getPARRegionData();

		// Fresh match holders per call, one for each added family member, in the order they were
		// added.
		ArrayList<PerSampleMatches> perSampleMatchesList =
				new ArrayList<>(perSampleCallsList.size());

		for (PerSampleCalls perSampleCalls : perSampleCallsList)
		{
			perSampleMatchesList.add(new PerSampleMatches(perSampleCalls));
		}

		for (CallDetails callDetails : callDetailsList)
		{
			Inheritance inheritance =
					Inheritance.valueOfRegion(callDetails.region, autosomes,
							parRegionData);

			// mitochondrial and unknown chromosomes are skipped
			if (!Inheritance.MITOCHONDRIAL.equals(inheritance)
					&& !Inheritance.UNKNOWN.equals(inheritance))
			{
				PerSampleCalls.findAllMatches(
						callDetails.region,
								perSampleMatchesList,
								minimumSimilarityScore);
				addInheritanceFilters(
						perSampleMatchesList,
						callDetails,
						toCalculate,
						inheritance);
			}
		}

	}

	@Override
	boolean matchesSampleCalls(
			AbstractPerSampleMatches<Integer> perSampleMatches,
			CallDetails callDetails) {

		// A value of exactly 0 is treated as LOSS.
		ProbandCopyNumber probandCopyNumber =
				callDetails.value > 0
						?ProbandCopyNumber.GAIN
						: ProbandCopyNumber.LOSS;

		for (ValuedRegion<Integer> cnCall : perSampleMatches.foundCalls)
		{
			// if we match at least one segment it could be
			// the same event
			if (probandCopyNumber.maybeFromParent(cnCall.getValue()))
			{
				return true;
			}
		}

		return false;
	}

	public enum ProbandCopyNumber {
		GAIN {
			@Override
			public
			boolean maybeFromParent(int parentCallValue) {
				// Only parent values 1 or 2 support a gain; 0 and losses never do.
				return (parentCallValue == 1 || parentCallValue == 2);
			}
		},
		LOSS {
			@Override
			public
			boolean maybeFromParent(int parentCallValue) {
				// Only parent values -1 or -2 support a loss.
				return (parentCallValue == -1 || parentCallValue == -2);
			}
		};

		public abstract boolean maybeFromParent(int parentCallValue);

	}

	private Zygosity zygosityForCallValue(int callValue)
	{
		// Only values below -1 are homozygous; e.g. -2 is homozygous, while -1, 0, 1 and 2 are all
		// heterozygous.
		return callValue < -1 ? Zygosity.HOMOZYGOUS : Zygosity.HETEROZYGOUS;
	}

	@Override
	Zygosity getCallZygosity(Integer call) {
		return zygosityForCallValue(call);
	}

	@Override
	Zygosity getCallZygosityForDetails(CallDetails callDetails) {
		return zygosityForCallValue(callDetails.value);
	}
}
