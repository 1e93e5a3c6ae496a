/*
 * Decides which inheritance patterns a proband event fits, judged against the calls found in each
 * family member for the same region, and which parent it could come from. Subclasses supply three
 * rules: whether a member's found calls match the proband event, how a call value maps to a
 * Zygosity, and how the proband details map to one. addInheritanceFilters is the entry point. It
 * runs the requested consistency checks and adds the passing flags to the event's
 * linkedEventInheritance set, then always sets linkedSampleInheritance. The foundCalls of each
 * per-sample entry must already hold the calls for the event's region. LinkedCNFilterCalculator
 * fills them with PerSampleCalls.findAllMatches just before each call. The nested Inheritance enum
 * sorts a region by chromosome, and it picks which Mendelian rule applies.
 */
package bd.nexus.view.cn.drilldown.filter;

import bd.dbentities.io.iae.gson.IAESample.Zygosity;
import bd.nexus.view.cn.drilldown.AffectedStatus;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.LinkedRelationship;
import bd.nexus.view.cn.drilldown.LinkedSampleInheritance;
import bd.nexus.view.cn.drilldown.parentalanalysis.AbstractPerSampleMatches;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Optional;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.PARRegionData;

public abstract
class AbstractLinkedFilterCalculator<T> {

	/**
	 * Test whether a {@link AbstractPerSampleMatches} with calls of type T matches
	 * or is consistent with {@link CallDetails}
	 *
	 * @param perSampleMatches sample with calls of type T
	 * @param callDetails query details
	 * @return true iff perSampleMatches contains a matching call
	 */
	abstract boolean matchesSampleCalls(
			AbstractPerSampleMatches<T> perSampleMatches,
			CallDetails callDetails);

	/**
	 * Convert call of type T into {@link Zygosity}
	 *
	 * @param call the call value
	 */
	abstract Zygosity getCallZygosity(T call);

	/**
	 * Convert Details to {@link Zygosity}
	 *
	 * @param callDetails the call details
	 */
	abstract Zygosity getCallZygosityForDetails(
			CallDetails callDetails);

	/**
	 * Returns the first entry whose relationship equals relation, or an empty Optional when no
	 * entry has it. Calling equals on relation lets entries with a null relationship be skipped
	 * without error.
	 */
	private Optional<? extends AbstractPerSampleMatches<T>> perSampleMatchesForRelation(
			LinkedRelationship relation,
			ArrayList<? extends AbstractPerSampleMatches<T>> perSampleMatchesList)
	{
		return perSampleMatchesList.stream()
				.filter(e -> relation.equals(e.perSampleCalls.relationship))
				.findFirst();
	}

	/**
	 * An event in the proband "could be inherited" from a parent if the parent
	 * is not in the list or if the event in the proband
	 * "matchesSampleCalls" event in the parent. Different types of matching are
	 * used for different types of event (e.g. copy number, SNV)
	 *
	 * @param parent - the relationship of the parent to the proband
	 * @param perSampleMatchesList - the list containing their calls
	 * @param probandCallDetails - the event of interest in the proband
	 * @return true iff the event could be inherited from the parent
	 */
	private boolean couldBeInheritedFromParent(
			LinkedRelationship parent,
			ArrayList<? extends AbstractPerSampleMatches<T>> perSampleMatchesList,
			CallDetails probandCallDetails)
	{

		Optional<? extends AbstractPerSampleMatches<T>> parentMatches
					= perSampleMatchesForRelation(parent, perSampleMatchesList);

		// A parent with no entry counts as a possible source, so a missing parent never rules an
		// event out. A parent that is present must match the event.
		return !parentMatches.isPresent()
				|| matchesSampleCalls(parentMatches.get(), probandCallDetails);
	}

	/**
	 * Inheritance is either Autosomal {@link AbstractLinkedFilterCalculator.Inheritance#AUTOSOMAL},
	 * XLinked {@link AbstractLinkedFilterCalculator.Inheritance#X}, YLinked
	 * {@link AbstractLinkedFilterCalculator.Inheritance#Y}, mitochondrial
	 * {@link AbstractLinkedFilterCalculator.Inheritance#MITOCHONDRIAL}
	 * or unknown {@link AbstractLinkedFilterCalculator.Inheritance#UNKNOWN}.
	 */
	public static
	enum Inheritance {
		AUTOSOMAL,
		X,
		Y,
		MITOCHONDRIAL,
		UNKNOWN;

		/**
		 * Get the inheritance of a given chromosome region.
		 *
		 * @param region - region of interest
		 * @param autosomes - autosomal chromosome names
		 * @param parRegionData pseudo-autosomal regions
		 *
		 * @return the Inheritance of region
		 */
		public static
		Inheritance valueOfRegion(
				ChromosomeRegion region, HashSet<String> autosomes,
				PARRegionData parRegionData)
		{
			// Mitochondrial names are tested before the autosome set, so "chrM" or "chrMT" stays
			// MITOCHONDRIAL even if the set lists it. Names must match exactly, prefix included:
			// with autosomes {"1","2"}, "chr1" falls through to UNKNOWN.
			Inheritance inheritance;

			String chromName = region.chromName();

			if ("chrM".equals(chromName)
					|| "chrMT".equals(chromName))
			{
				inheritance = Inheritance.MITOCHONDRIAL;
			}
			else if (autosomes.contains(chromName))
			{
				inheritance = Inheritance.AUTOSOMAL;
			}
			else if ("chrX".equals(chromName))
			{
				// A chrX region lying in a pseudo-autosomal region, per parRegionData for its
				// start and end, is inherited like an autosome and becomes AUTOSOMAL. Otherwise it
				// is X.
				boolean inPseudoautosomal =
						parRegionData.isPARRegion(
								"chrX", region.start(), region.end());
				inheritance = inPseudoautosomal ? Inheritance.AUTOSOMAL
						: Inheritance.X;
			}
			else if ("chrY".equals(chromName))
			{
				boolean inPseudoautosomal =
						parRegionData.isPARRegion(
								"chrY", region.start(), region.end());
				inheritance = inPseudoautosomal ? Inheritance.AUTOSOMAL
						: Inheritance.Y;
			}
			else
			{
				// Any other chromosome name, for example an unplaced contig, is classified
				// UNKNOWN.
				inheritance = Inheritance.UNKNOWN;
			}
			return inheritance;
		}

	}

	/**
	 * Each of the four checks runs only when its filter is in toCalculate. Flags are only ever
	 * added, never removed, so flags left in the set from an earlier run stay there. The compound
	 * parent-of-origin step runs every time, whatever toCalculate holds.
	 */
	void addInheritanceFilters(
			ArrayList<? extends  AbstractPerSampleMatches<T>> perSampleMatchesList,
			CallDetails callDetails,
			EnumSet<LinkedInheritanceFilter> toCalculate,
			Inheritance inheritance)
	{
		// retaining is the same EnumSet object as callDetails.linkedEventInheritance, so each add
		// changes the event directly.
		EnumSet<LinkedInheritanceFilter> retaining = callDetails.linkedEventInheritance;

		// A list of exactly one entry gives POSSIBLY_DE_NOVO. An empty list passes both de novo
		// checks and gives DE_NOVO.
		if (toCalculate.contains(LinkedInheritanceFilter.DE_NOVO)
				&& isConsistentWithDeNovo(perSampleMatchesList, callDetails))
		{
			// with only one sample the result is marked as "possibly"
			retaining.add(perSampleMatchesList.size() == 1
					? LinkedInheritanceFilter.POSSIBLY_DE_NOVO
					: LinkedInheritanceFilter.DE_NOVO);
		}

	 	if (toCalculate.contains(LinkedInheritanceFilter.RECESSIVE)
				&& isConsistentWithRecessive(perSampleMatchesList, callDetails,
						inheritance))
		{
			retaining.add(LinkedInheritanceFilter.RECESSIVE);
		}

	 	if (toCalculate.contains(LinkedInheritanceFilter.DOMINANT)
				&& isConsistentWithDominant(perSampleMatchesList, callDetails,
						inheritance))
		{
			// As with de novo, a single-entry list downgrades the flag to POSSIBLY_DOMINANT.
			retaining.add(perSampleMatchesList.size() == 1
					? LinkedInheritanceFilter.POSSIBLY_DOMINANT
					: LinkedInheritanceFilter.DOMINANT);
		}

		if (toCalculate.contains(LinkedInheritanceFilter.X_LINKED)
				&& isConsistentWithXLinkedInheritance(perSampleMatchesList,
						inheritance, callDetails))
		{
			retaining.add(LinkedInheritanceFilter.X_LINKED);
		}

		// Runs last and overwrites any earlier linkedSampleInheritance on the event.
		addCompoundInheritance(perSampleMatchesList, callDetails);
	}

	/**
	 * Both parts must hold: no entry matches, and every AFFECTED entry matches. Together they pass
	 * only when no entry is AFFECTED. Example: an unaffected father and mother, neither matching,
	 * gives true; add an affected sibling and the result turns false.
	 */
	private
	boolean isConsistentWithDeNovo(
			ArrayList<? extends AbstractPerSampleMatches<T>> perSampleMatchesList,
			CallDetails callDetails)
	{
		return isConsistentWithDeNovoInheritance(perSampleMatchesList, callDetails)
				&& isConsistentWithDominantDisease(perSampleMatchesList, callDetails);
	}

	/**
	 * Recessive needs the event to fit Mendelian inheritance, the disease pattern of homozygous or
	 * hemizygous calls across members, and a homozygous or hemizygous proband. A heterozygous
	 * proband always fails this check.
	 */
	private
	boolean isConsistentWithRecessive(
			ArrayList<? extends AbstractPerSampleMatches<T>> perSampleMatchesList,
			CallDetails probandCallDetails,
			Inheritance inheritance) {

		Zygosity probandZygosity = getCallZygosityForDetails(probandCallDetails);


		return isConsistentWithMendelianInheritance(perSampleMatchesList, probandCallDetails,
				inheritance)
				&& isConsistentWithRecessiveDisease(perSampleMatchesList)
				&& isConsistentWithRecessiveZygosity(probandZygosity);
	}

	/**
	 * Dominant needs the event to fit Mendelian inheritance, and every affected member must carry
	 * it while no unaffected member does.
	 */
	private
	boolean isConsistentWithDominant(
			ArrayList<? extends AbstractPerSampleMatches<T>> perSampleMatchesList,
			CallDetails probandCallDetails,
			Inheritance inheritance)
	{
		return isConsistentWithMendelianInheritance(perSampleMatchesList, probandCallDetails,
				inheritance)
				&& isConsistentWithDominantDisease(perSampleMatchesList, probandCallDetails);
	}

	/**
	 * This check is only made for regions classified X; other regions return false. No FATHER
	 * entry may match the event. At least one MOTHER entry must be seen whose found calls are all
	 * HETEROZYGOUS.
	 */
	private
	boolean isConsistentWithXLinkedInheritance(
			ArrayList<? extends AbstractPerSampleMatches<T>> perSampleMatchesList,
			Inheritance inheritance, CallDetails callDetails)
	{
		boolean isConsistent = false;

		if (Inheritance.X.equals(inheritance))
		{

			// The father flag starts true, so an absent father is allowed. The mother flag starts
			// false, so a MOTHER entry is required.
			boolean isFatherConsistent = true;
			boolean isMotherConsistent = false;

			for (AbstractPerSampleMatches<T> perSampleMatches : perSampleMatchesList)
			{
				LinkedRelationship relationship = perSampleMatches.perSampleCalls.relationship;
				if (LinkedRelationship.FATHER.equals(relationship) &&
						matchesSampleCalls(perSampleMatches, callDetails))
				{
					isFatherConsistent = false;
					break;
				}
				else if (LinkedRelationship.MOTHER.equals(relationship))
				{
					boolean isMotherHeterozygous = true;

					ArrayList<ValuedRegion<T>> foundCalls = perSampleMatches.foundCalls;
					// A mother with no found calls keeps isMotherHeterozygous true and counts as
					// consistent.
					for (ValuedRegion<T> variantRegion : foundCalls) {
						if (!Zygosity.HETEROZYGOUS.equals(getCallZygosity(variantRegion.getValue())))
						{
							isMotherHeterozygous = false;
							break;
						}
					}

					if (!isMotherHeterozygous)
					{
						isMotherConsistent = false;
						break;
					}
					else
					{
						isMotherConsistent = true;
					}
				}
			}
			isConsistent =  isFatherConsistent && isMotherConsistent;
		}

		return isConsistent;
	}

	/**
	 * A parent is ruled out as a source only when its entry is present and its calls do not match.
	 * Example: a father that is present but does not match, with no mother entry, gives
	 * MOTHER_ONLY.
	 */
	private void addCompoundInheritance(
			ArrayList<? extends AbstractPerSampleMatches<T>> perSampleMatchesList,
			CallDetails probandCallDetails)
	{
		Optional<? extends AbstractPerSampleMatches<T>> fatherMatches
				= perSampleMatchesForRelation(LinkedRelationship.FATHER,
				perSampleMatchesList);
		Optional<? extends AbstractPerSampleMatches<T>> motherMatches
				= perSampleMatchesForRelation(LinkedRelationship.MOTHER,
				perSampleMatchesList);

		boolean isNotInheritedFromFather =
				fatherMatches.isPresent() &&
				!matchesSampleCalls(fatherMatches.get(), probandCallDetails);

		boolean isNotInheritedFromMother =
				motherMatches.isPresent()
						&& !matchesSampleCalls(motherMatches.get(), probandCallDetails);

		probandCallDetails.linkedSampleInheritance = decideCompoundInheritance(
				isNotInheritedFromFather, isNotInheritedFromMother);

		// An unaffected parent who carries a homozygous or hemizygous call replaces the result
		// with HOMOZYGOUS_UNAFFECTED, even when the result was DE_NOVO.
		if ((fatherMatches.isPresent() && isCompoundHomozygousUnaffected(fatherMatches.get()))
				|| (motherMatches.isPresent() && isCompoundHomozygousUnaffected(motherMatches.get())))
		{
			probandCallDetails.linkedSampleInheritance = LinkedSampleInheritance.HOMOZYGOUS_UNAFFECTED;
		}
	}

	/**
	 * Both parents ruled out gives DE_NOVO, only the father ruled out gives MOTHER_ONLY, only the
	 * mother ruled out gives FATHER_ONLY, and neither gives EITHER_PARENT.
	 */
	private LinkedSampleInheritance decideCompoundInheritance(
			boolean isNotInheritedFromFather,
			boolean isNotInheritedFromMother)
	{
		LinkedSampleInheritance linkedSampleInheritance;

		if (isNotInheritedFromFather && isNotInheritedFromMother)
		{
			// any de novo overrides all the others
			linkedSampleInheritance = LinkedSampleInheritance.DE_NOVO;
		}
		else if (isNotInheritedFromFather)
		{
			linkedSampleInheritance = LinkedSampleInheritance.MOTHER_ONLY;
		}
		else if (isNotInheritedFromMother)
		{
			linkedSampleInheritance = LinkedSampleInheritance.FATHER_ONLY;
		}
		else  /* could be inherited from either parent */
		{
			linkedSampleInheritance =
					LinkedSampleInheritance.EITHER_PARENT;

		}
		return linkedSampleInheritance;
	}


	/**
	 * This is true only for an UNAFFECTED sample with at least one found call that maps to
	 * HOMOZYGOUS or HEMIZYGOUS. Any other disease status gives false.
	 */
	private boolean isCompoundHomozygousUnaffected(
			AbstractPerSampleMatches<T> perSampleMatches)
	{
		boolean isHomozygousUnaffected = false;

		if (AffectedStatus.UNAFFECTED.equals(perSampleMatches.perSampleCalls.disease))
		{
			for (ValuedRegion<T> variantRegion : perSampleMatches.foundCalls) {
				Zygosity zygosity = getCallZygosity(variantRegion.getValue());

				if (Zygosity.HOMOZYGOUS.equals(zygosity) ||
						Zygosity.HEMIZYGOUS.equals(zygosity))
				{
					isHomozygousUnaffected = true;
					break;
				}
			}
		}
		return isHomozygousUnaffected;
	}

	private
	boolean isConsistentWithRecessiveZygosity(Zygosity probandZygosity) {
		return Zygosity.HOMOZYGOUS.equals(probandZygosity) ||
				Zygosity.HEMIZYGOUS.equals(probandZygosity);
	}

	/**
	 * Fails on the first UNAFFECTED entry that matches or AFFECTED entry that does not match.
	 * Entries with any other status are ignored, and an empty list is consistent.
	 */
	private
	boolean isConsistentWithDominantDisease(
			ArrayList<? extends AbstractPerSampleMatches<T>> perSampleMatchesList,
			CallDetails callDetails)
	{
		boolean isConsistent = true;

		for (AbstractPerSampleMatches<T> perSampleMatches : perSampleMatchesList)
		{
			AffectedStatus disease = perSampleMatches.perSampleCalls.disease;
			if (
						(AffectedStatus.UNAFFECTED.equals(disease)
								&& matchesSampleCalls(perSampleMatches, callDetails))
					    || ((AffectedStatus.AFFECTED.equals(disease)
								&& !matchesSampleCalls(perSampleMatches, callDetails)))
			   )
			{
				isConsistent = false;
				break;
			}
		}
		return isConsistent;
	}

	/**
	 * Judged from found-call zygosity alone, not from matching against the proband. An affected
	 * member needs at least one homozygous or hemizygous call, and an unaffected member must have
	 * none. Other statuses are ignored.
	 */
	private
	boolean isConsistentWithRecessiveDisease(
			ArrayList<? extends AbstractPerSampleMatches<T>> perSampleMatchesList)
	{
		boolean isConsistent = true;

		for (AbstractPerSampleMatches<T> perSampleMatches : perSampleMatchesList)
		{
			boolean hasDiseaseZygosity = false;
			ArrayList<ValuedRegion<T>> foundCalls = perSampleMatches.foundCalls;
			for (ValuedRegion<T> variantRegion : foundCalls) {
				Zygosity zygosity = getCallZygosity(variantRegion.getValue());
				if (Zygosity.HOMOZYGOUS.equals(zygosity) ||
						Zygosity.HEMIZYGOUS.equals(zygosity))
				{
					hasDiseaseZygosity  = true;
					break;
				}
			}

			AffectedStatus disease = perSampleMatches.perSampleCalls.disease;

			if (
						(AffectedStatus.UNAFFECTED.equals(disease)
								&& hasDiseaseZygosity)
						|| ((AffectedStatus.AFFECTED.equals(disease)
								&& !hasDiseaseZygosity))
			   )
			{
				isConsistent = false;
				break;
			}
		}
		return isConsistent;
	}

	/**
	 * An empty list is consistent, since no entry can match.
	 */
	private
	boolean isConsistentWithDeNovoInheritance(
			ArrayList<? extends AbstractPerSampleMatches<T>> perSampleMatchesList,
			CallDetails callDetails)
	{
		boolean isConsistent = true;

		for (AbstractPerSampleMatches<T> perSampleMatches : perSampleMatchesList)
		{
			// no other family member should "match" with the child
			if (matchesSampleCalls(perSampleMatches, callDetails))
			{
				isConsistent = false;
				break;
			}
		}
		return isConsistent;
	}

	/**
	 * Both parent checks treat a missing parent as a possible source. Inheritance values without a
	 * case, MITOCHONDRIAL and UNKNOWN, give false.
	 */
	private
	boolean isConsistentWithMendelianInheritance(
			ArrayList<? extends AbstractPerSampleMatches<T>> perSampleMatchesList,
			CallDetails probandCallDetails,
			Inheritance inheritance) {
		Zygosity probandZygosity = getCallZygosityForDetails(probandCallDetails);

		boolean fromFather = couldBeInheritedFromParent(LinkedRelationship.FATHER,
				perSampleMatchesList, probandCallDetails);
		boolean fromMother = couldBeInheritedFromParent(LinkedRelationship.MOTHER,
				perSampleMatchesList, probandCallDetails);

		switch(inheritance)
		{
			case AUTOSOMAL:
				return isConsistentWithAutosomalInheritance(probandZygosity, fromFather, fromMother);
			case X:
				return isConsistentWithXInheritance();
			case Y:
				return isConsistentWithYInheritance();
			default:
				return false;
		}
	}

	/**
	 * HOMOZYGOUS needs both parents as possible sources, and HETEROZYGOUS needs at least one.
	 * Example: a heterozygous proband, with no father entry and a mother that does not match,
	 * gives true via the father. Any other zygosity, HEMIZYGOUS included, gives false.
	 */
	private
	boolean isConsistentWithAutosomalInheritance(Zygosity probandZygosity,
			boolean hasCallFromFather, boolean hasCallFromMother)
	{
		switch(probandZygosity)
		{
		case HOMOZYGOUS:
			return hasCallFromFather && hasCallFromMother;
		case HETEROZYGOUS:
			return hasCallFromFather || hasCallFromMother;
		default:
			return false;
		}
	}

	private
	boolean isConsistentWithYInheritance() {
		return false;
	}

	private
	boolean isConsistentWithXInheritance() {
		return false;
	}
}
