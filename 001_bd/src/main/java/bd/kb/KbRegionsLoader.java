/*
 * Turns the remote knowledge-base entries for the organism's build into a genome of valued
 * regions. The sample test type picks one of two entry sets. Entries are then filtered and ordered
 * by chromosome and position, then passed through the region list builder.
 */
package bd.kb;

import bd.dbentities.SampleTestType;
import bd.kb.domain.ApprovalStatus;
import bd.kb.domain.CancerTypeSource;
import bd.kb.domain.EventKind;
import bd.kb.domain.ExampleCaseInfo;
import bd.kb.dto.BasicRegionInfo;
import bd.kb.dto.ConstitutionalDto;
import bd.kb.dto.OncologyDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;

/**
 * Loads the knowledge-base entries of the organism's build as regions: oncology entries for
 * oncology samples, constitutional entries for every other test type.
 */
public class KbRegionsLoader {
    private final RemoteKb kb;
    private final OrganismInfo organism;
    private final SampleTestType testType;

    public KbRegionsLoader(RemoteKb kb, OrganismInfo organism, SampleTestType testType) {
        this.kb = kb;
        this.organism = organism;
        this.testType = testType;
    }

    /**
     * The entries of the kind with the status. For oncology, a non-empty cancer type map keeps only
     * entries filed under one of its codes (in any of its sources); entries on chromosomes the
     * organism does not have are left out.
     */
    @SuppressWarnings("unchecked")
    public ValuedGenome<BasicRegionInfo> retrieveEvents(EventKind kind, ApprovalStatus status,
                                                        Map<CancerTypeSource, List<String>> cancerTypes) {
        List<BasicRegionInfo> infos = new ArrayList<>();
        String build = organism.build();
        // Only the oncology test type reads oncology entries and applies the cancer-type filter;
        // constitutional entries are never filtered by cancer type.
        if (testType == SampleTestType.ONCOLOGY) {
            for (OncologyDto dto : kb.getOncologyEvents(build, kind, status)) {
                if (matchesCancerTypes(dto.getCancerTypes(), cancerTypes)) {
                    infos.add(new BasicRegionInfo(dto.getRegionId(), dto.getChr(), dto.getStart(), dto.getEnd(),
                        dto.getEvent(), dto.getData().getLabel(), dto.getData().getClassification(),
                        exampleCases(dto.getData().getExampleCases())));
                }
            }
        } else {
            for (ConstitutionalDto dto : kb.getConstitutionalEvents(build, kind, status)) {
                infos.add(new BasicRegionInfo(dto.getRegionId(), dto.getChr(), dto.getStart(), dto.getEnd(),
                    dto.getEvent(), dto.getData().getLabel(), dto.getData().getClassification(),
                    exampleCases(dto.getData().getExampleCases())));
            }
        }

        // Entries whose chromosome name the organism does not accept are dropped before any
        // chromosome index is looked up for them.
        infos.removeIf(info -> !organism.isValidChromosomeName(info.getChr()));
        // Sorted by the organism's chromosome index, then start, then end; entries equal on all
        // three keep their load order, since List.sort is stable.
        infos.sort(Comparator.<BasicRegionInfo>comparingInt(info -> organism.getChromosomeIndex(info.getChr()))
            .thenComparingInt(BasicRegionInfo::getStart)
            .thenComparingInt(BasicRegionInfo::getEnd));
        ValuedRegionListBuilder<BasicRegionInfo> builder = ValuedRegionLists.create(organism);
        for (BasicRegionInfo info : infos) {
            ChromosomeRegion region = new ChromosomeRegion(organism, organism.getChromosomeIndex(info.getChr()),
                info.getStart(), info.getEnd());
            builder.add(ValuedRegions.create(region, info));
        }
        return new ValuedGenome<>(builder.extract());
    }

    /**
     * A missing example-case list is passed on as an empty list.
     */
    private static Collection<ExampleCaseInfo> exampleCases(List<ExampleCaseInfo> cases) {
        return cases == null ? Collections.emptyList() : cases;
    }

    /**
     * A null or empty query matches every entry; otherwise an entry without cancer types never
     * matches. A match needs a shared code under the same source. For example, the query {A:[x,
     * y]} matches entry {A:[y]} but not entry {B:[x]}.
     */
    private static boolean matchesCancerTypes(Map<CancerTypeSource, List<String>> entryTypes,
                                              Map<CancerTypeSource, List<String>> query) {
        if (query == null || query.isEmpty()) {
            return true;
        }
        if (entryTypes == null) {
            return false;
        }
        for (Map.Entry<CancerTypeSource, List<String>> q : query.entrySet()) {
            List<String> codes = entryTypes.get(q.getKey());
            if (codes != null && !Collections.disjoint(codes, q.getValue())) {
                return true;
            }
        }
        return false;
    }
}
