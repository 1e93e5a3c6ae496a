/*
 * Registers the variant calls of each linked relative, then checks every call detail against all
 * of them to work out which linked inheritance filters apply. addLinkedSeqVar must be called for
 * each relative before calculate, because calculate builds its match holders only from the calls
 * registered at that moment. For each call detail, in sorted order, calculate works out the
 * inheritance class of its region, skips mitochondrial and unknown regions, collects the matching
 * calls for every sample, and passes them to the inherited addInheritanceFilters. The zygosity
 * overrides give that base class the zygosity of the sample attached to a variant's parent
 * position.
 */
package bd.nexus.view.cn.drilldown.filter;

import bd.dbentities.io.iae.gson.IAESample;
import bd.dbentities.io.iae.gson.IAEVariant;
import bd.nexus.view.cn.drilldown.AffectedStatus;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.LinkedRelationship;
import bd.nexus.view.cn.drilldown.parentalanalysis.AbstractPerSampleMatches;
import bd.nexus.view.cn.drilldown.parentalanalysis.PerSampleVariantCalls;
import bd.nexus.view.cn.drilldown.parentalanalysis.PerSampleVariantMatches;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;

import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.PARRegionData;

public class LinkedSeqVarFilterCalculator extends AbstractLinkedFilterCalculator<IAEVariant> {
    /**
     * One entry per addLinkedSeqVar call, kept in registration order; calculate wraps the entries
     * in PerSampleVariantMatches holders in the same order.
     */
    private final ArrayList<PerSampleVariantCalls> perSampleVariantRegionsList = new ArrayList<>();

    public void addLinkedSeqVar(LinkedRelationship linkedRelationship, AffectedStatus affectedStatus, ArrayList<ValuedRegion<IAEVariant>> variantRegionList) {
        perSampleVariantRegionsList.add(new PerSampleVariantCalls(linkedRelationship, affectedStatus, variantRegionList));
    }


    private static final EnumSet<LinkedInheritanceFilter> FILTER_ALL = EnumSet.allOf(LinkedInheritanceFilter.class);

    public void calculate(List<CallDetails> callDetailsList, EnumSet<LinkedInheritanceFilter> toCalculate, OrganismInfo organism) {
        // Autosome names are put in a hash set so that each region's inheritance lookup is a
        // constant-time membership test.
        HashSet<String> autosomes = new HashSet<>(Arrays.asList(organism.autosomeChromosomeNames()));
        PARRegionData parRegionData = organism.getPARRegionData();

        // A copy is sorted so that the caller's list keeps its own order.
        ArrayList<CallDetails> sortedCallDetails = new ArrayList<>(callDetailsList);
        Collections.sort(sortedCallDetails, PerSampleVariantCalls.VARIANT_DETAILS_COMPARATOR);
        // New match holders are built on every calculate call, so matches from an earlier run are
        // not reused.
        ArrayList<PerSampleVariantMatches> perSampleMatchesList = new ArrayList<>(perSampleVariantRegionsList.size());
        for(PerSampleVariantCalls perSampleVariantRegions : perSampleVariantRegionsList) perSampleMatchesList.add(new PerSampleVariantMatches(perSampleVariantRegions));

        for(CallDetails callDetails :  sortedCallDetails) {
            Inheritance inheritance = Inheritance.valueOfRegion(callDetails.region, autosomes, parRegionData);
            // No inheritance filter is added for mitochondrial or unknown regions; these details
            // are skipped.
            if (Inheritance.MITOCHONDRIAL.equals(inheritance) || Inheritance.UNKNOWN.equals(inheritance)) continue;

            // findAllMatches fills the holders for this detail, so it must run before
            // addInheritanceFilters reads them.
            PerSampleVariantCalls.findAllMatches(callDetails,perSampleMatchesList);
            addInheritanceFilters(perSampleMatchesList,callDetails,toCalculate,inheritance);
        }
    }

    @Override
    boolean matchesSampleCalls(AbstractPerSampleMatches perSampleMatches, CallDetails callDetails) {
        // A sample matches when any call was found for it, whatever that call's zygosity.
        return !(perSampleMatches.foundCalls.isEmpty());
    }

    @Override
    IAESample.Zygosity getCallZygosity(IAEVariant variant) {
        return variant.getParent().getSample().getZygosity();
    }

    @Override
    IAESample.Zygosity getCallZygosityForDetails(CallDetails callDetails) {
        return callDetails.sequenceVariant.getParent().getSample().getZygosity();
    }
}
