package bd.nexus;

import bd.nexus.datatype.FileProcessingType;
import bd.nexus.datatype.FileProcessingTypes;
import bd.nexus.settings.Params;
import bd.nexus.settings.StepAdapterBuilder;
import bd.nexus.settings.io.ProcessingTypeXml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.Gender;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.nexcommon.settings.OperationType;
import legacy.bd.nexcommon.settings.ProcessingType;
import legacy.bd.nexcommon.settings.StepAdapter;
import legacy.bd.nexus.settings.CnLrCallThresholds;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import scala.Option;

/**
 * The CN processing settings of a platform (systematic correction, recentering, segmentation and
 * calling), saved under the setting name (the id). It may name a saved file (data loading)
 * setting; none means the data type's default.
 */
public class DNAProcessingType extends ProcessingType {
    public static final String XML_TAG = "dnaProcessingType";
    public static final String NAME = "DNA Processing";
    private static final String FILE_SETTINGS_NAME = "fileSettingsName";

    private String fileSettingsName;

    public DNAProcessingType(String id) {
        // New settings start with no parameters and the DNA step set.
        super(id, NAME, Params.of(), StepAdapterBuilder.dnaSteps());
    }

    /**
     * Used by cloneType. fileSettingsName has to be copied here because the base copy does not
     * know it.
     */
    protected DNAProcessingType(DNAProcessingType other) {
        super(other);
        this.fileSettingsName = other.fileSettingsName;
    }

    @Override
    public DNAProcessingType cloneType() {
        return new DNAProcessingType(this);
    }

    /**
     * None means the data type's default file setting is used.
     */
    public Option<String> getFileSettingsName() {
        return Option.apply(fileSettingsName);
    }

    /**
     * null selects the data type's default file setting.
     */
    public void setFileSettingsName(String fileSettingsName) {
        this.fileSettingsName = fileSettingsName;
    }

    /**
     * Null when these settings have no analysis step or the step has no selected operation.
     */
    private OperationType<?> analysis() {
        StepAdapter<?> step = getStepAdapter(StepAdapterBuilder.ANALYSIS_STEP);
        return step == null ? null : step.getSelectedOperationType();
    }

    public boolean includesAnalysisStep() {
        return getStepAdapter(StepAdapterBuilder.ANALYSIS_STEP) != null;
    }

    private Object analysisValue(String param) {
        OperationType<?> op = analysis();
        return op == null ? null : op.valueOf(param);
    }

    /**
     * The p-value segments must reach to be called; NaN without an analysis step.
     */
    public Double getSignificanceThreshold() {
        Object v = analysisValue(StepAdapterBuilder.SIGNIFICANCE_THRESHOLD);
        // A missing or non-numeric value gives NaN, so test it with Double.isNaN, never with ==.
        return v instanceof Number ? ((Number) v).doubleValue() : Double.NaN;
    }

    /**
     * The shortest region of homozygosity (bases) counted as loss of heterozygosity.
     */
    public Double getMinimumLohLength() {
        Object v = analysisValue(StepAdapterBuilder.MINIMUM_LOH_LENGTH);
        return v instanceof Number ? ((Number) v).doubleValue() : Double.NaN;
    }

    /**
     * Whether event bounds are placed at the innermost probes of the event (else midway to the
     * neighbouring probes).
     */
    public Boolean getInnerProbeBound() {
        // A missing or non-Boolean value reads as false, that is bounds midway to the neighbouring
        // probes.
        return Boolean.TRUE.equals(analysisValue(StepAdapterBuilder.INNER_PROBE_BOUND));
    }

    /**
     * The B-allele frequency thresholds of the zygosity calls: "Homozygous Low", "Homozygous High"
     * and "Imbalance".
     */
    public Map<String, String> getZygosityThresholds() {
        // Kept in the fixed order Low, High, Imbalance. Keys without a value are left out, and the
        // map is empty without an analysis step.
        Map<String, String> result = new LinkedHashMap<>();
        OperationType<?> op = analysis();
        if (op != null) {
            for (String key : new String[]{StepAdapterBuilder.HOMOZYGOUS_LOW, StepAdapterBuilder.HOMOZYGOUS_HIGH, StepAdapterBuilder.IMBALANCE}) {
                Object v = op.valueOf(key);
                if (v != null) {
                    result.put(key, v.toString());
                }
            }
        }
        return result;
    }

    /**
     * The log-ratio call thresholds (keyed by {@link CnLrCallThresholds#name}) for each chromosome
     * of the organism, in its order. Where the sample's normal copy number differs from the
     * control's (chrX, chrY of a sample and control of different sex), the thresholds are moved by
     * the log ratio that difference gives, compressed by the data type's gamma. Null when these
     * settings have no analysis step.
     */
    public List<Map<String, String>> getCNCallThresholds(FileProcessingType fileProcessingType, OrganismInfo organism,
                                                         Gender sampleGender, Gender controlGender) {
        OperationType<?> op = analysis();
        if (op == null) {
            return null;
        }
        // With no file settings gamma is 1.0, so the shift is the full log2 ratio.
        double gamma = fileProcessingType == null ? 1.0 : FileProcessingTypes.gammaForPlatform(fileProcessingType.getName());
        List<Map<String, String>> result = new ArrayList<>();
        for (ChromosomeInfo chrom : organism.chromosomes()) {
            double shift = 0.0;
            // Only when both genders are known and differ. Autosomes and same-sex pairs keep the
            // stored thresholds.
            if (chrom.isXorY() && sampleGender != null && controlGender != null && sampleGender != controlGender) {
                int sampleCopies = sampleGender.chromosomeCopies(chrom.name);
                int controlCopies = controlGender.chromosomeCopies(chrom.name);
                // A copy count of 0 would make the log infinite, so such a chromosome gets no
                // shift. Example: 1 sample copy against 2 control copies with gamma 0.8 gives 0.8
                // * log2(0.5) = -0.8, so a threshold of 0.3 becomes -0.5.
                if (sampleCopies > 0 && controlCopies > 0) {
                    shift = gamma * Math.log((double) sampleCopies / controlCopies) / Math.log(2);
                }
            }
            Map<String, String> thresholds = new LinkedHashMap<>();
            for (CnLrCallThresholds t : CnLrCallThresholds.values()) {
                Object v = op.valueOf(t.name);
                // Non-numeric or missing thresholds are left out of that chromosome's map.
                if (v instanceof Number) {
                    thresholds.put(t.name, Double.toString(((Number) v).doubleValue() + shift));
                }
            }
            // Each list entry lines up with the organism's chromosome at the same index.
            result.add(thresholds);
        }
        return result;
    }

    @Override
    public Element toElement(Document doc, String tag) {
        Element el = super.toElement(doc, tag);
        // Left out when null, so restoreFromElement reads it back as null and the default stays
        // selected.
        if (fileSettingsName != null) {
            el.setAttribute(FILE_SETTINGS_NAME, fileSettingsName);
        }
        return el;
    }

    @Override
    public void restoreFromElement(Element el) {
        super.restoreFromElement(el);
        // Cleared when the attribute is absent, so restoring into a used instance does not keep an
        // earlier name.
        fileSettingsName = el.hasAttribute(FILE_SETTINGS_NAME) ? el.getAttribute(FILE_SETTINGS_NAME) : null;
    }

    public String toXml() {
        return ProcessingTypeXml.toXml(this, XML_TAG);
    }

    /**
     * Same setting name, file setting and values.
     */
    @Override
    public boolean equals(Object o) {
        // Compares the serialized XML, so every value, the setting name and the file setting
        // count. Each call serializes both objects.
        return o instanceof DNAProcessingType && toXml().equals(((DNAProcessingType) o).toXml());
    }

    @Override
    public int hashCode() {
        // Hashes the same XML as equals, which keeps the two consistent.
        return toXml().hashCode();
    }
}
