/*
 * Shows the calls of one sample as a Swing table and turns table edits into controller requests.
 * Each cell is read in one of two ways. If a column has a static local identifier, its value is
 * computed here by callValue for call rows or by svValue for SV event rows. Otherwise it is
 * wrapped in a DataValue that asks the column manager's DataColumn for the value on each read.
 * Edits and rule results go through the CallDataController, which later calls
 * fireTableEventsForChange; the column manager listens to every table event this model fires.
 */
package bd.nexus.view.cn.drilldown.callmodel;

import bd.dbentities.io.iae.gson.IAEPosition;
import bd.dbentities.io.iae.gson.IAESample;
import bd.dbentities.io.iae.gson.IAEVariant;
import bd.dnacomputation.score.DGVSimilarity;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Sample;
import bd.kb.RemoteKb;
import bd.nexus.RegionManager;
import bd.nexus.VcfFilterTag;
import bd.nexus.acmg.AcmgInterpretation;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.eventautomaticclassification.DefaultOverlappingClassificationProducer;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.hpo.sap.SapProvider;
import bd.nexus.view.CompositeChromosomeRegion;
import bd.nexus.view.cn.drilldown.AutoClassificationUI;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.EventDetails;
import bd.nexus.view.cn.drilldown.Notes;
import bd.nexus.view.cn.drilldown.SampleInfo;
import bd.nexus.view.cn.drilldown.SeqVarInSilicoCellRenderer;
import bd.nexus.view.cn.drilldown.SeqVarPopupCellRenderer;
import bd.nexus.view.cn.drilldown.automaticclassification.DtWorker;
import bd.nexus.view.cn.drilldown.seqvar.SeqVarTranscriptDetailCellRenderer;
import bd.nexus.view.cn.drilldown.variantdetails.acmg.AcmgClassification;
import bd.nexus.view.sv.callmodel.FusionDetails;
import bd.nexus.view.sv.callmodel.SvBreakEndDetails;
import bd.nexus.view.sv.callmodel.SvEventDetails;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.IntRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;

/**
 * The table of the calls of a sample under review (or of its deleted calls): one row per call
 * detail, then one per SV event; the columns are managed by a {@link SampleCallModelColumnManager}.
 * Edits made in the table go to the {@link CallDataController}, which changes the data and fires
 * the table events.
 */
public class SampleCallModel extends AbstractTableModel implements FilterSampleCallModel {

    /**
     * A cell of a delegated column: its value with the event it belongs to (and that event's
     * regions), so that comparators can look at the event too.
     */
    public static abstract class DataValue<K extends Comparable<K>> implements Comparable<DataValue<K>> {

        /**
         * May return null; the default ordering puts null values after all others.
         */
        public abstract K getValue();

        public abstract List<ChromosomeRegion> getRegions();

        public abstract EventDetails getDetails();

        @Override
        public int compareTo(DataValue<K> o) {
            // The natural ordering is exactly DefaultDataValueComparator, so sorting with or
            // without that comparator gives the same order.
            return DefaultDataValueComparator.compare(this, o);
        }
    }

    /** Orders data values by their values, empty values last. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static final Comparator<DataValue> DefaultDataValueComparator = (a, b) -> {
        // A null DataValue is treated the same as a DataValue whose value is null.
        Comparable va = a == null ? null : a.getValue();
        Comparable vb = b == null ? null : b.getValue();
        if (va == null || vb == null) {
            // Worked cases: both null gives 0; a null and b 5 gives 1, so a sorts after b; a 5 and
            // b null gives -1.
            return va == null ? (vb == null ? 0 : 1) : -1;
        }
        // Doubles get their own branch so that NaN is ranked like an empty value instead of by its
        // numeric meaning.
        if (va instanceof Double && vb instanceof Double) {
            double da = (Double) va;
            double db = (Double) vb;
            if (Double.isNaN(da) || Double.isNaN(db)) {
                // Worked cases: 2.0 against NaN gives -1, NaN against 2.0 gives 1, and two NaNs
                // give 0.
                return Double.isNaN(da) ? (Double.isNaN(db) ? 0 : 1) : -1;
            }
        }
        // Both values must be comparable with each other; a raw compareTo between values of
        // unrelated types throws ClassCastException.
        return va.compareTo(vb);
    };

    /** A region shown by its text (its cytoband(s) or a junction), ordered by the region. */
    public static class DisplayRegion implements Comparable<DisplayRegion> {
        /**
         * Only the text is displayed; it plays no part in ordering.
         */
        private final String text;
        /**
         * Sorting uses this region, so rows come out in genome order rather than in alphabetical
         * order of the cytoband text.
         */
        private final ChromosomeRegion region;

        public DisplayRegion(String text, ChromosomeRegion region) {
            this.text = text;
            this.region = region;
        }

        @Override
        public String toString() {
            return text;
        }

        @Override
        public int compareTo(DisplayRegion o) {
            // "10q11" and "2p11" therefore sort by chromosome and position, not by their strings.
            return region.compareTo(o.region);
        }
    }

    /** Several regions shown by one text (a nomenclature), ordered by their first region. */
    public static class DisplayCompositeRegion implements Comparable<DisplayCompositeRegion> {
        private final String text;
        private final CompositeChromosomeRegion regions;

        public DisplayCompositeRegion(String text, CompositeChromosomeRegion regions) {
            this.text = text;
            this.regions = regions;
        }

        @Override
        public String toString() {
            return text;
        }

        @Override
        public int compareTo(DisplayCompositeRegion o) {
            // The composite region comparison decides the order, whatever the nomenclature text
            // says.
            return regions.compareTo(o.regions);
        }
    }

    /** A cell of a delegated column on an SV event row. */
    private static final class SvDataValue<K extends Comparable<K>> extends DataValue<K> {
        /**
         * The SV event row this cell belongs to.
         */
        private final SvEventDetails details;
        /**
         * The delegated column that turns the event into a value.
         */
        private final DataColumn<K> column;

        SvDataValue(SvEventDetails details, DataColumn<K> column) {
            this.details = details;
            this.column = column;
        }

        @Override
        public K getValue() {
            // The value is not cached; it is asked of the column on every read.
            return column.getValueAt(details);
        }

        @Override
        public List<ChromosomeRegion> getRegions() {
            return details.getRegions();
        }

        @Override
        public EventDetails getDetails() {
            return details;
        }

        @Override
        public String toString() {
            K value = getValue();
            // A null value is shown as an empty string instead of "null".
            return value != null ? value.toString() : "";
        }
    }

    /**
     * Used for cytoband names, sequence variant column values and the rule worker.
     */
    public final OrganismInfo organism;

    private final CallDataController controller;
    private final Sample sample;
    private final SampleTypeModel sampleTypeModel;
    private final SampleInfo sampleInfo;
    /**
     * When true, inheritance columns are offered for every call type except SV.
     */
    private final boolean includeInheritanceColumns;
    private final SampleCallModelColumnManager columnManager;
    private SampleCallData data;
    /**
     * Stays null until setAutoClassificationUI is called; until then runRulesForDataChange returns
     * at once.
     */
    private AutoClassificationUI autoClassificationUI;
    /**
     * True only while fireTableEventsForChange is firing events; the finally block there resets
     * it.
     */
    private boolean firingChange;

    public SampleCallModel(CallDataController controller, SampleCallData data, Sample sample, SampleTypeModel stm,
                           OrganismInfo organism, SampleInfo sampleInfo, boolean includeInheritanceColumns) {
        this.controller = controller;
        this.data = data;
        this.sample = sample;
        this.sampleTypeModel = stm;
        this.organism = organism;
        this.sampleInfo = sampleInfo;
        this.includeInheritanceColumns = includeInheritanceColumns;
        // The manager is built with this model so it can read rows and column data back from it.
        this.columnManager = new SampleCallModelColumnManager(this);
        // Registering the manager as a listener lets it see every event this model fires,
        // including the full refresh from setRegionColumnCountData.
        addTableModelListener(columnManager::tableChanged);
    }

    // ============================================================ data

    public SampleCallData getData() {
        return data;
    }

    /** Replaces the data shown (the controller then tells the listeners that everything changed). */
    public void setData(SampleCallData data) {
        // Fires no table event itself.
        this.data = data;
    }

    @Override
    public SampleCallModelColumnManager getColumnManager() {
        return columnManager;
    }

    @Override
    public int getCount() {
        return data.getCount();
    }

    @Override
    public CallDetails getDetail(int row) {
        return data.getDetail(row);
    }

    @Override
    public SvEventDetails getSvEvent(int row) {
        return data.getSvEvent(row);
    }

    @Override
    public boolean isSvEvent(int row) {
        return data.isSvEvent(row);
    }

    @Override
    public EventDetails getEventDetail(int row) {
        return data.getEventDetail(row);
    }

    public List<CallDetails> getDetailForType(CallDetails.CallType callType) {
        return data.getDetailForType(callType);
    }

    public ValuedGenome<Integer> getCnCalls() {
        return data.getCnCalls();
    }

    public ValuedGenome<Integer> getSnpCalls() {
        return data.getSnpCalls();
    }

    public ValuedGenome<Integer> getSeqVarEvents() {
        return data.getSeqVarEvents();
    }

    public List<SvEventDetails> getAllSv() {
        return data.getAllSv();
    }

    public ValuedGenome<Notes> getNotesVG() {
        return data.getNotesVG();
    }

    public ValuedGenome<Notes> getSnpNotesVG() {
        return data.getSnpNotesVG();
    }

    public ValuedGenome<Notes> getCnAuditLogs() {
        return data.getCnAuditLogs();
    }

    public ValuedGenome<Notes> getSnpAuditLogs() {
        return data.getSnpAuditLogs();
    }

    public boolean hasProbesOnYPar() {
        return data.hasProbesOnYPar();
    }

    /** The call of the details as a region with its value. */
    public ValuedRegion<Integer> getCall(CallDetails details) {
        // A new IntRegion is built on every call from the details' region and value.
        return new IntRegion(details.region, details.value);
    }

    public Notes getNote(CallDetails details) {
        // The empty Notes made for a null field is not stored back into details, so changes to it
        // do not reach the call.
        return details.notes == null ? new Notes() : details.notes;
    }

    public Notes getVariantInterpretation(CallDetails details) {
        return details.variantInterpretation == null ? new Notes() : details.variantInterpretation;
    }

    /** The estimated copy number of a CN call; null for other calls or without probes. */
    public Double getCopyNumber(CallDetails details) {
        return data.getCopyNumber(details);
    }

    /** The regions of a region list column overlapping the row's event; null for other columns. */
    public ValuedRegionList<RegionManager.RegionValue> getRegionValues(TableColumn tableColumn, int row) {
        // The table column's model index chooses the data column.
        DataColumn<?> dc = columnManager.getDataColumn(tableColumn.getModelIndex());
        // A list is returned only when that data column owns this very TableColumn; static columns
        // and stale columns give null.
        if (dc instanceof RegionDataColumn && dc.getTableColumn() == tableColumn) {
            return ((RegionDataColumn<?>) dc).getValuedRegionListAt(row);
        }
        return null;
    }

    /**
     * Region lists loaded before the table (by name): their value and count columns use them
     * instead of loading them again.
     */
    public void setRegionColumnCountData(Map<String, ValuedGenome<RegionManager.RegionValue>> regionData) {
        // Each list is handed to the column manager under its name.
        for (Map.Entry<String, ValuedGenome<RegionManager.RegionValue>> e : regionData.entrySet()) {
            columnManager.setRegionData(e.getKey(), e.getValue());
        }
        // A single full data-changed event follows all the lists, rather than one event per list.
        fireTableDataChanged();
    }

    /** The identifiers of the columns that apply to events of a type. */
    public Collection<String> relevantColumnNamesForType(CallDetails.CallType callType) {
        // Insertion order gives the column order, and the set drops any name that appears in more
        // than one group.
        Set<String> names = new LinkedHashSet<>();
        Collections.addAll(names, ColumnIdentifier.basicColumnNames);
        switch (callType) {
            case CN:
                Collections.addAll(names, ColumnIdentifier.regionColumnNames);
                Collections.addAll(names, ColumnIdentifier.cnColumnNames);
                // Added only while that column is delegated to a data column.
                if (columnManager.isDelegated(ColumnIdentifier.TUSCAN_TOTAL_CN)) {
                    names.add(ColumnIdentifier.TUSCAN_TOTAL_CN.getName());
                }
                break;
            case SNP:
                Collections.addAll(names, ColumnIdentifier.regionColumnNames);
                Collections.addAll(names, ColumnIdentifier.snpColumnNames);
                break;
            case SEQVAR:
                Collections.addAll(names, ColumnIdentifier.seqVarColumnNames);
                break;
            case SV:
                Collections.addAll(names, ColumnIdentifier.svColumnNames);
                break;
        }
        // Inheritance columns are never offered for SV events.
        if (includeInheritanceColumns && callType != CallDetails.CallType.SV) {
            Collections.addAll(names, ColumnIdentifier.inheritanceColumnNames);
        }
        // Columns added by the user for this type come last.
        names.addAll(columnManager.addedColumnNames(callType));
        return names;
    }

    // ============================================================ table model

    @Override
    public int getRowCount() {
        // Same count as getCount: call details and SV events together.
        return data.getCount();
    }

    @Override
    public int getColumnCount() {
        return columnManager.getColumnCount();
    }

    @Override
    public String getColumnName(int column) {
        // Static columns are named by their identifier; the other columns use their TableColumn
        // header, and String.valueOf turns a null header into "null".
        ColumnIdentifier id = columnManager.staticColumn(column);
        if (id != null) {
            return id.getName();
        }
        return String.valueOf(columnManager.getDataColumn(column).getTableColumn().getHeaderValue());
    }

    @Override
    public Class<?> getColumnClass(int column) {
        ColumnIdentifier id = columnManager.staticLocalColumnIDOrNull(column);
        // Delegated columns report DataValue, so sorters and renderers handle them through the
        // DataValue ordering.
        return id != null ? id.getColumnClass() : DataValue.class;
    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public Object getValueAt(int row, int column) {
        ColumnIdentifier id = columnManager.staticLocalColumnIDOrNull(column);
        if (id != null) {
            // The row kind decides which switch fills the cell: svValue for SV event rows,
            // callValue otherwise.
            return isSvEvent(row) ? svValue(id, getSvEvent(row)) : callValue(id, getDetail(row));
        }
        DataColumn dc = columnManager.getDataColumn(column);
        // A column that is neither static nor backed by a data column shows nothing.
        if (dc == null) {
            return null;
        }
        // A new wrapper is made on each read; the call-row wrapper also keeps the row number.
        return isSvEvent(row) ? new SvDataValue(getSvEvent(row), dc) : new CallDetailsDataValue(getDetail(row), dc, row);
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        ColumnIdentifier id = columnManager.staticColumn(column);
        // Notes and audit logs can be edited even on the table of deleted calls.
        if (id == ColumnIdentifier.NOTES || id == ColumnIdentifier.AUDIT_LOG) {
            return true;
        }
        // Apart from those two columns, deleted-call data is read only.
        if (data instanceof DeletedCallData) {
            return false;
        }
        if (id == ColumnIdentifier.MARK_EVENT || id == ColumnIdentifier.CLASSIFICATION
                || id == ColumnIdentifier.VARIANT_INTERPRETATION) {
            return true;
        }
        // Mosaic can be edited on call rows only, never on SV event rows.
        return id == ColumnIdentifier.MOSAIC && !isSvEvent(row);
    }

    /** Values edited in the table (mark, classification, mosaic) go to the controller. */
    @Override
    public void setValueAt(Object value, int row, int column) {
        // Edits to deleted-call data are ignored here, matching isCellEditable.
        if (data instanceof DeletedCallData) {
            return;
        }
        ColumnIdentifier id = columnManager.staticColumn(column);
        // A non-Boolean value for the mark column is ignored.
        if (id == ColumnIdentifier.MARK_EVENT && value instanceof Boolean) {
            controller.modifyEventMarked(row, (Boolean) value);
        } else if (id == ColumnIdentifier.CLASSIFICATION && value != null) {
            // Reads the current classification from whichever kind of row this is.
            String old = isSvEvent(row) ? getSvEvent(row).getClassification() : getDetail(row).getClassification();
            // An unchanged text sends nothing to the controller; a null old value always counts as
            // a change.
            if (!value.toString().equals(old)) {
                controller.updateClassification(row, value.toString());
            }
        } else if (id == ColumnIdentifier.MOSAIC && value instanceof MosaicCallValue && !isSvEvent(row)) {
            // Uses reference comparison, so setting the same MosaicCallValue object again does
            // nothing.
            if (getDetail(row).mosaic != value) {
                controller.modifyMosaic(row, (MosaicCallValue) value);
            }
        }
    }

    /** Whether the events of a change of the data are being fired (rows may be added or removed). */
    public boolean isFiringChange() {
        return firingChange;
    }

    /** Fires the table events of a change of the data. */
    public void fireTableEventsForChange(SampleCallData.Change change) {
        // Set before any listener runs, so listeners can ask isFiringChange while rows are being
        // added or removed.
        firingChange = true;
        try {
            fireEventsFor(change);
        } finally {
            // Reset in finally so a listener that throws cannot leave the flag set.
            firingChange = false;
        }
    }

    private void fireEventsFor(SampleCallData.Change change) {
        // An empty change fires nothing.
        if (change.isEmpty()) {
            return;
        }
        // A move, or more than one row added or removed, falls back to a full refresh. For
        // example, one row added and one removed gives a total of 2, which fires
        // fireTableDataChanged.
        if (change.moved || change.added.size() + change.removed.size() > 1) {
            fireTableDataChanged();
            return;
        }
        // Exactly one added row fires a single-row insert at that index.
        if (change.added.size() == 1) {
            int row = change.added.iterator().next();
            fireTableRowsInserted(row, row);
        } else if (change.removed.size() == 1) {
            // Removed rows are the keys of a map; the only key is the deleted index.
            int row = change.removed.keySet().iterator().next();
            fireTableRowsDeleted(row, row);
        }
        // Modified rows are updated one at a time, including after a single insert or delete.
        for (int row : change.modified) {
            fireTableRowsUpdated(row, row);
        }
    }

    // ============================================================ edits

    /** A note of the row was edited (in the table). */
    public void notesChanged(int row, int column) {
        // The column is not used; the controller is told only the row.
        controller.notesChanged(row);
    }

    /** A variant interpretation of the row was edited. */
    public void variantInterpretationChanged(int row, int column) {
        controller.variantInterpretationChanged(row);
    }

    /** The notes of the call were edited: its row shows them again. */
    public void updateNotes(CallDetails details) {
        // Finds the call by identity; a call no longer in the data gives -1 and nothing happens.
        int row = rowOf(details);
        if (row >= 0) {
            // The data is told about the change before the row is repainted, so the repaint reads
            // the new notes.
            data.notesChanged(row);
            fireTableRowsUpdated(row, row);
        }
    }

    public void updateEventMarked(Boolean marked, int row) {
        controller.modifyEventMarked(row, marked);
    }

    public void updateAcmgInterpretation(int row, AcmgInterpretation interpretation) {
        controller.modifyAcmgInterpretations(row, interpretation);
    }

    /** Clears the parent-of-origin colouring of the probes of a call that changed or went. */
    public void resetParentOfOriginProbeColors(CallDetails.CallType callType, int value, ChromosomeRegion region) {
        // Only a parent-of-origin column backed by a ParentOfOriginDataColumn keeps probe colours;
        // for any other column nothing is reset.
        DataColumn<?> dc = columnManager.getStaticDelegatedColumn(ColumnIdentifier.PARENT_OF_ORIGIN);
        if (dc instanceof ParentOfOriginDataColumn) {
            ((ParentOfOriginDataColumn) dc).resetParentOfOrigin(callType, value, region);
        }
    }

    public void setAutoClassificationUI(AutoClassificationUI autoClassificationUI) {
        this.autoClassificationUI = autoClassificationUI;
    }

    /**
     * When the sample type classifies on edit, runs its selected classification rule on the calls
     * an edit added or changed (after the user agreed) and sets the classifications it makes.
     */
    public void runRulesForDataChange(SampleCallData.Change change, HPOAccessor hpoAccessor, RemoteKb remoteKb,
                                      SapProvider sapProvider) {
        // Nothing runs without a UI, a selected rule, classify-on-edit switched on, and rule
        // source that is not blank.
        SampleTypeModel.Rule rule = sampleTypeModel.getSelectedRule();
        if (autoClassificationUI == null || rule == null || !sampleTypeModel.getShouldClassifyOnEdit()
                || rule.getSourceCode() == null || rule.getSourceCode().trim().isEmpty()) {
            return;
        }
        // A TreeSet keeps the rows sorted and counts a row that is both added and modified only
        // once.
        Set<Integer> rows = new TreeSet<>(change.added);
        rows.addAll(change.modified);
        // Only call detail rows are classified. For example, with 10 call details, rows {3, 12}
        // become {3}.
        rows.removeIf(row -> row >= data.getDetailCount());
        // The user is asked with the rule name and the number of rows; if they decline, nothing
        // runs.
        if (rows.isEmpty() || !autoClassificationUI.shouldRunAutoClassification(
                Collections.singleton(rule.getRuleName()), rows.size())) {
            return;
        }
        // The CallDetails objects are kept instead of row numbers, because rows can shift before
        // the worker finishes.
        List<CallDetails> changed = rows.stream().map(data::getDetail).collect(Collectors.toList());
        // Remembers which data the rule ran on, so later results can be checked against it.
        SampleCallData ruleData = data;
        DtWorker worker = new DtWorker(RegionManager.getInstance(), organism, ruleData, ruleData.getCnCalls(),
                ruleData.getSnpCalls(), ruleData.getSeqVarEvents(), ruleData.getAllSv(), rule.getRuleName(),
                rule.getSourceCode(), sampleTypeModel, sampleInfo, false,
                new DefaultOverlappingClassificationProducer(sample.name(), NexusUser.user().queryClient()),
                hpoAccessor, remoteKb, sapProvider,
                (success, classifications, notes) -> {
                    // The rule handler is released first, whether or not the run succeeded.
                    autoClassificationUI.releaseRuleHandler();
                    // Results are thrown away if setData replaced the data while the worker ran.
                    if (success && ruleData == data) {
                        for (CallDetails details : changed) {
                            // Each call's row is found again, because edits during the run may
                            // have moved it.
                            int row = rowOf(details);
                            // The classifications list is indexed by row, so rows beyond its size
                            // are skipped.
                            if (row >= 0 && row < classifications.size()) {
                                String classification = classifications.get(row);
                                // Empty results and results equal to the current classification
                                // are not applied.
                                if (classification != null && !classification.isEmpty()
                                        && !classification.equals(details.getClassification())) {
                                    // Each applied classification also carries the rule's note for
                                    // that row, or an empty string when the notes list is shorter.
                                    controller.updateDtClassification(row, classification,
                                            row < notes.size() ? notes.get(row) : "");
                                }
                            }
                        }
                    }
                });
        // The UI takes the worker and runs it; the callback above is called when it finishes.
        autoClassificationUI.startRuleHandler(rule.getRuleName(), worker);
    }

    private int rowOf(CallDetails details) {
        // A linear scan over call details only, compared by identity rather than equals.
        for (int i = 0; i < data.getDetailCount(); i++) {
            if (data.getDetail(i) == details) {
                return i;
            }
        }
        return -1;
    }

    // ============================================================ cell values

    private Object callValue(ColumnIdentifier id, CallDetails d) {
        switch (id) {
            case MARK_EVENT:
                return d.eventMarked;
            case SAMPLE:
                // Uses the call's own sample when it has one, so calls from another sample show
                // that sample's name.
                return (d.sample != null ? d.sample : sample).getDisplayName();
            case EVNT:
                return d.strValue();
            case CLASSIFICATION:
                return d.getClassification() == null ? "" : d.getClassification();
            case ACMG_INTERPRETATION:
                return acmgText(d);
            case AUDIT_LOG:
                return d.auditLogs();
            case NOTES:
                return d.notes();
            case VARIANT_INTERPRETATION:
                return d.variantInterpretation();
            case RELEVANT_GENES:
                return d.relevantGenes == null ? "" : d.relevantGenes;
            case PRECLASSIFICATION:
                return d.preclassification == null ? "" : d.preclassification;
            case CALL_REG:
                return new CompositeChromosomeRegion(d.region);
            case CYTO:
                return new DisplayRegion(cytoband(d.region), d.region);
            case LEN:
                // Both ends are included: start 100 and end 199 give a length of 100.
                return (long) (d.region.end() - d.region.start() + 1);
            case MIN_SIZE:
                // The minimum size is hidden when there is no minimum region.
                return d.minRegion == null ? null : d.minSize;
            case MIN_REGION:
                return d.minRegion;
            case MAX_SIZE:
                // Sequence variants show no maximum size or region.
                return d.callType == CallDetails.CallType.SEQVAR ? null : d.maxSize;
            case MAX_REGION:
                return d.callType == CallDetails.CallType.SEQVAR ? null : d.maxRegion;
            case BAF_SEGMENT_VALUE:
                return d.bafSegmentValue;
            case PCT_HETERO:
                return d.heterFreq;
            case BP_GENES:
                return d.bpGenes == null ? "" : d.bpGenes;
            case CALL_PVALUE:
                // The p-value is shown for CN calls only.
                return d.callType == CallDetails.CallType.CN ? d.pvalue : null;
            case NO_OF_PROBES:
                return d.probeCount;
            case PROBE_MEDIAN:
                return d.medianProbeValue;
            case ABER_CELL_FRACTION:
                // A fraction becomes a percentage: 0.25 shows as 25.0.
                return d.aberrantCellFraction == null ? null : d.aberrantCellFraction * 100;
            case COPY_NUMBER:
                return getCopyNumber(d);
            case MOSAIC:
                return d.mosaic;
            case CONFIDENCE_SCORE:
                // Wrapped in LowProbFormatVal for display.
                return d.confidenceScore == null ? null : new LowProbFormatVal(d.confidenceScore);
            case PRCNT_CNV_OVERLAP:
                return d.callType == CallDetails.CallType.CN ? d.overlappingCNVPrcnt : null;
            case CNV_SIMILARITY:
                // The cell shows only the largest adjusted overlap from the similarity result.
                return d.cnvSimilarity == null ? null : d.cnvSimilarity.maxAdjustedOverlap();
            case CNV_SIMILARITY_EXPLAIN:
                return d.callType != CallDetails.CallType.CN || d.cnvSimilarity == null ? ""
                        : DGVSimilarity.similarityExplanation(d.cnvSimilarity);
            case ISCN_NOMENCLATURE:
                // The ISCN text depends on whether the data has probes on the Y pseudo-autosomal
                // region.
                return new DisplayCompositeRegion(d.getISCN(hasProbesOnYPar()), new CompositeChromosomeRegion(d.region));
            case VCF_FILTER_VALUES:
                return vcfFilterText(d.acceptedVcfFilterTags, d.unusedVcfFilterTags);
            default:
                // Sequence variant columns have values only on SEQVAR calls that carry a variant;
                // on other calls they are null.
                if (isSeqVarColumn(id)) {
                    return d.callType == CallDetails.CallType.SEQVAR && d.sequenceVariant != null
                            ? getSeqVarColumnValue(id, d, organism) : null;
                }
                // SV columns and delegated columns without a delegate
                return null;
        }
    }

    private Object svValue(ColumnIdentifier id, SvEventDetails sv) {
        switch (id) {
            case MARK_EVENT:
                return sv.isEventMarked();
            case SAMPLE:
                // SV rows always show the table's sample.
                return sample.getDisplayName();
            case EVNT:
                // The SV type's enum name, or an empty string when there is no type.
                return sv.getSvType() == null ? "" : sv.getSvType().name();
            case CLASSIFICATION:
                return sv.getClassification() == null ? "" : sv.getClassification();
            case AUDIT_LOG:
                return sv.getAudit() == null ? "" : sv.getAudit().toString();
            case NOTES:
                return sv.getNotes() == null ? "" : sv.getNotes().toString();
            case VARIANT_INTERPRETATION:
                return sv.getVariantInterpretation() == null ? "" : sv.getVariantInterpretation().toString();
            case PRECLASSIFICATION:
                return sv.getPreclassification() == null ? "" : sv.getPreclassification();
            case CALL_REG:
                return new CompositeChromosomeRegion(sv.getRegions());
            case CYTO: {
                List<ChromosomeRegion> regions = sv.getRegions();
                // Each region's cytobands are joined with ";", and the cell sorts by the first
                // region of the composite, for example "1p36.33;5q31.1".
                return new DisplayRegion(regions.stream().map(this::cytoband).collect(Collectors.joining(";")),
                        new CompositeChromosomeRegion(regions).first());
            }
            case LEN:
                // Widened to long, the same type that LEN has on call rows.
                return (long) sv.getSvLen();
            case ISCN_NOMENCLATURE:
                return new DisplayCompositeRegion(sv.getIscn(), new CompositeChromosomeRegion(sv.getRegions()));
            case VCF_FILTER_VALUES:
                return vcfFilterText(sv.getVcfFilterTags(), sv.getUnusedVcfFilterTags());
            case FUSION_JUNCTION_1:
                // Junction 1 is break end 1 of the first fusion that has one.
                return junction(sv, 0);
            case FUSION_JUNCTION_2:
                return junction(sv, 1);
            case SV_EVENT_QUALITY:
                // Null when the event has no quality, so the cell is empty rather than showing a
                // default.
                return sv.hasQuality() ? sv.getQuality() : null;
            case SV_MOLECULE_COUNT:
                return sv.getMoleculeCount();
            case PERCENT_IN_OGM_CONTROL_DATABASE:
                return sv.getPctInControlDatabase();
            case SV_VAF:
                return sv.getVaf();
            case SV_ZYGOSITY:
                // Zygosity is likewise null when the event has none.
                return sv.hasZygosity() ? sv.getZygosity() : null;
            default:
                return null;
        }
    }

    /** The break end of the event's first fusion (0 or 1) with a region; null when there is none. */
    private DisplayRegion junction(SvEventDetails sv, int end) {
        // Fusions are checked in order, and the first one with the requested break end wins. For
        // example, if the first fusion lacks break end 2 but the second has it, the second
        // fusion's break end 2 is used.
        for (FusionDetails fusion : sv.getFusions()) {
            Optional<SvBreakEndDetails> breakEnd = end == 0 ? fusion.getBreakEnd1() : fusion.getBreakEnd2();
            if (breakEnd.isPresent()) {
                ChromosomeRegion region = breakEnd.get().getConfidenceRegion();
                // The confidence region's own text is displayed, and the cell sorts by that
                // region.
                return new DisplayRegion(region.toString(), region);
            }
        }
        return null;
    }

    /** The cytoband(s) of a region: "1p36.33" or "1p36.33 - p36.31". */
    private String cytoband(ChromosomeRegion region) {
        // The region's chromosome number is used directly as an index into the organism's
        // chromosome array.
        ChromosomeInfo chrInfo = organism.chromosomes()[region.chromosome()];
        String start = chrInfo.getBandName(region.start());
        String end = chrInfo.getBandName(region.end());
        // The chromosome name is written once: start band "p36.33" and end band "p36.31" on
        // chromosome "1" give "1p36.33 - p36.31".
        return start.equals(end) ? chrInfo.shortName() + start : chrInfo.shortName() + start + " - " + end;
    }

    private static String acmgText(CallDetails d) {
        // Only CN calls with a non-empty interpretation get text.
        if (d.callType != CallDetails.CallType.CN || d.acmgInterpretation == null || d.acmgInterpretation.isEmpty()) {
            return "";
        }
        double score = d.acmgInterpretation.getTotalScore();
        // The total score picks the classification; a score that maps to NONE shows nothing.
        AcmgClassification classification = AcmgClassification.fromScore(score);
        // Otherwise the score is shown as a double next to the name, for example "(4.0)".
        return classification == AcmgClassification.NONE ? "" : classification.displayName + " (" + score + ")";
    }

    private static String vcfFilterText(Set<VcfFilterTag> accepted, List<String> unused) {
        // Accepted tags come first, then the unused filter strings; a null collection is skipped,
        // and both null give "".
        List<String> texts = new ArrayList<>();
        if (accepted != null) {
            for (VcfFilterTag tag : accepted) {
                texts.add(tag.toString());
            }
        }
        if (unused != null) {
            texts.addAll(unused);
        }
        return String.join(";", texts);
    }

    private static boolean isSeqVarColumn(ColumnIdentifier id) {
        // A linear identity scan over the sequence variant identifiers.
        for (ColumnIdentifier c : ColumnIdentifier.seqVarColumnIdentifiers) {
            if (c == id) {
                return true;
            }
        }
        return false;
    }

    /** The value of a sequence variant column for a sequence variant event. */
    public static Object getSeqVarColumnValue(ColumnIdentifier id, CallDetails details, OrganismInfo organism) {
        IAEVariant variant = details.sequenceVariant;
        if (variant == null) {
            return null;
        }
        // Position data comes from the variant's parent, and VCF sample data is used only when
        // both the parent and its sample exist.
        IAEPosition position = variant.hasParent() ? variant.getParent() : null;
        IAESample vcfSample = position != null && position.hasSample() ? position.getSample() : null;
        switch (id) {
            case SV_FILTER_LABEL:
                // All position filters joined by ";", or "" when there are none.
                return position == null || position.getFilters() == null ? "" : String.join(";", position.getFilters());
            case SV_QUALITY:
                return position != null && position.hasQuality() ? position.getQuality() : null;
            case SV_READ_FRACTION: {
                Double fraction = variant.getReadFraction();
                // A read fraction becomes a percentage: 0.4 shows as 40.0.
                return fraction == null ? null : fraction * 100;
            }
            case SV_TOTAL_DEPTH:
                return vcfSample != null && vcfSample.hasTotalDepth() ? vcfSample.getTotalDepth() : null;
            case SV_ALLELE_DEPTH:
                return variant.getAlleleDepth();
            case SV_GENOTYPE:
                return vcfSample == null ? null : vcfSample.getZygosity();
            case SV_ANCESTRAL_ALLELE:
                return variant.getOneKg() == null ? null : variant.getOneKg().getAncestralAllele();
            case SV_REF_ALLELE:
                return variant.getRefAllele();
            case SV_ALT_ALLELE:
                return variant.getAltAllele();
            case SV_PHYLOP_SCORE:
                return variant.getPhylopScore();
            case SV_DBSNP:
                // dbSNP IDs are joined with ","; no IDs give "".
                return variant.getDbsnp().map(ids -> String.join(",", ids)).orElse("");
            case SV_GMAF:
                // GMAF is shown as a percentage, or null when the variant has none.
                return variant.hasGmaf() ? variant.getGmaf() * 100 : null;
            case SV_ALLELE_FREQ:
                // Only the highest of the variant's allele frequencies is shown.
                return new SeqVarPopupCellRenderer.AlleleFrequenciesCellValue(variant).getMaxFrequency();
            case SV_TRANSCRIPTS:
            case SV_CLINVAR:
            case SV_COSMIC:
            case SV_REGULATORY:
                // These columns get popup cell values built from the variant.
                return SeqVarPopupCellRenderer.newCellValue(variant, id);
            case SV_TRANSCRIPTS_POLYPHEN_SCORE:
            case SV_TRANSCRIPTS_POLYPHEN_PREDICTION:
            case SV_TRANSCRIPTS_SIFT_SCORE:
            case SV_TRANSCRIPTS_SIFT_PREDICTION:
            case SV_INSILICO_MUT_ASSESSOR:
            case SV_INSILICO_METASVM:
            case SV_INSILICO_METALR:
            case SV_INSILICO_FATHMM_PREDICTION:
            case SV_INSILICO_FATHMM_SCORE:
                // In-silico prediction columns get values built from the whole call and the
                // organism.
                return SeqVarInSilicoCellRenderer.newCellValue(details, id, organism);
            case SV_TRANSCRIPTS_ID:
            case SV_TRANSCRIPTS_HGNC:
            case SV_TRANSCRIPTS_HGVSC:
            case SV_TRANSCRIPTS_HGVSP:
            case SV_TRANSCRIPTS_CODONS:
            case SV_TRANSCRIPTS_CONSEQUENCE:
            case SV_TRANSCRIPTS_PROTEIN_ID:
            case SV_TRANSCRIPTS_AMINO_ACIDS:
            case SV_TRANSCRIPTS_PROTEIN_POSITION:
            case SV_TRANSCRIPTS_CDS_POSITION:
            case SV_TRANSCRIPTS_CDNA_POSITION:
            case SV_TRANSCRIPTS_EXONS:
                // The transcript to display is chosen once and cached on the details, so later
                // reads of any transcript column reuse it; this read therefore changes the call.
                if (details.primaryTranscript == null) {
                    details.primaryTranscript = SeqVarTranscriptDetailCellRenderer.getTranscriptToDisplay(details, organism);
                }
                return SeqVarTranscriptDetailCellRenderer.getColumnValue(details, id);
            default:
                // Any identifier that is not a sequence variant column throws. callValue reaches
                // this method only for identifiers that isSeqVarColumn accepts.
                throw new IllegalArgumentException("Not a sequence variant column: " + id);
        }
    }
}
