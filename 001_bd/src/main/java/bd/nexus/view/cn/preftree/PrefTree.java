/*
 * Holds every review-view preference of one sample or sample type: table columns, tracks, event
 * filters, the similar-case query, window state and selected profiles. It converts them between
 * live preference objects and per-category JSON strings. updateMetadataFromSampleType,
 * updateRegionsNow, updateRules and related methods rebuild the preference lists from the sample
 * type. serialize and deserialize turn those lists into, and back from, a
 * PrefSerializeCategory-keyed map that doSave, doCancel, doReset and setScope exchange with the
 * storage matrix, the sample type, or the user and sample stores. Setters only record changes in
 * pending sets and mark the matching serialize category dirty; the fire and notify methods deliver
 * them later, and structure changes wait for notifyStructureChanged.
 */
package bd.nexus.view.cn.preftree;

import bd.dbentities.DomainConstants$;
import bd.dbentities.SampleTestType;
import bd.dbentities.SeqVarConstants;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Sample;
import bd.domainentities.newregions.RegionList;
import bd.kb.domain.ApprovalStatus;
import bd.kb.domain.EventKind;
import bd.nexus.NamedProperty;
import bd.nexus.NexusMainFrame;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.admin.customdata.CustomVcfTypeField;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.ProbeTrackVisualization;
import bd.nexus.view.cn.drilldown.ProbesScatterPanel;
import bd.nexus.view.cn.drilldown.SampleInfo;
import bd.nexus.view.cn.drilldown.SimilarCasesOptions;
import bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier;
import bd.nexus.view.preferences.ClassificationPrefValue;
import bd.nexus.view.preferences.DoubleFilterValue;
import bd.nexus.view.preferences.EventFilterPref;
import bd.nexus.view.preferences.EventFilterPreference;
import bd.nexus.view.preferences.EventFilterPreferenceValue;
import bd.nexus.view.preferences.GenePanelPrefValue;
import bd.nexus.view.preferences.LongFilterValue;
import bd.nexus.view.preferences.PrefChangeCategory;
import bd.nexus.view.preferences.PrefSerializeCategory;
import bd.nexus.view.preferences.PrefStorageIdentifier;
import bd.nexus.view.preferences.PrefStorageScope;
import bd.nexus.view.preferences.PropertyListPreferenceValue;
import bd.nexus.view.preferences.SimilarCasesQueryPref;
import bd.nexus.view.preferences.migration.PreferenceMigrator;
import bd.nexus.view.preferences.track.KbRegionTrackPreference;
import bd.nexus.view.preferences.track.LinkedSampleTrackPreference;
import bd.nexus.view.preferences.track.RegionTrackPreference;
import bd.nexus.view.preferences.track.TrackPreference;
import bd.nexus.view.preferences.track.TrackPreferenceDefaults;
import bd.nexus.view.preferences.track.TrackPreferenceValue;
import bd.nexus.view.track.PlotTrackState;
import bd.nexus.view.track.TrackState;
import bd.uiutil.BdProgresslessWorker;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.SortOrder;

import legacy.bd.nexus.CNBehaviors;
import legacy.bd.nexus.ProgramSpecificBehaviors;
import legacy.bd.nexus.ui.options.DisplayOptions;
import legacy.bd.nexus.ui.sampledrilldown.CalledChromosomeElement;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Pair;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import scala.collection.JavaConversions;

/**
 * There are two constructors. The protected one builds only the builtin track and column
 * preferences; the public one also attaches a sample and loads its stored preferences. None of the
 * shared sets and lists is synchronized.
 */
public class PrefTree implements TablePreferencesTarget {

    /**
     * Read once when the tree is created, so later changes to the admin state are not seen. It
     * decides whether rule columns are built, whether non-admins get the close warning on the
     * sample-type scope, and whether doReset may write per-sample preferences.
     */
    public final boolean isAdmin = NexusMainFrame.isAdmin();

    /**
     * Change categories recorded by markPrefChanged but not yet delivered.
     * notifyPreferencesChanged removes the ones it delivers, so each recorded change reaches
     * listeners once.
     */
    private final EnumSet<PrefChangeCategory> prefChanged = EnumSet.noneOf(PrefChangeCategory.class);
    /**
     * Maps each listener to the categories it asked for; registering a listener twice gives it the
     * union of both masks. Because this is a HashMap, the order in which listeners are called is
     * not defined.
     */
    private final Map<PreferencesListener, EnumSet<PrefChangeCategory>> prefChangeListeners;

    /**
     * Serialize categories whose live values differ from what was last loaded or saved. Only a
     * transition, clean to dirty or back, is queued in dirtyChanged.
     */
    private final EnumSet<PrefSerializeCategory> isDirty = EnumSet.noneOf(PrefSerializeCategory.class);
    /**
     * Serialize categories whose dirty flag flipped since dirty listeners were last told;
     * notifyDirtyChanged drains it.
     */
    private final EnumSet<PrefSerializeCategory> dirtyChanged = EnumSet.noneOf(PrefSerializeCategory.class);
    /**
     * A later addDirtyListener call for the same listener replaces its mask instead of merging
     * into it.
     */
    private final Map<DirtyListener, EnumSet<PrefSerializeCategory>> dirtyChangeListeners;

    /**
     * Set by markStructureChanged when preference objects are rebuilt, and cleared only when
     * notifyStructureChanged delivers the change.
     */
    private boolean structureChanged;
    private final List<StructureListener> structureChangeListeners;

    /**
     * The identifier the live values were loaded from. Saving, resetting and the region-name
     * queries compare it by reference (==), so only the same identifier instance counts as
     * current. It stays null when the sample's type is not loaded.
     */
    private PrefStorageIdentifier currentIdentifier;

    /**
     * Maps each change category to the serialize category it makes dirty. markPrefChanged looks
     * entries up here, and impliedChangeCategories and impliedDirtyCategories walk the map in both
     * directions to chain change and dirty notifications. PREVIOUS_CASES_QUERY is stored under
     * SIMILAR_PREVIOUS_CASES_QUERY.
     */
    private static final EnumMap<PrefChangeCategory, PrefSerializeCategory> changeImpliesDirty = new EnumMap<PrefChangeCategory, PrefSerializeCategory>(PrefChangeCategory.class) {
        {
            put(PrefChangeCategory.COLUMNS, PrefSerializeCategory.COLUMNS);
            put(PrefChangeCategory.WINDOW_STATE, PrefSerializeCategory.WINDOW_STATE);
            put(PrefChangeCategory.FILTERS, PrefSerializeCategory.FILTERS);
            put(PrefChangeCategory.PREVIOUS_CASES_QUERY, PrefSerializeCategory.SIMILAR_PREVIOUS_CASES_QUERY);
            put(PrefChangeCategory.TRACKS, PrefSerializeCategory.TRACKS);
            put(PrefChangeCategory.PROFILES, PrefSerializeCategory.PROFILES);
        }
    };

    /**
     * Never null after construction: it starts as DEFAULT_EMPTY_STATE and is replaced only through
     * setTableWindowState.
     */
    private WindowState windowState;
    /**
     * Immutable snapshot of the table window. A new instance is built for every update and
     * compared with equals to decide whether anything changed.
     */
    public static class WindowState
    {
        public final boolean detached;
        public final int device;
        public final int x;
        public final int y;
        public final int w;
        public final int h;
        public final int lastDividerLocation;
        public final TabSelection tabSelection;
        public final boolean hrdHideCnSnpCalls;

        public WindowState(boolean d, int lastDividerLocation, int device, int x, int y, int w, int h, TabSelection tabSelection, boolean hrdHideCnSnpCalls) {
            this.detached = d;
            this.device = device;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.lastDividerLocation = lastDividerLocation;
            this.tabSelection = tabSelection;
            this.hrdHideCnSnpCalls = hrdHideCnSnpCalls;
        }
        
        /**
         * Compares all nine fields; tabSelection is an enum, so == is enough for it.
         */
        @Override
        public boolean equals(Object obj)
        {
            if (obj instanceof WindowState) {
                WindowState s = (WindowState) obj;
                return detached == s.detached && device == s.device && x == s.x && y == s.y && w == s.w && h == s.h && lastDividerLocation == s.lastDividerLocation && tabSelection == s.tabSelection && hrdHideCnSnpCalls == s.hrdHideCnSnpCalls;
            } else {
                return false;
            }
        }
        
        /**
         * updateTableWindowState produces exactly this value when every argument is null. So
         * loading an empty window entry into a fresh tree records no change and leaves
         * WINDOW_STATE clean.
         */
        static final WindowState DEFAULT_EMPTY_STATE = new WindowState(false, 0, 0, 0, 0, -1, -1, TabSelection.TRACKS, false);
    }

    /**
     * Stored by name() in the window JSON and read back with valueOf. Renaming a constant
     * therefore makes older stored names throw IllegalArgumentException on load.
     */
    public enum TabSelection {
        SV_CIRCLE_PLOT, TRACKS, VARIANT_DETAILS, SV_KARYOTYPE, HRD_KARYOTYPE
    }

    /**
     * Track-category display settings. Their setters mark TRACKS changed only when the value
     * actually differs. serializeTracksTree writes the rainbow flag, probe visualization and event
     * size next to the track list.
     */
    private boolean genomeViewRainbowColoring;
    private ProbeTrackVisualization probeTrackVisualization;
    private CalledChromosomeElement.CalledEventSize calledEventSize;

    /**
     * Starts as the sample display name constant and changes only through setDisplayAttribute.
     */
    private String displayAttribute;

    public WindowState getTableWindowState() {
        return windowState;
    }

    /**
     * Turns loosely typed values, such as fields read from parsed JSON, into a WindowState. A null
     * Boolean counts as false, null numbers become 0 except w and h, which become -1, and a null
     * tab becomes TRACKS. intValue truncates, so a stored 12.7 becomes 12.
     */
    public void updateTableWindowState(Boolean windowDetached, Number lastDividerLocation, Number device, Number x, Number y, Number w, Number h, TabSelection tabSelection, Boolean hrdHideCnSnpCalls) {
        final WindowState newWindowState = new WindowState(
            windowDetached != null && windowDetached,
            lastDividerLocation == null ? 0 : lastDividerLocation.intValue(),
            device == null ? 0 : device.intValue(),
            x == null ? 0 : x.intValue(),
            y == null ? 0 : y.intValue(),
            w == null ? -1 : w.intValue(),
            h == null ? -1 : h.intValue(),
            tabSelection == null ? TabSelection.TRACKS : tabSelection,
            hrdHideCnSnpCalls != null && hrdHideCnSnpCalls.booleanValue()
        );

        setTableWindowState(newWindowState);
    }

    /**
     * Replaces the state only when equals reports a difference, so re-applying the same values
     * records no change and leaves WINDOW_STATE clean. No listener is called here;
     * fireTableWindowPreferencesChanged delivers the pending change.
     */
    public void setTableWindowState(WindowState windowState) {
        if (!this.windowState.equals(windowState)) {
            this.windowState = windowState;
            markPrefChanged(PrefChangeCategory.WINDOW_STATE);
        }
    }

    @Override
    public List<ColumnPreference> getColumnPreferences()
    {
        // return a new list so that irrelevant updates to it don't propogate
        return new ArrayList<ColumnPreference>(getColumnPreferenceValues());
    }
    
    /**
     * Joins the six column lists in a fixed order: builtin, region, custom VCF, rule,
     * data-type-specific, test-type-specific. Each call builds a new list, so callers may change
     * it freely.
     */
    private List<ColumnPreferenceValue> getColumnPreferenceValues()
    {
        List<ColumnPreferenceValue> concat = new ArrayList<ColumnPreferenceValue>();
        concat.addAll(columnPreferences);
        concat.addAll(columnRegionPrefs);
        concat.addAll(columnCustomVcfPrefs);
        concat.addAll(columnRulePrefs);
        concat.addAll(columnDataTypeSpecificPrefs);
        concat.addAll(columnTestTypeSpecificPrefs);
        return concat;
    }
        
    /**
     * When two preferences share a full name, the one from the later list in
     * getColumnPreferenceValues wins.
     */
    private Map<String,ColumnPreferenceValue> getColumnPreferencesByFullName()
    {
        Map<String,ColumnPreferenceValue> prefsByName = new HashMap<>();
        for (ColumnPreferenceValue pref : getColumnPreferenceValues()) {
            prefsByName.put(pref.getFullName(), pref);
        }
        return prefsByName;
    }
    
    /**
     * Orders columns for saving: the current layout first, in its on-screen order, then every
     * remaining column in list order. Membership uses List.contains, that is equals, and costs one
     * scan of the layout per column.
     */
    private List<ColumnPreference> getOrderedColumnPreferences()
    {
        List<ColumnPreference> layout = getColumnLayout();
        List<ColumnPreference> hidden = new ArrayList<>();
        for (ColumnPreference p : getColumnPreferences()) {
            if (!layout.contains(p)) {
                hidden.add(p);
            }
        }
        List<ColumnPreference> ordered = new ArrayList<>();
        ordered.addAll(layout);
        ordered.addAll(hidden);
        return ordered;
    }

    @Override
    public List<ColumnPreference> getColumnLayout()
    {
        // Returns the live layout list itself. Editing it directly bypasses setColumnLayout and so
        // records no COLUMNS change.
        return columnLayout;
    }
    
    @Override
    public void setColumnLayout(final List<ColumnPreference> prefs) {
        // Compared element by element with equals. The elements are then copied in, so later
        // changes to the caller's list do not reach this tree.
        if (!prefs.equals(columnLayout)) {
            columnLayout.clear();
            columnLayout.addAll(prefs);
            markPrefChanged(PrefChangeCategory.COLUMNS);
        }
    }

    @Override
    public List<ColumnPreferenceValue> getRuleColumnPreferences() {
        // return a new list so that irrelevant updates to it don't propogate
        return new ArrayList<>(columnRulePrefs);
    }

    @Override
    public List<RegionColumnPreference> getRegionColumnPreferences() {
        // Unlike the rule and type-specific getters, this returns the live list. updateRegionsNow
        // replaces the field, so a caller holding the old list keeps the previous regions.
        return columnRegionPrefs;
    }

    /**
     * Answers from the live objects only when scopeId is the current identifier instance and
     * COLUMNS is not dirty; otherwise it reads the effective stored JSON. Either way, only names
     * of columns in the current region list are returned. Example: stored showing names {A,
     * RegionX} with region columns {RegionX, RegionY} give {RegionX}.
     */
    public Set<String> getSelectedRegionColumnPreferenceNames(PrefStorageIdentifier scopeId)
    {
        // for the current, unmodified prefs the live column preferences can be used directly
        if (currentIdentifier == scopeId && !isDirty.contains(PrefSerializeCategory.COLUMNS)) {
            return getRegionColumnPreferences().stream().filter(ColumnPreferenceValue::isShowing).map(ColumnPreferenceValue::getFullName)
                .collect(Collectors.toSet());
        }

        // Names of every current region column. The retainAll below uses them to drop stored
        // non-region columns and regions that no longer exist.
        Set<String> allRegsNames = getRegionColumnPreferences().stream().map(ColumnPreferenceValue::getFullName).collect(Collectors.toSet());

        // The stored JSON is read for scopeId.
        final Map<PrefSerializeCategory, String> jsonMap = samplePrefMatrix.getEffectiveMap(scopeId, EnumSet.of(PrefSerializeCategory.COLUMNS));
        // Expects the shape written by serializeColumns: an object whose "columns" array holds one
        // entry per column with name, width, isFixedWidth, isShowing and sort fields.
        JSONObject parsedTracks = (JSONObject) JSONValue.parse(jsonMap.get(PrefSerializeCategory.COLUMNS));
        JSONArray arr = (JSONArray) parsedTracks.get("columns");

        Set<String> selectedCols = new HashSet<String>();

        for (Object jsonItem : arr) {
            JSONObject o = (JSONObject) jsonItem;
            boolean isShowing = (Boolean) o.get("isShowing");

            if (isShowing) {
                // stored names may use old column names
                String name = ColumnIdentifier.mapToNewName((String) o.get("name"));
                selectedCols.add(name);
            }
        }

        selectedCols.retainAll(allRegsNames);
        return selectedCols;
    }

    @Override
    public List<ColumnPreferenceValue> getCustomVcfColumnPreferences()
    {
        return columnCustomVcfPrefs;
    }

    /**
     * Maps each ColumnIdentifier to its builtin preference, but only when that object is currently
     * among the column lists. Identifiers whose builtin column is in none of the lists are left
     * out of the map.
     */
    @Override
    public Map<ColumnIdentifier, ColumnPreferenceValue> getColumnPreferencesById()
    {
        List<ColumnPreferenceValue> concat = getColumnPreferenceValues();
        // return builtin column preferences, since they exist for every column id
        EnumMap<ColumnIdentifier,ColumnPreferenceValue> result = new EnumMap<ColumnIdentifier, ColumnPreferenceValue>(ColumnIdentifier.class);
        for (ColumnIdentifier id : ColumnIdentifier.values()) {
            ColumnPreferenceValue prefForId = builtinColumns.getColumnPref(id);
            // List.contains uses equals, so this checks whether that builtin object is in any of
            // the six lists.
            if (concat.contains(prefForId)) {
                result.put(id, prefForId);
            }
        }
        return result;
    }

    @Override
    public List<ColumnPreferenceValue> getDataTypeSpecificColumnPreferences()
    {
        // return a new list so that irrelevant updates to it don't propogate
        return new ArrayList<ColumnPreferenceValue>(columnDataTypeSpecificPrefs);
    }

    @Override
    public List<ColumnPreferenceValue> getTestTypeSpecificColumnPreferences()
    {
        // return a new list so that irrelevant updates to it don't propogate
        return new ArrayList<ColumnPreferenceValue>(columnTestTypeSpecificPrefs);
    }
    
    /**
     * Covers every kind of track: builtin, data-type-specific, region, knowledgebase region and
     * linked-sample. The copy lets callers change the list freely.
     */
    public List<TrackPreference> getAllTrackPreferences()
    {
        return new ArrayList<TrackPreference>(getAllTrackPreferenceValues());
    }

    /**
     * Only the builtin and data-type-specific tracks; getAllTrackPreferenceValues adds the region,
     * knowledgebase and linked-sample tracks.
     */
    protected List<TrackPreferenceValue> getTrackPreferenceValues()
    {
        List<TrackPreferenceValue> concat = new ArrayList<>();
        concat.addAll(trackPreferences);
        concat.addAll(trackDataTypeSpecificPrefs);
        return concat;
    }
    
    private List<TrackPreferenceValue> getAllTrackPreferenceValues()
    {
        List<TrackPreferenceValue> concat = getTrackPreferenceValues();
        concat.addAll(trackRegionPrefs);
        concat.addAll(kbRegionTrackPrefs);
        // Linked-sample tracks follow the relationship order of the LinkedHashMap. Each
        // relationship contributes its nine track types in LINKED_SAMPLE_TRACK_TYPES order.
        for (List<LinkedSampleTrackPreference> relationPrefs : trackLinkedSamplePrefs.values()) {
            concat.addAll(relationPrefs);
        }
        return concat;
    }
    
    /**
     * Keyed by full name, which is how stored track JSON refers to tracks. If names collide, the
     * later kind in getAllTrackPreferenceValues wins.
     */
    public Map<String,TrackPreferenceValue> getTrackPreferencesByFullName()
    {
        Map<String,TrackPreferenceValue> prefsByName = new HashMap<>();
        for (TrackPreferenceValue pref : getAllTrackPreferenceValues()) {
            prefsByName.put(pref.getFullName(), pref);
        }
        return prefsByName;
    }
    
    public List<TrackPreference> getTrackLayout()
    {
        // Live list of visible tracks in display order; editing it directly records no TRACKS
        // change.
        return trackLayout;
    }
    
    public void setTrackLayout(final List<TrackPreference> prefs) {
        // Copies the caller's elements in. An equal list records nothing, so re-applying a stored
        // layout on load does not make TRACKS dirty.
        if (!prefs.equals(trackLayout)) {
            trackLayout.clear();
            trackLayout.addAll(prefs);
            markPrefChanged(PrefChangeCategory.TRACKS);
        }
    }
    
    List<TrackPreferenceValue> getRegionTrackPreferencesOnly()
    {
        return new ArrayList<TrackPreferenceValue>(trackRegionPrefs);
    }
    
    List<TrackPreferenceValue> getKbTrackPreferencesOnly()
    {
        return new ArrayList<TrackPreferenceValue>(kbRegionTrackPrefs);
    }

    /**
     * Same scheme as getSelectedRegionColumnPreferenceNames. Here the stored TRACKS JSON lists the
     * visible tracks as plain full names under "tracks", as written by serializeTracksTree. A
     * stored value without that array yields an empty set.
     */
    public Set<String> getSelectedRegionTrackPreferenceNames(PrefStorageIdentifier scopeId)
    {
        // for the current, unmodified prefs the live track preferences can be used directly
        if (currentIdentifier == scopeId && !isDirty.contains(PrefSerializeCategory.TRACKS)) {
            return getRegionTrackPreferencesOnly().stream().filter(TrackPreferenceValue::isShowing).map(TrackPreferenceValue::getFullName)
                .collect(Collectors.toSet());
        }

        Set<String> allRegsNames = getRegionTrackPreferencesOnly().stream().map(TrackPreferenceValue::getFullName).collect(Collectors.toSet());

        final Map<PrefSerializeCategory, String> jsonMap = samplePrefMatrix.getEffectiveMap(scopeId, EnumSet.of(PrefSerializeCategory.TRACKS));
        JSONObject parsedTracks = (JSONObject) JSONValue.parse(jsonMap.get(PrefSerializeCategory.TRACKS));
        JSONArray tracksList = (JSONArray) parsedTracks.get("tracks");
        Set<String> selectedTracks = new HashSet<String>();
        // the stored prefs may have no track list
        if (tracksList != null) {
            for (Object x: tracksList) {
                selectedTracks.add((String) x);
            }
        }

        selectedTracks.retainAll(allRegsNames);
        return selectedTracks;
    }

    /**
     * Live map from relationship label to that relationship's linked-sample tracks.
     * updateLinkedRelationships replaces the map object rather than editing it.
     */
    public LinkedHashMap<String,List<LinkedSampleTrackPreference>> getLinkedSampleTrackPreferences()
    {
        return trackLinkedSamplePrefs;
    }

    public boolean isGenomeViewRainbowColoring() {
        return genomeViewRainbowColoring;
    }

    /**
     * Like the other TRACKS display settings, this records a change only for a new value and
     * notifies no one itself.
     */
    public void setGenomeViewRainbowColoring(boolean v) {
        if (this.genomeViewRainbowColoring != v) {
            this.genomeViewRainbowColoring = v;
            markPrefChanged(PrefChangeCategory.TRACKS);
        }
    }

    public ProbeTrackVisualization getProbeTrackVisualization() {
        return probeTrackVisualization;
    }

    /**
     * Compared by reference, so only a different instance counts as a change.
     * deserializeTracksTree calls it on every track load.
     */
    void setProbeTrackVisualization(ProbeTrackVisualization probeTrackVisualization) {
        if (this.probeTrackVisualization != probeTrackVisualization) {
            this.probeTrackVisualization = probeTrackVisualization;
            markPrefChanged(PrefChangeCategory.TRACKS);
        }
    }

    public CalledChromosomeElement.CalledEventSize getCalledEventSize() {
        return calledEventSize;
    }

    void setCalledEventSize(CalledChromosomeElement.CalledEventSize calledEventSize) {
        if (this.calledEventSize != calledEventSize) {
            this.calledEventSize = calledEventSize;
            markPrefChanged(PrefChangeCategory.TRACKS);
        }
    }

    public String getDisplayAttribute() {
        return displayAttribute;
    }

    /**
     * attr must not be null, since equals is called on the new value. A change marks TRACKS
     * changed and dirty.
     */
    public void setDisplayAttribute(String attr) {
        if (! attr.equals(displayAttribute)) {
            this.displayAttribute = attr;
            markPrefChanged(PrefChangeCategory.TRACKS);
        }
    }

    /**
     * Example: a rule named Score gives "Decision Trees/Score", and getRuleExplanationPreferenceId
     * then gives "Decision Trees/Score Explanation".
     */
    public static String getRulePreferenceId(SampleTypeModel.Rule rule)
    {
        return RULE_PREFIX + rule.getRuleName();
    }

    public static String getRuleExplanationPreferenceId(SampleTypeModel.Rule rule)
    {
        return getRulePreferenceId(rule) + RULE_EXPLANATION_SUFFIX;
    }

    /**
     * Replaces the part of the build-qualified full name before the first slash with the region
     * source's display name, keeping the slash. Example: full name "b/Genes/Exons" from source
     * REGION() becomes "Regions/Genes/Exons". The full name must contain a slash, because an index
     * of -1 makes substring throw.
     */
    public static String getRegionPrefId(RegionList region)
    {
        String fullName = region.fullNameFromBuild();
        int slash = fullName.indexOf("/");
        return getRegionSourceDisplayName(region.regionSource()) + fullName.substring(slash);
    }

    /**
     * Accepts only the three region sources. Any other name, null included, throws
     * IllegalArgumentException.
     */
    public static String getRegionSourceDisplayName(String regionSourceName)
    {
        if(RegionList.REGION().equals(regionSourceName)) {
            return "Regions";
        } else if(RegionList.BDI_REGION().equals(regionSourceName)) {
            return "BioDiscovery Provided Regions";
        } else if(RegionList.CUSTOM_REGION().equals(regionSourceName)) {
            return "Custom Regions";
        } else {
            throw new IllegalArgumentException("Unsupported region source name: " + regionSourceName);
        }
    }

    /**
     * Example: field id DP gives "CustomVcf/DP".
     */
    public static String getCustomVcfPrefId(String fieldId)
    {
        return CUSTOM_VCF_PREFIX + fieldId;
    }

    public static final String RULE_PREFIX = "Decision Trees/";

    public static final String RULE_EXPLANATION_SUFFIX = " Explanation";

    public static final String CUSTOM_VCF_PREFIX = "CustomVcf/";

    /**
     * For each relationship, one linked-sample track preference is created per entry, in this
     * order: nine in all.
     */
    private static final String[] LINKED_SAMPLE_TRACK_TYPES = {
        "CNEvent",
        "Probes",
        "Zygosity",
        "BAF",
        "SeqVar",
        "BAM Depth",
        "BAM Reads",
        "OGM Coverage",
        "OGM Molecules"
    };

    /**
     * Together with KB_REGION_APPROVAL_STATUSES this gives 2 x 3 = 6 knowledgebase region tracks,
     * which updateKbTrackPrefs builds status by status.
     */
    public final static EventKind[] KB_REGION_EVENT_TYPES = {
        EventKind.CNV,
        EventKind.ZYGOSITY,
        EventKind.SEQVAR
    };

    public final static ApprovalStatus[] KB_REGION_APPROVAL_STATUSES = {
        ApprovalStatus.APPROVED,
        ApprovalStatus.TO_BE_REVIEWED
    };

    /**
     * Serializes only the requested categories from the live values. For any scope other than
     * PER_SAMPLE_TYPE, the result is first merged with what is already stored for identifier, then
     * written according to its scope. For PER_SAMPLE_TYPE it replaces the sample type's serialized
     * preferences and saves the sample type. Categories are marked clean only when identifier is
     * the current instance; a save elsewhere does not bring the live values in line with their own
     * source.
     */
    public void doSave(PrefStorageIdentifier identifier, Set<PrefSerializeCategory> categories, boolean sampleInEdit)
    {
        Map<PrefSerializeCategory, String> serialized = serialize(categories);
        if (identifier.getScope() != PrefStorageScope.PER_SAMPLE_TYPE) {
            // merge with the settings already stored for this identifier
            serialized = samplePrefMatrix.mergeNewSettings(serialized, identifier);
            storeMapToIdentifier(identifier, serialized, sampleInEdit);
        } else {
            // destination is the administrator-configured sample type preferences
            targetSampleType.setSerializedPreferences(serialized);
            targetSampleType.save();
        }

        if (identifier == currentIdentifier) {
            markClean(serialized.keySet());
        }
    }

    /**
     * Saves to the current identifier.
     */
    void doSave(Set<PrefSerializeCategory> categories, boolean sampleInEdit) {
        doSave(currentIdentifier, categories, sampleInEdit);
    }

    /**
     * Reverts the given categories to the effective preferences stored for the current identifier.
     */
    void doCancel(Set<PrefSerializeCategory> categories) {
        Map<PrefSerializeCategory,String> serialized = samplePrefMatrix.getEffectiveMap(currentIdentifier, categories);
        // Only categories present in the effective map are applied, and deserialize marks each
        // applied one clean.
        deserialize(serialized, categories);
    }

    /**
     * Does nothing for the builtin sample-type identifier. Otherwise it removes the stored
     * overrides for the categories in the matrix and writes the identifier's whole remaining map
     * back. isAdmin is passed as allowPerSample, so only admins write per-sample storage. Finally
     * it loads the effective map back into the live values for those categories.
     */
    void doReset(Set<PrefSerializeCategory> categories) {
        if (currentIdentifier != PrefStorageScope.getBuiltinIdentifierForScope(PrefStorageScope.PER_SAMPLE_TYPE) ) {
            // first reset keys in hashmap that exist
            samplePrefMatrix.resetSpecialSettings(currentIdentifier,categories);
            // now save changed hashmap
            Map<PrefSerializeCategory,String> serialized = samplePrefMatrix.getSerializeMapFor(currentIdentifier);
            storeMapToIdentifier(currentIdentifier, serialized, isAdmin);
            // finally deserialize the complete map (containing also the effective settings)
            Map<PrefSerializeCategory,String> effective = samplePrefMatrix.getEffectiveMap(currentIdentifier);
            deserialize(effective, categories);
        }
    }

    /**
     * Removes the identifier from the matrix at once and deletes the stored custom preferences by
     * name through a worker. currentIdentifier is not changed here.
     */
    public void doDelete(final PrefStorageIdentifier identifier) {
        // remove from the storage matrix and delete the user prefs from the database
        samplePrefMatrix.remove(identifier);
        deleteCustomUserPrefs(identifier.getName());
    }

    /**
     * Routes a serialized map to the store for its scope: per-user sample-type preferences keyed
     * by the sample type label, custom preferences keyed by the identifier name, or the sample
     * itself. PER_SAMPLE is written only when allowPerSample is true. Any other scope,
     * PER_SAMPLE_TYPE included, throws IllegalStateException.
     */
    private void storeMapToIdentifier(PrefStorageIdentifier storageIdentifier, final Map<PrefSerializeCategory,String> map, boolean allowPerSample) {
        switch (storageIdentifier.getScope()) {
            case PER_SAMPLE_TYPE_PER_USER:
                storeUserPrefs(targetSampleType.getLabel(), map);
                break;
            case USER_DEFINED:
                storeCustomUserPrefs(storageIdentifier.getName(), map);
                break;
            case PER_SAMPLE:
                if (allowPerSample) {
                    storeSamplePrefs(sampleInfo.getSample(), map);
                }
                else {
                    System.err.println("Reset button of UI should be disabled in this case");
                }
                break;
            default:
                throw new IllegalStateException("Unsupported storage for "+storageIdentifier.getScope());
        }
    }

    /**
     * Converts the category keys to their string form on the calling thread, then stores through a
     * worker. This method neither waits for nor checks the store.
     */
    private void storeUserPrefs(final String sampleOrSampleType, Map<PrefSerializeCategory,String> serializedByCategory) {
        final Map<String,String> serializedMap = PrefSerializeCategory.serializeKeys(serializedByCategory);
        new BdProgresslessWorker<Void>() {
            @Override protected Void build()
            {
                NexusUser.user().storeReviewPreferences(sampleOrSampleType, JavaConversions.asScalaMap(serializedMap));
                return null;
            }
        }.start();
    }

    /**
     * Same pattern as storeUserPrefs, keyed by the custom preference name instead of a sample type
     * label.
     */
    private void storeCustomUserPrefs(final String name, Map<PrefSerializeCategory,String> serializedByCategory) {
        final Map<String,String> serializedMap = PrefSerializeCategory.serializeKeys(serializedByCategory);
        new BdProgresslessWorker<Void>() {
            @Override protected Void build()
            {
                NexusUser.user().storeUserReviewPreferences(name, JavaConversions.asScalaMap(serializedMap));
                return null;
            }
        }.start();
    }

    /**
     * The deletion runs in the worker, and its outcome is not reported back to this method's
     * caller.
     */
    private void deleteCustomUserPrefs(final String name) {
        new BdProgresslessWorker<Void>() {
            @Override protected Void build()
            {
                NexusUser.user().deleteUserReviewPreferences(name);
                return null;
            }
        }.start();
    }

    /**
     * A staged sample is written directly. Otherwise the sample is staged under the current user
     * and host just for this write and unstaged in finally. A CompletionException is rethrown with
     * a message naming the all-users preferences.
     */
    private void storeSamplePrefs(final Sample sample, Map<PrefSerializeCategory,String> serializedByCategory) {
        final Map<String,String> serializedMap = PrefSerializeCategory.serializeKeys(serializedByCategory);
        new BdProgresslessWorker<Void>() {
            @Override protected Void build()
            {
                if (sample.isStaged()) {
                    sample.dnaData().storeReviewPreferences(JavaConversions.asScalaMap(serializedMap));
                    return null;
                }
                // stage the sample only for the duration of the store
                try {
                    sample.stage(NexusUser.user().name(), NexusUser.host());
                    sample.dnaData().storeReviewPreferences(JavaConversions.asScalaMap(serializedMap));
                } catch (CompletionException ce) {
                    throw new CompletionException("Failed to modify (All users) preferences of sample:\n" + ce.getMessage());
                } finally {
                    // Checked again because staging itself may have failed, leaving nothing to
                    // unstage.
                    if (sample.isStaged()) {
                        sample.unStage(false);
                    }
                }
                return null;
            }
        }.start();
    }

    /**
     * Compared with Objects.equals, so an equal new list is ignored. On change, the custom VCF
     * columns are rebuilt as new objects in list order, so settings held by the old column objects
     * are not carried over. Listeners hear of it only at the next notifyStructureChanged.
     */
    public void updateCustomColsNow(final List<CustomVcfTypeField> value) {
        if (!Objects.equals(customVcfCols, value)) {
            customVcfCols = value;

            columnCustomVcfPrefs.clear();
            for (CustomVcfTypeField f: value) {
                columnCustomVcfPrefs.add(new CustomVcfAnnoColumnPreference(f.getFieldName(), f.getFieldID(), this));
            }

            markStructureChanged();
        }
    }

    /**
     * Rebuilds the rule columns when the rule list differs by equals. Each rule adds two
     * consecutive columns: the rule column, then its explanation. getRuleColumnPreference reuses
     * the object already made for a rule, so a rule kept across updates keeps its column settings.
     */
    protected void updateRules(SampleTypeModel st) {
        List<SampleTypeModel.Rule> newRules = st.getRules();
        if (!rules.equals(newRules))
        {
            rules = newRules;
            columnRulePrefs.clear();
            for (SampleTypeModel.Rule rule : newRules)
            {
                RuleColumnPreference x = getRuleColumnPreference(rule);

                columnRulePrefs.add(x);
                columnRulePrefs.add(x.getExplanation());
            }

            markStructureChanged();
        }
    }

    /**
     * Compared with Arrays.equals, so a new array with the same labels in the same order is
     * ignored. The rebuilt map follows the new order: it keeps the existing track lists of labels
     * still present, creates defaults for new labels and drops labels no longer listed. Example:
     * old [Parent, Sibling] and new [Sibling, Child] give Sibling (reused), then Child (new).
     */
    private void updateLinkedRelationships(String[] updatedRelations) {
        if (!Arrays.equals(linkedRelationships, updatedRelations)) {

            linkedRelationships = updatedRelations;

            // rebuild in the order of the given relationships, reusing existing preferences
            LinkedHashMap<String,List<LinkedSampleTrackPreference>> updatedLinkedPrefs = new LinkedHashMap<>();
            for (String relationshipLabel: updatedRelations) {
                List<LinkedSampleTrackPreference> existingPrefs = trackLinkedSamplePrefs.get(relationshipLabel);
                if (existingPrefs != null) {
                    updatedLinkedPrefs.put(relationshipLabel, existingPrefs);
                } else {
                    List<LinkedSampleTrackPreference> addPrefs = createLinkedSampleTrackPreferences(relationshipLabel);
                    updatedLinkedPrefs.put(relationshipLabel, addPrefs);
                }
            }
            trackLinkedSamplePrefs = updatedLinkedPrefs;

            markStructureChanged();
        }
    }

    /**
     * Rebuilds the knowledgebase region track preferences for every approval status and event kind.
     */
    void updateKbTrackPrefs() {
        // Unlike the other update methods this always rebuilds, creating fresh preferences with
        // default track state. Any earlier knowledgebase track settings in the live objects are
        // replaced until stored JSON is applied again.
        kbRegionTrackPrefs = new ArrayList<>();
        for (ApprovalStatus status : KB_REGION_APPROVAL_STATUSES) {
            for (EventKind eventType : KB_REGION_EVENT_TYPES) {
                KbRegionTrackPreference pref = new KbRegionTrackPreference(this, status, eventType);
                TrackPreferenceDefaults.setDefaultTrackState(pref);
                kbRegionTrackPrefs.add(pref);
            }
        }
        markStructureChanged();
    }

    /**
     * Each new preference gets its default track state before it is added.
     */
    private List<LinkedSampleTrackPreference> createLinkedSampleTrackPreferences(String relationshipLabel) {
        List<LinkedSampleTrackPreference> linkedTrackPrefs = new ArrayList<>();
        for (String trackType : LINKED_SAMPLE_TRACK_TYPES) {
            LinkedSampleTrackPreference pref = new LinkedSampleTrackPreference(this, relationshipLabel, trackType);
            TrackPreferenceDefaults.setDefaultTrackState(pref);
            linkedTrackPrefs.add(pref);
        }
        return linkedTrackPrefs;
    }

    public SampleInfo getSampleInfo() {
        return sampleInfo;
    }

    /**
     * Starts true. setEditable changes only this flag and records no preference change.
     */
    protected boolean editable = true;

    public void setEditable(boolean value) {
        editable = value;
    }

    @Override
    public boolean isEditable() {
        return editable;
    }

    /**
     * Caches keyed by region full name and by rule, so a region or rule gets the same preference
     * object back across updates. Entries are only ever added, so the caches grow with every
     * distinct region or rule seen.
     */
    private final Map<String,RegionTrackPreference> regionTrackPrefs = new HashMap<String,RegionTrackPreference>();
    private final Map<String,RegionColumnPreference> regionColumnPrefs = new HashMap<String,RegionColumnPreference>();
    private final Map<SampleTypeModel.Rule,RuleColumnPreference> ruleColumnPrefs = new HashMap<SampleTypeModel.Rule,RuleColumnPreference>();
    /**
     * Supplies the data type, defaults and rules. It is set by updateMetadataFromSampleType and is
     * the destination of PER_SAMPLE_TYPE saves.
     */
    private SampleTypeModel targetSampleType;

    private final RuleColumnPreference getRuleColumnPreference(SampleTypeModel.Rule rule)
    {
        RuleColumnPreference p = ruleColumnPrefs.get(rule);
        if (p == null) {
            p = new RuleColumnPreference(rule, this);
            ruleColumnPrefs.put(rule, p);
        }
        return p;
    }

    /**
     * Creates the column preference with org and build on the first call for a region. Later calls
     * for the same full name return that first object, even with other org or build values.
     */
    private RegionColumnPreference getRegionColumnPreference(String org, String build, RegionList reg)
    {
        RegionColumnPreference p = regionColumnPrefs.get(reg.fullName());
        if (p == null) {
            p = new RegionColumnPreference(reg, org, build, this);
            regionColumnPrefs.put(reg.fullName(), p);
        }
        return p;
    }

    private RegionTrackPreference getRegionTrackPreference(String org, String build, RegionList reg)
    {
        RegionTrackPreference p = regionTrackPrefs.get(reg.fullName());
        if (p == null) {
            p = new RegionTrackPreference(this, reg, org, build);
            regionTrackPrefs.put(reg.fullName(), p);
        }
        return p;
    }

    /**
     * Applies a table sort as a whole. Every column is first reset to priority -1 and UNSORTED,
     * then each listed column gets its list index as priority. Example: [(A, ASCENDING), (B,
     * DESCENDING)] gives A priority 0 and B priority 1, and all others are unsorted. Unknown names
     * are reported on standard error and skipped; no change category is marked.
     */
    public void updateColumnSorting(List<Pair<String, SortOrder>> sortingCols)
    {
        List<ColumnPreferenceValue> all = getColumnPreferenceValues();
        Map<String,ColumnPreferenceValue> lut = new HashMap<>();
        // clear the sorting of all columns first
        for (ColumnPreferenceValue col : all) {
            col.setSortPriority(-1);
            col.setSortOrder(SortOrder.UNSORTED);
            lut.put(col.getFullName(), col);
        }
        for (int i = 0; i < sortingCols.size(); i++) {
            Pair<String, SortOrder> sort = sortingCols.get(i);
            String colIdStr = sort.first;
            SortOrder order = sort.second;
            ColumnPreferenceValue found = lut.get(colIdStr);
            if (found != null) {
                found.setSortPriority(i);
                found.setSortOrder(order);
            } else {
                System.err.println("could not find column " + colIdStr);
            }
        }
    }

    /**
     * The rebuild is skipped only when the same array instance is passed again, since the check is
     * a reference comparison. Each region yields one track preference and two column preferences,
     * the region column followed by its count column; three regions give three tracks and six
     * columns. Both lists are replaced rather than edited, and the change waits for
     * notifyStructureChanged.
     */
    public void updateRegionsNow(String org, String build, RegionList[] updatedRegions)
    {
        if (regions != updatedRegions) {
            regions = updatedRegions;
            List<TrackPreferenceValue> trkRegionPrefs = new ArrayList<>();
            List<RegionColumnPreference> tblRegionPrefs = new ArrayList<>();
            for (RegionList reg : regions) {
                RegionColumnPreference columnPref = getRegionColumnPreference(org, build, reg);
                RegionTrackPreference trackPref = getRegionTrackPreference(org, build, reg);
                trkRegionPrefs.add(trackPref);
                tblRegionPrefs.add(columnPref);
                tblRegionPrefs.add(columnPref.getCountColumnPreference());
            }
            trackRegionPrefs = trkRegionPrefs;
            columnRegionPrefs = tblRegionPrefs;
            markStructureChanged();
        }
    }

    @Override
    public String getDataType()
    {
        // Requires targetSampleType, which updateMetadataFromSampleType sets.
        return targetSampleType.getDataType();
    }

    /**
     * The order matters. The old listener is detached first. targetSampleType is set before the
     * filter list is built, because the hasLoaded checks fall back to it when there is no sample.
     * Rules are rebuilt only for admins. The new listener later redoes rules, relationships,
     * columns and tracks, then notifies structure listeners; it does not rebuild filters or the
     * similar-case values.
     */
    public void updateMetadataFromSampleType(SampleTypeModel st)
    {
        if (targetSampleType != null && sampleTypeModelListener != null) {
            targetSampleType.removeWeakListener(sampleTypeModelListener);
        }


        targetSampleType = st;

        similarityScorePrefFilterValue = SimilarCasesQueryPref.similarityScoreFilter(this);
        resultLimitCountPrefValue = SimilarCasesQueryPref.resultLimitCountPref(this);
        sortKeyPrefValue = SimilarCasesQueryPref.sortKeyPref(this);
        cnQueryModePrefValue = SimilarCasesQueryPref.cnQuerModePref(this);
        kbQueryModePrefValue = SimilarCasesQueryPref.kbQueryModePref(this);
        breakendSimilarityScorePrefFilterValue = SimilarCasesQueryPref.breakendSimilarityScoreFilter(this);
        breakendExpansionLengthPrefValue = SimilarCasesQueryPref.breakendExpansionPref(this);
        fusionScoreCombinerPrefValue = SimilarCasesQueryPref.fusionScoreCombinerPref(this);
        updateFilterPreferences(st);
        classificationPref.setSampleType(st);
        panelFilter.setSampleType(st);
        updateColumnPreferences(st);
        updateTrackPreferences(st);

        if(isAdmin) {
            updateRules(st);
        }

        updateLinkedRelationships(st.getLinkedRelationships());

        // Kept in sampleTypeModelListener, so this tree holds a reference to it and can remove it
        // on the next call.
        sampleTypeModelListener = new SampleTypeModel.Listener() {
            @Override
            public void sampleTypeChanged() {
                if (isAdmin) {
                    updateRules(st);
                }
                updateLinkedRelationships(st.getLinkedRelationships());
                updateColumnPreferences(st);
                updateTrackPreferences(st);
                notifyStructureChanged();
            }
        };
        st.addWeakListener(sampleTypeModelListener);

    }

    private SampleTypeModel.Listener sampleTypeModelListener = null;
    private SampleInfo sampleInfo;
    private PrefTreeStorageMatrix samplePrefMatrix;

    /**
     * Marks the structure changed even when the track list comes out the same.
     */
    private void updateTrackPreferences(final SampleTypeModel st) {
        updateDataTypeSpecificTracks(st);

        markStructureChanged();
    }

    private void updateDataTypeSpecificTracks(final SampleTypeModel st) {
        // Indexes the current data-type tracks by full name, so preferences that survive the
        // rebuild keep their objects and state. A sample type for which isOgmType is false ends up
        // with none.
        Map<String, TrackPreferenceValue> existing = trackDataTypeSpecificPrefs.stream().collect(Collectors.toMap(TrackPreferenceValue::getFullName, p -> p));

        trackDataTypeSpecificPrefs.clear();
        if (st.isOgmType()) {
            List<TrackPreferenceValue> toAdd = TrackPreferenceDefaults.getOgmBuiltins(this);
            for (TrackPreferenceValue v: toAdd) {
                trackDataTypeSpecificPrefs.add(existing.getOrDefault(v.getFullName(),v));
            }
        }
    }

    /**
     * Also marks the structure changed unconditionally.
     */
    private void updateColumnPreferences(SampleTypeModel st) {
        updateDataTypeSpecificColumns(st);
        updateTestTypeSpecificColumns(st);

        markStructureChanged();
    }

    /**
     * Builds the columns that depend on the data type. TUSCAN_TOTAL_CN is added when the type is
     * OSCHP and procTypeHasAnalysis is false; CONFIDENCE_SCORE is added when isOgmBamMsr holds.
     * Both come from builtinColumns, so their settings persist across rebuilds.
     */
    private void updateDataTypeSpecificColumns(final SampleTypeModel st) {
        columnDataTypeSpecificPrefs.clear();

        ColumnPreferenceValue totalCnPref = builtinColumns.getColumnPref(ColumnIdentifier.TUSCAN_TOTAL_CN);
        if (st.isOSCHP() && !procTypeHasAnalysis()) {
            columnDataTypeSpecificPrefs.add(totalCnPref);
        }
        
        if (st.isOgmBamMsr()) {
            ColumnPreferenceValue cnConfidenceScorePref = builtinColumns.getColumnPref(ColumnIdentifier.CONFIDENCE_SCORE);
            columnDataTypeSpecificPrefs.add(cnConfidenceScorePref);
        }
    }

    /**
     * False when there is no sample or no processing type, which lets the total CN column be added
     * in those cases.
     */
    private boolean procTypeHasAnalysis() {
        return sampleInfo != null && sampleInfo.getProcessingType() != null && sampleInfo.getProcessingType().includesAnalysisStep();
    }

    /**
     * ACMG_INTERPRETATION is offered only for constitutional tests whose sample type reports CNV.
     */
    private void updateTestTypeSpecificColumns(final SampleTypeModel st) {

        SampleTestType testType = st.getTestType();
        boolean hasCnv = st.getHasCNV();
        columnTestTypeSpecificPrefs.clear();

        ColumnPreferenceValue acmgInterpretationCol = builtinColumns.getColumnPref(ColumnIdentifier.ACMG_INTERPRETATION);
        if (testType == SampleTestType.CONSTITUTIONAL && hasCnv) {
            columnTestTypeSpecificPrefs.add(acmgInterpretationCol);
        }
    }

    /**
     * Single instances kept for the tree's lifetime. updateMetadataFromSampleType points them at
     * each new sample type, and updateFilterPreferences adds them to the filter list.
     */
    private final ClassificationPrefValue classificationPref = new ClassificationPrefValue(this, "Classified Events");

    private final GenePanelPrefValue panelFilter = new GenePanelPrefValue(this, "Panel Selection","Show only events overlapping panel");

    /**
     * Event types that are loaded (or expected for the sample type) and not hidden by their event filter.
     */
    public EnumSet<CallDetails.CallType> getVisibleEventTypes() {
        EnumSet<CallDetails.CallType> eventTypes = EnumSet.noneOf(CallDetails.CallType.class);
        
        // A call type counts as visible when its named filter is not enabled, so enabling that
        // filter hides the whole type. Each of the four filter names must exist in the current
        // filter list.
        if (hasLoadedCNOrDefault()
            && !getNamedFilterPreference("CN_EVENTS").isEnabled()) {
            eventTypes.add(CallDetails.CallType.CN);
        }
        if(hasLoadedSNPOrDefault()
            && !getNamedFilterPreference("SNP_EVENTS").isEnabled()){
            eventTypes.add(CallDetails.CallType.SNP);
        }
        if (hasLoadedSNVOrDefault()
            && !getNamedFilterPreference("SEQVAR_EVENTS").isEnabled()) {
            eventTypes.add(CallDetails.CallType.SEQVAR);
        }
        if(hasLoadedSvOrDefault()
            && !getNamedFilterPreference("SV_EVENTS").isEnabled()) {
            eventTypes.add(CallDetails.CallType.SV);
        }
        
        return eventTypes;
    }

    /**
     * Similar-case query settings. They are recreated for each sample type in
     * updateMetadataFromSampleType and written as part of SIMILAR_PREVIOUS_CASES_QUERY.
     */
    private DoubleFilterValue similarityScorePrefFilterValue;
    private LongFilterValue resultLimitCountPrefValue;
    private EventFilterPreferenceValue<SimilarCasesOptions.SortKey> sortKeyPrefValue;
    private EventFilterPreferenceValue<SimilarCasesOptions.CNQueryMode> cnQueryModePrefValue;
    private EventFilterPreferenceValue<SimilarCasesOptions.KbQueryMode> kbQueryModePrefValue;
    private DoubleFilterValue breakendSimilarityScorePrefFilterValue;
    private DoubleFilterValue breakendExpansionLengthPrefValue;
    private EventFilterPreferenceValue<SimilarCasesOptions.FusionScoreCombiner> fusionScoreCombinerPrefValue;

    public DoubleFilterValue getSimilarityScorePrefFilterValue() { return similarityScorePrefFilterValue; }
    public LongFilterValue getResultLimitCountPrefValue() { return resultLimitCountPrefValue; }
    public EventFilterPreferenceValue<SimilarCasesOptions.SortKey> getSortKeyPrefValue() { return sortKeyPrefValue; }
    public EventFilterPreferenceValue<SimilarCasesOptions.CNQueryMode> getCnQueryModePrefValue() { return cnQueryModePrefValue; }
    public EventFilterPreferenceValue<SimilarCasesOptions.KbQueryMode> getKbQueryModePrefValue() { return kbQueryModePrefValue; }
    public DoubleFilterValue getBreakendSimilarityScorePrefFilterValue() { return breakendSimilarityScorePrefFilterValue; }
    public DoubleFilterValue getBreakendExpansionLengthPrefFilterValue() { return breakendExpansionLengthPrefValue; }
    public EventFilterPreferenceValue<SimilarCasesOptions.FusionScoreCombiner> getFusionScoreCombinerPrefValue() { return fusionScoreCombinerPrefValue; }


    public GenePanelPrefValue getPanelSelectionListPref() { return panelFilter; }

    /**
     * Replaced as a whole by updateFilterPreferences. Its order is the order in which filters are
     * serialized.
     */
    private ArrayList<EventFilterPreferenceValue> filterPreferences;
    
    /**
     * Builds the filter list in a fixed order. General filters come first, then CN, SNP (plus
     * SNP-with-SeqVar correlation when both are present), SeqVar and SV filters as their data is
     * available. The SeqVar selection filters follow, and the bypass preference is last. Example:
     * a sample with CN and SeqVar data but no SNP or SV gets the general, CN and SeqVar filters,
     * its SeqVar selection filters and the bypass.
     */
    private void updateFilterPreferences(SampleTypeModel stm) {
        List<EventFilterPreferenceValue> filterList = new ArrayList<>();
        List<EventFilterPreferenceValue> seqVarSelection = new ArrayList<>();
        filterList.add(EventFilterPref.initStringSearchFilterPreference(this));
        filterList.add(classificationPref);
        filterList.addAll(Arrays.asList(EventFilterPref.initPanelfilterPreferences(this, panelFilter)));
        filterList.addAll(EventFilterPref.initLinkedSampleEventFilterPreferences(this));
        filterList.addAll(EventFilterPref.regionMatchFilters(this));
        filterList.add(EventFilterPref.initFilterTagFilterPreference(this));

        if (hasLoadedCNOrDefault()) {
            filterList.addAll(Arrays.asList(EventFilterPref.initCNFilterPreferences(this)));
        }

        if (hasLoadedSNPOrDefault()) {
            filterList.addAll(Arrays.asList(EventFilterPref.initSNPFilterPreferences(this)));
            if (hasLoadedSNVOrDefault()) {
                filterList.addAll(Arrays.asList(EventFilterPref.initSNPWithSeqVarCorrelationFilterPreferences(this)));
            }
        }

        if (hasLoadedSNVOrDefault()) {
            filterList.addAll(EventFilterPref.initSeqVarFilterPreferences(this));
            seqVarSelection.addAll(EventFilterPref.initSeqVarSelectionPreferences(this, JavaConversions.asJavaList(SeqVarConstants.getSeqVarEvents()), JavaConversions.asJavaList(SeqVarConstants.getSeqVarConsequences())));
            filterList.addAll(EventFilterPref.seqVarPopFreqAndQualFilters(this));
        }

        if (hasLoadedSvOrDefault()) {
            filterList.addAll(Arrays.asList(EventFilterPref.initSvFilterPreferences(this)));
        }

        // The initial capacity covers both lists; adding the bypass preference afterwards just
        // grows the list by one.
        filterPreferences = new ArrayList<>(filterList.size() + seqVarSelection.size() );
        filterPreferences.addAll(filterList);
        filterPreferences.addAll(seqVarSelection);
        filterPreferences.add(EventFilterPref.getBypassPreference(this));

    }

    /**
     * Prefers what the loaded sample actually has. Without a sample, it answers from the sample
     * type's CNV flag.
     */
    public boolean hasLoadedCNOrDefault() {
        if (sampleInfo != null) {
            return sampleInfo.hasCNCalls() || sampleInfo.hasCNProbes();
        } else {
            return targetSampleType.getHasCNV();
        }
    }

    /**
     * Without a sample, this answers from the same sample type CNV flag as hasLoadedCNOrDefault.
     */
    public boolean hasLoadedSNPOrDefault()
    {
        if (sampleInfo != null) {
            return sampleInfo.hasSNPCalls() || sampleInfo.hasSNPProbes();
        } else {
            return targetSampleType.getHasCNV();
        }
    }

    public boolean hasLoadedSNVOrDefault() {
        if (sampleInfo != null) {
            return sampleInfo.hasSeqVarData();
        }
        else {
            return targetSampleType.getHasSNV();
        }
    }

    public boolean hasLoadedSvOrDefault() {
        if (sampleInfo != null) {
            return sampleInfo.hasSvData();
        }
        else {
            return targetSampleType.getHasSv();
        }
    }

    /**
     * These read the sample type directly, with no sample-based fallback, so targetSampleType must
     * be set.
     */
    public boolean isOgmBamMsr() {
        return targetSampleType.isOgmBamMsr();
    }

    public boolean isOgmVcfCn() {
        return targetSampleType.isOgmVcfCn();
    }

    public boolean isOgmSv() {
        return targetSampleType.isOgmSv();
    }

    /**
     * Copy of the current list, in the order built by updateFilterPreferences.
     */
    public List<EventFilterPreference> getEventFilterPreferences() {
        // return a new list so that irrelevant updates to it don't propogate
        return new ArrayList<EventFilterPreference>(filterPreferences);
    }
    
    /**
     * A later filter overwrites an earlier one with the same name.
     */
    public Map<String,EventFilterPreference> getEventFilterPreferencesByName()
    {
        Map<String,EventFilterPreference> prefsByName = new HashMap<>();
        for (EventFilterPreference pref : filterPreferences) {
            prefsByName.put(pref.getName(), pref);
        }
        return prefsByName;
    }
    
    /**
     * Returns one entry per requested name, in the same order; a name with no filter yields a null
     * entry.
     */
    public List<EventFilterPreference> getNamedFilterPreferences(List<String> prefNames)
    {
        Map<String,EventFilterPreference> filterPrefsByName = getEventFilterPreferencesByName();
        List<EventFilterPreference> prefsList = new ArrayList<EventFilterPreference>(prefNames.size());
        for (String name : prefNames) {
            prefsList.add(filterPrefsByName.get(name));
        }
        return prefsList;
    }
    
    /**
     * Scans the whole list, so a name used by two filters throws IllegalStateException instead of
     * silently picking one. Returns null when no filter has the name.
     */
    public EventFilterPreference<?> getNamedFilterPreference(String prefName)
    {
        EventFilterPreference<?> foundPref = null;
        for (EventFilterPreference<?> pref : filterPreferences) {
            if (pref.getName().equals(prefName)) {
                if (foundPref != null) {
                    throw new IllegalStateException("Duplicate pref names ("+prefName+")");
                }
                foundPref = pref;
            }
        }
        return foundPref;
    }

    /**
     * Builds the pref tree for a sample and loads its stored preferences.
     */
    public PrefTree(SampleInfo sampleInfo, PrefTreeStorageMatrix samplePrefs, RegionList[] stRegions, List<CustomVcfTypeField> customVcfCols) {
        // Runs the protected constructor first, so the lists and builtin preferences exist before
        // sample data is attached.
        this();
        initForSample(sampleInfo, samplePrefs, stRegions, customVcfCols);
        // sample preferences from same storage identifier were imported, no need to mark them as dirty
        markAllClean();
    }


    /**
     * Builds a pref tree with only the builtin preferences and no sample.
     */
    protected PrefTree() {
        // Every collection is created here before init() runs, because init() fills
        // trackPreferences, trackLayout, columnPreferences and columnLayout.
        prefChangeListeners = new HashMap<>();
        dirtyChangeListeners = new HashMap<>();
        structureChangeListeners = new ArrayList<>();

        structureChanged = false;
        windowState = WindowState.DEFAULT_EMPTY_STATE;
        genomeViewRainbowColoring = true;
        probeTrackVisualization = ProbeTrackVisualization.getDefaultValue();
        calledEventSize = CalledChromosomeElement.DEFAULT_EVENT_SIZE;
        displayAttribute = DomainConstants$.MODULE$.SAMPLE_DISPLAY_NAME();

        columnPreferences = new ArrayList<ColumnPreferenceValue>();
        columnRegionPrefs = new ArrayList<RegionColumnPreference>();
        columnCustomVcfPrefs = new ArrayList<ColumnPreferenceValue>();
        columnRulePrefs = new ArrayList<ColumnPreferenceValue>();
        columnDataTypeSpecificPrefs = new ArrayList<ColumnPreferenceValue>();
        columnTestTypeSpecificPrefs = new ArrayList<ColumnPreferenceValue>();
        columnLayout = new ArrayList<ColumnPreference>();

        trackPreferences = new ArrayList<TrackPreferenceValue>();
        trackLayout = new ArrayList<TrackPreference>();
        trackRegionPrefs = new ArrayList<TrackPreferenceValue>();
        kbRegionTrackPrefs = new ArrayList<TrackPreferenceValue>();
        trackLinkedSamplePrefs = new LinkedHashMap<>();
        trackDataTypeSpecificPrefs = new ArrayList<TrackPreferenceValue>();
        // Starts null, so the first updateRegionsNow call with any non-null array rebuilds the
        // region preferences.
        regions = null;
        // With an empty starting list, the first updateRules call rebuilds only if the sample type
        // has rules.
        rules = Collections.emptyList();

        selectedGlobalSimilarityProfiles = new ArrayList<>();

        init();
    }

    /**
     * When the sample's type is not loaded, only sampleInfo is kept, and samplePrefMatrix and
     * currentIdentifier stay null. Otherwise the structure is built first (relationships, custom
     * columns, knowledgebase tracks, sample-type metadata, regions) so every stored preference
     * name can be matched. Only then are the stored values loaded: from the matrix, or, for the
     * builtin sample-type identifier, from the sample type itself.
     */
    private void initForSample(SampleInfo sampleInfo,
                               PrefTreeStorageMatrix samplePrefs,
                               RegionList[] stRegions,
                               List<CustomVcfTypeField> customVcfCols)
    {
        this.sampleInfo = sampleInfo;
        Sample sample = sampleInfo.getSample();
        SampleTypeModel st = SampleTypeModel.getLoadedSampleType(sample.sampleType());
        if (st != null) {
            // rules are filled in in updateMetadataFromSampleType below
            updateLinkedRelationships(st.getLinkedRelationships());
            updateCustomColsNow(customVcfCols);

            samplePrefMatrix = samplePrefs;
            updateKbTrackPrefs();

            updateMetadataFromSampleType(st);
            updateRegionsNow(st.getOrganism(), st.getBuild(), stRegions);

            // the scope last used for this sample
            PrefStorageIdentifier identifier = samplePrefMatrix.getInitialPrevPrefScopeKey();
            // Compared by reference with the builtin sample-type identifier instance.
            if (identifier != PrefStorageScope.getBuiltinIdentifierForScope(PrefStorageScope.PER_SAMPLE_TYPE)) {
                // deserialize from the settings in samplePrefMatrix
                deserializeAll(samplePrefMatrix.getEffectiveMap(identifier));
            } else {
                // deserialize from SampleTypeModel
                deserializeAll(st.getSerializedPreferences());
            }
            currentIdentifier = identifier;
            // sample preferences from same storage identifier were imported, no need to mark them as dirty
            markAllClean();
        }
    }


    /**
     * Switches the live values to those of another storage identifier, replacing any unsaved
     * edits. Everything is marked clean afterwards, since the live values now match their source.
     */
    public void setScope(PrefStorageIdentifier identifier) {

        // Must run before currentIdentifier is updated, because it compares against the old value.
        scheduleSavePrevStorageScope(identifier);

        if (identifier == PrefStorageScope.getBuiltinIdentifierForScope(PrefStorageScope.PER_SAMPLE_TYPE)) {
            SampleTypeModel sampleTypeModel = SampleTypeModel.getLoadedSampleType(sampleInfo.getSample().sampleType());
            deserializeAll(sampleTypeModel.getSerializedPreferences());
        } else {
            deserializeAll(samplePrefMatrix.getEffectiveMap(identifier));
        }
        currentIdentifier = identifier;
        // sample preferences from same storage identifier were imported, no need to mark them as dirty
        markAllClean();
    }

    /**
     * Remembers the chosen identifier name for this sample through a worker, only when it differs
     * from the current instance.
     */
    private void scheduleSavePrevStorageScope(final PrefStorageIdentifier identifier) {
        if(currentIdentifier != identifier) {
            new BdProgresslessWorker<Void>() {
                @Override protected Void build()
                {
                    NexusUser.user().storeSelectedView(sampleInfo.getSampleName(),identifier.getName());
                    return null;
                }
            }.start();
        }
    }

    public PrefStorageIdentifier getCurrentStorageIdentifier() {
        return currentIdentifier;
    }

    /**
     * This method and the ones after it that read samplePrefMatrix need a sample whose type was
     * loaded, since the matrix is null otherwise.
     */
    public boolean hasPrefsForScope(PrefStorageScope scope) {
        return samplePrefMatrix.hasPrefsForScope(scope);
    }

    public List<PrefStorageIdentifier> getCustomIdentifiers() {
        return samplePrefMatrix.getCustomIdentifiers();
    }

    /**
     * Case-insensitive, so "Mine" matches a stored "MINE". The loop keeps scanning after a match,
     * which does not change the result.
     */
    public boolean hasCustomIdentifier(String s) {
        boolean prefNameExists = false;
        for (PrefStorageIdentifier identifier : samplePrefMatrix.getCustomIdentifiers()) {
            if (identifier.getName().equalsIgnoreCase(s)) {
                prefNameExists = true;
            }
        }
        return prefNameExists;
    }

    /**
     * Updates the matrix's flag at once and stores the user's choice through a worker.
     */
    void setPrefsWarningPreference(final boolean value) {
        samplePrefMatrix.setWarnSetting(value);
        new BdProgresslessWorker<Void>() {
            @Override protected Void build()
            {
                NexusUser.user().storePrefsChangedWarnPreference(value);
                return null;
            }
        }.start();
    }

    /**
     * Needs currentIdentifier to be set. For everyone except non-admins on the sample-type scope,
     * it returns the matrix's warn setting.
     */
    public boolean shouldWarnOnClose() {
        // no warning for the sample type scope unless the user is an administrator
        if (currentIdentifier.getScope() == PrefStorageScope.PER_SAMPLE_TYPE && !isAdmin) {
            return false;
        }
        else {
            return samplePrefMatrix.getWarnSetting();
        }
    }

    /**
     * Called for value changes in the categories the listener registered for.
     */
    public interface PreferencesListener
    {
        void preferencesChanged();
    }

    /**
     * Called when the dirty flag of a registered category flips in either direction.
     */
    public interface DirtyListener
    {
        void dirtyChanged();
    }

    /**
     * Called after preference objects were added, removed or replaced.
     */
    public interface StructureListener
    {
        void preferencesStructureChanged();
    }

    public interface PropChangeEventFilterListener
    {
        void propChanged();
    }

    private void addPreferencesListenerMask(PreferencesListener l, PrefChangeCategory mask) {
        addPreferencesListenerMask(l, EnumSet.of(mask));
    }
    /**
     * A first registration stores the given set itself; later ones add to it, so masks accumulate
     * and cannot be narrowed. Callers here always pass a freshly built set.
     */
    private void addPreferencesListenerMask(PreferencesListener l, EnumSet<PrefChangeCategory> mask) {
        EnumSet<PrefChangeCategory> e = prefChangeListeners.get(l);
        if (e == null) {
            prefChangeListeners.put(l, mask);
        } else {
            e.addAll(mask);
        }
    }

    /**
     * Stores a copy of the mask, replacing any earlier mask for the same listener. An empty mask
     * that is not an EnumSet makes EnumSet.copyOf throw IllegalArgumentException.
     */
    public void addDirtyListener(DirtyListener l, Set<PrefSerializeCategory> mask) {
        dirtyChangeListeners.put(l, EnumSet.copyOf(mask));
    }
    public void removeDirtyListener(DirtyListener l) {
        dirtyChangeListeners.remove(l);
    }

    /**
     * True when any given category is dirty; an empty set gives false.
     */
    public boolean isAnyDirty(Set<PrefSerializeCategory> categories) {
        boolean isit = false;
        for (PrefSerializeCategory category: categories) {
            isit |= isDirty.contains(category);
        }
        return isit;
    }

    /**
     * Returns a copy, so callers cannot change the dirty state through it.
     */
    public EnumSet<PrefSerializeCategory> getIsDirty() {
        return EnumSet.copyOf(isDirty);
    }

    /**
     * Marks every category as clean, e.g. after loading stored preferences.
     */
    protected void markAllClean() {
        // Used after loading from a single source, when the live values match that source again.
        markClean(EnumSet.allOf(PrefSerializeCategory.class));
    }

    /**
     * Only categories that were dirty are queued for notification, so cleaning a clean category
     * notifies no one.
     */
    private void markClean(Set<PrefSerializeCategory> categories) {
        for (PrefSerializeCategory category: categories) {
            boolean changed = isDirty.remove(category);
            if (changed) {
                dirtyChanged.add(category);
            }
        }
    }

    /**
     * Queued only on the clean-to-dirty transition, so repeated edits of one category queue it
     * once.
     */
    private void markDirty(PrefSerializeCategory category) {
        boolean changed = isDirty.add(category);
        if (changed) {
            dirtyChanged.add(category);
        }
    }

    /**
     * Delivers queued dirty flips, but only for the given categories. Those are taken out of the
     * queue first, then each listener whose mask overlaps them is called once. Pending value
     * changes for the matching change categories are delivered next. The two notify methods call
     * each other, but each removes what it delivers first, so the chain ends. Example:
     * markPrefChanged(TRACKS) then fireTrackPreferencesChanged calls the track listeners, then the
     * dirty listeners for TRACKS, then finds nothing pending and stops.
     */
    public void notifyDirtyChanged(Set<PrefSerializeCategory> categories) {
        EnumSet<PrefSerializeCategory> relevantChanged = EnumSet.copyOf(dirtyChanged);
        relevantChanged.retainAll(categories);
        if (!relevantChanged.isEmpty()) {
            dirtyChanged.removeAll(relevantChanged);
            for (Map.Entry<DirtyListener,EnumSet<PrefSerializeCategory>> entry: dirtyChangeListeners.entrySet()) {
                EnumSet<PrefSerializeCategory> mask = entry.getValue();
                // work on a copy so that relevantChanged stays intact for the next listener
                EnumSet<PrefSerializeCategory> intersection = EnumSet.copyOf(relevantChanged);
                intersection.retainAll(mask);
                if (!intersection.isEmpty()) {
                    DirtyListener l = entry.getKey();
                    l.dirtyChanged();
                }
            }

            EnumSet<PrefChangeCategory> implied = impliedChangeCategories(categories);
            notifyPreferencesChanged(implied);
        }
    }

    /**
     * Which change categories correspond to the given serialize categories?
     */
    private static EnumSet<PrefChangeCategory> impliedChangeCategories(Set<PrefSerializeCategory> dirtyCategories) {
        // Example: {TRACKS, PROFILES} gives the change categories TRACKS and PROFILES. A serialize
        // category that no change category maps to contributes nothing.
        EnumSet<PrefChangeCategory> implied = EnumSet.noneOf(PrefChangeCategory.class);
        for (Map.Entry<PrefChangeCategory,PrefSerializeCategory> entry: changeImpliesDirty.entrySet()) {
            PrefSerializeCategory serializeCategory = entry.getValue();
            if(dirtyCategories.contains(serializeCategory)) {
                implied.add(entry.getKey());
            }
        }
        return implied;
    }

    @Override
    public void addTablePreferencesListener(PreferencesListener l) {
        addPreferencesListenerMask(l, PrefChangeCategory.COLUMNS);
    }
    public void addWindowPreferencesListener(PreferencesListener l) {
        addPreferencesListenerMask(l, PrefChangeCategory.WINDOW_STATE);
    }
    public void addTracksPreferencesListener(PreferencesListener l) {
        addPreferencesListenerMask(l, PrefChangeCategory.TRACKS);
    }
    public void addFilterPreferencesListener(PreferencesListener l) {
        addPreferencesListenerMask(l, PrefChangeCategory.FILTERS);
    }
    public void addPreviousCasesQueryPreferencesListener(PreferencesListener l) {
        addPreferencesListenerMask(l, PrefChangeCategory.PREVIOUS_CASES_QUERY);
    }
    public void addProfilesPreferencesListener(PreferencesListener l) {
        addPreferencesListenerMask(l, PrefChangeCategory.PROFILES);
    }
    /**
     * Registers for every change category at once.
     */
    public void addAllCategoryPreferenceListener(PreferencesListener l) {
        addPreferencesListenerMask(l, EnumSet.allOf(PrefChangeCategory.class));
    }

    /**
     * Records the change and marks the matching serialize category dirty, but calls no listener; a
     * fire method or notifyPreferencesChanged must follow. g must be one of the six categories
     * mapped in changeImpliesDirty.
     */
    public void markPrefChanged(PrefChangeCategory g) {
        prefChanged.add(g);
        PrefSerializeCategory impliedDirty = changeImpliesDirty.get(g);
        markDirty(impliedDirty);
    }

    /**
     * The fire methods deliver only changes already recorded by markPrefChanged; with nothing
     * pending in the category they do nothing.
     */
    public void firePreviousCasesQueryPreferencesChanged()
    {
        notifyPreferencesChanged(EnumSet.of(PrefChangeCategory.PREVIOUS_CASES_QUERY));
    }

    public void fireProfilePreferencesChanged() {
        notifyPreferencesChanged(EnumSet.of(PrefChangeCategory.PROFILES));
    }

    @Override
    public void fireTablePreferencesChanged() {
        notifyPreferencesChanged(EnumSet.of(PrefChangeCategory.COLUMNS));
    }

    public void fireTableWindowPreferencesChanged() {
        notifyPreferencesChanged(EnumSet.of(PrefChangeCategory.WINDOW_STATE));
    }

    public void fireTrackPreferencesChanged() {
        notifyPreferencesChanged(EnumSet.of(PrefChangeCategory.TRACKS));
    }

    public void fireFilterPreferencesChanged() {
        notifyPreferencesChanged(EnumSet.of(PrefChangeCategory.FILTERS));
    }

    /**
     * Delivers pending changes in the given categories. They leave prefChanged first, each
     * listener whose mask overlaps them is called once, and then dirty listeners for the matching
     * serialize categories are notified. Requested categories with nothing pending are ignored.
     */
    public void notifyPreferencesChanged(Set<PrefChangeCategory> categories) {
        EnumSet<PrefChangeCategory> relevantChanged = EnumSet.copyOf(prefChanged);
        relevantChanged.retainAll(categories);
        if (!relevantChanged.isEmpty()) {
            prefChanged.removeAll(relevantChanged);
            for (Map.Entry<PreferencesListener,EnumSet<PrefChangeCategory>> entry: prefChangeListeners.entrySet()) {
                EnumSet<PrefChangeCategory> mask = entry.getValue();
                // work on a copy so that relevantChanged stays intact for the next listener
                EnumSet<PrefChangeCategory> intersection = EnumSet.copyOf(relevantChanged);
                intersection.retainAll(mask);
                if (!intersection.isEmpty()) {
                    PreferencesListener l = entry.getKey();
                    l.preferencesChanged();
                }
            }

            // Mapped from all requested categories, not only the delivered ones, so every
            // requested category needs a serialize mapping.
            EnumSet<PrefSerializeCategory> implied = impliedDirtyCategories(categories);
            // changed preferences also notify the dirty change listeners
            notifyDirtyChanged(implied);
        }
    }

    /**
     * Which serialize categories correspond to the given change categories?
     */
    private static EnumSet<PrefSerializeCategory> impliedDirtyCategories(Set<PrefChangeCategory> changeCategories) {
        // Example: {COLUMNS, FILTERS} gives the serialize categories COLUMNS and FILTERS.
        EnumSet<PrefSerializeCategory> implied = EnumSet.noneOf(PrefSerializeCategory.class);
        for (PrefChangeCategory changed: changeCategories) {
            implied.add(changeImpliesDirty.get(changed));
        }
        return implied;
    }

    @Override
    public void addStructureListener(StructureListener l) {
        // Listeners are kept in registration order; adding one twice makes it called twice.
        structureChangeListeners.add(l);
    }
    public void removeStructureListener(StructureListener l) {
        structureChangeListeners.remove(l);
    }

    /**
     * Notifies structure listeners if the set of preferences (e.g. rows and columns) has changed since the last call.
     */
    public void notifyStructureChanged() {
        if(isStructureChanged()) {
            // Cleared before the listeners run, so a structure change made by a listener is kept
            // for the next call instead of being lost.
            clearStructureChanged();
            for (StructureListener l : structureChangeListeners) {
                l.preferencesStructureChanged();
            }
        }
    }

    /**
     * Registers that the set of preferences has changed, e.g. regions, rules or linked relationships.
     */
    private void markStructureChanged() {
        structureChanged = true;
    }
    private void clearStructureChanged() {
        structureChanged = false;
    }
    private boolean isStructureChanged() {
        return structureChanged;
    }

    /**
     * Column lists: the builtin columns plus one list per source of extra columns, joined by
     * getColumnPreferenceValues. Region columns are reassigned on update; the other lists are
     * final and edited in place.
     */
    private final List<ColumnPreferenceValue> columnPreferences;
    private List<RegionColumnPreference> columnRegionPrefs;
    private final List<ColumnPreferenceValue> columnCustomVcfPrefs;
    private final List<ColumnPreferenceValue> columnRulePrefs;
    private final List<ColumnPreferenceValue> columnDataTypeSpecificPrefs;
    private final List<ColumnPreferenceValue> columnTestTypeSpecificPrefs;

    /**
     * Visible columns in display order. It is set from stored JSON or by the table, and serialized
     * ahead of the hidden columns.
     */
    private final List<ColumnPreference> columnLayout;
    /**
     * Created in init(). It is the source of every builtin column object, including the ones the
     * data-type and test-type updates add.
     */
    private BuiltinColumnPrefs builtinColumns;

    /**
     * Track lists split by source the same way; the region and knowledgebase lists are replaced as
     * a whole on update.
     */
    private final List<TrackPreferenceValue> trackPreferences;
    private final List<TrackPreferenceValue> trackDataTypeSpecificPrefs;
    private final List<TrackPreference> trackLayout;
    private List<TrackPreferenceValue> trackRegionPrefs;
    private List<TrackPreferenceValue> kbRegionTrackPrefs;
    /**
     * Names of the selected global similarity profiles, saved under the PROFILES category.
     */
    private final List<String> selectedGlobalSimilarityProfiles;


    /**
     * Maps each relationship label to its linked-sample tracks, in the order of the sample type's
     * relationship array.
     */
    private LinkedHashMap<String,List<LinkedSampleTrackPreference>> trackLinkedSamplePrefs;

    /**
     * The last applied region array, rule list, custom VCF fields and relationship labels. The
     * update methods compare against them to skip unchanged input.
     */
    private RegionList[] regions;
    private List<SampleTypeModel.Rule> rules;
    private List<CustomVcfTypeField> customVcfCols;
    private String[] linkedRelationships;

    /**
     * Adds the builtin track and column preferences and the default layouts.
     */
    protected void init() {

        // Every builtin track starts visible, because the whole list is copied into the layout.
        final List<TrackPreferenceValue> builtinTrackPrefs = TrackPreferenceDefaults.getBuiltins(this);
        trackPreferences.addAll(builtinTrackPrefs);
        trackLayout.addAll(trackPreferences);

        // builtinColumns must exist before any column update reads it, which is why init() runs
        // from the constructor.
        builtinColumns = new BuiltinColumnPrefs(this);
        Map<ColumnIdentifier,ColumnPreferenceValue> builtinColumnPreferences = builtinColumns.getBuiltinColumnPrefs();
        columnPreferences.addAll(builtinColumnPreferences.values());

        columnLayout.addAll(builtinColumns.getDefaultLayout());
    }

    /**
     * Replaces the list only when it differs by equals, copying the caller's elements, and marks
     * the similar-case query changed.
     */
    public void setSampleTypes(List<SampleTypeModel> stms) {
        if(!stms.equals(sampleTypesInQuery)) {
            sampleTypesInQuery.clear();
            sampleTypesInQuery.addAll(stms);
            markPrefChanged(PrefChangeCategory.PREVIOUS_CASES_QUERY);
        }
    }

    /**
     * Same pattern for the profile names, marking PROFILES changed.
     */
    public void setSelectedGlobalSimilarityProfiles(List<String> selected){
        if(!selectedGlobalSimilarityProfiles.equals(selected)){
            selectedGlobalSimilarityProfiles.clear();
            selectedGlobalSimilarityProfiles.addAll(selected);

            markPrefChanged(PrefChangeCategory.PROFILES);
        }
    }

    public List<SampleTypeModel> getCurrentSampleTypesInQuery() {
        return new ArrayList<SampleTypeModel>(sampleTypesInQuery);
    }

    /**
     * @return names of the selected global similarity profiles
     */
    public List<String> getCurrentGlobalSimilaritySelection() {
        return new ArrayList<>(selectedGlobalSimilarityProfiles);
    }

    /**
     * Sample types to search in the similar-case query, saved by label.
     */
    private final List<SampleTypeModel> sampleTypesInQuery = new ArrayList<>();

    /**
     * Reads the decimal ARGB integer written by formatColor. new Color(int) ignores the alpha
     * byte, so the color comes back opaque; example: "-65536" gives red. A null or empty string or
     * any non-number gives null, so the caller falls back to its default color.
     */
    private static Color parseColor(String value) {
        try {
            return new Color(Integer.parseInt(value));
        }
        catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Null becomes the empty string, which parseColor turns back into null.
     */
    private static String formatColor(Color color) {
        return color == null ? "" : "" + color.getRGB();
    }

    /**
     * Writes two parts. "allTracks" holds the state of every known track, visible or not: open and
     * height, plus plot limits, modes, colors and moving-average settings for plot tracks.
     * "tracks" holds the full names of the layout in display order. The rainbow flag and the two
     * display settings are added as a Boolean and enum names.
     */
    private String serializeTracksTree(List<TrackPreference> trackPrefs, List<TrackPreference> trackLayout)
    {
        JSONArray allTracksJson = new JSONArray();
        for (TrackPreference p : trackPrefs) {
            JSONObject obj = new JSONObject();
            obj.put("path", p.getFullName());
            TrackState state = p.getTrackState();
            // A preference without a state gets an entry with only its path.
            if (state != null) {
                obj.put("open", state.open);
                obj.put("height", state.height);
            }
            if (state instanceof PlotTrackState) {
                PlotTrackState ps = (PlotTrackState) state;
                obj.put("plotMin", ps.plotMin);
                obj.put("plotMax", ps.plotMax);
                obj.put("lrMode", ps.lrMode);

                obj.put("probesVisible", ps.probesVisible);
                obj.put("probeColor", formatColor(ps.probeColor));
                obj.put("segmentsVisible", ps.segmentsVisible);
                obj.put("segmentColor", formatColor(ps.segmentColor));
                obj.put("movingAverageLineVisible", ps.movingAverageLineVisible);
                obj.put("movingAverageLineColor", formatColor(ps.movingAverageLineColor));
                obj.put("movingAverageWindowSize", ps.movingAverageWindowSize);
                obj.put("movingAverageLineWidth", ps.movingAverageLineWidth);
            }
            allTracksJson.add(obj);
        }
        JSONObject result = new JSONObject();
        result.put("allTracks", allTracksJson); // just the settings for all known preferences
        JSONArray trackList = new JSONArray();
        for (TrackPreference trackPreference : trackLayout)
        {
            trackList.add(trackPreference.getFullName());
        }
        result.put("tracks", trackList); // which tracks are visible + their order
        result.put("genomeViewRainbowColoring", isGenomeViewRainbowColoring());
        result.put("probeTrackVisualization", getProbeTrackVisualization().name());
        result.put("calledEventSize", getCalledEventSize().name());
        Logger.getLogger(getClass().getPackage().getName()).log(Level.FINE, "Serialized prefs: " + result.toJSONString());
        return result.toJSONString();
    }

    /**
     * Applies stored track JSON in two passes. First, each "allTracks" entry is matched to a
     * preference by path and given a new state, with open defaulting to false and height to -1;
     * probes and BAF tracks get a full plot state. Then, if "tracks" exists, every track is
     * hidden, and the listed ones are shown and become the layout in stored order; without it,
     * visibility and layout stay as they are. Unknown paths are logged at FINE and skipped.
     */
    private void deserializeTracksTree(JSONObject obj)
    {
        Map<String,TrackPreferenceValue> trackPrefsByFullName = getTrackPreferencesByFullName();
        Logger.getLogger(getClass().getPackage().getName()).log(Level.FINE, "Deserialized prefs: " + obj.toJSONString());

        JSONArray arr = (JSONArray) obj.get("allTracks");
        if (arr != null) {
            for (Object o: arr) {
                JSONObject trackObj = (JSONObject) o;
                String path = (String) trackObj.get("path");
                TrackPreference pref = lookupTrackPath(trackPrefsByFullName, path);
                if (pref == null) {
                    Logger.getLogger(getClass().getPackage().getName()).log(Level.FINE, "No track preference found at path: " + path);
                    continue;
                }
                Boolean open = (Boolean) trackObj.get("open");
                if (open == null) {
                    open = false;
                }
                Number height = (Number) trackObj.get("height");
                if (height == null) {
                    height = -1;
                }
                TrackState state = new TrackState(open, true, height.doubleValue());
                // Chosen by data type prefix; plotTrackStateOrDefault then handles exactly
                // "Probes" and "BAF".
                boolean probesType = pref.getDataType().startsWith("Probes");
                boolean bafType = pref.getDataType().startsWith("BAF");
                if (probesType || bafType) {
                    PlotTrackState plotTrackState = plotTrackStateOrDefault(pref.getDataType(), state, trackObj);
                    pref.setTrackState(plotTrackState);
                } else {
                    pref.setTrackState(state);
                }
            }
        }
        JSONArray tracksList = (JSONArray) obj.get("tracks");
        List<TrackPreference> trackLayout = new ArrayList<>();
        if (tracksList != null) {
            // deselect all tracks in current preferences
            for (TrackPreference trackPreference : trackPrefsByFullName.values())
            {
                trackPreference.setIsShowing(false);
            }
            for (Object x: tracksList) {
                String trackPath = (String) x;
                TrackPreference trackPref = lookupTrackPath(trackPrefsByFullName, trackPath);
                if (trackPref != null) {
                    trackPref.setIsShowing(true);
                    // the layout follows the stored order
                    trackLayout.add(trackPref);
                }
                else {
                    Logger.getLogger(getClass().getPackage().getName()).log(Level.FINE, "No track preference found at path: " + trackPath);
                }
            }
            setTrackLayout(trackLayout);
        }
        Boolean rainbowColoring = (Boolean) obj.get("genomeViewRainbowColoring");
        // A missing value means rainbow coloring is on, matching the constructor default.
        setGenomeViewRainbowColoring(rainbowColoring == null || rainbowColoring);

        String probeTrackVisualization = (String) obj.get("probeTrackVisualization");
        setProbeTrackVisualization(ProbeTrackVisualization.valueOfSavedPreference(probeTrackVisualization));
        String calledEventSize = (String) obj.get("calledEventSize");
        setCalledEventSize(CalledChromosomeElement.valueOfSavedPreference(calledEventSize));
    }

    /**
     * Shared by all trees; supplies the default colors, window size and line width for plot
     * tracks.
     */
    private static final DisplayOptions displayOptions;
    static {
        // the CN behaviors are installed before the display options are created
        ProgramSpecificBehaviors.setBehavior(new CNBehaviors());
        displayOptions = new DisplayOptions();
    }



    /**
     * Builds the plot state of a probes or BAF track, using defaults for values missing from the stored track.
     */
    private PlotTrackState plotTrackStateOrDefault(String dataType, TrackState trackState, JSONObject jsonTrack) {
        // A missing lrMode means true, and so does a missing value for any of the three visibility
        // flags below.
        Boolean lrModeObj = (Boolean) jsonTrack.get("lrMode");
        boolean lrMode = lrModeObj == null || lrModeObj;

        boolean probesVisible = true;
        boolean segmentsVisible = true;
        boolean movingAverageLineVisible = true;

        Boolean v;
        v = (Boolean) jsonTrack.get("probesVisible");
        if(v != null) probesVisible = v;

        v = (Boolean) jsonTrack.get("segmentsVisible");
        if(v != null) segmentsVisible = v;

        v = (Boolean) jsonTrack.get("movingAverageLineVisible");
        if(v != null) movingAverageLineVisible = v;

        // A stored empty string, written for a null color, also falls back to the display-option
        // default.
        Color probeColor = parseColor((String) jsonTrack.get("probeColor"));
        if (probeColor == null) {
            probeColor = displayOptions.getDrillDownColor("Probe_color");
        }

        Color segmentColor = parseColor((String) jsonTrack.get("segmentColor"));
        if (segmentColor == null) {
            segmentColor = displayOptions.getDrillDownColor("Segment_color");
        }

        Color movingAverageLineColor = parseColor((String) jsonTrack.get("movingAverageLineColor"));
        if (movingAverageLineColor == null) {
            movingAverageLineColor = displayOptions.getDrillDownColor("Moving_average_line");
        }
        // The casts expect the number types json-simple produces: Double for a value with a
        // fraction, Long for a whole number. Zero counts as unset for both the window size and the
        // line width, as does a missing value.
        Double movingAverageWindowSize = (Double) jsonTrack.get("movingAverageWindowSize");
        if (movingAverageWindowSize == null || movingAverageWindowSize == 0) {
            movingAverageWindowSize = displayOptions.getMovingAverageWindowSize();
        }

        Integer movingAverageLineWidth = jsonTrack.get("movingAverageLineWidth") == null ? null : ((Long) jsonTrack.get("movingAverageLineWidth")).intValue();
        if (movingAverageLineWidth == null || movingAverageLineWidth == 0) {
            movingAverageLineWidth = displayOptions.getMovingAverageLineWidth();
        }

        // Stored plot limits are used only when both exist and are not both zero. Otherwise probes
        // take the sample type's default probes plot state, its limits and its lrMode, and BAF
        // takes 0 to 1 with lrMode true. Example: min 0 and max 0 count as unset, while min -2 and
        // max 2 are used as they are.
        Number min = (Number) jsonTrack.get("plotMin");
        Number max = (Number) jsonTrack.get("plotMax");
        if (dataType.equals("Probes")) {
            if (isValidPlotTrackMinMax(min, max)) {
                return new PlotTrackState(trackState.open, true, trackState.height, min.doubleValue(), max.doubleValue(), lrMode,
                        probesVisible, probeColor, segmentsVisible, segmentColor,
                        movingAverageLineVisible, movingAverageLineColor, movingAverageWindowSize, movingAverageLineWidth
                    );
            } else {
                ProbesScatterPanel.ProbesPlotState defaultPlotState = targetSampleType.getDefaultProbesPlotState();
                return new PlotTrackState(trackState.open, true, trackState.height, defaultPlotState.plotMin, defaultPlotState.plotMax, defaultPlotState.lrMode,
                        probesVisible, probeColor, segmentsVisible, segmentColor,
                        movingAverageLineVisible, movingAverageLineColor, movingAverageWindowSize, movingAverageLineWidth
                    );
            }
        } else if (dataType.equals("BAF")) {
            if (isValidPlotTrackMinMax(min, max)) {
                return new PlotTrackState(trackState.open, true, trackState.height, min.doubleValue(), max.doubleValue(), lrMode,
                        probesVisible, probeColor, segmentsVisible, segmentColor,
                        movingAverageLineVisible, movingAverageLineColor, movingAverageWindowSize, movingAverageLineWidth
                     );
            } else {
                return new PlotTrackState(trackState.open, true, trackState.height, 0, 1, true,
                        probesVisible, probeColor, segmentsVisible, segmentColor,
                        movingAverageLineVisible, movingAverageLineColor, movingAverageWindowSize, movingAverageLineWidth
                    );
            }
        } else {
            // Only "Probes" and "BAF" are handled; any other data type throws
            // IllegalArgumentException.
            throw new IllegalArgumentException(dataType);
        }
    }

    /**
     * Only both being zero counts as unset; a pair with one zero, such as 0 and 1, is valid.
     */
    private boolean isValidPlotTrackMinMax(Number min, Number max) {
        return min != null && max != null && !(min.doubleValue() == 0 && max.doubleValue() == 0);
    }

    // tolerates a leading and a trailing slash in the stored path
    private TrackPreference lookupTrackPath(Map<String, TrackPreferenceValue> prefMap, String path) {
        // Tries up to three keys in turn. Example: "/Probes/" tries "/Probes/", then "Probes/",
        // then "Probes"; "Probes/" skips the second step and tries "Probes". At most one slash is
        // removed at each end.
        TrackPreference pref = prefMap.get(path);
        if (pref != null) {
            return pref;
        }
        String modifiedPath = path;
        if (modifiedPath.startsWith("/")) {
            modifiedPath = modifiedPath.substring(1);
            pref = prefMap.get(modifiedPath);
        }
        if (pref != null) {
            return pref;
        }
        if (modifiedPath.endsWith("/")) {
            modifiedPath = modifiedPath.substring(0, modifiedPath.length() - 1);
            pref = prefMap.get(modifiedPath);
        }
        if (pref != null) {
            return pref;
        }
        return null;
    }

    /**
     * The result has the shape {"columns":[...]} that deserializeColumns and
     * getSelectedRegionColumnPreferenceNames read.
     */
    private String serializeColumns(List<ColumnPreference> columns) {
         JSONObject t = new JSONObject();
         t.put("columns", jsonColumns(columns));
         return t.toJSONString();
    }

    /**
     * The window state is nested under the category's save key inside the string rather than
     * stored bare.
     */
    private String serializeWindowState(WindowState state) {
        JSONObject t = new JSONObject();
        t.put(PrefSerializeCategory.WINDOW_STATE.getSaveKey(), jsonWindowState(state));
        return t.toJSONString();
    } 

    /**
     * The sort order is saved as its SortOrder ordinal and turned back by saveOrdinalToSortOrder
     * on load.
     */
    private JSONArray jsonColumns(List<ColumnPreference> columns)
    {
        JSONArray arr = new JSONArray();

        for (ColumnPreference col: columns) {
            JSONObject obj = new JSONObject();
            obj.put("name", col.getFullName());
            obj.put("width", col.getWidth());
            obj.put("isFixedWidth", col.isFixedWidth());
            obj.put("isShowing", col.isShowing());
            obj.put("sortingPriority", col.getSortPriority());
            obj.put("sortOrder", col.getSortOrder().ordinal());
            arr.add(obj);
        }
        return arr;
    }

    /**
     * A null state gives an empty object, which deserializeWindowState turns into the default
     * state.
     */
    private JSONObject jsonWindowState(WindowState state) {
        JSONObject w = new JSONObject();
        
        if (state != null) {
            w.put("detached", state.detached);
            w.put("device", state.device);
            w.put("x", state.x);
            w.put("y", state.y);
            w.put("w", state.w);
            w.put("h", state.h);
            w.put("lastDividerLocation", state.lastDividerLocation);
            w.put("tabSelection", state.tabSelection.name()); 
            w.put("hrdHideCnSnpCalls", state.hrdHideCnSnpCalls);
        }
        return w;
    }
    
    /**
     * Sample types are saved by label and the enum choices as text. The similarity and breakend
     * values reuse the single-filter format {name, value, enabled}, so on load they are restored
     * only while the stored name matches.
     */
    private String serializePreviousCasesQuery(List<SampleTypeModel> sampleTypes) {
        JSONArray arr = new JSONArray();
        for (SampleTypeModel st: sampleTypes) {
            arr.add(st.getLabel());
        }
        JSONObject t = new JSONObject();
        t.put("sampleTypes", arr);

        JSONObject simObj = serializeSingleFilterPref(similarityScorePrefFilterValue);
        t.put("similarityScore", simObj);

        JSONObject resultLimitObj = new JSONObject();
        resultLimitObj.put("enabled", resultLimitCountPrefValue.isEnabled());
        resultLimitObj.put("count", resultLimitCountPrefValue.getValue());
        t.put("resultLimit", resultLimitObj);

        SimilarCasesOptions.SortKey sortKey = sortKeyPrefValue.getValue();
        t.put("sortKey", sortKey.name());

        t.put("cnQueryMode", cnQueryModePrefValue.getValue().toString());

        t.put("kbQueryMode", kbQueryModePrefValue.getValue().toString());

        t.put("breakendMinimumSimilarityScore",serializeSingleFilterPref(breakendSimilarityScorePrefFilterValue));
        t.put("breakendExpansionLength",serializeSingleFilterPref(breakendExpansionLengthPrefValue));

        t.put("fusionScoreCombiner",fusionScoreCombinerPrefValue.getValue().toString());

        return t.toJSONString();
    }

    private String serializeProfiles(){
        JSONObject t = new JSONObject();
        t.put("globalSimilarityProfiles", serializeGlobalSimilaritySelections());
        return t.toJSONString();
    }

    private JSONArray serializeGlobalSimilaritySelections(){
        JSONArray arr = new JSONArray();
        arr.addAll(selectedGlobalSimilarityProfiles);
        return arr;
    }

    /**
     * One single-filter object per filter, in list order. deserializeFilters matches them by name,
     * so the order does not matter on load.
     */
    private String serializeFilters(List<EventFilterPreference> filters) {
        JSONArray arr = new JSONArray();
        for (EventFilterPreference filt: filters) {
            arr.add(serializeSingleFilterPref(filt));
        }
        JSONObject t = new JSONObject();
        t.put("filters", arr);
        return t.toJSONString();
    }

    /**
     * Property-list filters are written as an array of {name, value} items; all other filters
     * store their value directly.
     */
    private JSONObject serializeSingleFilterPref(EventFilterPreference filt){
        JSONObject obj = new JSONObject();
        obj.put("name", filt.getName());

        if (filt instanceof PropertyListPreferenceValue){
            PropertyListPreferenceValue propListPref = (PropertyListPreferenceValue) filt;
            JSONArray jsonArray = serializePropertyList(propListPref);
            obj.put("value",jsonArray);
        } else {
            obj.put("value", filt.getValue());
        }
        obj.put("enabled", filt.isEnabled());
        return obj;
    }

    private<T> JSONArray serializePropertyList(PropertyListPreferenceValue<T> propList) {
        JSONArray jsonArray = new JSONArray();
        for (NamedProperty<T> stringProp : propList.getValue()) {
            JSONObject itemObj = new JSONObject();
            itemObj.put("name",stringProp.getName());
            itemObj.put("value", stringProp.get());
            jsonArray.add(itemObj);
        }
        return jsonArray;
    }

    /**
     * Serializes every category.
     */
    public Map<PrefSerializeCategory, String> serializeAll() {
        return serialize(EnumSet.allOf(PrefSerializeCategory.class));
    }

    /**
     * Produces only the requested categories, keyed in enum order by the EnumMap. Columns are
     * written layout first, then hidden columns, so showing columns reload in display order.
     */
    private Map<PrefSerializeCategory, String> serialize(Set<PrefSerializeCategory> categories) {
        Map<PrefSerializeCategory, String> result = new EnumMap<PrefSerializeCategory, String>(PrefSerializeCategory.class);
        if (categories.contains(PrefSerializeCategory.TRACKS)) {
            result.put(PrefSerializeCategory.TRACKS, serializeTracksTree(getAllTrackPreferences(), trackLayout));
        }
        if (categories.contains(PrefSerializeCategory.COLUMNS)) {
            List<ColumnPreference> ordered = getOrderedColumnPreferences();
            result.put(PrefSerializeCategory.COLUMNS, serializeColumns(ordered));
        }
        if (categories.contains(PrefSerializeCategory.FILTERS)) {
            result.put(PrefSerializeCategory.FILTERS, serializeFilters(getEventFilterPreferences()));
        }
        if (categories.contains(PrefSerializeCategory.SIMILAR_PREVIOUS_CASES_QUERY)) {
            result.put(PrefSerializeCategory.SIMILAR_PREVIOUS_CASES_QUERY, serializePreviousCasesQuery(sampleTypesInQuery));
        }
        if (categories.contains(PrefSerializeCategory.WINDOW_STATE)) {
            result.put(PrefSerializeCategory.WINDOW_STATE, serializeWindowState(windowState));
        }
        if (categories.contains(PrefSerializeCategory.PROFILES)) {
            result.put(PrefSerializeCategory.PROFILES, serializeProfiles());
        }
        return result;
    }

    private boolean isRegionTrack(TrackPreference t) {
        return t instanceof RegionTrackPreference;
    }

    /**
     * Applies stored column entries, matched by full name after old names are mapped to new ones.
     * Entries for unknown columns are skipped, and columns missing from the JSON keep their
     * settings. Missing sort fields default to -1. Only showing columns enter the new layout, in
     * stored order, which then goes through setColumnLayout.
     */
    private void deserializeColumns(JSONObject obj) {
        JSONArray arr = (JSONArray)obj.get("columns");
        Map<String,ColumnPreferenceValue> colPrefsByFullName = getColumnPreferencesByFullName();

        List<ColumnPreference> layout = new ArrayList<ColumnPreference>();
        for (Object jsonItem : arr) {
            JSONObject o = (JSONObject) jsonItem;
            // stored names may use old column names
            String name = ColumnIdentifier.mapToNewName((String) o.get("name"));
            boolean isShowing = (Boolean) o.get("isShowing");
            int width = ((Number) o.get("width")).intValue();
            boolean fixedWidth = (Boolean) o.get("isFixedWidth");
            int sortPriority = ((Number) o.getOrDefault("sortingPriority", -1)).intValue();
            int sortOrderPrimitive = ((Number) o.getOrDefault("sortOrder", -1)).intValue();

            ColumnPreferenceValue v = colPrefsByFullName.get(name);
            if (v != null) {
                v.setIsShowing(isShowing);
                v.setFixedWidth(fixedWidth);
                v.setWidth(width);
                v.setSortPriority(sortPriority);
                v.setSortOrder(ColumnPreferenceValue.saveOrdinalToSortOrder(sortOrderPrimitive));

                // we only put visible columns in the layout list
                if (isShowing) {
                    layout.add(v);
                }
            }
        }
        setColumnLayout(layout);
    }

    /**
     * Reads the object nested under the window save key. A missing object or field falls back to
     * the defaults applied by updateTableWindowState. An unknown tab name makes
     * TabSelection.valueOf throw IllegalArgumentException.
     */
    private void deserializeWindowState(JSONObject obj) {
        JSONObject window = (JSONObject) obj.get(PrefSerializeCategory.WINDOW_STATE.getSaveKey());

        Number x = null, y = null, w = null, h = null, device = null, lastDividerLocation = null;
        Boolean detached = null;
        TabSelection tabSelection = null;
        Boolean hrdHideCnSnpCalls = null;
        if (window != null) {
            detached = (Boolean) window.get("detached");
            device = (Number) window.get("device");
            x = (Number) window.get("x");
            y = (Number) window.get("y");
            w = (Number) window.get("w");
            h = (Number) window.get("h");
            lastDividerLocation = (Number) window.get("lastDividerLocation");
            String tabSelectionName = (String) window.get("tabSelection");
            tabSelection = tabSelectionName == null ? null : TabSelection.valueOf(tabSelectionName);
            hrdHideCnSnpCalls = (Boolean) window.get("hrdHideCnSnpCalls");
        }
        updateTableWindowState(detached, lastDividerLocation, device, x, y, w, h, tabSelection, hrdHideCnSnpCalls);
    }

    /**
     * Restores the similar-case query. Sample types are looked up by label, and those that cannot
     * be loaded are dropped. Score and length values are applied only if their stored name matches
     * the current preference's name. Enum choices are matched against each constant's name(), so
     * an unknown or missing name leaves the current value unchanged.
     */
    private void deserializePreviousCasesQuery(JSONObject obj) {
        JSONArray arr = (JSONArray)obj.get("sampleTypes");
        List<SampleTypeModel> sampleTypes = new ArrayList<SampleTypeModel>();
        for (int i = 0; i < arr.size(); i++) {
            String name = (String) arr.get(i);
            // sample types that can't be loaded are skipped
            SampleTypeModel st = SampleTypeModel.getLoadedSampleType(name);
            if (st != null) {
                sampleTypes.add(st);
            }
        }

        setSampleTypes(sampleTypes);

        JSONObject simObj = (JSONObject) obj.get("similarityScore");
        if(simObj != null) {
            String name = (String) simObj.get("name");
            if (similarityScorePrefFilterValue.getName().equals(name)) {
                deserializeSingleFilterPrefValue(similarityScorePrefFilterValue, simObj);
            }
        }

        JSONObject resultLimitObj = (JSONObject) obj.get("resultLimit");
        if(resultLimitObj != null) {
            Boolean enable = (Boolean) resultLimitObj.get("enabled");
            resultLimitCountPrefValue.setEnabled(enable);

            Number countValue = (Number) resultLimitObj.get("count");
            resultLimitCountPrefValue.setValue(countValue.longValue());
        }

        String sortKeyValue = (String) obj.get("sortKey");
        for (SimilarCasesOptions.SortKey sortKey : SimilarCasesOptions.SortKey.values()) {
            if (sortKey.name().equals(sortKeyValue)) {
                sortKeyPrefValue.setValue(sortKey);
            }
        }

        String cnQueryModeName = (String) obj.get("cnQueryMode");
        if(cnQueryModeName != null) {
            for (SimilarCasesOptions.CNQueryMode cnQueryKey : SimilarCasesOptions.CNQueryMode.values()) {
                if (cnQueryModeName.equals(cnQueryKey.name())) {
                    cnQueryModePrefValue.setValue(cnQueryKey);
                }
            }
        }

        String kbQueryModeName = (String) obj.get("kbQueryMode");
        for (SimilarCasesOptions.KbQueryMode kbMode : SimilarCasesOptions.KbQueryMode.values()) {
            if (kbMode.name().equals(kbQueryModeName)) {
                kbQueryModePrefValue.setValue(kbMode);
            }
        }

        JSONObject breakendSimObj = (JSONObject) obj.get("breakendMinimumSimilarityScore");
        if(breakendSimObj != null) {
            String name = (String) breakendSimObj.get("name");
            if (breakendSimilarityScorePrefFilterValue.getName().equals(name)) {
                deserializeSingleFilterPrefValue(breakendSimilarityScorePrefFilterValue, breakendSimObj);
            }
        }

        JSONObject lengthObj = (JSONObject) obj.get("breakendExpansionLength");
        if(lengthObj != null) {
            String name = (String) lengthObj.get("name");
            if (breakendExpansionLengthPrefValue.getName().equals(name)) {
                deserializeSingleFilterPrefValue(breakendExpansionLengthPrefValue, lengthObj);
            }
        }

        String fusionCombinerName = (String) obj.get("fusionScoreCombiner");
        for (SimilarCasesOptions.FusionScoreCombiner combiner : SimilarCasesOptions.FusionScoreCombiner.values()) {
            if (combiner.name().equals(fusionCombinerName)) {
                fusionScoreCombinerPrefValue.setValue(combiner);
            }
        }

    }

    /**
     * Goes through setSelectedGlobalSimilarityProfiles, so an unchanged selection records no
     * PROFILES change.
     */
    private void deserializeProfiles(JSONObject obj) {
        setSelectedGlobalSimilarityProfiles(deserializeGlobalSimilarity(obj));
    }

    /**
     * A missing array gives an empty list, which deselects all profiles.
     */
    private List<String> deserializeGlobalSimilarity(JSONObject obj){

        JSONArray arr = (JSONArray) obj.get("globalSimilarityProfiles");
        if(arr != null) {
            List<String> profiles = new ArrayList<>();
            for (int i = 0; i < arr.size(); i++) {
                profiles.add((String) arr.get(i));
            }
            return profiles;
        }

        return new ArrayList<>();
    }

    /**
     * Every current filter is checked against every stored entry. Stored entries with unknown
     * names are ignored, current filters absent from the JSON keep their values, and if a name
     * appears twice the later stored entry wins.
     */
    private void deserializeFilters(JSONObject obj) {
        JSONArray arr = (JSONArray)obj.get("filters");
        for (EventFilterPreference t: filterPreferences) {
            for (int i = 0; i < arr.size(); i++) {
                JSONObject o = (JSONObject) arr.get(i);
                String name = (String) o.get("name");
                if (t.getName().equals(name)) {
                    deserializeSingleFilterPrefValue(t, o);
                }
            }
        }
    }
    /**
     * Applies one stored entry. Long filters convert the JSON number with longValue, property
     * lists are applied item by item only when the value is an array, and all other filters take
     * the raw JSON value. The enabled flag is always set, and is false when missing. filt must be
     * an EventFilterPreferenceValue.
     */
    private void deserializeSingleFilterPrefValue(EventFilterPreference filt, JSONObject o){
        String name = (String) o.get("name");
        Object value = o.get("value");
        Boolean enable = (Boolean) o.get("enabled");
        // a missing flag means disabled
        if(enable == null) enable = Boolean.FALSE;
        // These don't have an unified super types, can't type check
        EventFilterPreferenceValue v = (EventFilterPreferenceValue)filt;
        if(v instanceof LongFilterValue) {
            v.setValue(((Number) value).longValue());
        } else if(v instanceof PropertyListPreferenceValue) {
            if (value instanceof JSONArray) {
                deserializePropertyList((PropertyListPreferenceValue)v, (JSONArray) value);
            }

        } else {
            v.setValue(value);
        }
        v.setEnabled(enable);
    }

    /**
     * Sets each stored item on the first property with the same name. Stored names with no
     * matching property are ignored, and properties not stored keep their values.
     */
    private<T> void deserializePropertyList(PropertyListPreferenceValue<T> propListPref, JSONArray jsonArray)
    {
        for (Object item : jsonArray) {
            JSONObject jsonItem = (JSONObject) item;
            String propName=(String) jsonItem.get("name");
            // type safety not verifiable
            T propValue=(T) jsonItem.get("value");
            // find what property to set
            for (NamedProperty<T> property : propListPref.getValue()) {
                if (Objects.equals(property.getName(), propName)) {
                    property.set(propValue);
                    break;
                }
            }
        }

    }

    /**
     * @return a PrefTree without a sample, built for the given sample type and loaded from the given map
     */
    public static PrefTree deserializeTemp(Map<PrefSerializeCategory, String> map, SampleTypeModel sampleTypeModel) {
        // The tree has no sample and no storage matrix, so data availability comes from the sample
        // type, and methods that read samplePrefMatrix or currentIdentifier must not be called on
        // it.
        PrefTree result = new PrefTree();
        result.updateMetadataFromSampleType(sampleTypeModel);
        result.deserializeAll(map);
        return result;
    }

    /**
     * Applies every category present in the map.
     */
    public void deserializeAll(Map<PrefSerializeCategory,String> map) {
        deserialize(map, EnumSet.allOf(PrefSerializeCategory.class));
    }

    /**
     * Parses and applies each category that is both in the map and requested, then marks it clean,
     * because applying goes through setters that mark it changed and dirty. COLUMNS is also parsed
     * when only WINDOW_STATE is requested, but applied only when requested; either way the
     * migrator receives it. WINDOW_STATE and PROFILES entries with a null value are skipped. The
     * migrator runs last, given every parsed object and this tree.
     */
    void deserialize(Map<PrefSerializeCategory,String> map, Set<PrefSerializeCategory> categories) {
        EnumMap<PrefSerializeCategory,JSONObject> parsedJson = new EnumMap<>(PrefSerializeCategory.class);

        if (map.containsKey(PrefSerializeCategory.TRACKS) && categories.contains(PrefSerializeCategory.TRACKS)) {
            JSONObject parsedTracks = (JSONObject) JSONValue.parse(map.get(PrefSerializeCategory.TRACKS));
            deserializeTracksTree(parsedTracks);
            markClean(EnumSet.of(PrefSerializeCategory.TRACKS));
            parsedJson.put(PrefSerializeCategory.TRACKS, parsedTracks);
        }
        if (map.containsKey(PrefSerializeCategory.COLUMNS)
                && (categories.contains(PrefSerializeCategory.COLUMNS) || categories.contains(PrefSerializeCategory.WINDOW_STATE))) {
            JSONObject parsedColumns = (JSONObject) JSONValue.parse(map.get(PrefSerializeCategory.COLUMNS));
            if(categories.contains(PrefSerializeCategory.COLUMNS)) {
                deserializeColumns(parsedColumns);
                markClean(EnumSet.of(PrefSerializeCategory.COLUMNS));
            }
            parsedJson.put(PrefSerializeCategory.COLUMNS, parsedColumns);
        }
        if (map.containsKey(PrefSerializeCategory.FILTERS) && categories.contains(PrefSerializeCategory.FILTERS)) {
            JSONObject parsedFilters = (JSONObject) JSONValue.parse(map.get(PrefSerializeCategory.FILTERS));
            deserializeFilters(parsedFilters);
            markClean(EnumSet.of(PrefSerializeCategory.FILTERS));
            parsedJson.put(PrefSerializeCategory.FILTERS, parsedFilters);
        }
        if (map.containsKey(PrefSerializeCategory.SIMILAR_PREVIOUS_CASES_QUERY)
                && categories.contains(PrefSerializeCategory.SIMILAR_PREVIOUS_CASES_QUERY)) {
            JSONObject parsedPreviousCasesQuery  = (JSONObject) JSONValue.parse(map.get(PrefSerializeCategory.SIMILAR_PREVIOUS_CASES_QUERY));
            deserializePreviousCasesQuery(parsedPreviousCasesQuery);
            markClean(EnumSet.of(PrefSerializeCategory.SIMILAR_PREVIOUS_CASES_QUERY));
            parsedJson.put(PrefSerializeCategory.SIMILAR_PREVIOUS_CASES_QUERY, parsedPreviousCasesQuery);
        }
        if (map.containsKey(PrefSerializeCategory.WINDOW_STATE)
                && categories.contains(PrefSerializeCategory.WINDOW_STATE)
                && map.get((PrefSerializeCategory.WINDOW_STATE)) != null) {
            JSONObject parsedColumns = (JSONObject) JSONValue.parse(map.get(PrefSerializeCategory.WINDOW_STATE));
            deserializeWindowState(parsedColumns);
            markClean(EnumSet.of(PrefSerializeCategory.WINDOW_STATE));
            parsedJson.put(PrefSerializeCategory.WINDOW_STATE, parsedColumns);
        }
        if (map.containsKey(PrefSerializeCategory.PROFILES) && categories.contains(PrefSerializeCategory.PROFILES)
                && map.get(PrefSerializeCategory.PROFILES) != null) {
            JSONObject parsedProfiles = (JSONObject) JSONValue.parse(map.get(PrefSerializeCategory.PROFILES));
            deserializeProfiles(parsedProfiles);
            markClean(EnumSet.of(PrefSerializeCategory.PROFILES));
            parsedJson.put(PrefSerializeCategory.PROFILES, parsedProfiles);
        }
        PreferenceMigrator prefMigrator = new PreferenceMigrator(parsedJson);
        prefMigrator.updateCurrentPreferences(this);
    }

    /**
     * Updates only the track whose full name is exactly "Probes", which must exist and hold a
     * PlotTrackState. The fire call delivers only a TRACKS change already recorded in prefChanged.
     */
    public void setProbesPlotState(ProbesScatterPanel.ProbesPlotState newPlotState) {
        final Map<String, TrackPreferenceValue> prefsByName = getTrackPreferencesByFullName();
        TrackPreferenceValue probesPref = prefsByName.get("Probes");
        PlotTrackState trackState = (PlotTrackState) probesPref.getTrackState();
        PlotTrackState newTrackState = trackState.setLrCnMode(newPlotState.lrMode, newPlotState.plotMin, newPlotState.plotMax);
        probesPref.setTrackState(newTrackState);
        fireTrackPreferencesChanged(); 
    }
}
