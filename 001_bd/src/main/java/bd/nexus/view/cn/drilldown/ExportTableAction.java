/*
 * Swing action that asks the user for a .txt file and writes the drilldown table to it as
 * tab-delimited text. Before the table it writes '#'-prefixed comment lines with sample details,
 * genomic scar (HRD) results, processing settings, panel coverage and active filters, in a fixed
 * order. Data rows follow the table's current view order and are mapped back to model indices
 * before reading. The mark column is never exported, and when it is visible only marked rows are
 * written. setWindow must be called before the action fires, because the save dialog is parented
 * from that window.
 */
package bd.nexus.view.cn.drilldown;

import bd.common.util.StringUtil;
import bd.dbentities.io.iae.gson.IAEDataSource;
import bd.domainentities.core.BamReference;
import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.DbURI;
import bd.domainentities.core.NirvanaHeader;
import bd.domainentities.core.Sample;
import bd.nexus.DNAProcessingType;
import bd.nexus.TimeFormat;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.admin.guidelines.GuidelineVariants;
import bd.nexus.datatype.FileProcessingType;
import bd.nexus.operations.hrd.HrdProcessingParameters;
import bd.nexus.operations.hrd.HrdRegionsAndBreakpoints;
import bd.nexus.platform.ClientURI;
import bd.nexus.platform.PlatformURIMapper;
import bd.nexus.settings.StepAdapterBuilder;
import bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;
import bd.nexus.view.cn.drilldown.filter.graph.BuiltinFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.PipelineFilterNode;
import bd.nexus.view.cn.drilldown.filter.graph.visitor.ExportCSVNodeVisitor;
import bd.nexus.view.cn.drilldown.sampleinfo.BamProcessingStat;
import bd.nexus.view.cn.drilldown.sampleinfo.BamQCStats;
import bd.nexus.view.cn.drilldown.sampleinfo.SampleInfoPanel;
import bd.nexus.view.cn.drilldown.sidepanel.PanelReviewCoveragePercentCell;
import bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.GenePanelController;
import bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.PanelBamCoverageResult;
import bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.PanelDisplayElement;
import bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.SinglePanelModel;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.seqvarallelefreqtree.SeqVarFreqNameShortener;
import bd.uiutil.I18nTableAndPlotLabels;
import bd.uiutil.filechooser.BdAdvancedFileChooser;

import com.csvreader.CsvWriter;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.JTable;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.TableColumnModel;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.nexcommon.settings.OperationType;
import legacy.bd.nexcommon.settings.ProcessingType;
import legacy.bd.nexcommon.settings.StepAdapter;
import legacy.bd.ui.BrowserControl;
import legacy.bd.ui.table.ParamValue;
import legacy.bd.ui.table.ParamValues;
import legacy.bd.util.CompletionException;

import org.jdesktop.swingx.table.TableColumnExt;

import scala.Option;
import scala.collection.JavaConversions;

/**
 * Exports a spreadsheet, preserving sort
 * Used in Sample Drilldown CN view
 */
public class ExportTableAction extends AbstractAction {
    private final Sample sample;
    private final SampleInfo sampleInfo;
    private final SampleTypeModel sampleType;
    private final SelectableTablePanel tableView;
    private final PrefTree prefs;
    private final BuiltinFilter filterGraph;
    /**
     * Set after construction through setWindow rather than the constructor; exportTable
     * dereferences it to parent the save dialog, so it must be set before the action runs.
     */
    private SampleDrillDownWindow sddw;

    private final OrganismInfo organism;

    private final GenePanelController panelController;

    /**
     * When true, the processing settings block also reports whether UPD processing was performed
     * on the sample.
     */
    private final boolean isLinkedProband;

    /**
     * Shared format with at least two integer digits and exactly two decimals, used for coverage
     * percentages: 98.765 gives "98.76" or "98.77" after rounding, and 5.5 gives "05.50".
     */
    private static final DecimalFormat coverageFormatter = new DecimalFormat("00.00");

    /**
     * The action's label is the translated menu text; every collaborator is stored exactly as
     * passed, with no null checks.
     */
    ExportTableAction(SampleInfo sampleInfo, Sample sample, SampleTypeModel st,
                      SelectableTablePanel tableView, BuiltinFilter graph, PrefTree prefs,
                      GenePanelController panelController, OrganismInfo organismInfo, boolean isLinkedProband) {
        super(I18nTableAndPlotLabels.translate("Export table as a tab delimited TXT file"));
        this.sampleInfo = sampleInfo;
        this.sample = sample;
        this.tableView = tableView;
        filterGraph = graph;
        this.sampleType = st;
        this.prefs = prefs;
        this.panelController = panelController;
        this.organism = organismInfo;
        this.isLinkedProband = isLinkedProband;
    }

    public void setWindow(SampleDrillDownWindow sddw) {
        this.sddw = sddw;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        exportTable();
    }

    /**
     * Shows a save dialog named after the sample and limited to .txt files, then appends ".txt" to
     * the chosen name when needed before writing. Cancelling the dialog returns null and writes
     * nothing. An IOException from writing, or from resolving the canonical path, is rethrown
     * unchecked as CompletionException.
     */
    private void exportTable() {
        var fileSaveDialog = BdAdvancedFileChooser
                .buildDefaultBDSaveDialog("Export Events", sample.getDisplayName(), true);
        // Turning off the accept-all filter leaves the text filter as the only choice.
        fileSaveDialog.setAcceptAllFileFilterUsed(false);
        fileSaveDialog.addChoosableFileFilter(new FileNameExtensionFilter("Text file (*.txt)", "txt"));
        File selectedFile = fileSaveDialog.selectOutputFile(sddw.getAppropraiteAncestor());

        if (selectedFile != null) {
            String filename = selectedFile.getName();
            // The check ignores case, so "Report.TXT" is kept as typed while "report" becomes
            // "report.txt".
            if (!filename.toLowerCase().endsWith(".txt"))
                filename += ".txt";

            // Rebuilt in the selected directory so that the possibly extended name is the one
            // written.
            File target = new File(selectedFile.getParent(), filename);
            try {
                writeTable(target);
                // The written file is opened through its canonical file URI only when the user
                // ticked the open-after-save option.
                if (fileSaveDialog.shouldOpenAfterSave())
                    BrowserControl.displayURL(target.getCanonicalFile().toURI().toString());
            } catch (IOException exc) {
                throw new CompletionException(exc);
            }
        }
    }

    /**
     * Writes the comment header, then one row of column names, then the data rows, all
     * tab-delimited into target. The loop index i is a view row, so the output follows the table's
     * current sort and row filtering. Each view row is converted to a model row before the model
     * is read.
     */
    public void writeTable(File target) throws IOException {
        try (var fileWriter = new FileWriter(target)) {
            CsvWriter w = new CsvWriter(fileWriter, '\t');

            // Must run first, because it sets '#' as the comment character that every metadata
            // line relies on.
            exportTableHeader(w);

            SampleCallModel m = tableView.sampleCallModel;
            JTable table = tableView.getTable();
            TableColumnModel cols = table.getColumnModel();
            // Column names follow the column model's order, which is the same order writeTableRow
            // uses for each row.
            writeTableHeader(w, m, cols);
            for (int i = 0; i < tableView.getTable().getRowCount(); i++) {
                // Maps the sorted view position back to the underlying model row; all model reads
                // below use this index.
                int j = tableView.getTable().convertRowIndexToModel(i);
                if (shouldWriteRow(j, m))
                    writeTableRow(j, w, m, cols);
            }
        }
    }

    /**
     * Writes the header record from the column model's order and skips the mark column. Names come
     * from the model by model index, so each name matches the cells writeTableRow writes in the
     * same position.
     */
    private void writeTableHeader(CsvWriter w, SampleCallModel m,  TableColumnModel cols) throws IOException {
        for (int k = 0; k < cols.getColumnCount(); k++) {
            // Matched on the column identifier against the mark column's name; writeTableRow
            // applies the same test, so header and rows always have the same number of cells.
            if (cols.getColumn(k).getIdentifier().equals(ColumnIdentifier.MARK_EVENT.getName()))
                continue;
            int modelIndex = cols.getColumn(k).getModelIndex();

            w.write(m.getColumnName(modelIndex));
        }
        w.endRecord();
    }

    /**
     * A negative model index yields false before the model is read; otherwise the row's mark
     * decides.
     */
    private boolean shouldWriteRow(int rowIndex, SampleCallModel callModel) {
        boolean indexOK = rowIndex >= 0;
        return indexOK && isSelectionOK(rowIndex, callModel);
    }

    /**
     * When the mark column exists and is visible, a row is exported only if its mark cell is true;
     * when the column is absent or hidden, every row passes. The cell value is unboxed directly,
     * so it is expected to hold a Boolean.
     */
    private boolean isSelectionOK(int rowIndex, SampleCallModel callModel) {
        // Looked up by identifier; a null result is handled by shouldCareSelection as "no mark
        // column".
        TableColumnExt col = tableView.table.getColumnExt(ColumnIdentifier.MARK_EVENT.getName());
        if (shouldCareSelection(col)) {
            int colind = col.getModelIndex();
            Object o = callModel.getValueAt(rowIndex, colind);
            return (boolean) o;
        } else {
            return true;
        }
    }

    private boolean shouldCareSelection(TableColumnExt col) {
        return col != null && col.isVisible();
    }

    private boolean tableHasAnySelected() {
        int viewRows = tableView.sorter.getViewRowCount();
        for (int i = 0; i < viewRows; i++) {
            CallDetails det = tableView.sorter.getModel().getDetail(tableView.sorter.convertRowIndexToModel(i));
            if (det.eventMarked) {
                return true;
            }
        }
        return false;
    }

    /**
     * Formats a note using the note's own stored text.
     */
    private String elementAsString (NoteElement element) {
        return elementAsString(element, element.note);
    }

    /**
     * Produces "[user, time]text", with the timestamp read as epoch milliseconds and shown through
     * TimeFormat.fullFormat. Only the note text has disallowed report whitespace stripped.
     */
    private String elementAsString (NoteElement element, String noteText) {
        return String.format("[%s, %s]%s",
                element.userId,
                TimeFormat.fullFormat(new Date(element.timestamp)),
                StringUtil.stripIllegalReportWhitespace(noteText));
    }

    /**
     * Structural-variant rows take their notes from the SV event; other rows look them up through
     * the row's call detail. All notes are joined with "; ", so two notes give "[u1, t1]a; [u2,
     * t2]b", and no notes give an empty string.
     */
    private String getAllNotes (SampleCallModel scm, int row) {
        Notes notes = scm.isSvEvent(row) ? scm.getSvEvent(row).getNotes() :
            scm.getNote(scm.getDetail(row));
        return notes.stream().map(this::elementAsString).collect(Collectors.joining("; "));
    }

    /**
     * Only the first interpretation supplies the user and timestamp. Its text comes from the model
     * cell at (row, col) rather than the stored note, and a null cell gives empty text. With no
     * interpretations the result is an empty cell.
     */
    private String getFirstVariantInterpretation (SampleCallModel scm, int row, int col) {
        Notes variantInter = scm.isSvEvent(row) ? scm.getSvEvent(row).getVariantInterpretation() :
                scm.getVariantInterpretation(scm.getDetail(row));
        if (variantInter.isEmpty()) {
            return "";
        } else {
            Object noteVal = scm.getValueAt(row, col);
            String noteString = noteVal == null ? "" : String.valueOf(noteVal);
            return elementAsString(variantInter.first(), noteString);
        }
    }

    /**
     * Writes one model row in the same column order, and with the same mark-column skip, as
     * writeTableHeader. Notes and variant-interpretation cells are built from note objects. Every
     * other cell is converted to text and cleaned of HTML, disallowed whitespace and a few display
     * symbols.
     */
    private void writeTableRow(int j, CsvWriter w, SampleCallModel m, TableColumnModel cols) throws IOException {
        // Kept so the qualifier setting can be restored after a single empty first cell is written
        // without it.
        var defaultUseTextQualifier = w.getUseTextQualifier();
        int columnCount = cols.getColumnCount();
        for (int k = 0; k < columnCount; k++) {
            Object colId = cols.getColumn(k).getIdentifier();
            if (colId.equals(ColumnIdentifier.MARK_EVENT.getName()))
                continue;
            int modelIndex = cols.getColumn(k).getModelIndex();
            String value;
            if (ColumnIdentifier.NOTES.getName().equals(colId)) {
                value = getAllNotes(m, j);
            } else if (ColumnIdentifier.VARIANT_INTERPRETATION.getName().equals(colId)) {
                value = getFirstVariantInterpretation(m, j, modelIndex);
            } else {
                Object x = m.getValueAt(j, modelIndex);
                // Null cells and NaN doubles export as empty cells rather than "null" or "NaN".
                value = x == null || (x instanceof Double && ((Double) x).isNaN()) ? "" : String.valueOf(x);
                // HTML markup used for on-screen display is removed before whitespace cleanup, so
                // stripped tags leave no markup text behind.
                value = StringUtil.stripHtmlTags(value);
                value = StringUtil.stripIllegalReportWhitespace(value);
                // Display symbols are replaced with ASCII: the star becomes "*", and the left and
                // right arrows become "<-" and "->".
                value = value.replace('\u2605', '*');
                value = value.replace("\u2190", "<-");
                value = value.replace("\u2192", "->");
            }

            // An empty first cell in a row with more than one column is written with text
            // qualifiers off, and the saved setting is restored right after; all other cells use
            // the writer's setting unchanged.
            if (suppressTextQualifier(value, k, columnCount)) {
                w.setUseTextQualifier(false);
                w.write(value);
                w.setUseTextQualifier(defaultUseTextQualifier);
            } else {
                w.write(value);
            }
        }
        w.endRecord();
    }

    /**
     * Writes the metadata block as comment lines, mostly "name = value", in this order: sample
     * name and server versions, type, build and platform, gender, factors, guidelines, file name,
     * genomic scar details, diploid regions, processing settings, then filter settings. Most
     * optional items are written only when present and non-empty.
     */
    private void exportTableHeader(CsvWriter writer) throws IOException {
        // Every writeComment call below starts its line with this character.
        writer.setComment('#');
        writeExportHeaderSetting(writer, "Sample", sampleInfo.getSampleName());
        String arrayProcVersionBuild = sampleInfo.getAttributes().get(DNASampleData.ARRAY_PROC_VERSION());
        if (arrayProcVersionBuild != null && !arrayProcVersionBuild.isEmpty()) {
            writeExportHeaderSetting(writer, "CNV processing server version", arrayProcVersionBuild);
        }
        String seqVarProcVersionBuild = sampleInfo.getSeqVarProcServerVersion();
        if (seqVarProcVersionBuild != null && !seqVarProcVersionBuild.isEmpty()) {
            writeExportHeaderSetting(writer, "SeqVar processing server version", seqVarProcVersionBuild);
        }
        // Sample type and build are written whenever they are non-null; writeExportHeaderSetting
        // drops a null value, but an empty string still yields a line such as "Build = ".
        writeExportHeaderSetting(writer, "Sample Type", sampleInfo.getSampleType());
        writeExportHeaderSetting(writer, "Build", sampleInfo.getBuild());
        // External sample types omit the platform line.
        if (!sampleType.isExternal()) {
            writeExportHeaderSetting(writer, "Platform", sampleType.getPlatform());
        }
        String estimatedGender = sampleInfo.getEstimatedGender();
        // An empty estimated gender is reported as "n/a"; the value must be non-null because
        // isEmpty is called on it.
        writeExportHeaderSetting(writer, "Estimated Gender", estimatedGender.isEmpty() ? "n/a" : estimatedGender);
        // Only factors with a non-empty value for this sample are listed.
        for (String factorName : sampleType.getFactorNames()) {
            String factorValue = sample.factorValue(factorName);
            if (!factorValue.isEmpty())
                writeExportHeaderSetting(writer, factorName, factorValue);
        }

        Optional<GuidelineVariants> guidelineVariants = sampleType.getGuidelineVariants();
        if (guidelineVariants.isPresent()) {
            writeExportHeaderSetting(writer, "Guidelines File Name", guidelineVariants.get().getName());
        }

        // The array file name is used only when the sample's "Filename" factor is empty, so the
        // name does not appear twice.
        boolean isFileNameAbsent = sample.factorValue("Filename").isEmpty();
        if (isFileNameAbsent) {
            String arrayFileName = sampleInfo.getArrayFileName();
            if (arrayFileName != null && !arrayFileName.isEmpty()) {
                writeExportHeaderSetting(writer, "Filename", arrayFileName);
            }
        }

        HrdRegionsAndBreakpoints hrdInfo = sampleInfo.getHrdRegionsAndBreakpoints();
        // The genomic scars section appears when any of LST, LOH or TAI data exists. Its six size
        // parameters are written even if only one of the three is present.
        if (hrdInfo.hasLstInfo() || hrdInfo.hasLohInfo() || hrdInfo.hasTaiInfo()) {
            // Pattern "#" rounds scores to whole numbers, so 12.6 becomes "13".
            DecimalFormat hrdScoreFormat = new DecimalFormat("#");
            String indent = "  ";
            // Views are requested with one entry per line so that exportGenomicValues can write
            // each entry as its own comment line.
            String separator = "\n";
            writer.writeComment(SampleInfoPanel.i18nTranslate("Genomic Scars"));
            HrdProcessingParameters processingParameters = hrdInfo.getProcessingParams();
            writeExportHeaderSetting(writer, indent + SampleInfoPanel.i18nTranslate(processingParameters.lstMinSizeDisplayName()), processingParameters.getDisplayMinLstSegmentSize());
            writeExportHeaderSetting(writer, indent + SampleInfoPanel.i18nTranslate("Maximum LST gap size"), processingParameters.getDisplayMaxLstGapSize());
            writeExportHeaderSetting(writer, indent + SampleInfoPanel.i18nTranslate("Minimum LOH event size"), processingParameters.getDisplayMinLohEventSize());
            writeExportHeaderSetting(writer, indent + SampleInfoPanel.i18nTranslate("Maximum LOH gap size"), processingParameters.getDisplayMaxLohGapSize());
            writeExportHeaderSetting(writer, indent + SampleInfoPanel.i18nTranslate("Minimum TAI event size"), processingParameters.getDisplayMinTaiEventSize());
            writeExportHeaderSetting(writer, indent + SampleInfoPanel.i18nTranslate("Maximum TAI gap size"), processingParameters.getDisplayMaxTaiGapSize());
            double percentGLoh = hrdInfo.getPercentGLOH();
            // A NaN percentage is left out; otherwise it is narrowed to float and printed with
            // Float.toString, so 23.45 becomes "23.45".
            if (!Double.isNaN(percentGLoh)) {
                writeExportHeaderSetting(writer, indent + "%gLOH", (float) percentGLoh);
            }
            if (hrdInfo.hasLstInfo()) {
                writeExportHeaderSetting(writer, indent + SampleInfoPanel.i18nTranslate("Hrd Lst"), hrdScoreFormat.format(hrdInfo.getLstScore()));
                String breakpointsView = hrdInfo.getLstBreakpointsView(separator);
                exportGenomicValues(writer, breakpointsView);
            }
            if (hrdInfo.hasLohInfo()) {
                writeExportHeaderSetting(writer, indent + SampleInfoPanel.i18nTranslate("Hrd Loh"), hrdScoreFormat.format(hrdInfo.getLohScore()));
                String regionsView = hrdInfo.getLohRegionsView(separator);
                exportGenomicValues(writer, regionsView);
            }
            if (hrdInfo.hasTaiInfo()) {
                writeExportHeaderSetting(writer, indent + SampleInfoPanel.i18nTranslate("Hrd Tai"), hrdScoreFormat.format(hrdInfo.getTaiScore()));
                String regionsView = hrdInfo.getTaiRegionsView(separator);
                exportGenomicValues(writer, regionsView);
            }
        }

        String diploidRegions = sampleInfo.getDiploidRegions();
        if (diploidRegions != null && !diploidRegions.isEmpty()) {
            writeExportHeaderSetting(writer, "Diploid Regions", diploidRegions);
        }
        exportProcessingSettings(writer);

        exportFilterSettings(writer);
    }

    /**
     * Each newline-separated entry becomes its own comment line, indented four spaces to sit under
     * its two-space score line. An empty string writes nothing.
     */
    private void exportGenomicValues(CsvWriter writer, String values) throws IOException {
        String indent = "  ";
        if (!values.isEmpty()) {
            String[] splitValues = values.split("\n");
            for (String value : splitValues) {
                writer.writeComment(indent + indent + value);
            }
        }
    }

    /**
     * Writes the selected panel (only when the panel filter is active), the string search filter,
     * and then sections for CN, allelic, seq var and SV in that order. A section appears only when
     * prefs reports that type as loaded or default. Its node lines appear only when the type is
     * also visible; otherwise a "filtered out" note is written instead.
     */
    private void exportFilterSettings(CsvWriter writer) throws IOException {
        // One visitor renders every branch; each node returns its own lines through accept.
        ExportCSVNodeVisitor visitor = new ExportCSVNodeVisitor(prefs);

        if (shouldExportPanelNames()) {
            exportPanelNames(writer, filterGraph.getPanelEvaluator().getCurrentPanelModel());
        }
        writer.writeComment("String Filter: " + prefs.getNamedFilterPreference("STRING_SEARCH").getValue());

        if (prefs.hasLoadedCNOrDefault()) {
            writer.writeComment("CN Filters:");
            if (shouldExportFilterBranch(CallDetails.CallType.CN)) {
                exportFilterBranch(writer, visitor, filterGraph.getCNPipelineNodes());
            } else {
                writer.writeComment("All CN events have been filtered out.");
            }
        }

        if (prefs.hasLoadedSNPOrDefault()) {
            writer.writeComment("Allelic Filters:");
            if (shouldExportFilterBranch(CallDetails.CallType.SNP)) {
                exportFilterBranch(writer, visitor, filterGraph.getSNPPipelineNodes());
            } else {
                writer.writeComment("All Allelic events have been filtered out.");
            }
        }

        if (prefs.hasLoadedSNVOrDefault()) {
            writer.writeComment("Seq Var Filters:");
            if (shouldExportFilterBranch(CallDetails.CallType.SEQVAR)) {
                exportFilterBranch(writer, visitor, filterGraph.getSeqVarPipelineNodes());
            } else {
                writer.writeComment("All Seq Var events have been filtered out.");
            }
        }

        if (prefs.hasLoadedSvOrDefault()) {
            writer.writeComment("SV Filters:");
            if (shouldExportFilterBranch(CallDetails.CallType.SV)) {
                exportFilterBranch(writer, visitor, filterGraph.getSvPipelineNodes());
            } else {
                writer.writeComment("All SV events have been filtered out.");
            }
        }
    }

    /**
     * Panel details are listed only when the panel node can filter events and is currently
     * filtering.
     */
    private boolean shouldExportPanelNames() {
        return filterGraph.getPanelNode().mightFilterEvents() && filterGraph.getPanelNode().isFiltering();
    }

    /**
     * Writes the selected panel's name, a column heading line, and one comment line per panel
     * element. The transcript and coverage fields are added only when the controller holds BAM
     * coverage results; otherwise each line holds just the element label. Fields are
     * tab-separated, but each whole line is a comment and not a table row.
     */
    private void exportPanelNames(CsvWriter writer, SinglePanelModel model) throws IOException {
        Map<PanelDisplayElement, ? extends PanelBamCoverageResult> bamCoverageResults = panelController.getBamCoverageResults();
        String panelName = model.getSourcePanel().getBaseName();
        writeExportHeaderSetting(writer, "Selected Panel", panelName);
        String panelHeader = "  Name";
        if (bamCoverageResults != null) {
            panelHeader +=
                    ("\tTranscript" +
                    "\tMin. Read" +
                    "\tMin. Read Threshold" +
                    "\tCoverage Level" +
                    "\tCoverage %" +
                    "\tExon Coverage");
        }
        writer.writeComment(panelHeader);
        for (int i = 0; i < model.getElementSize(); i++) {
            PanelDisplayElement elem = model.getElements().get(i);
            String pLabel = elem.getLabel();
            String geneName = elem.getGeneNameOrRegionStr();
            StringBuilder line = new StringBuilder(pLabel);
            if (bamCoverageResults != null) {
                line.append('\t');
                List<String> transcripts = model.getSourcePanel().getTranscripts(i);
                // Direction defaults to forward (1). It is taken from the first transcript's
                // record only when the organism knows the gene and a record is found, and it
                // controls exon numbering in getExonCoverage.
                int direction = 1;
                if (organism.getGeneNames().contains(geneName) && !transcripts.isEmpty()) {
                    var record = organism.getTranscriptRecordOrNull(geneName, transcripts.get(0));
                    if (record != null) {
                        direction = record.direction;
                    }
                }
                // The result for this element is used unchecked by the coverage cell and
                // skipCoverage, so each element is expected to have an entry in the map.
                PanelBamCoverageResult result = bamCoverageResults.get(elem);
                var coveragePercentCell = new PanelReviewCoveragePercentCell(result);
                // Transcripts show as "-" when there are none, or when the element is a plain
                // region whose region string equals its gene-or-region string.
                boolean skipTranscripts = transcripts.isEmpty()
                        || elem.getRegion().toString().equals(elem.getGeneNameOrRegionStr());
                line.append(skipTranscripts ? "-" : getTranscriptExportString(transcripts));
                // When the query region was too large or could not be queried, all five coverage
                // fields show "-".
                boolean skipCoverage = skipCoverage(result);
                line
                        .append('\t').append(skipCoverage ? "-" : result.getMinimumReadDepth())
                        .append('\t').append(skipCoverage ? "-" : elem.getMinRead())
                        .append('\t').append(skipCoverage ? "-" : getCoverageSuccessLevel(coveragePercentCell))
                        .append('\t').append(skipCoverage ? "-" : getTotalCoveragePercent(coveragePercentCell))
                        .append('\t').append(skipCoverage ? "-" : getExonCoverage(elem.getExons(), result, direction));
            }
            // The two-space prefix lines element rows up under the indented "Name" heading.
            writer.writeComment("  " + line);
        }
    }

    /**
     * True when coverage could not be measured for the element's region.
     */
    private boolean skipCoverage(PanelBamCoverageResult result) {
        return result.isQueryRegionTooLarge() || result.isQueryRegionUnqueryable();
    }

    private String getTranscriptExportString(List<String> transcripts) {
        return StringUtil.separate(transcripts, ", ");
    }

    /**
     * Text name of the coverage outcome held by the cell.
     */
    private String getCoverageSuccessLevel(PanelReviewCoveragePercentCell percentCell) {
        return percentCell.getCoverageResult().getFormattedName();
    }

    /**
     * Scales the fraction to a percent, so 0.953 gives "95.30".
     */
    private String getTotalCoveragePercent(PanelReviewCoveragePercentCell percentCell) {
        return coverageFormatter.format(percentCell.getCoveragePercent() * 100);
    }

    /**
     * For each exon, percent covered = (length - bases below minimum) / length * 100, with the
     * below-minimum count capped at the exon length. For example, a 200-base exon with 30 low
     * bases gives 85.00. Entries read "number:percent" joined by ", ", such as "1:85.00,
     * 2:100.00"; an empty exon list gives "-".
     */
    private String getExonCoverage(List<ChromosomeRegion> exons, PanelBamCoverageResult result, int direction) {
        if (exons.isEmpty()) {
            return "-";
        }
        StringBuilder line = new StringBuilder();
        for (int j = 0; j < exons.size(); j++) {
            double nucTotal = exons.get(j).length();
            // The below-minimum count is looked up with the same position j used in the exon list,
            // so both must share an order.
            double nucBelow = Math.min(nucTotal, result.getNucCountBelowMinForExon(j).intValue());
            double percent = ((nucTotal - nucBelow) / (nucTotal)) * 100;
            // Negative-strand genes are numbered from the far end: with 5 exons, j=0 is exon 5 and
            // j=4 is exon 1; otherwise j=0 is exon 1.
            int exonNumber = direction < 0 ? exons.size() - j : j + 1;
            line
                    .append((j == 0 ? "" : ", "))
                    .append(exonNumber).append(":").append(coverageFormatter.format(percent));
        }
        return line.toString();
    }

    /**
     * Visibility comes from the preferences, not from the table contents.
     */
    private boolean shouldExportFilterBranch(CallDetails.CallType type) {
        EnumSet<CallDetails.CallType> requestedTypes = prefs.getVisibleEventTypes();
        return requestedTypes.contains(type);
    }

    /**
     * Nodes are rendered in list order; a node returning null or an empty list adds nothing.
     */
    private void exportFilterBranch(CsvWriter writer, ExportCSVNodeVisitor visitor, List<PipelineFilterNode> branchNodes) throws IOException {
        for (PipelineFilterNode node : branchNodes) {
            List<String> lines = node.accept(visitor);
            if (lines != null && !lines.isEmpty()) {
                for (String line : lines) {
                    writer.writeComment (line);
                }
            }
        }
    }

    /**
     * Writes nothing unless the sample's DNA data is processed. Otherwise it writes source file
     * locations, quality figures, QC stats, data type with its processing parameters, SNV settings
     * and Nirvana versions, and decision tree names. Most of these appear only when their data is
     * present.
     */
    private void exportProcessingSettings(CsvWriter writer) throws IOException {
        if (! sample.dnaData().isProcessed()) return;
        writeBamFileAndBamReference(writer);
        writeSeqVarFile(writer);

        Float quality = sampleInfo.getQuality();
        // A null quality means the metric is absent and its line is skipped.
        if (quality != null)
            writeExportHeaderSetting(writer, "CN Quality", quality);

        Float snpQuality = sampleInfo.getSnpQuality();
        if (snpQuality != null)
            writeExportHeaderSetting(writer, "BAF Quality", snpQuality);

        float cnvPercent = sampleInfo.getCNVPercent();
        // A negative percentage marks a missing value and is skipped; 0 is written as "0.0".
        if (cnvPercent >= 0.0)
            writeExportHeaderSetting(writer, "%CNV", cnvPercent);

        String captureBias = sampleInfo.getCaptureBias();
        if (!captureBias.isEmpty()) {
            writeExportHeaderSetting(writer, "Capture Bias", captureBias);
            // Alternate processing is reported only alongside a non-empty capture bias.
            if (sample.dnaData().bamData().alternateProcessing()) {
                writeExportHeaderSetting(writer, "Capture Bias Processing", "Alternate");
            }
        }

        float aohPercent = sampleInfo.getAOHPercent();
        if (aohPercent >= 0.0)
            writeExportHeaderSetting(writer, "%AOH", aohPercent);

        float discardPercent = sampleInfo.getDiscardedPercent();
        // %Discarded needs a non-external type with CN or SNP probes, even though the value is
        // read in every case.
        if (!sampleType.isExternal() && (sampleInfo.hasCNProbes() || sampleInfo.hasSNPProbes())){
            writeExportHeaderSetting(writer, "%Discarded", discardPercent);
        }

        BamQCStats bamQCProcStatus = new BamQCStats(sampleInfo.getBamProcessingStats());
        // Name and value strings built from the BAM processing stats, with "%.2f" passed as the
        // format; they are written in the map's iteration order.
        Map<String, String> bamQCMap = bamQCProcStatus.getDefinedFormattedNameValueStrings("%.2f");

        for (String name : bamQCMap.keySet()) {
            writeExportHeaderSetting(writer, name, bamQCMap.get(name));
        }

        if (!sampleType.isExternal()) {
            // Non-external types also list each formatted BAM processing stat.
            for (BamProcessingStat bps : BamProcessingStat.mapToFormattedList(sampleInfo.getBamProcessingStats()))
                writeExportHeaderSetting(writer, bps.name, bps.value);
        }

        DNAProcessingType procType = sampleInfo.getProcessingType();
        FileProcessingType fileProcType = sampleInfo.getFileProcType();
        // The data type block is written only when a processing type exists, preceded by a blank
        // comment line as a separator.
        if (procType != null) {
            writer.writeComment("");
            String dataType = sample.dnaData().getAttributeValue(DNASampleData.DATATYPE());
            String dataTypeVersion = sample.dnaData().getAttributeVal(DNASampleData.DATA_TYPE_VERSION());
            // A version "2" gives "Data Type = <type> Version 2"; an empty version adds nothing.
            String displayVersion = dataTypeVersion.isEmpty() ? "" : (" Version " + dataTypeVersion);
            writeExportHeaderSetting(writer, "Data Type", dataType + displayVersion);
            writeExportHeaderSetting(writer, "Processing Type", sampleInfo.getProcessingSetting());

            if (isLinkedProband) {
                writeExportHeaderSetting(writer, "UPD Processing Performed", String.valueOf(sample.dnaData().isUpdDone()));
            }

            // Data loading parameters are written before the processing type's own parameters.
            if (fileProcType != null) {
                exportSingleProcTypeCsv(writer, fileProcType, "Data Loading Parameters:");
            }

            exportSingleProcTypeCsv(writer, procType, "Processing Type Parameters:");
        }

        // Seq Var Data if it exists
        if (sample.dnaData().seqvarData().exists()) {
            ProcessingType snvProcType = sampleInfo.getSnvProcessingType();
            // SNV settings need a processing type; the Nirvana block below is checked separately.
            if (snvProcType != null) {
                writer.writeComment("");
                writeExportHeaderSetting(writer, "SNV Processing Type", sampleInfo.getSnvProcessingSetting());
                exportSnvProcessingType(writer, snvProcType);
            }

            NirvanaHeader nirvanaHeader = sample.dnaData().seqvarData().getNirvanaHeader();
            // Nirvana details appear only when an annotator version is recorded. Each data source
            // line reads "name = version (release date)".
            if (! nirvanaHeader.annotator().isEmpty()) {
                writer.writeComment("Nirvana Processing:");
                writeExportHeaderSetting(writer, "  Nirvana Annotator Version", nirvanaHeader.annotator());
                writeExportHeaderSetting(writer, "  Nirvana Data Version", nirvanaHeader.dataVersion());
                writer.writeComment("  Data Source Versions:");
                // The header holds a Scala collection, which is wrapped here for Java iteration.
                Iterable<IAEDataSource> dataSources = JavaConversions.asJavaIterable(nirvanaHeader.dataSources());
                for (IAEDataSource dataSource : dataSources) {
                    writeExportHeaderSetting(writer, "    " + dataSource.getName(),
                            dataSource.getVersion() + " (" + dataSource.getReleaseDate() + ")");
                }
            }
        } // END seq var data

        // Decision Tree Settings
        if (! sampleType.isExternal()) {
            // Decision tree lines appear only for non-external types, one for each data kind
            // present, and a null or empty name is written as "None".
            if (sample.dnaData().hasArrayData()) {
                String ruleName = sample.dnaData().getArrayDecisionTreeName();
                if (ruleName == null || ruleName.isEmpty()) {
                    ruleName = "None";
                }
                writeExportHeaderSetting(writer, "Array Decision Tree", ruleName);

            }
            if (sample.dnaData().seqvarData().exists()) {
                String ruleName = sample.dnaData().seqvarData().getSeqVarDecisionTreeName();
                if (ruleName == null || ruleName.isEmpty()) {
                    ruleName = "None";
                }
                writeExportHeaderSetting(writer, "SeqVar Decision Tree", ruleName);
            }
        }
    }

    /**
     * Writes a titled block with the type's own parameters, then each step with its common
     * parameters and, when an operation type is selected, that type's name and parameters. A type
     * with no parameters and no steps writes nothing, not even the title. Unlike
     * exportSnvProcessingType, every parameter is written regardless of selection.
     */
    private void exportSingleProcTypeCsv(CsvWriter writer, ProcessingType procType, String title) throws IOException {
        ParamValues typeParams = procType.getParamTableModel(true);
        if (typeParams.getParamNames().length == 0 && procType.getStepNames().length == 0) {
            return;
        }
        writer.writeComment(title);
        for (String paramName : typeParams.getParamNames()) {
            ParamValue pv = typeParams.getByName(paramName);
            writeExportHeaderSetting(writer, pv);
        }
        for (String step : procType.getStepNames()) {
            String estimatedGender = sampleInfo.getEstimatedGender();
            // The gender detection step is skipped when no gender was estimated, which matches the
            // "n/a" gender shown above.
            if (step.equals("Auto Gender Detection") && estimatedGender.isEmpty()) continue;
            // The step line is written even when the step has no parameters and no operation type.
            writeExportHeaderSetting(writer, "Step", step);
            StepAdapter<?> adapter = procType.getStepAdapter(step);
            ParamValues pvs = adapter.getCommonParamValues();
            OperationType<?> opType = adapter.getSelectedOperationType();
            // Export both common parameter values and operation type parameters for processing type steps
            if (pvs.getParamNames().length > 0 || opType != null) {
                for (String pname : pvs.getParamNames()) {
                    ParamValue pv = pvs.getByName(pname);
                    writeExportHeaderSetting(writer, pv);
                }
                if (opType != null) {
                    writeExportHeaderSetting(writer, "  Type", opType.getDisplayName());
                    ParamValues paramValues = opType.getParamTableModel();
                    // Operation-type parameters are read by row position rather than by name.
                    for (int i = 0; i < paramValues.getRowCount(); i++) {
                        writeExportHeaderSetting(writer, paramValues.getAt(i));
                    }
                }
            }
        }
    }

    /**
     * Keeps parameters whose selection flag is true or unset (null), in the order getParamNames
     * returns them.
     */
    private List<ParamValue> getSelectedParamValues (ParamValues paramValues) {
        return Arrays.stream(paramValues.getParamNames())
                .map(paramValues::getByName)
                .filter(pv -> pv.isSelected() == null || pv.isSelected())
                .collect(Collectors.toList());
    }

    /**
     * Same layout as exportSingleProcTypeCsv, with these differences: only selected parameters are
     * written, and a step with nothing selected is left out entirely, heading included. Step
     * headings use the adapter's display name. Common parameters of the SNV filter step, and
     * operation parameters of a "Filter Variants" step, go through the allele frequency shortener.
     */
    private void exportSnvProcessingType(CsvWriter writer, ProcessingType procType) throws IOException {
        ParamValues typeParams = procType.getParamTableModel(true);
        if (typeParams.getParamNames().length == 0 && procType.getStepNames().length == 0) {
            return;
        }
        writer.writeComment("SNV Processing Parameters");
        List<ParamValue> typeParamValues = getSelectedParamValues(typeParams);
        for (ParamValue pv : typeParamValues) {
            writeExportHeaderSetting(writer, pv);
        }

        for (String step : procType.getStepNames()) {
            StepAdapter<?> adapter = procType.getStepAdapter(step);
            ParamValues pvs = adapter.getCommonParamValues();
            List<ParamValue> selectedCommonParamValues = getSelectedParamValues(pvs);
            OperationType<?> opType = adapter.getSelectedOperationType();
            // With no selected operation type, the list is empty so the operation block below is
            // skipped.
            List<ParamValue> selectedOperationTypeParamValues = opType == null ?
                    Collections.emptyList() : getSelectedParamValues(opType.getParamTableModel());
            // Export both common parameter values and operation type parameters for processing type steps
            if (! selectedCommonParamValues.isEmpty() || ! selectedOperationTypeParamValues.isEmpty()) {
                writeExportHeaderSetting(writer, "Step", adapter.displayName());
                if (step.equals(StepAdapterBuilder.SNV_FILTER_STEP())) {
                    exportSeqVarShortenedParams(writer, selectedCommonParamValues);
                } else {
                    defaultExportParams(writer, selectedCommonParamValues);
                }

                // The "Type" line is written only when at least one operation parameter is
                // selected; opType is non-null here because the list is empty otherwise.
                if (!selectedOperationTypeParamValues.isEmpty()) {
                    writeExportHeaderSetting(writer, "  Type", opType.getDisplayName());
                    if (step.equals("Filter Variants")) {
                        exportSeqVarShortenedParams(writer, selectedOperationTypeParamValues);
                    } else {
                        defaultExportParams(writer, selectedOperationTypeParamValues);
                    }
                }
            }
        }
    }

    private void defaultExportParams(CsvWriter writer, List<ParamValue> paramValueList) throws IOException {
        for (ParamValue pv : paramValueList) {
            writeExportHeaderSetting(writer, pv);
        }
    }

    /**
     * Parameters whose names the shortener leaves unchanged are written normally. The others are
     * grouped under their allele frequency prefix: the prefix goes on its own comment line the
     * first time it appears, then each parameter follows as a tab-indented shortened name with its
     * value.
     */
    private void exportSeqVarShortenedParams(CsvWriter writer, List<ParamValue> paramValueList) throws IOException {
        SeqVarFreqNameShortener nameShortener = new SeqVarFreqNameShortener();
        // Tracks the prefixes already written so that each one heads its group only once.
        ArrayList<String> prefs = new ArrayList<>();
        for (ParamValue pv : paramValueList) {
            String paramName = pv.getDisplayName() == null? pv.getName() : pv.getDisplayName();
            String shortenedName = nameShortener.streamlineName(paramName);
            if (shortenedName.equals(paramName)) {
                writeExportHeaderSetting(writer, pv);
            } else {
                String prefix = nameShortener.alleleFrequencyPrefix(paramName);
                if (! prefs.contains(prefix)) {
                    prefs.add(prefix);
                    // Line with allele frequency name
                    writer.writeComment("  " + prefix);
                }
                shortenedName = "\t" + shortenedName;
                // Line with shortened allele frequency value
                writeExportHeaderSetting(writer, shortenedName, pv.getValue().toString());
            }
        }
    }

    /**
     * The base writer: one comment line "field = value". A null value writes nothing, and
     * disallowed whitespace is stripped from the value only, not from the field.
     */
    private void writeExportHeaderSetting(CsvWriter writer, String field, String value) throws IOException {
        if (value != null) {
            String line = field + " = " + StringUtil.stripIllegalReportWhitespace(value);
            writer.writeComment(line);
        }
    }

    /**
     * Uses the display name when set, otherwise the internal name, indented two spaces under its
     * heading. The value is rendered with toString, so it must be non-null.
     */
    private void writeExportHeaderSetting(CsvWriter writer, ParamValue paramValue) throws IOException {
        String paramName = paramValue.getDisplayName() == null? paramValue.getName() : paramValue.getDisplayName();
        writeExportHeaderSetting(writer, "  " + paramName, paramValue.getValue().toString());
    }

    /**
     * Float.toString, so 12.5f writes "12.5".
     */
    private void writeExportHeaderSetting(CsvWriter writer, String field, float value) throws IOException {
        writeExportHeaderSetting(writer, field, Float.toString(value));
    }

    /**
     * Converts the stored database URI to a client location, preferring a local file path and
     * falling back to the URI text when no path exists. The BAM reference is written only with a
     * BAM file, and only when it is non-empty.
     */
    private void writeBamFileAndBamReference(CsvWriter writer) throws IOException {
        Option<DbURI> bamDbURI = sample.dnaData().bamData().fileDbURI();
        if (bamDbURI.isDefined()) {
            ClientURI bamClientURI = PlatformURIMapper.clientUri(bamDbURI.get());
            Option<Path> pathOption = bamClientURI.toPath();
            String bamFilePath = pathOption.isDefined() ? pathOption.get().toString() : bamClientURI.uri().toString();
            String bamRef = sample.dnaData().getAttributeVal(BamReference.ENTITY_TYPE());
            writeExportHeaderSetting(writer, "BAM File", bamFilePath);
            if (!bamRef.isEmpty()) {
                writeExportHeaderSetting(writer, "BAM Reference", bamRef);
            }
        }
    }

    /**
     * Uses the same path-or-URI fallback as the BAM file, and writes nothing when no source file
     * is recorded.
     */
    private void writeSeqVarFile(CsvWriter writer) throws IOException {
        Option<DbURI> srcFileDbURI = sample.dnaData().seqvarData().getSrcFileURIOption();
        if (srcFileDbURI.isDefined()) {
            ClientURI seqVarClientURI = PlatformURIMapper.clientUri(srcFileDbURI.get());
            Option<Path> pathOption = seqVarClientURI.toPath();
            String seqVarFilePath = pathOption.isDefined() ? pathOption.get().toString() : seqVarClientURI.uri().toString();
            writeExportHeaderSetting(writer, "SeqVar File", seqVarFilePath);
        }
    }

    /**
     * True only for an empty first cell in a row of more than one column: ("", 0, 3) is true,
     * while ("", 0, 1) and ("", 1, 3) are false.
     */
    private static boolean suppressTextQualifier(String value, int column, int columnCount) {
        return value.isEmpty() && column == 0 && columnCount > 1;
    }
}
