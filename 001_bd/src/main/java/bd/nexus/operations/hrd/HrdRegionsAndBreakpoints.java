/*
 * Holds a sample's stored HRD results and turns the region and breakpoint tables into text. These
 * are the LOH and TAI region calls, the LST breakpoints, the three scores, percent genome LOH and
 * the settings. The factory reads everything from an HRDData and converts its Scala parameter map
 * to a Java map for HrdConfig to parse. The view methods walk the given chromosome names in order
 * and emit one line per table row, so a chromosome missing from that list is never shown. A NaN
 * score marks a result as not computed.
 */
package bd.nexus.operations.hrd;

import bd.collections.genome.GenomeData;
import bd.collections.tbl.Tbl;
import bd.domainentities.core.HRDData;

import java.util.ArrayList;
import java.util.List;

import scala.collection.JavaConverters;

/**
 * A sample's stored HRD (genomic scar) results: the LOH and TAI regions, the LST breakpoints,
 * their scores (NaN when not computed) and the settings they were computed with.
 */
public class HrdRegionsAndBreakpoints {
    private final String[] chromosomeNames;
    private final GenomeData lohCalls;
    private final GenomeData taiCalls;
    private final GenomeData lstBreakpoints;
    private final double lohScore;
    private final double taiScore;
    private final double lstScore;
    private final double percentGLOH;
    private final HrdProcessingParameters processingParams;

    public HrdRegionsAndBreakpoints(String[] chromosomeNames, GenomeData lohCalls, GenomeData taiCalls,
                                    GenomeData lstBreakpoints, double lohScore, double taiScore, double lstScore,
                                    double percentGLOH, HrdProcessingParameters processingParams) {
        this.chromosomeNames = chromosomeNames;
        this.lohCalls = lohCalls;
        this.taiCalls = taiCalls;
        this.lstBreakpoints = lstBreakpoints;
        this.lohScore = lohScore;
        this.taiScore = taiScore;
        this.lstScore = lstScore;
        this.percentGLOH = percentGLOH;
        this.processingParams = processingParams;
    }

    /**
     * The chromosome names give the order the region and breakpoint views list chromosomes in.
     */
    public static HrdRegionsAndBreakpoints createHrdRegionsAndBreakpoints(HRDData hrdData, String[] chromosomeNames) {
        // Parameters missing from the stored map fall back to HrdConfig defaults; a value that is
        // not a number makes Double.parseDouble throw.
        HrdConfig config = HrdConfig.getHrdParameters(JavaConverters.mapAsJavaMapConverter(hrdData.parameters()).asJava());
        return new HrdRegionsAndBreakpoints(chromosomeNames,
                hrdData.lohData().calls(), hrdData.taiData().calls(), hrdData.lstData().breakpoints(),
                hrdData.lohData().score(), hrdData.taiData().score(), hrdData.lstData().score(),
                hrdData.percentGLOH(), new HrdProcessingParameters(config));
    }

    public GenomeData getLohCalls() {
        return lohCalls;
    }

    public GenomeData getTaiCalls() {
        return taiCalls;
    }

    public GenomeData getLstBreakpoints() {
        return lstBreakpoints;
    }

    public double getLohScore() {
        return lohScore;
    }

    public double getTaiScore() {
        return taiScore;
    }

    public double getLstScore() {
        return lstScore;
    }

    public double getPercentGLOH() {
        return percentGLOH;
    }

    public boolean hasLohInfo() {
        // NaN is the not-computed marker; any other value, including 0, counts as present.
        return !Double.isNaN(lohScore);
    }

    public boolean hasTaiInfo() {
        return !Double.isNaN(taiScore);
    }

    public boolean hasLstInfo() {
        return !Double.isNaN(lstScore);
    }

    /**
     * Whether the sample has any HRD result.
     */
    public boolean exists() {
        return hasLohInfo() || hasTaiInfo() || hasLstInfo();
    }

    public HrdProcessingParameters getProcessingParams() {
        return processingParams;
    }

    /**
     * One "chr:start-end" line per LOH region, chromosomes in organism order; "" when none.
     */
    public String getLohRegionsView(String separator) {
        return regionsView(lohCalls, separator);
    }

    public String getTaiRegionsView(String separator) {
        return regionsView(taiCalls, separator);
    }

    /**
     * One "chr:position" line per LST breakpoint; "" when none.
     */
    public String getLstBreakpointsView(String separator) {
        List<String> lines = new ArrayList<>();
        for (String chrom : chromosomeNames) {
            // Chromosomes with no breakpoint table are skipped; column 0 of each row is read as
            // the breakpoint position.
            if (lstBreakpoints.chroms().contains(chrom)) {
                Tbl table = lstBreakpoints.chroms().apply(chrom);
                for (int row = 0; row < table.length(); row++) {
                    // For example, a row with position 12345 on chr3 gives "chr3:12345".
                    lines.add(chrom + ":" + table.value(row, 0));
                }
            }
        }
        // Joined with the caller's separator, so there is no trailing separator, and "" results
        // when there are no rows.
        return String.join(separator, lines);
    }

    /**
     * Shared by the LOH and TAI views: column 0 is read as the region start and column 1 as its
     * end.
     */
    private String regionsView(GenomeData calls, String separator) {
        List<String> lines = new ArrayList<>();
        for (String chrom : chromosomeNames) {
            if (calls.chroms().contains(chrom)) {
                Tbl table = calls.chroms().apply(chrom);
                for (int row = 0; row < table.length(); row++) {
                    // For example, start 100 and end 2000 on chr1 give "chr1:100-2000".
                    lines.add(chrom + ":" + table.value(row, 0) + "-" + table.value(row, 1));
                }
            }
        }
        return String.join(separator, lines);
    }
}
