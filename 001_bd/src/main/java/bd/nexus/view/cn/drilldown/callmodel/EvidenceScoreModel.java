/*
 * Builds and owns three cached call-table columns: phenotypes related to each call's regions, a
 * SAP score and a SAP comment. All three share one GroupedPhenotypeEventSigCalculator and the gene
 * genome. The constructor creates the calculator, then initColumns primes it with the sample's
 * expressivity map, builds the columns and wires one EvidenceCachingColumnUpdater to the sample
 * info, to transcript selection changes and to all three columns. The score and comment columns
 * turn a call into gene regions through getGeneRegions and refresh the calculator's expressivity
 * whenever their cache is invalidated. Score invalidation also notifies the registered
 * SapUpdateListeners.
 */
package bd.nexus.view.cn.drilldown.callmodel;

import bd.common.util.Fun;
import bd.common.util.StringUtil;
import bd.dbentities.io.iae.gson.IAETranscript;
import bd.domainentities.core.Sample;
import bd.nexus.admin.panels.SAPPhenotypes;
import bd.nexus.hpo.HPO;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.hpo.Phenotype;
import bd.nexus.hpo.sap.GroupedPhenotypeEventSigCalculator;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.SampleInfo;
import bd.nexus.view.cn.drilldown.phenotype.PhenotypeSignificanceInfoProvider;
import bd.nexus.view.sv.callmodel.SvEventDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.util.Pair;

import org.jdesktop.swingx.table.TableColumnExt;

public class EvidenceScoreModel {

    /**
     * Callback run from the score column's invalidateCache, once per invalidation, after the cache
     * has been cleared.
     */
    public interface SapUpdateListener {

        void sapScoreUpdated();
    }

    private HPOAccessor acc;

    private SampleInfo sampleInfo;

    private ValuedGenome<String> genes;

    private CallDataController controller;

    private GroupedPhenotypeEventSigCalculator eventSignificanceCalculator;

    private CachingGenomeDataColumn<String, LowProbFormatVal> sapScoreColumn;

    private CachingGenomeDataColumn<String, String> sapCommentColumn;

    private CachingGenomeDataColumn<String, String> phenotypesColumn;

    /**
     * Listeners are called in registration order; this class offers no way to remove one.
     */
    private ArrayList<SapUpdateListener> sapUpdateListeners = new ArrayList<>();

    public EvidenceScoreModel(HPOAccessor acc, ValuedGenome<String> genes,
        SampleInfo sampleInfo, CallDataController controller) {
        this.acc = acc;
        this.genes = genes;
        this.sampleInfo = sampleInfo;
        this.controller = controller;

        // Must exist before initColumns runs, because the score and comment column builders
        // capture it in their lambdas and overrides.
        this.eventSignificanceCalculator = new GroupedPhenotypeEventSigCalculator(acc);

        this.initColumns();
    }

    private void initColumns() {
        // Expressivity is loaded before any column is built, so the first scores and comments
        // computed already reflect the sample.
        this.eventSignificanceCalculator.updateSamplePhenotypeExpressivity(sampleInfo.getExpressivityMap());
        this.sapScoreColumn = makeSapScoreCol();
        this.sapCommentColumn = makeSapCommentCol();
        this.phenotypesColumn = makePhenotypeCol();

        // One updater is shared by the three columns so that sample changes and transcript
        // selection changes reach all of them together. It is built after the columns because it
        // takes them as arguments.
        EvidenceCachingColumnUpdater coordinatedCacheUpdater = new EvidenceCachingColumnUpdater(sampleInfo,
            phenotypesColumn, sapScoreColumn, sapCommentColumn, controller);
        sampleInfo.addWeakListener(coordinatedCacheUpdater);

        this.phenotypesColumn.setCacheUpdater(coordinatedCacheUpdater);
        this.sapScoreColumn.setCacheUpdater(coordinatedCacheUpdater);
        this.sapCommentColumn.setCacheUpdater(coordinatedCacheUpdater);

        controller.addTranscriptSelectionChangedListener(coordinatedCacheUpdater);
    }

    private CachingGenomeDataColumn<String, String> makePhenotypeCol() {
        // find phenotypes overlapping with region
        Function<ValuedRegionList<String>, String> geneCombiner = vals -> {

            // Appends the label of every phenotype that acc relates to each region and the genes,
            // separated by ", ". Labels are not deduplicated across regions, and an empty region
            // list yields "".
            StringBuffer buffer = new StringBuffer();
            String sep = "";
            for (ValuedRegion<String> x : vals) {
                for (Phenotype t: acc.getPhenotypes(x.getRegion(), genes)) {
                    buffer.append(sep);
                    buffer.append(t.getLabel());
                    sep = ", ";
                }
            }
            return buffer.toString();
        };
        // When the sample has phenotypes, a row with any related region sorts before a row with
        // none. For example, o1 related and o2 unrelated gives -1 whatever the cell values are.
        // Ties, and samples without phenotypes, fall back to natural string order with nulls last.
        Comparator<SampleCallModel.DataValue<String>> cmp = (o1, o2) -> {
            // if the call is region with overlapping sample phenotypes for the sample prioritize
            // that region otherwise sort naturally
            String phenotypesFactor = sampleInfo.getFactor(Sample.PHENOTYPES());
            // The phenotype factor is re-read and parsed on every comparison, so a sort always
            // uses the sample's current phenotypes.
            Set<String> phenotypeIds = HPO.deserializePhenotypeIds(phenotypesFactor);
            if (!phenotypeIds.isEmpty()) {
                Set<Phenotype> s = phenotypeIds.stream().map(acc::get).collect(Collectors.toSet());
                boolean b1 = o1.getRegions().stream().anyMatch(r -> acc.isRelatedToPhenotype(r, s, genes));
                boolean b2 = o2.getRegions().stream().anyMatch(r -> acc.isRelatedToPhenotype(r, s, genes));
                if (b1) {
                    if (!b2) {
                        return -1;
                    }
                }
                else {
                    if (b2) {
                        return 1;
                    }
                }
            }
            String v1 = o1.getValue();
            String v2 = o2.getValue();
            return Comparator.nullsLast(Comparator.<String> naturalOrder()).compare(v1, v2);
        };
        CachingGenomeDataColumn<String, String> result = new CachingGenomeDataColumn<>(
                ColumnIdentifier.PHENOTYPES.getName(), controller.getCallTableModel(),
                new TableColumnExt(ColumnIdentifier.PHENOTYPES.ordinal()), String.class, genes, geneCombiner, cmp,
            GenomeDataColumn::joinSvStrings);
        // For calls, the evaluator uses raw region overlaps rather than getGeneRegions. Sequence
        // variants therefore get phenotypes from the whole gene genome overlap, not only from
        // their primary transcript's gene.
        result.setEvaluator(new GenomeDataColumn.DataColumnEvaluator<String>() {

            @Override
            public String computeForCallDetails(CallDetails callDetails) {
                return result.evaluateOverlaps(callDetails);
            }

            @Override
            public List<String> computeForSvEventDetails(SvEventDetails svDetails) {
                return result.evaluateOverlaps(svDetails);
            }

        });

        return result;
    }

    private CachingGenomeDataColumn<String, String> makeSapCommentCol() {
        PhenotypeSignificanceInfoProvider infoProvider = new PhenotypeSignificanceInfoProvider(
            eventSignificanceCalculator, acc);
        // Produces one "gene:comment" entry per distinct gene (extractValues yields a Set) and
        // joins the entries with ";". Genes whose comment comes back empty are left out.
        Function<ValuedRegionList<String>, String> geneCombiner = vals -> {
            Set<String> genes = vals.extractValues();
            List<String> gRelationships = new ArrayList<>();
            for (String g : genes) {
                SAPPhenotypes sapPhenotypes = infoProvider.buildGeneRelationshipInfo(g);
                String gcomment = sapPhenotypes.buildTooltips(",", new Fun<Pair<Integer, List<String>>, String>() {

                    @Override
                    public String eval(Pair<Integer, List<String>> val) {
                        StringBuilder levelBuilder = new StringBuilder();
                        levelBuilder.append("Level ");
                        // Levels are zero-based in the pair but shown one-based: a pair (0, [a,
                        // b]) renders as "Level 1[a,b]".
                        levelBuilder.append(val.first + 1);
                        levelBuilder.append("[");
                        levelBuilder.append(StringUtil.separate(val.second, ","));
                        levelBuilder.append("]");
                        return levelBuilder.toString();
                    }
                });
                if (!gcomment.isEmpty()) {
                    gRelationships.add(g + ":" + gcomment);
                }
            }
            return StringUtil.separate(gRelationships, ";");
        };
        CachingGenomeDataColumn<String, String> result = new CachingGenomeDataColumn<String, String>(
                ColumnIdentifier.SAP_COMMENT.getName(), controller.getCallTableModel(),
                new TableColumnExt(ColumnIdentifier.SAP_COMMENT.ordinal()), String.class, genes, geneCombiner, null,
            GenomeDataColumn::joinSvStrings) {

            // Expressivity is refreshed before the cache is dropped, so recomputed comments use
            // the sample's current expressivity map.
            @Override
            public void invalidateCache() {
                eventSignificanceCalculator.updateSamplePhenotypeExpressivity(sampleInfo.getExpressivityMap());
                super.invalidateCache();
            }

        };
        result.setEvaluator(new GenomeDataColumn.DataColumnEvaluator<String>() {

            @Override
            public String computeForCallDetails(CallDetails callDetails) {
                return geneCombiner.apply(getGeneRegions(callDetails));
            }

            @Override
            public List<String> computeForSvEventDetails(SvEventDetails svDetails) {
                // SV events contribute no comment entries, and joinSvStrings turns the empty list
                // into "".
                return Collections.emptyList();
            }

        });
        return result;
    }

    private CachingGenomeDataColumn<String, LowProbFormatVal> makeSapScoreCol() {
        Function<ValuedRegionList<String>, LowProbFormatVal> geneCombiner = vals -> {
            // A null significance from the calculator leaves the cell null instead of wrapping it.
            Double v = eventSignificanceCalculator.getEventSignificance(vals);
            return v != null ? new LowProbFormatVal(v) : null;
        };
        // No comparator is passed, so sorting falls back to the parent's. The SV combiner ignores
        // its input, so SV rows get a null score.
        CachingGenomeDataColumn<String, LowProbFormatVal> result = new CachingGenomeDataColumn<String, LowProbFormatVal>(
                ColumnIdentifier.SAP_SCORE.getName(), controller.getCallTableModel(),
                new TableColumnExt(ColumnIdentifier.SAP_SCORE.ordinal()), LowProbFormatVal.class, genes, geneCombiner,
                null, vals -> null) {

            // Listeners run only after expressivity is refreshed and the cache is cleared.
            @Override
            public void invalidateCache() {
                eventSignificanceCalculator.updateSamplePhenotypeExpressivity(sampleInfo.getExpressivityMap());
                super.invalidateCache();

                //notify listeners on the updated score
                for (SapUpdateListener l : sapUpdateListeners) {
                    l.sapScoreUpdated();
                }
            }
        };
        result.setEvaluator(new GenomeDataColumn.DataColumnEvaluator<LowProbFormatVal>() {

            @Override
            public LowProbFormatVal computeForCallDetails(CallDetails callDetails) {
                return geneCombiner.apply(getGeneRegions(callDetails));
            }

            @Override
            public List<LowProbFormatVal> computeForSvEventDetails(SvEventDetails svDetails) {
                return Collections.emptyList();
            }

        });
        return result;
    }

    /**
     * A sequence variant maps to at most one region: the call region tagged with the primary
     * transcript's HGNC symbol, or an empty list when the transcript has none. Other call types
     * take every gene overlapping the region from the gene genome. SEQVAR details are expected to
     * carry a primary transcript.
     */
    private ValuedRegionList<String> getGeneRegions(CallDetails detail) {
        if (detail.callType == CallDetails.CallType.SEQVAR) {
            IAETranscript transcript = detail.primaryTranscript;
            ValuedRegionListBuilder<String> builder = ValuedRegionLists.create(controller.getOrganism());
            if (transcript.hasHgnc()) {
                builder.add(ValuedRegions.create(detail.region, transcript.getHgnc()));
            }
            return builder.extract();
        }
        else {
            return genes.get(detail.region.chromosome()).getOverlapping(detail.region.start(), detail.region.end());
        }
    }

    /**
     * Splits the phenotype factor on commas and looks up each id through acc. A null or blank
     * factor yields an empty set. Ids are passed exactly as split, without trimming.
     */
    private Set<Phenotype> getPhenotypes() {
        String x = sampleInfo.getFactor(Sample.PHENOTYPES());
        if (x != null && x.trim().length() > 0) {
            String[] ids = x.split(",");
            Set<Phenotype> result = new HashSet<>();
            for (String id : ids) {
                Phenotype phenotype = acc.get(id);
                result.add(phenotype);
            }
            return result;
        }
        else {
            return Collections.emptySet();
        }
    }

    public GenomeDataColumn<String, LowProbFormatVal> getSAPScoreColumn() {
        return this.sapScoreColumn;
    }

    public GenomeDataColumn<String, String> getSAPCommentColumn() {
        return this.sapCommentColumn;
    }

    public GenomeDataColumn<String, String> getPhenotypesColumn() {
        return this.phenotypesColumn;
    }

    public void addSapUpdateListener(SapUpdateListener l) {
        sapUpdateListeners.add(l);
    }
}
