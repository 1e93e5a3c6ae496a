/*
 * Builds HTML table rows (tr elements with no surrounding table) describing the processing
 * settings a sample was processed with. Each public method appends to one StringBuilder through
 * header and row. settings walks a processing type: first its own parameters, then for each step a
 * bold title row with the chosen operation's name, followed by the step's common parameters and
 * the operation's parameters. The three panel methods take their settings as arguments, while the
 * PDF report reads them from the sample info given to the constructor.
 */
package bd.nexus.view.cn.drilldown;

import bd.nexus.DNAProcessingType;
import bd.nexus.SNVProcessingType;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.datatype.FileProcessingType;
import bd.nexus.settings.ncn.NCNProcessingType;

import legacy.bd.nexcommon.settings.OperationType;
import legacy.bd.nexcommon.settings.ProcessingType;
import legacy.bd.nexcommon.settings.StepAdapter;
import legacy.bd.ui.table.ParamValue;
import legacy.bd.ui.table.ParamValues;

/**
 * Renders the processing settings a sample was processed with as rows of an HTML table: the
 * setting's name, its parameters and, step by step, the chosen operation with its parameters.
 */
public class ProcTypeContentRenderer {

    /**
     * Read only by renderProcTypePdfReport; the panel methods take the info they need as
     * arguments.
     */
    private final SampleTypeModel sampleType;
    private final SampleInfo info;

    public ProcTypeContentRenderer(SampleTypeModel sampleType, SampleInfo info) {
        this.sampleType = sampleType;
        this.info = info;
    }

    /** The DNA (copy number) processing settings, with the file settings and the decision tree. */
    public String renderDnaProcTypePanelHtmlContent(SampleInfo info, String estimatedGender, DNAProcessingType procType,
                                                    FileProcessingType fileProcType, String arrayPrefix, String arrayDT) {
        StringBuilder content = new StringBuilder();
        // A missing setting name leaves the title ending in "Processing Settings: ".
        header(content, arrayPrefix + "Processing Settings: " + nullAsEmpty(info.getProcessingSetting()));
        if (estimatedGender != null && !estimatedGender.isEmpty()) {
            row(content, "Estimated Gender", estimatedGender);
        }
        // The File Settings row appears only when the processing type defines a file settings
        // name.
        if (procType.getFileSettingsName().isDefined()) {
            row(content, "File Settings", procType.getFileSettingsName().get());
        }
        // File settings come before the DNA settings, so their parameters are listed first.
        if (fileProcType != null) {
            settings(content, fileProcType);
        }
        settings(content, procType);
        // The decision tree row is left out for a null or empty name.
        if (arrayDT != null && !arrayDT.isEmpty()) {
            row(content, arrayPrefix + "Decision Tree", arrayDT);
        }
        return content.toString();
    }

    /** The settings a copy number sample was imported with. */
    public String renderNcNProcessingTypePanelHtmlContent(NCNProcessingType ncnProcessingType) {
        StringBuilder content = new StringBuilder();
        header(content, "Processing Settings: " + nullAsEmpty(ncnProcessingType.getName()));
        settings(content, ncnProcessingType);
        return content.toString();
    }

    /** The sequence variant processing settings, with the sequence variant decision tree. */
    public String renderSvProcTypePanelHtmlContent(SampleInfo info, SNVProcessingType snvProcessingType) {
        StringBuilder content = new StringBuilder();
        header(content, "SeqVar Processing Settings: " + nullAsEmpty(info.getSnvProcessingSetting()));
        if (snvProcessingType.getDescription() != null && !snvProcessingType.getDescription().isEmpty()) {
            row(content, "Description", snvProcessingType.getDescription());
        }
        settings(content, snvProcessingType);
        // The decision tree name is read from the sample's sequence variant data, not from the
        // processing type.
        String seqVarDT = info.getSample().dnaData().seqvarData().getSeqVarDecisionTreeName();
        if (seqVarDT != null && !seqVarDT.isEmpty()) {
            row(content, "SeqVar Decision Tree", seqVarDT);
        }
        return content.toString();
    }

    /** The processing settings of the sample (those it has) as rows of the sample info report. */
    public String renderProcTypePdfReport() {
        StringBuilder content = new StringBuilder();
        // The Data Type row is always written, with an empty value when the type is unknown.
        row(content, "Data Type", nullAsEmpty(sampleType.getDataType()));
        // DNA settings win over imported copy number settings, which are shown only without them;
        // sequence variant settings are added in either case, so a sample with both DNA and
        // sequence variant settings gets both sections.
        if (info.getProcessingType() != null) {
            row(content, "Processing Settings", nullAsEmpty(info.getProcessingSetting()));
            if (info.getFileProcType() != null) {
                settings(content, info.getFileProcType());
            }
            settings(content, info.getProcessingType());
        } else if (info.getNcnProcessingType() != null) {
            row(content, "Processing Settings", nullAsEmpty(info.getNcnProcessingType().getName()));
            settings(content, info.getNcnProcessingType());
        }
        if (info.getSnvProcessingType() != null) {
            row(content, "SeqVar Processing Settings", nullAsEmpty(info.getSnvProcessingSetting()));
            settings(content, info.getSnvProcessingType());
        }
        return content.toString();
    }

    /** The type's own parameters, then each step's operation with its parameters. */
    private static void settings(StringBuilder content, ProcessingType type) {
        params(content, type.getParamTableModel(true));
        for (String stepName : type.getStepNames()) {
            StepAdapter<?> step = type.getStepAdapter(stepName);
            OperationType<?> operation = step.getSelectedOperationType();
            // A step without a display name is shown under its plain name.
            String stepTitle = step.displayName() == null ? step.getName() : step.displayName();
            // The step row is written even without a chosen operation, with an empty value, and
            // its common parameters still follow.
            row(content, "<b>" + stepTitle + "</b>", operation == null ? "" : nullAsEmpty(operation.getDisplayName()));
            params(content, step.getCommonParamValues());
            if (operation != null) {
                params(content, operation.getParamTableModel());
            }
        }
    }

    private static void params(StringBuilder content, ParamValues params) {
        // A missing parameter table adds no rows.
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.getRowCount(); i++) {
            ParamValue p = params.getAt(i);
            // Only parameters marked FALSE are skipped; both TRUE and null count as shown.
            if (Boolean.FALSE.equals(p.isSelected())) {
                continue;
            }
            row(content, p.getDisplayName() == null ? p.getName() : p.getDisplayName(), format(p.getValue()));
        }
    }

    private static String format(Object value) {
        if (value instanceof Boolean) {
            // Booleans read as words: true gives "Yes", false gives "No"; null gives an empty
            // cell.
            return (Boolean) value ? "Yes" : "No";
        }
        return value == null ? "" : value.toString();
    }

    private static void header(StringBuilder content, String title) {
        // The header spans both columns so the title sits over names and values.
        content.append("<tr><th colspan='2' align='left'>").append(title).append("</th></tr>");
    }

    private static void row(StringBuilder content, String name, String value) {
        // A colon follows the name: row(content, "Data Type", "X") appends <tr><td>Data
        // Type:</td><td>X</td></tr>.
        content.append("<tr><td>").append(name).append(":</td><td>").append(value).append("</td></tr>");
    }

    private static String nullAsEmpty(String s) {
        return s == null ? "" : s;
    }
}
