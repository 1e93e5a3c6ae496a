package bd.nexus.view.cn.drilldown.callmodel;

import bd.domainentities.newregions.RegionFile;
import bd.nexus.RegionManager;
import bd.nexus.admin.customdata.CustomVcfTypeField;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.callmodel.customvcf.CustomAnnotationCellValue;
import bd.nexus.view.cn.drilldown.callmodel.customvcf.CustomVCFAnnotationColumnFactory;
import bd.nexus.view.cn.preftree.PrefTree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.swing.event.TableModelEvent;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ValuedRegionList;

import org.jdesktop.swingx.table.TableColumnExt;

/**
 * The columns of a {@link SampleCallModel}. Model column i &lt; number of {@link ColumnIdentifier}s
 * is the column of that identifier (its ordinal): computed by the model itself (a "local" column)
 * or, once one is registered for it, by a delegated {@link DataColumn}. The columns after them are
 * added while the review is set up: rule classifications and explanations, region list values and
 * counts, custom VCF annotations.
 */
public class SampleCallModelColumnManager {

    /**
     * The enum's constant order fixes the model index of every static column, and added columns
     * start right after the last one, so reordering or inserting constants shifts every index.
     */
    private static final ColumnIdentifier[] STATIC_COLUMNS = ColumnIdentifier.values();

    private final SampleCallModel model;
    /**
     * At most one delegate per identifier. Registering again replaces the earlier column.
     */
    private final Map<ColumnIdentifier, DataColumn<?>> staticDelegated = new EnumMap<>(ColumnIdentifier.class);
    /** The added columns; model index = number of static columns + index here. */
    private final List<DataColumn<?>> addedColumns = new ArrayList<>();
    /** The added columns that belong to sequence variants only (custom VCF annotations). */
    private final Set<DataColumn<?>> seqVarColumns = new LinkedHashSet<>();
    private final Map<String, RegionCountColumn> regionCountColumns = new HashMap<>();
    private final Map<String, RegionDataColumn<?>> regionDataColumns = new HashMap<>();

    SampleCallModelColumnManager(SampleCallModel model) {
        this.model = model;
    }

    public int getColumnCount() {
        return STATIC_COLUMNS.length + addedColumns.size();
    }

    /** The identifier of a static column; null for an added column. */
    public ColumnIdentifier staticColumn(int modelIndex) {
        // Negative indexes and indexes past the static block both give null.
        return modelIndex >= 0 && modelIndex < STATIC_COLUMNS.length ? STATIC_COLUMNS[modelIndex] : null;
    }

    /** The identifier of a static column the model computes itself; null for delegated and added columns. */
    public ColumnIdentifier staticLocalColumnIDOrNull(int modelIndex) {
        ColumnIdentifier id = staticColumn(modelIndex);
        // A static column with a registered delegate is not local, even though it keeps its static
        // index.
        return id == null || staticDelegated.containsKey(id) ? null : id;
    }

    /** The data column computing a model column; null for a local static column. */
    public DataColumn<?> getDataColumn(int modelIndex) {
        ColumnIdentifier id = staticColumn(modelIndex);
        if (id != null) {
            return staticDelegated.get(id);
        }
        int i = modelIndex - STATIC_COLUMNS.length;
        // An index outside every block also gives null, the same answer as a local static column.
        return i >= 0 && i < addedColumns.size() ? addedColumns.get(i) : null;
    }

    public void addStaticDelegatedColumn(ColumnIdentifier id, DataColumn<?> column) {
        staticDelegated.put(id, column);
    }

    /** The delegated column of a static identifier; null when none is registered. */
    public DataColumn<?> getStaticDelegatedColumn(ColumnIdentifier id) {
        return staticDelegated.get(id);
    }

    /** The delegated static columns and the added columns. */
    public Collection<DataColumn<?>> getAllDelegatedColumns() {
        // Delegated static columns come first in enum order, then added columns in the order they
        // were added.
        List<DataColumn<?>> all = new ArrayList<>(staticDelegated.values());
        all.addAll(addedColumns);
        return all;
    }

    public RuleDataColumn addRuleDataColumn(RuleProcessor proc) {
        TableColumnExt column = newColumn();
        // The identifier is the rule's preference id; addedColumnNames reports it for every call
        // type.
        column.setIdentifier(PrefTree.getRulePreferenceId(proc.getRule()));
        column.setHeaderValue(proc.getRule().getRuleName());
        RuleDataColumn dc = new RuleDataColumn(model, column, proc);
        // The processor gets the column as well as this list.
        proc.addColumn(dc);
        addedColumns.add(dc);
        return dc;
    }

    public RuleNoteColumn addRuleNoteColumn(RuleProcessor proc) {
        TableColumnExt column = newColumn();
        column.setIdentifier(PrefTree.getRuleExplanationPreferenceId(proc.getRule()));
        column.setHeaderValue(proc.getRule().getRuleName() + PrefTree.RULE_EXPLANATION_SUFFIX);
        RuleNoteColumn dc = new RuleNoteColumn(model, column, proc);
        proc.addColumn(dc);
        addedColumns.add(dc);
        return dc;
    }

    public DataColumn<CustomAnnotationCellValue> addCustomVcfInfoColumn(CustomVcfTypeField fieldInfo) {
        // newColumn must run before the column is appended; see newColumn.
        DataColumn<CustomAnnotationCellValue> dc = CustomVCFAnnotationColumnFactory.createColumn(model, newColumn(), fieldInfo);
        addedColumns.add(dc);
        // Recorded here so that addedColumnNames hides it from every call type except SEQVAR.
        seqVarColumns.add(dc);
        return dc;
    }

    public <K> RegionDataColumn<K> addRegionDataColumn(String name, Class<K> clazz, RegionFile reg,
                                                       Function<ValuedRegionList<RegionManager.RegionValue>, K> combine,
                                                       Function<List<K>, K> svCombine) {
        RegionDataColumn<K> dc = new RegionDataColumn<>(name, model, newColumn(), clazz, reg, combine, svCombine);
        addedColumns.add(dc);
        // A second column with the same name replaces the first in this lookup, but both stay
        // model columns.
        regionDataColumns.put(name, dc);
        return dc;
    }

    /** The column counting the regions of the region list that overlap each event. */
    public RegionCountColumn addRegionCountColumn(String name, RegionFile reg) {
        RegionCountColumn dc = new RegionCountColumn(name, model, newColumn(), Integer.class, reg,
                SampleCallModelColumnManager::getRegionCount);
        addedColumns.add(dc);
        regionCountColumns.put(name, dc);
        return dc;
    }

    /** The count column of the region list with that name; null when the list has no column. */
    public RegionCountColumn getRegionCountColumnByName(String name) {
        return regionCountColumns.get(name);
    }

    /** The value and count columns of the region list with that name (if it has them) take the list's regions. */
    void setRegionData(String name, ValuedGenome<RegionManager.RegionValue> data) {
        // Null data leaves both columns with what they had.
        if (data == null) {
            return;
        }
        RegionCountColumn count = regionCountColumns.get(name);
        if (count != null) {
            count.setData(data);
        }
        RegionDataColumn<?> values = regionDataColumns.get(name);
        if (values != null) {
            values.setData(data);
        }
    }

    /** The cell value of a region count column: the number of overlapping regions. */
    public static int getRegionCount(ValuedRegionList<RegionManager.RegionValue> values) {
        // An event with no overlapping region counts 0.
        return values.size();
    }

    /** The cell text of a region list column: the annotations of the overlapping regions, each once. */
    public static String getRegionDataValue(ValuedRegionList<RegionManager.RegionValue> values) {
        // Insertion order plus set semantics: overlapping annotations "A", "B", "A" give "A, B".
        // Null and empty annotations are skipped, so no overlap gives "".
        Set<String> annotations = new LinkedHashSet<>();
        for (ValuedRegion<RegionManager.RegionValue> v : values) {
            String annotation = v.getValue().getAnnotation();
            if (annotation != null && !annotation.isEmpty()) {
                annotations.add(annotation);
            }
        }
        return String.join(", ", annotations);
    }

    /** The identifiers of the columns shown for events of a type, besides the static ones. */
    Collection<String> addedColumnNames(CallDetails.CallType callType) {
        List<String> names = new ArrayList<>();
        for (DataColumn<?> dc : addedColumns) {
            // Custom VCF columns are listed for SEQVAR events only. Every other added column is
            // listed for all types.
            if (callType == CallDetails.CallType.SEQVAR || !seqVarColumns.contains(dc)) {
                names.add(dc.getTableColumn().getIdentifier().toString());
            }
        }
        return names;
    }

    boolean isDelegated(ColumnIdentifier id) {
        return staticDelegated.containsKey(id);
    }

    /** Tells every data column of a change of the model. */
    void tableChanged(TableModelEvent e) {
        // Local static columns have no data column and are not notified.
        for (DataColumn<?> dc : getAllDelegatedColumns()) {
            dc.tableChanged(e);
        }
    }

    private TableColumnExt newColumn() {
        // The new column's model index is the current count, which is the index it takes once
        // appended. Each add appends at once, before the next newColumn call.
        return new TableColumnExt(getColumnCount());
    }
}
