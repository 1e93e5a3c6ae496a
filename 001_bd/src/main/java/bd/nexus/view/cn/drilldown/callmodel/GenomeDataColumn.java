/*
 * A table column whose cell value is derived from genome-wide data overlapping each row's region.
 * For a call row, getValueAt fetches the call details and hands them either to an optional
 * DataColumnEvaluator or to the overlap lookup, which reduces the overlapping values with
 * regionCombiner. For an SV event, each region is evaluated the same way and svCombiner merges the
 * resulting list. When there is no genome data, both paths combine an empty region list instead.
 * Sorting uses the supplied comparator when one is given, otherwise the parent's.
 */
package bd.nexus.view.cn.drilldown.callmodel;

import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.sv.callmodel.SvEventDetails;

import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.table.TableColumn;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.DefaultValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionList;

public class GenomeDataColumn<V, K extends Comparable<K>> extends DataColumn<K> {

    /**
     * Replaces the default overlap lookup when set. The list returned for an SV event is what
     * svCombiner merges.
     */
    public interface DataColumnEvaluator<K> {
        K computeForCallDetails(CallDetails callDetails);

        List<K> computeForSvEventDetails(SvEventDetails svDetails);
    }

    private final String name;
    private final SampleCallModel sampleCallModel;
    private final ValuedGenome<V> genomeData;
    private final Function<ValuedRegionList<V>, K> regionCombiner;
    private final Comparator<SampleCallModel.DataValue<K>> cmp;
    private final Function<List<K>, K> svCombiner;

    private DataColumnEvaluator<K> evaluator;

    public GenomeDataColumn(String name, SampleCallModel sampleCallModel, TableColumn column, Class<K> clazz,
            ValuedGenome<V> genomeData, Function<ValuedRegionList<V>, K> regionCombiner, Comparator<SampleCallModel.DataValue<K>> cmp,
        Function<List<K>, K> svCombiner) {
        super(column, clazz);
        this.name = name;
        this.sampleCallModel = sampleCallModel;
        this.regionCombiner = regionCombiner;
        this.genomeData = genomeData;
        this.cmp = cmp;
        this.svCombiner = svCombiner;

        // The same name serves as both the column identifier and its header text.
        column.setIdentifier(name);
        column.setHeaderValue(name);
    }

    @Override
    public K getValueAt(int row) {
        // without genome data, combine an empty region list
        if (genomeData == null) {
            // The evaluator is never consulted on this path, even when one is set.
            return regionCombiner.apply(DefaultValuedRegionListBuilder.<V> emptyRegionList(sampleCallModel.organism));
        }
        CallDetails detail = sampleCallModel.getDetail(row);
        return getValueForCallDetails(detail);
    }

    @Override
    public K getValueAt(SvEventDetails svDetails) {
        // without genome data, combine an empty region list
        if (genomeData == null) {
            return regionCombiner.apply(DefaultValuedRegionListBuilder.<V> emptyRegionList(sampleCallModel.organism));
        }
        List<K> svVal = getValueForSvEventDetails(svDetails);
        return svCombiner.apply(svVal);
    }

    public K getValueForCallDetails(CallDetails callDetails) {
        if (evaluator != null) {
            return evaluator.computeForCallDetails(callDetails);
        }
        return evaluateOverlaps(callDetails);
    }

    private List<K> getValueForSvEventDetails(SvEventDetails svDetails) {
        if (evaluator != null) {
            return evaluator.computeForSvEventDetails(svDetails);
        }
        return evaluateOverlaps(svDetails);
    }

    public K evaluateOverlaps(CallDetails detail) {
        return evaluateOverlaps(detail.region);
    }

    List<K> evaluateOverlaps(SvEventDetails svDetail) {
        // Yields one value per SV region, in region order, for svCombiner to merge.
        return svDetail.getRegions().stream().map(this::evaluateOverlaps).collect(Collectors.toList());
    }

    /**
     * Fetches the chromosome's data and passes the values overlapping start..end to the combiner
     * as a region list.
     */
    private K evaluateOverlaps(ChromosomeRegion region) {
        return regionCombiner
                .apply(genomeData.get(region.chromosome()).getOverlapping(region.start(), region.end()));
    }

    public void setEvaluator(DataColumnEvaluator<K> evaluator) {
        this.evaluator = evaluator;
    }

    public String getName() {
        return name;
    }

    @Override
    public Comparator<SampleCallModel.DataValue> getComparator() {
        // The raw cast bridges the typed comparator to the parent's raw DataValue signature.
        return cmp == null ? super.getComparator() : (Comparator) cmp;
    }

    public static String joinSvStrings(List<String> vals) {
        // An empty list, or one holding only null or empty strings, yields "": for example ["",
        // null] gives "". Otherwise every value is joined with ";" and blanks are kept, so ["a",
        // "", "b"] gives "a;;b".
        boolean isAllEmpty = vals.stream().allMatch(s -> s == null || s.isEmpty());
        if (isAllEmpty) {
            return "";
        }
        return vals.stream().collect(Collectors.joining(";"));
    }

    public static Integer sumSvCounts(List<Integer> counts) {
        // The sum starts from 0, so an empty list gives 0.
        return counts.stream().reduce(0, Integer::sum);
    }
}
