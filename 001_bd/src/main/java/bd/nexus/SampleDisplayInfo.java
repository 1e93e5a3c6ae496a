/*
 * Wraps one Sample, its optional SampleTypeModel and an HPOAccessor, and derives the strings and
 * small records used to display the sample. Most values are read from the sample's DNA data and
 * attributes, with empty strings for absent data. Every use of the type model is null-checked; an
 * external type hides the workflow stage and reports processing as an import. Classification
 * counts from four sources are merged into one map, and phenotype ids from a factor value are
 * paired with expressivity and HPO labels.
 */
package bd.nexus;

import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.Sample;
import bd.domainentities.core.StagableEntity$;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.hpo.HPO;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.hpo.Phenotype;
import bd.nexus.view.cn.drilldown.phenotype.PhenotypeTableItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;

import scala.Option;

class SampleDisplayInfo {
    private final Sample s;
    private final SampleTypeModel t;
    private final HPOAccessor hpoAccessor;

    SampleDisplayInfo (Sample s, SampleTypeModel t, HPOAccessor hpoAccessor) {
        this.s = s;
        this.t = t;
        this.hpoAccessor = hpoAccessor;
    }

    boolean getHasSeqvarEvents() {
        return s.dnaData().seqvarData().isSeqVarProcessed();
    }

    private boolean hasSvEvents() {
        return s.dnaData().svData().isSvProcessed();
    }

    String getDisplayName() {
        // Falls back to the sample name when the display-name factor is null or empty.
        String displayName = s.factorValue(SampleTypeModel.DISPLAY_NAME_FACTOR);
        if (displayName == null || displayName.length() == 0) {
            displayName = s.name();
        }
        return displayName;
    }

    String getStage() {
        boolean isProcessed = s.dnaData().isProcessed();
        String stage = s.dnaData().getWorkflowStage();
        // An external type, a null or "Undefined" stage, or unprocessed data gives an empty
        // string; otherwise the workflow stage text is shown.
        return (((t != null && t.isExternal()) || stage == null || !isProcessed
                || "Undefined".equals(stage)) ? "" : stage);
    }

    public boolean isLocked() {
        // A sample counts as locked when the LOCKED_BY attribute is present; getLockedBy returns
        // that value or an empty string.
        return !s.attributes().get(Sample.LOCKED_BY()).isEmpty();
    }

    String getLockedBy() {
        return isLocked() ? s.attributes().get(Sample.LOCKED_BY()).get() : "";
    }

    boolean hasLockedExport() {
        return s.dnaData().hasLockedExport();
    }

    String getEditedBy() {
        Option<String> editedByOpt = s.attributes().get(StagableEntity$.MODULE$.STAGED_BY());
        return editedByOpt.isDefined() ? editedByOpt.get() : "";
    }

    String getStatusMessage() {
        String statusMsg = s.dnaData().getAttributeValue(DNASampleData.STATUS_MSG());
        // Text already starting with "<html>" is kept as markup; any other text is escaped so
        // characters like < and & show literally.
        if (statusMsg != null && !statusMsg.startsWith("<html>")) {
            statusMsg = StringEscapeUtils.escapeHtml4(statusMsg);
        }
        // Only with a type model is the STATUS attribute prefixed. For example, status S and
        // message m give "S: m", while a null or empty message gives just S. Without a model, only
        // the possibly escaped message is returned.
        if (t != null) {
            statusMsg = (statusMsg != null && !statusMsg.isEmpty()) ?
                    s.dnaData().getAttributeValue(DNASampleData.STATUS()) + ": " + statusMsg :
                    s.dnaData().getAttributeValue(DNASampleData.STATUS());
        }
        return statusMsg;
    }

    String getArrayStatus(String statusMsg) {
        // Empty when the given status equals PROCESSED or the array data is unprocessed;
        // "Processed" otherwise.
        return (DNASampleData.PROCESSED().equals(statusMsg))||!s.dnaData().isArrayProcessed() ? "" : "Processed";
    }

    String getSeqVarStatus() {
        return getHasSeqvarEvents() ? "Processed" : "Unprocessed";
    }

    String getSvStatus() {
        return hasSvEvents() ? "Processed" : "Unprocessed";
    }

    Map<String, Integer> getClassificationSummary() {
        Map<String, Object> classSummary = s.dnaData().cnClassificationSummary();
        Map<String, Object> snpSummary = s.dnaData().snpClassificationSummary();
        // SeqVar and SV summaries count only when the sample has that data; otherwise empty maps
        // stand in so the merge below needs no special case.
        Map<String, Object> seqVarSummary = s.hasSeqVarData() ? s.dnaData().seqvarData().classificationSummary() :
                Collections.emptyMap();
        Map<String, Object> svSummary = s.hasSvData() ? s.dnaData().svData().classificationSummary() :
                Collections.emptyMap();
        Map<String, Integer> summary = new HashMap<>();
        combineSummaries(classSummary, summary);
        combineSummaries(snpSummary, summary);
        combineSummaries(seqVarSummary, summary);
        combineSummaries(svSummary, summary);
        return summary;
    }

    /**
     * Counts are summed per classification key across calls. For example, X=2 in one summary and
     * X=3 in another give X=5. Each value is cast to Integer, so any other type throws
     * ClassCastException.
     */
    private void combineSummaries(@NotNull Map<String, Object> summary, @NotNull Map<String, Integer> combinedSummary) {
        for (Map.Entry<String, Object> ent : summary.entrySet()) {
            String classification = ent.getKey();
            Integer addCount = (Integer) ent.getValue();
            Integer existingCount = combinedSummary.getOrDefault(classification, 0);
            combinedSummary.put(classification, existingCount + addCount);
        }
    }

    PhenotypeInfo[] getPhenotypeInfos(String facValue) {
        PhenotypeInfo[] infos = new PhenotypeInfo[]{};

        // Each id from the serialized factor value is paired with the sample's expressivity for
        // it, then the items are ordered by PhenotypeTableItem's comparator before labels are
        // looked up.
        Set<String> ids = HPO.deserializePhenotypeIds(facValue);
        ArrayList<PhenotypeTableItem> phenotypeItemList = new ArrayList<>(ids.size());

        for (String id : ids) {
            phenotypeItemList.add(new PhenotypeTableItem(id, s.getPhenotypeExpressivity(id)));
        }

        phenotypeItemList.sort(PhenotypeTableItem.expressivityComaprator());

        for (PhenotypeTableItem item: phenotypeItemList) {
            String id = item.id;
            int expressivity = item.getExpressivity();
            // hpoAccessor must be non-null here; an id it does not know gets an empty label.
            Phenotype pt = hpoAccessor.get(id);
            // ArrayUtils.add returns a new, one-longer array each time, so infos is reassigned on
            // every pass.
            infos = ArrayUtils.add(infos,
                    new PhenotypeInfo(id,
                            pt != null ? pt.getLabel() : "",
                            Integer.toString(expressivity)));
        }

        return infos;
    }

    static class PhenotypeInfo {
        final String id;
        final String label;
        final String expressivity;

        PhenotypeInfo(String id, String label, String expressivity) {
            this.id = id;
            this.label = label;
            this.expressivity = expressivity;
        }
    }

    List<ProcessingInfo> getProcessingInfos() {
        List<ProcessingInfo> result = new ArrayList<>();
        DNASampleData data = s.dnaData();
        // A "Loaded by" entry appears only when createdBy is non-empty. A zero start timestamp
        // means the stored time strings are shown as they are; otherwise both times are formatted
        // relative to now. While loading, the start time is shown; afterwards, the end time is
        // shown.
        if (!"".equals(data.createdBy())) {
            long when = data.creationStartTimestamp();
            String createStartDate = when == 0L ? data.creationStartTime() :
                    TimeFormat.relativeFormat(new Date(when));
            String createEndDate = when == 0L ? data.creationEndTime() :
                    TimeFormat.relativeFormat(new Date(data.creationEndTimestamp()));
            String date = data.isLoading() ? createStartDate : createEndDate;
            result.add(new ProcessingInfo("Loaded by ", data.createdBy(), date));
        }

        // The same zero-timestamp rule applies to processing. The end timestamp is used only when
        // the start timestamp is non-zero.
        long when = data.getProcStartTimestamp();
        String startDate = when == 0L ? data.getProcStartTime() :
                TimeFormat.relativeFormat(new Date(when));
        String endDate = when == 0L ? data.getProcEndTime() :
                TimeFormat.relativeFormat(new Date(data.getProcEndTimestamp()));
        // Processed data yields "Imported" or "Processed by"; pending data, or a STATUS starting
        // with "ERROR", yields "Submitted by" with the start date. Combined with the load entry,
        // the list holds zero to two items.
        if (data.isProcessed()) {
            // Here t is null-checked, as in getStage and getStatusMessage.
            if (t != null && t.isExternal())
                result.add(new ProcessingInfo("Imported ", "", endDate));
            else
                result.add(new ProcessingInfo("Processed by ", data.getProcessedBy(), endDate));
        } else if (data.isPending() || data.getAttributeValue(DNASampleData.STATUS()).startsWith("ERROR")) {
            result.add(new ProcessingInfo("Submitted by ", data.getProcessedBy(), startDate));
        }
        return result;
    }

    static class ProcessingInfo {
        /**
         * Each prefix ends in a space so it can be joined directly to the user name.
         */
        final String prefix;
        final String user;
        final String date;

        ProcessingInfo(String prefix, String user, String date) {
            this.prefix = prefix;
            this.user = user;
            this.date = date;
        }
    }
}
