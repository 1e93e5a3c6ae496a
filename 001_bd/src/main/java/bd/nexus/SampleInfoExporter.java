/*
 * Exports a list of samples as a tab-delimited table through a CsvWriter: a leading comment line
 * with the sample count, then a header record, then one record per sample. The constructor scans
 * the samples once and sets three flags that decide whether the HRD, BAM QC and capture-bias
 * column groups appear. The same flags gate both the header and every row, which keeps cells under
 * their headings. Factor column names are computed once in export and passed to getFactors so each
 * row fills them in the same order. One shared valueList is filled for the header and then cleared
 * for each sample, and export closes the writer when it finishes or fails.
 */
package bd.nexus;

import bd.domainentities.core.BAMData;
import bd.domainentities.core.CNEventClassificationModel;
import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.HRDData;
import bd.domainentities.core.Sample;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.view.cn.drilldown.sampleinfo.BamQCStats;
import bd.uiutil.I18nHomepageLabels;

import com.csvreader.CsvWriter;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import legacy.bd.util.CompletionException;

import scala.collection.JavaConversions;

class SampleInfoExporter {

    private final List<Sample> samples;
    private final SampleDataUsage sampleDataUsage;
    /**
     * Holds the cells of the record being built; it starts empty for the header and is cleared at
     * the start of each sample row.
     */
    private final List<String> valueList = new ArrayList<>();

    /**
     * Initialize an instance of SampleInfoExporter
     * @param samples the samples to export
     */
    SampleInfoExporter(List<Sample> samples) {
        this.samples = samples;
        // The flags reflect the sample list as it is at construction, and export relies on them
        // for both header and rows.
        sampleDataUsage = getSampleDataUsage(samples);
    }

    /**
     * Add values to the value list
     * 
     * @param elements values to add to value list
     */
    private void addValues(String... elements) {
        Collections.addAll(valueList, elements);
    }

    /**
     * Returns the distinct home-visible factor names across all sample types present, excluding
     * the display-name factor; samples whose type model is null add nothing. HashSet order is
     * unspecified, so the returned array is the single source of column order for header and rows.
     */
    private String[] getFactorNames() {
        Set<String> factorSet = new HashSet<>();
        for(Sample s: samples) {
            SampleTypeModel t = SampleTypeModel.getSampleType(s.sampleType());
            if (t!=null) {
                for(String f: t.getFactorNames()) {
                    if (t.getFactorHomeVisibility(f) && !f.equals(SampleTypeModel.DISPLAY_NAME_FACTOR)) {
                        factorSet.add(f);
                    }
                }
            }
        }
        return factorSet.toArray(new String[factorSet.size()]);
    }

    /**
     * Check the samples' dnaData for null BamData, processingStats, captureBias attributes, and non-NaN HRD scores
     * Accumulate the status of each of these checks incrementally.
     * These accumulated values determine the values exported for a specific sample
     * @param samples samples to gather the dnaData info/misc info from
     * @return a SampleDataUsage instance with the values based off of the samples checked
     */
    private static SampleDataUsage getSampleDataUsage(List<Sample> samples) {
        // Each flag latches to true once any sample qualifies, checks for flags already set are
        // skipped, and the loop stops early once all three are true. For example, if the first
        // sample has BAM stats and capture bias but only NaN HRD scores, later samples are checked
        // for HRD alone.
        boolean bamQcUsed = false;
        boolean bamCaptureBiasUsed = false;
        boolean containsHrdData = false;

        for(Sample sample : samples) {
            BAMData bamData = sample.dnaData().bamData();
            if (bamData != null) {
                if(!bamQcUsed) {
                    // processingStats is a Scala map, viewed as a Java map so emptiness can be
                    // tested.
                    Map<String, String> bamProcessingStats = JavaConversions.mapAsJavaMap(bamData.processingStats());
                    if (bamProcessingStats != null && !bamProcessingStats.isEmpty()) bamQcUsed = true;
                }

                if(!bamCaptureBiasUsed) {
                    // Capture bias only counts for samples that also have BAM data.
                    String captureBias = sample.dnaData().getAttributeValue(DNASampleData.CAPTURE_BIAS());
                    if (captureBias != null && !captureBias.isEmpty()) bamCaptureBiasUsed = true;
                }
            }

            if (!containsHrdData) {
                HRDData hrdData = sample.dnaData().hrdData();

                double hrdLohScore = hrdData.lohData().score();
                double taiScore = hrdData.taiData().score();
                double lstScore = hrdData.lstData().score();

                // A single non-NaN score among the three is enough to add the HRD columns.
                if (!Double.isNaN(hrdLohScore) || !Double.isNaN(taiScore) || !Double.isNaN(lstScore)) {
                    containsHrdData = true;
                }
            }

            if (bamQcUsed && bamCaptureBiasUsed && containsHrdData) break;
        }
        return new SampleDataUsage(bamQcUsed, bamCaptureBiasUsed, containsHrdData);
    }

    private String formatStringAsDouble(String stringValue, String format) {
        // Missing values become empty cells; otherwise the text is parsed and reformatted, e.g.
        // "0.4567" with "%.2f" gives "0.46". Non-numeric text throws NumberFormatException.
        if (stringValue == null || stringValue.length() <= 0) return "";
        return String.format(format, Double.parseDouble(stringValue));
    }

    /**
     * Write the list of samples to CSV file
     * 
     * @param w CSV writer to write with
     * @param acc HPO accessor implementation to use
     */
    void export(CsvWriter w, HPOAccessor acc) {
        // Tab is the field delimiter and '#' marks the leading comment line written next.
        w.setDelimiter('\t');
        w.setComment('#');
        try {
            w.writeComment(samples.size()+" samples in query result.");
            addValues("Sample Name", "Stage", "Locked By", "Edited By", "Status", "Array Status", "CN Quality", "BAF Quality", "%Discarded", "%CNV", "%AOH");
            String[] factorNames = getFactorNames();

            // The optional groups must be added in the same order here as in the row code below,
            // or cells would shift under the wrong headings.
            if(sampleDataUsage.hrdDataFound) {
                addValues("HRD-LOH", "TAI", "LST", "%gLOH");
            }

            if(sampleDataUsage.bamQcUsed) {
                addValues(BamQCStats.qcStatColumnNames());
            }

            if(sampleDataUsage.bamCaptureBiasUsed) {
                addValues(I18nHomepageLabels.CAPTURE_BIAS);
            }

            addValues("Sample Type", "Data Type", "Data Type Version", "Processing Type", "Decision Tree", "Diploid Regions",
                    "SeqVar Status", "SeqVar Setting", "SeqVar Decision Tree");
            addValues(factorNames);
            addValues("User","Date", "Event Classifications");

            // Header record goes out before any sample row.
            w.writeRecord(valueList.toArray(new String[0]));
            for(Sample s: samples) {
                valueList.clear();
                SampleTypeModel t = SampleTypeModel.getSampleType(s.sampleType());
                SampleDisplayInfo displayInfo = new SampleDisplayInfo(s, t, acc);
                // An unknown sample type has no named classifications, so its events cell holds
                // only the Unclassified count.
                CNEventClassificationModel[] classifications = t==null ? 
                        new CNEventClassificationModel[0] : t.getEventClassifications();
                Map<String, Integer> summary = displayInfo.getClassificationSummary();
                String events = "";
                // Builds e.g. "Gain:3,Loss:0,Unclassified:2" for classifications Gain and Loss
                // when the summary maps Gain to 3 and the empty key to 2; absent counts print as
                // 0.
                for(CNEventClassificationModel ent: classifications) {
                    Integer value = summary.get(ent.name());
                    String displayValue = value ==null ? "0" : value.toString();
                    events += ent.name()+":"+displayValue+",";
                }
                Integer value = summary.get("");
                String displayValue = value ==null ? "0" : value.toString();
                events += "Unclassified:"+displayValue;
                String statusMsg="";
                String arrayStatus = "";
                String quality = "";
                String bafQuality = "";
                String discarded = "";
                String percentCNV = "";
                String percentAOH = "";
                // With no type model, status and all quality columns stay empty.
                if(t!=null) {
                    statusMsg = displayInfo.getStatusMessage();
                    arrayStatus= displayInfo.getArrayStatus(statusMsg);
                    String q = s.dnaData().getAttributeValue(DNASampleData.QUALITY());
                    // Quality cells are filled when the sample is processed with a non-empty
                    // quality, or when an array status exists; the empty check on q covers the
                    // second case.
                    if((s.dnaData().isProcessed() && !"".equals(q))|| !arrayStatus.isEmpty()) {
                        // Five decimals, e.g. "0.123456" becomes "0.12346"; %AOH below uses three.
                        quality = q.isEmpty() ? "" : String.format("%.5f", Double.parseDouble(q));
                        String bq = s.dnaData().getAttributeVal(DNASampleData.SNP_QUALITY());
                        bafQuality = bq.isEmpty() ? "" : String.format("%.5f", Double.parseDouble(bq));
                        discarded = String.format("%.5f", s.dnaData().percentDiscarded());
                        String pctCNVAttr = s.dnaData().getAttributeVal(DNASampleData.PERCENT_CNV());
                        percentCNV = pctCNVAttr.isEmpty() ? "" : String.format("%.5f", Float.parseFloat(pctCNVAttr));
                        String pctAOHAttr = s.dnaData().getAttributeVal(DNASampleData.PERCENT_AOH());
                        percentAOH= pctAOHAttr.isEmpty() ? "" : String.format("%.3f", Float.parseFloat(pctAOHAttr));
                    }
                }
                String seqVarStatus = "";
                String seqVarSetting = "";
                String seqVarDT = "";
                // SeqVar columns are only filled when SeqVar data exists, and setting and decision
                // tree stay empty unless the sample has SeqVar events.
                if(s.dnaData().seqvarData().exists()){
                    seqVarStatus = displayInfo.getSeqVarStatus();
                    seqVarSetting = displayInfo.getHasSeqvarEvents() ? s.dnaData().seqvarData().settingName().get() : "";
                    seqVarDT = displayInfo.getHasSeqvarEvents() ? s.dnaData().seqvarData().getSeqVarDecisionTreeName() : "";
                }
                // Unknown types get no processing entries, so their rows end without user, date
                // and events cells.
                List<SampleDisplayInfo.ProcessingInfo> infos = t!=null ? displayInfo.getProcessingInfos() : Collections.emptyList();

                addValues(displayInfo.getDisplayName(), displayInfo.getStage(), displayInfo.getLockedBy(), displayInfo.getEditedBy(), statusMsg,
                        arrayStatus, quality, bafQuality, discarded, percentCNV, percentAOH);

                if(sampleDataUsage.hrdDataFound) {
                    HRDData hrdData = s.dnaData().hrdData();
                    // Pattern "#" prints whole numbers using DecimalFormat's default half-even
                    // rounding, e.g. 42.5 gives "42" and 43.5 gives "44".
                    DecimalFormat hrdScoreFormat = new DecimalFormat("#");

                    double hrdLohScore = hrdData.lohData().score();
                    double taiScore = hrdData.taiData().score();
                    double lstScore = hrdData.lstData().score();

                    //DecimalFormat.format would render NaN scores as text, so missing scores are exported as empty
                    String hrdLohExport = Double.isNaN(hrdLohScore) ? "" : hrdScoreFormat.format(hrdLohScore);
                    String taiExport = Double.isNaN(taiScore) ? "" : hrdScoreFormat.format(taiScore);
                    String lstExport = Double.isNaN(lstScore) ? "" : hrdScoreFormat.format(lstScore);
                    // %gLOH keeps three decimals, or is empty when NaN.
                    String percentGLohExport = Double.isNaN(hrdData.percentGLOH()) ? "" : String.format("%.3f",hrdData.percentGLOH());

                    addValues(hrdLohExport, taiExport, lstExport, percentGLohExport);
                }

                // A sample without BAM data still gets four empty cells here so later columns stay
                // aligned.
                if(sampleDataUsage.bamQcUsed) {
                    String pctNonUsableReads = "";
                    String pctInvalidReads = "";
                    String pctLowQualityReads = "";
                    String pctLowQualityBases = "";

                    BAMData bamData = s.dnaData().bamData();
                    if(bamData != null) {
                        Map<String, String> bamProcessingStats = JavaConversions.mapAsJavaMap(s.dnaData().bamData().processingStats());
                        BamQCStats qcStats = new BamQCStats(bamProcessingStats);
                        // Stats are formatted with two decimals and looked up by their label keys.
                        Map<String, String> formattedStatsMap = qcStats.getDefinedFormattedNameValueStrings("%.2f");

                        pctNonUsableReads = formattedStatsMap.get(I18nHomepageLabels.PCT_NONUSABLE_READS);
                        pctInvalidReads = formattedStatsMap.get(I18nHomepageLabels.PCT_INVALID_READS);
                        pctLowQualityReads = formattedStatsMap.get(I18nHomepageLabels.PCT_LOW_QUALITY_READS);
                        pctLowQualityBases = formattedStatsMap.get(I18nHomepageLabels.PCT_LOW_QUALITY_BASES);
                    }

                    addValues(pctNonUsableReads, pctInvalidReads, pctLowQualityReads, pctLowQualityBases);
                }

                if(sampleDataUsage.bamCaptureBiasUsed) {
                    String captureBias = s.dnaData().getAttributeValue(DNASampleData.CAPTURE_BIAS());
                    // Capture bias is reformatted to two decimals, or left empty when missing.
                    addValues(formatStringAsDouble(captureBias, "%.2f"));
                }

                addValues(s.sampleType(), s.dnaData().getAttributeValue(DNASampleData.DATATYPE()),
                        s.dnaData().getAttributeValue(DNASampleData.DATA_TYPE_VERSION()),
                        s.dnaData().getAttributeValue(DNASampleData.PROCESSING_SETTING()),
                        s.dnaData().getArrayDecisionTreeName(),
                        s.dnaData().getAttributeValue(DNASampleData.DIPLOID_REGIONS()),
                        seqVarStatus, seqVarSetting, seqVarDT);
                // Factor cells follow the same order as the factor names in the header.
                addValues(getFactors(s, t, factorNames, displayInfo));
                // Adds user, date and the events summary once, from the latest processing entry
                // ("Loaded by" when it is the only one), as the header has one set of them.
                for(SampleDisplayInfo.ProcessingInfo info: infos.subList(Math.max(0, infos.size() - 1), infos.size())) {
                    addValues(info.prefix+info.user,info.date,events);
                }
                // Each sample becomes exactly one record.
                w.writeRecord(valueList.toArray(new String[0]));
            }
        } catch (IOException e) {
            // IOException is rethrown unchecked; the finally block closes the writer on both
            // success and failure, so it cannot be written to after export.
            throw new CompletionException(e);
        } finally {
            w.close();
        }
    }

    private String[] getFactors(Sample s, SampleTypeModel t, String[] factorNames,
            SampleDisplayInfo displayInfo) {
        // Cells stay null when the type is unknown, or when the value is missing, blank or hidden
        // on home.
        String[] result = new String[factorNames.length];
        if(t!=null) {
            for(int i=0;i<factorNames.length;i++) {
                String facName = factorNames[i];
                String value = s.factorValue(facName);
                if(value!=null) {
                    if(value.trim().length()>0 && t.getFactorHomeVisibility(facName)) {
                        // Phenotype values are resolved through the display info into a readable
                        // list instead of the raw stored text.
                        if(facName.equals(Sample.PHENOTYPES())) {
                            value = renderPhenotypes(displayInfo.getPhenotypeInfos(value));
                        }
                        result[i] = value;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Joins phenotypes with ", ", using the id when the label is empty: labels "A" with
     * expressivity 1 and an empty label with id "X" and expressivity 2 give "A (Weight=1), X
     * (Weight=2)".
     */
    private String renderPhenotypes(SampleDisplayInfo.PhenotypeInfo[] infos) {
        scala.collection.mutable.StringBuilder phenoValBuilder = new scala.collection.mutable.StringBuilder();
        for(int itemInd = 0; itemInd< infos.length; itemInd++) {
            SampleDisplayInfo.PhenotypeInfo item = infos[itemInd];
            if(itemInd!=0) {
                phenoValBuilder.append(", ");
            }
            if(!item.label.isEmpty()) {
                phenoValBuilder.append(item.label);
            } else {
                phenoValBuilder.append(item.id);
            }
            phenoValBuilder.append(" (").append("Weight").append("=").append(item.expressivity).append(")");
        }
        return phenoValBuilder.toString();
    }

    /**
     * Immutable set of three column-group flags, computed once by getSampleDataUsage and read by
     * export for both header and rows.
     */
    private static class SampleDataUsage {

        private final boolean bamQcUsed;
        private final boolean bamCaptureBiasUsed;
        private final boolean hrdDataFound;

        public SampleDataUsage(boolean bamQcUsed, boolean bamCaptureBiasUsed, boolean hrdDataFound) {
            this.bamQcUsed = bamQcUsed;
            this.bamCaptureBiasUsed = bamCaptureBiasUsed;
            this.hrdDataFound = hrdDataFound;
        }
    }
}
