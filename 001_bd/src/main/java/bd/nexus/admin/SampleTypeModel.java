/*
 * Holds an editable, in-memory copy of one sample type's admin settings and writes it back to a
 * SampleType record. The settings cover organism, build, modality flags and data types, QC
 * thresholds, the sample attribute (factor) table, gene panels, guideline variants, event
 * classifications, workflow stages, classification rules and report options. A static list guarded
 * by lock caches the models; init fills it in bulk and getSampleType fills it lazily. Each
 * constructor runs initModel, which loads from the record when there is one and adds any missing
 * built-in factors. initModel then queues a step on the event queue that sets initialized and may
 * save. Setters mark the model dirty and notify weak listeners once initialized; save picks or
 * creates the record on a worker, copies every field into it in updateSt, and persists it on a
 * second worker.
 */
package bd.nexus.admin;

import bd.common.util.Fun;
import bd.dbentities.SampleTestType;
import bd.domainentities.SampleClass;
import bd.domainentities.SampleClass$;
import bd.domainentities.core.CNEventClassificationModel;
import bd.domainentities.core.GenePanelDbData;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.ReportTemplateFromDB;
import bd.domainentities.core.Sample;
import bd.domainentities.core.SampleType;
import bd.domainentities.core.SimpleOrganismInfo;
import bd.domainentities.newregions.RegionList;
import bd.nexus.RegionManager;
import bd.nexus.admin.customdata.CustomVcfTypeField;
import bd.nexus.admin.customdata.CustomVcfTypeTemplate;
import bd.nexus.admin.guidelines.GuidelineVariants;
import bd.nexus.admin.panels.GenePanel;
import bd.nexus.datatype.AffyOncoScanFileType;
import bd.nexus.datatype.FileProcessingTypes;
import bd.nexus.resource.NexusResources;
import bd.nexus.settings.io.DNAProcessingTypes;
import bd.nexus.view.cn.drilldown.AffectedStatus;
import bd.nexus.view.cn.drilldown.LinkedRelationship;
import bd.nexus.view.cn.drilldown.ProbesScatterPanel;
import bd.nexus.view.cn.preftree.AdminPrefTree;
import bd.nexus.view.cn.preftree.ColumnPreference;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.PrefSerializeCategory;
import bd.nexus.view.preferences.track.TrackPreference;
import bd.uiutil.BdProgresslessWorker;
import bd.uiutil.dnd.DefaultReorderableTableModel;
import bd.uiutil.dnd.TableRowTransferHandler;

import java.awt.Color;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;
import java.util.WeakHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.DropMode;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import legacy.bd.framework.ProgressDone;
import legacy.bd.ui.BdSwingxWorker;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Pair;

import scala.Option;
import scala.Tuple2;
import scala.Tuple3;
import scala.Tuple4;
import scala.collection.JavaConversions;
import scala.collection.Seq;

/**
 * Overrides the SampleTypeBasicInfo getters (getBuild, getOrganism, getDataType and others) with
 * values held in its own fields. Those fields change through setters, through the factor table's
 * Swing model and through worker callbacks.
 */
public class SampleTypeModel extends SampleTypeBasicInfo {
    /**
     * A built-in factor only for types where isMultiSampleFileType() is true. initModel inserts it
     * at row 0, and checkAttributes removes it when the type no longer qualifies.
     */
    public static final String SUBFILE_NAME = "Filename";
    /**
     * A built-in factor only for isOSCHP() types. It is always added and removed together with the
     * names in AffyOncoScanFileType.fileSampleAttributes().
     */
    private static final String PercentTumor = "%Tumor";
    /**
     * A built-in factor only for isImaGene() types. initModel inserts it at row 0, so it sits
     * above the file name factor when both apply.
     */
    public static final String ImaGeneControlSample = "Control Sample";
    /**
     * The first label of the gender and control gender factors, so it always occupies row 0 of
     * their label tables.
     */
    public static final String GENDER_UNSPECIFIED = "Unspecified";
    private static final String GENDER_MALE = "Male";
    private static final String GENDER_FEMALE = "Female";
    /**
     * The default name of every new Factor. isValid rejects a factor still carrying this name,
     * ignoring case, so a new attribute must be renamed before any save goes through.
     */
    static final String NEW_ATTRIBUTE = "New Sample Attribute";
    /**
     * isValid rejects any factor label equal to this text, ignoring case.
     */
    static final String NEW_LABEL = "New Label";

    /**
     * A built-in factor with no labels and locked label editing. It is added for every internal
     * type that lacks it.
     */
    public static final String LINKED_SAMPLE_ID = "Linked Sample Id";
    /**
     * The only built-in factor whose labels stay editable. getLinkedRelationships reads its
     * labels, and its label table gets labelChangeListener so that label edits dirty the model.
     */
    public static final String LINKED_SAMPLE_RELATIONSHIP = "Linked Sample Relationship";
    public static final String AFFECTED_STATUS = "Affected Status";
    /**
     * These three values fill the third element (classification type) of each
     * CNEventClassificationModel and of each stored classification tuple.
     */
    static final String CL_TYPE_BENIGN = SampleType.CL_TYPE_BENIGN();
    static final String CL_TYPE_PATHOGENIC = SampleType.CL_TYPE_PATHOGENIC();
    static final String CL_TYPE_UNSPECIFIED = SampleType.CL_TYPE_UNSPECIFIED();

    /**
     * Its keys define the complete set of thresholds each model holds. initModel seeds
     * qcThresholds from these keys, and getQcThreshold throws for any other name. The values are
     * used when there is no record, or when the record has no value for a key.
     */
    private static final HashMap<String, Double> DEFAULT_QC_THRESHOLDS = new HashMap<String, Double>();

    static {
        DEFAULT_QC_THRESHOLDS.put(SampleType.QC_WARN_THRESHOLD(), 1.0);
        DEFAULT_QC_THRESHOLDS.put(SampleType.QC_FAIL_THRESHOLD(), 2.0);
        DEFAULT_QC_THRESHOLDS.put(SampleType.SNP_QC_WARN_THRESHOLD(), 0.05);
        DEFAULT_QC_THRESHOLDS.put(SampleType.SNP_QC_FAIL_THRESHOLD(), 0.15);
        DEFAULT_QC_THRESHOLDS.put(SampleType.BAM_NONUSABLE_QC_WARN_THRESHOLD(), 20.0);
        DEFAULT_QC_THRESHOLDS.put(SampleType.BAM_NONUSABLE_QC_FAIL_THRESHOLD(), 50.0);
        DEFAULT_QC_THRESHOLDS.put(SampleType.BAM_INVALID_QC_WARN_THRESHOLD(), 20.0);
        DEFAULT_QC_THRESHOLDS.put(SampleType.BAM_INVALID_QC_FAIL_THRESHOLD(), 50.0);
        DEFAULT_QC_THRESHOLDS.put(SampleType.BAM_MAPQ_QC_WARN_THRESHOLD(), 10.0);
        DEFAULT_QC_THRESHOLDS.put(SampleType.BAM_MAPQ_QC_FAIL_THRESHOLD(), 30.0);
        DEFAULT_QC_THRESHOLDS.put(SampleType.BAM_BASEQ_QC_WARN_THRESHOLD(), 10.0);
        DEFAULT_QC_THRESHOLDS.put(SampleType.BAM_BASEQ_QC_FAIL_THRESHOLD(), 30.0);
    }

    public static final double CAPTURE_WARN = 1.0;

    /**
     * Orders models by label without regard to case. For example, labels "beta" and "Alpha" sort
     * as Alpha, beta.
     */
    private static final Comparator<SampleTypeModel> compareByLabel = new Comparator<SampleTypeModel>() {
        @Override
        public int compare(SampleTypeModel stm1, SampleTypeModel stm2) {
            return String.CASE_INSENSITIVE_ORDER.compare(stm1.label, stm2.label);
        }
    };

    /**
     * Empties only the cache. Database records and listeners are untouched, and the next
     * getSampleType reloads from the store.
     */
    public static void reset() {
        synchronized (lock) {
            sampleTypes.clear();
        }
    }

    /**
     * Scans the factor table in row order and uses the first factor whose name matches exactly.
     * Returns false when no factor has that name, otherwise that factor's On Home Tab flag.
     */
    public boolean getFactorHomeVisibility(String factorName) {
        Factor withName = null;
        for(int i = 0; i < tableModel.getRowCount(); i++) {
            Factor fct = tableModel.getFactor(i);
            if(fct.getName().equals(factorName)) {
                withName = fct;
                break;
            }
        }
        return withName != null && withName.getVisible();
    }

    /**
     * The string form of the identity hash, taken once at construction. It does not follow the
     * label or any other mutable field.
     */
    public final String id = "" + System.identityHashCode(this);

    /**
     * Removing first and then adding keeps at most one equal entry per model and moves it to the
     * end of the list. getLoadedSampleTypesByBuild therefore lists the most recently saved models
     * last.
     */
    private static void addIfNecessary(SampleTypeModel st) {
        synchronized (lock) {
            sampleTypes.remove(st);
            sampleTypes.add(st);
        }
    }

    /**
     * Prepare all SampleTypeModels and their corresponding AdminPrefTrees.
     */
    public static void init(Map<SampleType, PreloadParameters> allStPreload) {
        // This method does not take the lock itself; synchronizedInit wraps it. New models are
        // appended, and models already in the cache stay where they are.
        for(Map.Entry<SampleType, PreloadParameters> entry : allStPreload.entrySet()) {
            SampleType st = entry.getKey();
            PreloadParameters preload = entry.getValue();

            final SampleTypeModel result = new SampleTypeModel(st, st.name(), st.getOrganism(), st.getBuild(),
                    st.getTaskQueue(), st.getDataType(), st.isExternal(), st.getSampleClass(), st.getIncludeChrM(), preload);
            // Each constructor call runs initModel, which may queue a save on the event queue when
            // built-in factors had to be added.
            sampleTypes.add(result);
        }

        // The preference trees are created once all models have been constructed.
        for(SampleTypeModel stm : sampleTypes) {
            // The loop covers every cached model, including ones cached before this call, so each
            // of them gets a fresh AdminPrefTree. setAdminPrefTree also registers the dirty
            // listener and loads PDF report options.
            final AdminPrefTree adminPrefTree = new AdminPrefTree(stm);
            stm.setAdminPrefTree(adminPrefTree);
        }
    }

    /**
     * Holds lock for the whole construction, so lookups that need the lock wait until every model
     * in the map has been built.
     */
    public static void synchronizedInit(Map<SampleType, PreloadParameters> allStPreload) {
        synchronized (lock) {
            init(allStPreload);
        }
    }

    /**
     * Removes the model from the cache first, then deletes the backing record on a worker. A model
     * that was never saved has no record, so only the cache removal happens.
     */
    public void delete() {
        synchronized (lock) {
            sampleTypes.remove(this);
        }
        if(getSt() != null) {
            final SampleType st = getSt();
            new BdProgresslessWorker<Boolean>() {
                @Override
                protected Boolean build() {
                    st.delete();
                    return true;
                }

                @Override
                protected void use(Boolean ok) {
                }
            }.start();
        }
    }

    /**
     * Looks up an already loaded sample type; never loads a sample type from the database.
     */
    public static SampleTypeModel getLoadedSampleType(String t) {
        // The match is exact and case-sensitive, and the first match wins. Unlike getSampleType, a
        // miss returns null without touching the store.
        synchronized (lock) {
            for(SampleTypeModel st : sampleTypes) {
                if(st.getLabel().equals(t)) {
                    return st;
                }
            }
            return null;
        }
    }

    /**
     * Checks the cache first. On a miss it returns null unless the store lists the name; otherwise
     * it loads the model. Loading happens while lock is held, so other lookups block until it
     * finishes.
     */
    public static SampleTypeModel getSampleType(String t) {
        synchronized (lock) {
            for(SampleTypeModel st : sampleTypes) {
                if(st.getLabel().equals(t)) {
                    return st;
                }
            }

            final List<String> validNames = asList(listTypeNames());
            if(!validNames.contains(t)) {
                return null;
            }

            // loadAndConstructSampleType does not attach a pref tree. That is why the tree is set
            // here, before the model is published in the cache.
            final SampleTypeModel sampleTypeModel = loadAndConstructSampleType(t);
            sampleTypeModel.setAdminPrefTree(new AdminPrefTree(sampleTypeModel));
            sampleTypes.add(sampleTypeModel);
            return sampleTypeModel;
        }
    }

    /**
     * Only internal, array-bearing types have processing settings. Their names are the DNA
     * processing types listed under the platform path built from organism, build, manufacturer and
     * platform. Callers get a fixed-size list from Arrays.asList or an immutable empty list, so
     * they must copy it before changing it.
     */
    public static List<String> getAllAvailableSettings(SampleType st) {
        if(st != null && !st.isExternal() && st.hasArray()) {
            String platformPath = NexusResources.pathToPlatform(st.getOrganism(),
                    st.getBuild(), st.getManufacturer(), st.getPlatform());
            String[] stSettingNames = DNAProcessingTypes.listDNAProcessingTypes(platformPath);
            return Arrays.asList(stSettingNames);
        } else {
            return Collections.emptyList();
        }
    }

    private static SampleTypeModel loadAndConstructSampleType(String t) {
        // Loads the record by name and gathers the preload data synchronously on the calling
        // thread. The caller then attaches the pref tree and caches the result.
        SampleType st = new SampleType(NexusUser.user().systemDataStore(), t);
        List<String> allAvailableSettings = getAllAvailableSettings(st);

        RegionList[] regions = RegionManager.getInstance().getRegionLists(st.getOrganism(), st.getBuild());
        // Custom VCF fields are keyed by the record's SNV data type.
        List<CustomVcfTypeField> customVcfFields = CustomVcfTypeTemplate.loadFieldParams(
                st.getSNVDataType(), NexusUser.user().systemDataStore());
        PreloadParameters preload = new PreloadParameters(st, allAvailableSettings, regions, customVcfFields);
        final SampleTypeModel result = new SampleTypeModel(st, t, st.getOrganism(), st.getBuild(),
                st.getTaskQueue(), st.getDataType(), st.isExternal(), st.getSampleClass(), st.getIncludeChrM(), preload);
        return result;
    }

    private static String[] listTypeNames() {
        // Lists the names of all sample types in the user's system data store; getSampleType uses
        // it to decide whether a name can be loaded.
        return SampleType.listNames(NexusUser.user().systemDataStore());
    }

    /**
     * Get the list of loaded sample types which have this build, in the order in which they were loaded.
     */
    public static List<SampleTypeModel> getLoadedSampleTypesByBuild(String build) {
        // Returns a new list, so callers may change it. Null entries are skipped, and builds are
        // compared exactly.
        synchronized (lock) {
            List<SampleTypeModel> result = new ArrayList<SampleTypeModel>();
            for(SampleTypeModel m : sampleTypes) {
                if(m != null && m.getBuild().equals(build)) {
                    result.add(m);
                }
            }
            return result;
        }
    }

    public final static String DISPLAY_NAME_FACTOR = Sample.DISPLAY_NAME();
    private static final String GENDER_FACTOR = Sample.GENDER();
    private static final String CONTROL_GENDER_FACTOR = Sample.CONTROL_GENDER();
    /**
     * The cache of models in insertion order. addIfNecessary moves a model to the end, and the
     * static lookups hold lock while they walk the list.
     */
    private static final List<SampleTypeModel> sampleTypes = new ArrayList<>();
    private static final Object lock = new Object();

    /**
     * When true, initModel adds no built-in factors, isValid skips the data type checks, and the
     * stored SNV and SV data types are blanked on save.
     */
    private boolean isExternal;
    /**
     * Null until setAdminPrefTree runs. updatePrefRegions, setSerializedPreferences and updateSt
     * dereference it, so they need the tree attached first.
     */
    AdminPrefTree prefs;
    /**
     * The backing record. It stays null for new models and copies until the first save finishes,
     * when finishUp stores the persisted record.
     */
    private SampleType st;
    /**
     * Created once on the first initModel run. Later runs keep the same JTable and only swap its
     * model.
     */
    JTable factorTable;
    /**
     * Every initModel run replaces it with a new model. Listeners attached to the old model do not
     * carry over, which is why initModel registers its own table listener each time.
     */
    protected FactorTableModel tableModel;
    /**
     * Also acts as a marker for the first initModel run. The property change listener that dirties
     * the model on a label change is added only while this is still null, so reload adds no second
     * listener.
     */
    JScrollPane sp;

    private String build;
    private String taskQueue;
    private boolean hasCNV;
    private String organism;
    private String label;
    private String dataType;
    private String externalDataType = ""; // Non-CN tests do not have a datatype by default.
    private String manufacturer;
    private String platform;
    /**
     * Keyed by threshold name. It always holds the keys of DEFAULT_QC_THRESHOLDS, and
     * setQcThresholds can replace the whole set.
     */
    private final HashMap<String, Double> qcThresholds = new HashMap<String, Double>();
    private SampleTestType testType = SampleTestType.UNDEFINED;
    private boolean hasSNV;
    private String snvDataType;
    private boolean hasSv;
    private String svDataType;
    private String settings;
    private String snvSettings;
    /**
     * An empty string means no class was given. The field keeps "", but getSampleClass reports
     * ARRAY_ONLY for it.
     */
    private String sampleClass = "";
    private boolean includeChrM;
    private boolean runHrd;
    /**
     * Set when the model was loaded from a record, or when a save reaches the end of the worker's
     * compute step.
     */
    private boolean persisted;

    /**
     * Each setter call replaces the list with a copy. It is cleared whenever organism, build,
     * platform, manufacturer or data type changes, because the available options depend on those
     * values.
     */
    private List<String> settingsOptions = new ArrayList<>();
    private List<String> snvSettingsOptions = new ArrayList<>();
    /**
     * Holds copies made by setGenePanels, so panels passed in are never shared. updateSt writes
     * them in list order.
     */
    private final List<GenePanel> genePanels = new ArrayList<>();
    private final GuidelineVariantsModelWrapper guidelineVariants = new GuidelineVariantsModelWrapper();
    private RegionList[] regions;
    private List<CustomVcfTypeField> customVcfFields;
    /**
     * Starts empty in the constructor. initModel replaces it with the record's decoded display
     * settings, and updateSt replaces it with the tree's current serialization.
     */
    private Map<PrefSerializeCategory, String> serializedPreferences;

    /**
     * Both panels are built in the constructor before initModel, because initModel and
     * setAdminPrefTree call into them.
     */
    final PdfReportPanel pdfReportPanel;
    final TemplateReportPanel templateReportPanel;
    /**
     * Filled by copyTo with the source record's cached report templates. populateAndSave writes
     * them to the new record once and then clears the list. It is a synchronized list because the
     * worker's compute step reads it.
     */
    private List<ReportTemplateFromDB> dbReportTemplateUsedForCopy = Collections.synchronizedList(new ArrayList<>());
    /**
     * These defaults apply only to models without a record; initModel replaces them with the
     * stored classifications. The setters below never change this array in place: they build a new
     * one.
     */
    private CNEventClassificationModel[] eventClassifications = {
            new CNEventClassificationModel("Benign", new Color(173, 216, 230), CL_TYPE_BENIGN),
            new CNEventClassificationModel("Likely Benign", new Color(152, 255, 152), CL_TYPE_BENIGN),
            new CNEventClassificationModel("VUS", new Color(144, 0, 128), CL_TYPE_PATHOGENIC),
            new CNEventClassificationModel("Likely Pathogenic", Color.GRAY, CL_TYPE_PATHOGENIC),
            new CNEventClassificationModel("Pathogenic", Color.BLACK, CL_TYPE_PATHOGENIC),
    };
    /**
     * Defaults for new models. For an internal type whose record has no stages, initModel writes a
     * single UNREVIEWED_STAGE into the record.
     */
    private String[] workflowStages = {"Tech 1 review completed", "Tech 2 review completed", "Director review completed"};

    /**
     * Here -1 means no stage is selected. The value is UI selection state only: updateSt never
     * writes it, and the setter does not check the range.
     */
    private int selectedWorkflowStage = -1;

    int saveCount = 0;

    /**
     * Stays false until the step that initModel queues on the event queue runs, and reload clears
     * it again. While it is false, markDirtyAndNotifyChanged only sets isDirty and does not notify
     * listeners.
     */
    private boolean initialized = false;

    /**
     * Listeners are keys of a WeakHashMap, so a listener with no other strong reference can be
     * collected and then stops receiving sampleTypeChanged.
     */
    private final WeakHashMap<Listener, Void> weakListeners = new WeakHashMap<Listener, Void>();
    boolean isDirty = false;

    /**
     * Dirties the model only when the tree reports a dirty category. A tree going back to clean,
     * for example after updateSerializedPreferences, never clears isDirty.
     */
    private final PrefTree.DirtyListener prefsDirtyListener = new PrefTree.DirtyListener() {
        @Override
        public void dirtyChanged() {
            if(prefs.isAnyDirty(EnumSet.allOf(PrefSerializeCategory.class))) {
                markDirtyAndNotifyChanged();
            }
        }
    };

    /**
     * Attached to the label tables of loaded, copied and newly created linked relationship
     * factors, so that label edits dirty the model. getTableModelChangeDirtier exposes the same
     * instance to other editors.
     */
    final TableModelListener labelChangeListener = new TableModelListener() {
        @Override
        public void tableChanged(TableModelEvent tableModelEvent) {
            markDirtyAndNotifyChanged();
        }
    };

    /**
     * Keeps one RuleImpl per name. newRuleImpl returns the existing object for a name, so rules
     * reloaded from the record keep their identity and their apply listeners. RuleImpl.setRuleName
     * moves an entry to its new key.
     */
    private final Map<String, RuleImpl> nameToRule = new HashMap<>();
    private final PropertyChangeSupport support = new PropertyChangeSupport(this);
    private final List<Rule> rules = new ArrayList<Rule>();
    private Rule selectedRule;
    /**
     * Defaults to true. setSelectedRule(null) forces it to false, and selecting a rule later does
     * not turn it back on.
     */
    private boolean shouldClassifyOnEdit = true;

    /**
     * Replaces the rule list wholesale and always dirties the model, even when the new list has
     * the same contents.
     */
    void setRules(List<Rule> rules) {
        this.rules.clear();
        this.rules.addAll(rules);
        markDirtyAndNotifyChanged();
    }

    /**
     * Compares by identity. Clearing the selection also turns classify-on-edit off, while choosing
     * a rule leaves that flag as it is.
     */
    void setSelectedRule(Rule rule) {
        if(selectedRule != rule) {
            if(rule == null) {
                shouldClassifyOnEdit = false;
            }
            selectedRule = rule;
            markDirtyAndNotifyChanged();
        }
    }

    void setShouldClassifyOnEdit(boolean should) {
        if(shouldClassifyOnEdit != should) {
            shouldClassifyOnEdit = should;
            markDirtyAndNotifyChanged();
        }
    }

    public TableModelListener getTableModelChangeDirtier() { return labelChangeListener; }

    public Rule getSelectedRule() { return selectedRule; }

    public boolean getShouldClassifyOnEdit() { return shouldClassifyOnEdit; }

    /**
     * Returns a copy of the list, but the Rule objects are the shared RuleImpl instances. Changing
     * a rule's source through one changes what updateSt writes on the next save, and RuleImpl's
     * own setters do not mark the model dirty.
     */
    public List<Rule> getRules() {
        final List<Rule> result = new ArrayList<Rule>();
        result.addAll(rules);
        return result;
    }

    /**
     * Searches only the rules list, not nameToRule. A rule made by createRule but not yet passed
     * to setRules is not found, and the result is null.
     */
    public Rule getRule(String ruleName) {
        for(Rule rule : rules) {
            if(rule.getRuleName().equals(ruleName)) {
                return rule;
            }
        }
        return null;
    }

    /**
     * Returns the cached RuleImpl when the name already has one. It does not add the rule to the
     * rules list; callers pass it through setRules.
     */
    Rule createRule(String name) {
        return newRuleImpl(name);
    }

    /**
     * Returns a snapshot array sorted by label without regard to case, so sorting it does not
     * reorder the cache.
     */
    public static SampleTypeModel[] loadedSamplTypesArray() {
        final SampleTypeModel[] stmArray = sampleTypes.toArray(new SampleTypeModel[sampleTypes.size()]);
        Arrays.sort(stmArray, compareByLabel);
        return stmArray;
    }

    /**
     * Each row is a Factor, which is itself a Vector holding the name and the On Home Tab flag.
     * That is why getFactor can cast rows from dataVector.
     */
    public static class FactorTableModel extends DefaultReorderableTableModel {
        /**
         * False by default, so no cell can be edited until setEditable(true) is called.
         */
        boolean editable;
        public void setEditable(boolean value) { editable = value; }

        FactorTableModel() {
            super(new String[]{"Name", "On Home Tab"});
        }

        @Override
        public Class getColumnClass(int col) {
            // Column 0 holds the name. Column 1 is reported as Boolean so the JTable draws and
            // edits it as a check box.
            return col == 0 ? String.class : Boolean.class;
        }

        /**
         * Rows added with addRow(Object[]) become plain Vectors in DefaultTableModel, and this
         * cast then fails. Every row must therefore be added as a Factor.
         */
        public Factor getFactor(int row) { return (Factor) dataVector.get(row); }

        @Override
        public boolean isCellEditable(int i, int i2) { return editable && (i2 == 1 || !getFactor(i).isBuiltin()); }

        @Override
        public void setValueAt(Object aValue, final int row, int column) {
            if(aValue == null || "".equals(aValue)) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        removeRow(row);
                    }
                });
            } else {
                // Renaming a factor to a name some row already has is ignored without a message,
                // which keeps factor names unique in the name column.
                if(column == 0 && rowOfFactor(aValue.toString()) >= 0) {
                    return;
                }
                super.setValueAt(aValue, row, column);
            }
        }

        /**
         * Returns the index of the first row whose name matches exactly, or -1 when there is none.
         */
        private int rowOfFactor(String factor) {
            for(int row = 0; row < getRowCount(); row++) {
                if(getFactor(row).getName().equals(factor)) {
                    return row;
                }
            }
            return -1;
        }

        /**
         * Removes matching rows straight from dataVector and fires a single data-changed event,
         * and only when at least one row went. Null rows are skipped, and both built-in and user
         * factors can be removed.
         */
        private void removeAllFactors(List<String> fs) {
            boolean changed = false;
            Iterator it = dataVector.iterator();
            while(it.hasNext()) {
                Object o = it.next();
                if(o != null) {
                    final Factor f = (Factor) o;
                    final String name = f.getName();
                    if(fs.contains(name)) {
                        it.remove();
                        changed = true;
                    }
                }
            }
            if(changed) {
                fireTableDataChanged();
            }
        }

        private boolean hasFactor(String factor) {
            return rowOfFactor(factor) >= 0;
        }
    }

    /**
     * Subclasses supply only getName, which toString returns, so renderers that call toString show
     * the name.
     */
    abstract static class FactorType {
        protected abstract String getName();

        @Override
        public String toString() { return getName(); }
    }

    /**
     * The Factor class represents a "column" of the table under the attributes tab,
     * and consists of the factor/attribute name, a boolean on/off switch (aka visible,
     * aka On Home Tab), and a sequence of labels for the factor which will become a
     * dropdown selection list in ui.
     */
    public static class Factor extends Vector<Object> {
        /**
         * The layout matches the two columns of FactorTableModel: element 0 is the name and
         * element 1 is the visibility flag. A Factor can therefore be added directly as a table
         * row.
         */
        public Factor() {
            add(NEW_ATTRIBUTE);
            add(Boolean.FALSE);
        }

        public String getName() { return (String) get(0); }

        public void setName(String name) { set(0, name); }

        /**
         * Unboxes element 1, so that element must always hold a Boolean. Every write in this file
         * stores one.
         */
        boolean getVisible() { return (boolean) get(1); }

        void setVisible(boolean vis) { set(1, vis); }

        // Factor types are not stored; always empty.
        String getType() { return ""; }

        /**
         * A one-column label table. As in the factor table, clearing a label removes its row after
         * the edit ends. There is no check for duplicates, so labels may repeat.
         */
        final DefaultReorderableTableModel labels = new DefaultReorderableTableModel(new String[]{"Labels"}) {
            @Override
            public void setValueAt(Object aValue, final int row, int column) {
                if(aValue == null || "".equals(aValue)) {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            removeRow(row);
                        }
                    });
                } else {
                    super.setValueAt(aValue, row, column);
                }
            }
        };

        /**
         * A built-in factor keeps a read-only name in FactorTableModel, and checkAttributes
         * considers only built-in factors.
         */
        private boolean builtin = false;
        boolean isBuiltin() { return builtin; }

        void setBuiltin(boolean value) { builtin = value; }

        /**
         * Whether the user may change the labels of this factor.
         */
        private boolean allowModifyLabels = true;
        boolean canModifyLabels() { return allowModifyLabels; }
        void setCanModifyLabels(boolean canModifyLabels) { allowModifyLabels = canModifyLabels; }
    }

    /**
     * fireChanged calls this on every live weak listener after each change made once the model is
     * initialized.
     */
    public interface Listener {
        void sampleTypeChanged();
    }

    /**
     * Bundles data loaded before construction, namely available processing settings, region lists
     * and custom VCF fields, so the constructor does no loading of its own. The st field is null
     * for copies.
     */
    public static class PreloadParameters {
        final SampleType st;
        final List<String> allAvailableSettings;
        final RegionList[] regions;
        final List<CustomVcfTypeField> customVcfFields;

        public PreloadParameters(SampleType st, List<String> allAvailableSettings, RegionList[] regions, List<CustomVcfTypeField> customVcfFields) {
            this.st = st;
            this.allAvailableSettings = allAvailableSettings;
            this.regions = regions;
            this.customVcfFields = customVcfFields;
        }
    }

    /**
     * Creates a new sample type model that is not yet backed by a database record.
     */
    public static SampleTypeModel createNew(String label, String organism, String build, Option<String> taskQueue, String dataType, boolean external, String sampleClass, boolean includeChrM, PreloadParameters preload) {
        // Because the record is null, initModel skips loading, adds every built-in factor plus the
        // hidden editable ones, marks the model dirty, and queues a save. That save goes through
        // isValid, which throws when required fields are still missing.
        final SampleTypeModel newStm = new SampleTypeModel(null, label, organism, build, taskQueue, dataType, external, sampleClass, includeChrM, preload);
        final AdminPrefTree adminPrefTree = new AdminPrefTree(newStm);
        newStm.setAdminPrefTree(adminPrefTree);
        if(newStm.isOgmCn()) {
            // OGM copy-number types start with the CN probes plot state.
            adminPrefTree.setProbesPlotState(ProbesScatterPanel.DEFAULT_CN_PLOT_STATE);
        }
        return newStm;
    }

    /**
     * The copy is built from the source record's data, but with updateSampleType false its own st
     * stays null. Its first save therefore creates a new record under the given label. The task
     * queue starts empty, and copyTo then overwrites factors, settings, rules, panels, preferences
     * and the queue with the source's current values.
     */
    public static SampleTypeModel createCopy(SampleTypeModel toCopy, String label) {
        PreloadParameters copyPreload = new PreloadParameters(
                null, toCopy.getSettingsOptions(), toCopy.getRegions(), toCopy.getCustomVcfFields()
        );
        final SampleTypeModel t = new SampleTypeModel(toCopy.st, label,
            toCopy.getOrganism(), toCopy.getBuild(), Option.empty(),
            toCopy.getDataType(), toCopy.isExternal(), toCopy.getSampleClass(),
            toCopy.getIncludeChrM(), copyPreload, false);
        final AdminPrefTree adminPrefTree = new AdminPrefTree(t);
        t.setAdminPrefTree(adminPrefTree);
        toCopy.copyTo(t);
        return t;
    }

    /**
     * The modality of this sampletype "requires" the specification of a control gender.
     */
    public boolean requireControlGender() {
        return isAgilent() || isBamMsr() || isMethCnFinalReport() || isOgmBamMsr();
    }

    /**
     * OGM copy-number types use the CN plot state; every other type uses the LR plot state.
     */
    public ProbesScatterPanel.ProbesPlotState getDefaultProbesPlotState() {
        return isOgmCn() ? ProbesScatterPanel.DEFAULT_CN_PLOT_STATE : ProbesScatterPanel.DEFAULT_LR_PLOT_STATE;
    }

    public String[] getLinkedRelationships() {
        // Returns an empty array when the factor is absent, which is the case for external types,
        // since they never get built-in factors.
        return getFactorLabels(LINKED_SAMPLE_RELATIONSHIP);
    }

    /**
     * Creates a plain factor (not built-in and hidden) when no factor has this name. Either way,
     * it replaces all of the factor's labels with the given ones and then calls save. The save
     * only goes ahead if the model is dirty and valid.
     */
    public void createFactorIfMissing(String factorName, String[] labels) {
        Factor f = null;
        for (int i = 0; i < tableModel.getRowCount(); i++) {
            Factor g = tableModel.getFactor(i);
            if (g.getName().equals(factorName)) {
                f = g;
                break;
            }
        }
        if (f == null) {
            f = new Factor();
            f.setName(factorName);
            tableModel.addRow(f);
        }
        f.labels.setRowCount(0);

        // Labels added here get no labelChangeListener. Only the table row events raised here
        // dirty the model, through the table listener that initModel added.
        for (String x : labels) {
            f.labels.addRow(new Object[]{x});
        }

        save();
    }


    private RuleImpl newRuleImpl(String ruleName) {
        // Reuses the existing RuleImpl for a name, so reloading and copying keep one object per
        // name within a model.
        RuleImpl r = nameToRule.get(ruleName);
        if(r == null) {
            r = new RuleImpl(ruleName);
            nameToRule.put(ruleName, r);
        }
        return r;
    }

    /**
     * Meant to be called once per tree: each call adds the dirty listener again. It also loads PDF
     * report options from the record; a model without one, such as a fresh copy, gets an empty
     * map.
     */
    public void setAdminPrefTree(AdminPrefTree prefTree) {
        this.prefs = prefTree;
        prefs.addDirtyListener(prefsDirtyListener, EnumSet.allOf(PrefSerializeCategory.class));
        pdfReportPanel.deserialize(getSerializedReportOptions());
    }

    /**
     * Converts the record's Scala map to a Java view. Without a record, or when the record has no
     * options, the result is an empty immutable map.
     */
    public Map<String, String> getSerializedReportOptions() {
        if(st != null) {
            scala.collection.immutable.Map<String, String> scalaMap = st.getDefaultReportOptions();
            if(st.getDefaultReportOptions() != null) {
                return JavaConversions.asJavaMap(scalaMap);
            } else {
                return Collections.emptyMap();
            }
        } else {
            return Collections.emptyMap();
        }
    }

    public AdminPrefTree getAdminPrefTree() {
        return prefs;
    }

    /**
     * Rebuilds the whole model from its arguments and, when st is not null, from the record. It
     * resets the factor table, sets the basic fields, loads the stored settings, adds missing
     * built-in factors for internal types, decides the dirty state, and queues the final step.
     * Setter calls made here run before initialized is true, so listeners hear nothing until that
     * step.
     */
    private void initModel(
            SampleType st, String label, String organism, String build, Option<String> taskQueue, String dataType, String sampleClass, boolean includeChrM, PreloadParameters preload, Fun<Void, Void> kont) {

        this.label = label;
        this.sampleClass = sampleClass != null ? sampleClass : "";
        this.includeChrM = includeChrM;
        // A new table model on every run clears factors left over from a previous run of reload.
        tableModel = new FactorTableModel();
        if (factorTable == null) {
            factorTable = new GuardedEditableTable(tableModel);
            factorTable.setPreferredScrollableViewportSize(
                    new Dimension(10000, 10000));
            factorTable.setDropMode(DropMode.INSERT_ROWS);
            factorTable.setTransferHandler(new TableRowTransferHandler(factorTable));
            factorTable.getSelectionModel().setSelectionMode(
                    ListSelectionModel.SINGLE_SELECTION);
        } else {
            factorTable.setModel(tableModel);
        }

        // Column 1 gets the default header renderer and sizeWidthToFit, so it is only as wide as
        // its header.
        TableColumn onHomeTabColumn = factorTable.getColumnModel().getColumn(1);
        onHomeTabColumn.setHeaderRenderer(factorTable.getTableHeader().getDefaultRenderer());
        onHomeTabColumn.sizeWidthToFit();  // Size the "On Home Tab" in order to truncate header

        if (sp == null) {
            sp = new JScrollPane(factorTable);
            addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
                    System.err.println(propertyChangeEvent);
                    markDirtyAndNotifyChanged();
                }
            });
        }
        // For a changed organism or build with a non-empty build, these setters also start a
        // worker that loads regions, and they clear the settings options.
        setOrganism(organism);
        setBuild(build);
        // An undefined Option becomes a null task queue.
        setTaskQueue(taskQueue.isDefined() ? taskQueue.get() : null);
        setDataType(dataType);
        // CNV starts on if the sample class enables it by default or a data type was given. For
        // models with a record, the block below replaces this with the record's hasArray.
        setHasCNV(initCN() || (dataType != null && !dataType.isEmpty()));
        setHasSNV(initSeqVar());
        setHasSv(initSv());
        // Uses the record's value for each known key and falls back to the default. For example, a
        // record with no value for QC_WARN_THRESHOLD gets 1.0.
        for(Map.Entry<String, Double> entry : DEFAULT_QC_THRESHOLDS.entrySet()) {
            final String name = entry.getKey();
            final Double value = st == null ? entry.getValue() : st.retrieveDouble(name, entry.getValue());
            qcThresholds.put(name, value);
        }
        Map<String, String> prefsFromSt = Collections.emptyMap();
        if(st != null) {
            persisted = true;
            setManufacturer(st.getManufacturer());
            setPlatform(st.getPlatform());
            setExternalDataType(st.getExternalDataType());
            setTestType(SampleTestType.fromString(st.getTestType()));
            setRunHrd(st.shouldRunHrd());
            setHasCNV(st.hasArray());
            String snvDt = st.getSNVDataType();
            setSNVDataType(snvDt != null ? snvDt : "");
            setHasSNV(st.hasSnv());
            String svDt = st.getSvDataType();
            setSvDataType(svDt != null ? svDt : "");
            setHasSv(st.hasSv());
            // Before reloading the report templates, clear the list. This is important because
            // otherwise the template manager ui will have extra rows.
            templateReportPanel.clear();
            templateReportPanel.loadReportsFromDB(
                    JavaConversions.asJavaList(st.getCachedReportTemplateReferences()));
            // The display settings are kept in serializedPreferences only; the pref tree is not
            // updated from them here.
            prefsFromSt = JavaConversions.asJavaMap(st.getDefaultDisplaySettings());
            serializedPreferences = decodeSerializedPreferences(prefsFromSt);
        }

        // Each flag records whether a built-in factor was already loaded. Flags start true for
        // built-ins that do not apply to this type, so the fill-in step never adds them. For
        // example, sawControlGender starts true when requireControlGender() is false.
        boolean sawDisplayName = false;
        boolean sawGender = false;
        boolean sawLinkedRelationship = false;
        boolean sawLinkedSampleId = false;
        boolean sawAffectedStatus = false;
        boolean sawControlGender = !requireControlGender();
        boolean sawControlSample = !isImaGene();
        boolean sawFileName = !isMultiSampleFileType();
        boolean sawPhenotypes = false;
        boolean sawCancerWHO = false;
        boolean sawCancerOncoTree = false;
        boolean sawPercentTumor = !isOSCHP();
        boolean sawIscn = false;
        boolean needsSave = false;

        if (st != null) {
            setManufacturer(st.getManufacturer());
            setPlatform(st.getPlatform());
            setSettings(st.getProcessingSettings());
            // Keeps only the stored options that the platform still offers. For example, stored
            // [A, B] with available [B, C] gives [B]. The copy is needed because retainAll cannot
            // run on the fixed-size list from Arrays.asList.
            final List<String> settingsOptionsWhichExist = new ArrayList<String>(asList(st.getProcessingOptions()));
            final List<String> allThings = preload.allAvailableSettings;
            settingsOptionsWhichExist.retainAll(allThings);
            setSettingsOptions(settingsOptionsWhichExist);
            // SNV settings are read only when both the model flag and the record agree that SNV is
            // present.
            if(hasSNV && st.hasSnv()) {
                setSNVDataType(st.getSNVDataType());
                setSnvSettings(st.getSnvProcessingSettings());
                setSnvSettingsOptions(asList(st.getSNVProcessingOptions()));
            }
            if(hasCNV && st.hasArray()) {
                assert dataType.equals(st.getDataType());
                setManufacturer(st.getManufacturer());
                setPlatform(st.getPlatform());
            }
            if(hasSv && st.hasSv()) {
                setSvDataType(st.getSvDataType());
            }

            // Each tuple is name, type, labels and visibility. For each recognised built-in name,
            // the first occurrence is marked built-in and a later one is skipped entirely. Names
            // that are not built-in are all kept, including repeats.
            Tuple4<String, String, String[], Boolean>[] factors = st.getFactors();
            final List<String> sampleClassAttributes = getSampleClassAttributes(sampleClass);
            for (Tuple4<String, String, String[], Boolean> element : factors) {
                final Factor f = new Factor();
                if (element._1().equals(DISPLAY_NAME_FACTOR)) {
                    // Already saw it, and added it, this must be a duplicate.
                    if (sawDisplayName) {
                        continue;
                    } else {
                        sawDisplayName = true;
                        f.setBuiltin(true);
                        f.setCanModifyLabels(false);
                    }
                }
                if (element._1().equals(GENDER_FACTOR)) {
                    // Already saw it, and added it, this must be a duplicate.
                    if (sawGender) {
                        continue;
                    } else {
                        sawGender = true;
                        f.setBuiltin(true);
                        f.setCanModifyLabels(false);
                    }
                }
                // When control gender is not required, a stored factor with that name falls
                // through and loads as an ordinary user factor, which checkAttributes then leaves
                // alone.
                if (requireControlGender()) {
                    if (element._1().equals(CONTROL_GENDER_FACTOR)) {
                        // Already saw it, and added it, this must be a duplicate.
                        if (sawControlGender) {
                            continue;
                        } else {
                            sawControlGender = true;
                            f.setBuiltin(true);
                            f.setCanModifyLabels(false);
                        }
                    }
                }

                if(element._1().equals(LINKED_SAMPLE_ID)) {
                    if(sawLinkedSampleId) {
                        continue;
                    } else {
                        sawLinkedSampleId = true;
                        f.setBuiltin(true);
                        f.setCanModifyLabels(false);
                    }
                }

                // Unlike the other built-ins, the linked relationship factor keeps its labels
                // editable.
                if (element._1().equals(LINKED_SAMPLE_RELATIONSHIP)) {
                    if (sawLinkedRelationship) {
                        continue;
                    } else {
                        sawLinkedRelationship = true;
                        f.setBuiltin(true);
                        f.setCanModifyLabels(true);
                    }
                }

                if(element._1().equals(AFFECTED_STATUS)) {
                    if(sawAffectedStatus) {
                        continue;
                    } else {
                        sawAffectedStatus = true;
                        f.setBuiltin(true);
                        f.setCanModifyLabels(false);
                    }
                }

                if (element._1().equals(Sample.PHENOTYPES())) {
                    if (sawPhenotypes) {
                        continue;
                    } else {
                        sawPhenotypes = true;
                        f.setBuiltin(true);
                        f.setCanModifyLabels(false);
                    }
                }

                if(element._1().equals(Sample.CANCER_WHO())) {
                    if(sawCancerWHO) {
                        continue;
                    } else {
                        sawCancerWHO = true;
                        f.setBuiltin(true);
                        f.setCanModifyLabels(false);
                    }
                }

                if(element._1().equals(Sample.CANCER_ONCOTREE())) {
                    if(sawCancerOncoTree) {
                        continue;
                    } else {
                        sawCancerOncoTree = true;
                        f.setBuiltin(true);
                        f.setCanModifyLabels(false);
                    }
                }

                // Factors tied to the file type are recognised only when the current type uses
                // them; otherwise they load as plain factors.
                if(isImaGene() && element._1().equals(ImaGeneControlSample)) {
                    if(sawControlSample) {
                        continue;
                    } else {
                        sawControlSample = true;
                        f.setBuiltin(true);
                        f.setCanModifyLabels(false);
                    }
                }

                if(isMultiSampleFileType() && element._1().equals(SUBFILE_NAME)) {
                    if(sawFileName) {
                        continue;
                    } else {
                        sawFileName = true;
                        f.setBuiltin(true);
                        f.setCanModifyLabels(false);
                    }
                }

                if(isOSCHP() && element._1().equals(PercentTumor)) {
                    if (sawPercentTumor) {
                        continue;
                    } else {
                        sawPercentTumor = true;
                        f.setBuiltin(true);
                        f.setCanModifyLabels(false);
                    }
                }

                if(element._1().equals(Sample.ISCN())) {
                    if (sawIscn) {
                        continue;
                    } else {
                        sawIscn = true;
                        f.setBuiltin(true);
                        f.setCanModifyLabels(false);
                    }
                }

                // Sample class attributes become built-in with locked labels. They get no
                // duplicate check, so repeated stored names all load.
                if(sampleClassAttributes.contains(element._1())) {
                    f.setBuiltin(true);
                    f.setCanModifyLabels(false);
                }

                f.setName(element._1());
                f.setVisible(element._4());
                for (String x : element._3()) {
                    f.labels.addRow(new Object[]{x});
                }
                // Every loaded factor's label table dirties the model when edited.
                f.labels.addTableModelListener(labelChangeListener);
                tableModel.addRow(f);
            }

            // The first occurrence of any name is never skipped, so when the record has at least
            // one factor the table has a row 0 to select.
            if (factors.length > 0) {
                factorTable.setRowSelectionInterval(0, 0);
            }

            /*
               Load gene panels
            */
            Map<String, GenePanelDbData> primPanels = st.getPanels();
            genePanels.clear();
            for(String panelName : primPanels.keySet()) {
                GenePanel panel = GenePanel.loadTableDataFrom(panelName, primPanels.get(panelName),
                    SimpleOrganismInfo.getOrganismInfo(organism, build, includeChrM));
                genePanels.add(panel);
            }

            Option<Tuple2<String, Seq<String>>> guidelines = st.getGuidelineVariants();
            if(guidelines.isDefined()) {
                String name = guidelines.get()._1;
                List<String> glist = JavaConversions.asJavaList(guidelines.get()._2);
                // A record without guidelines clears the wrapper, so guidelines from an earlier
                // initModel run do not survive a reload.
                guidelineVariants.set(new GuidelineVariants(name, glist));
            } else {
                guidelineVariants.delete();
            }

            workflowStages = st.getWorkflowStages();

            // Each tuple holds a name, an RGB integer written as a decimal string by updateSt, and
            // a classification type. parseInt accepts the negative values that getRGB produces for
            // opaque colors, and the Color(int) constructor ignores the alpha byte.
            Tuple3<String, String, String>[] tups = st.getEventClassifications();
            eventClassifications = new CNEventClassificationModel[tups.length];
            for (int i = 0; i < tups.length; i++) {
                eventClassifications[i] = new CNEventClassificationModel(tups[i]._1(), new Color(Integer.parseInt(tups[i]._2())), tups[i]._3());
            }
            // Pushes the new classifications to the PDF panel. The dirty flag it sets is
            // overwritten further down.
            updateClassification();
        }

        // External types get no built-in factors. For internal ones, each missing built-in is
        // added and most additions set needsSave, so that the completed table is written back.
        if(!isExternal()) {
            if (!sawDisplayName) {
                final Factor displayName = new Factor();
                displayName.setName(DISPLAY_NAME_FACTOR);
                tableModel.addRow(displayName);
                displayName.setBuiltin(true);
                displayName.setCanModifyLabels(false);
                needsSave = true;
            }

            // Inserted at row 0 so that the file name comes first; a control sample inserted later
            // then moves above it.
            if(isMultiSampleFileType() && !sawFileName) {
                Factor file = new Factor();
                file.setName(SUBFILE_NAME);
                file.setBuiltin(true);
                file.setCanModifyLabels(false);
                tableModel.insertRow(0, file);
                needsSave = true;
            }

            if (!sawGender) {
                final Factor gender = new Factor();
                gender.setName(GENDER_FACTOR);
                // Label order is Unspecified, Male, Female, so the unspecified label is row 0.
                gender.labels.addRow(new Object[]{GENDER_UNSPECIFIED});
                gender.labels.addRow(new Object[]{GENDER_MALE});
                gender.labels.addRow(new Object[]{GENDER_FEMALE});
                gender.setBuiltin(true);
                gender.setCanModifyLabels(false);
                tableModel.addRow(gender);
                needsSave = true;
            }

            if(!sawLinkedSampleId) {
                final Factor fac = new Factor();
                fac.setBuiltin(true);
                fac.setName(LINKED_SAMPLE_ID);
                fac.setCanModifyLabels(false);
                tableModel.addRow(fac);
                needsSave = true;
            }

            if (!sawLinkedRelationship) {
                // Labels come from LinkedRelationship.values() in declaration order. A listener is
                // attached because these labels stay editable.
                final Factor linkedRelationshipFactor = createLinkedRelationshipFactor();
                tableModel.addRow(linkedRelationshipFactor);
                linkedRelationshipFactor.labels.addTableModelListener(labelChangeListener);
                needsSave = true;
            }

            if(!sawAffectedStatus) {
                final Factor affectedStatusFactor = createAffectedStatusFactor();
                tableModel.addRow(affectedStatusFactor);
            }

            if (requireControlGender()) {
                if (!sawControlGender) {
                    final Factor gender = new Factor();
                    gender.setName(CONTROL_GENDER_FACTOR);
                    gender.labels.addRow(new Object[]{GENDER_UNSPECIFIED});
                    gender.labels.addRow(new Object[]{GENDER_MALE});
                    gender.labels.addRow(new Object[]{GENDER_FEMALE});
                    gender.setBuiltin(true);
                    gender.setCanModifyLabels(false);
                    tableModel.addRow(gender);
                    needsSave = true;
                }
            }

            if (isImaGene() && !sawControlSample) {
                final Factor fac = new Factor();
                fac.setName(ImaGeneControlSample);
                fac.setBuiltin(true);
                fac.setCanModifyLabels(false);
                tableModel.insertRow(0, fac);
                needsSave = true;
            }

            // Non-cancer tests get a phenotypes factor, while cancer tests get the two cancer
            // classification factors instead. checkAndModFactorForTestType swaps them when the
            // test type changes.
            if (!isCancerTest() && !sawPhenotypes) {
                final Factor pt = new Factor();
                pt.setName(Sample.PHENOTYPES());
                pt.setBuiltin(true);
                pt.setCanModifyLabels(false);
                tableModel.addRow(pt);
                needsSave = true;
            }

            if (isCancerTest() && !sawCancerWHO) {
                final Factor pt = new Factor();
                pt.setName(Sample.CANCER_WHO());
                pt.setBuiltin(true);
                pt.setCanModifyLabels(false);
                tableModel.addRow(pt);
                needsSave = true;
            }

            if (isCancerTest() && !sawCancerOncoTree) {
                final Factor pt = new Factor();
                pt.setName(Sample.CANCER_ONCOTREE());
                pt.setBuiltin(true);
                pt.setCanModifyLabels(false);
                tableModel.addRow(pt);
                needsSave = true;
            }

            // The percent tumor factor and the fileSampleAttributes names are added as one group,
            // in the same way checkAttributes adds them.
            if (!sawPercentTumor && isOSCHP()) {
                final Factor pt = new Factor();
                pt.setName(PercentTumor);
                pt.setBuiltin(true);
                pt.setCanModifyLabels(false);
                tableModel.addRow(pt);

                for(String factorName : AffyOncoScanFileType.fileSampleAttributes()) {
                    final Factor factor = new Factor();
                    factor.setName(factorName);
                    factor.setBuiltin(true);
                    factor.setCanModifyLabels(false);
                    tableModel.addRow(factor);
                }

                needsSave = true;
            }

            if (!sawIscn) {
                final Factor pt = new Factor();
                pt.setName(Sample.ISCN());
                pt.setBuiltin(true);
                pt.setCanModifyLabels(false);
                tableModel.addRow(pt);
                needsSave = true;
            }

            // Added only when no factor of that name exists at all, built-in or not. Their labels
            // stay editable by default.
            final List<String> sampleClassAttributes = sampleClass == null ? Collections.<String>emptyList() : getSampleClassAttributes(sampleClass);
            for(String attr : sampleClassAttributes) {
                if(!tableModel.hasFactor(attr)) {
                    final Factor factor = new Factor();
                    factor.setName(attr);
                    factor.setBuiltin(true);
                    tableModel.addRow(factor);
                    needsSave = true;
                }
            }

            // An internal record with no stages gets a single unreviewed stage. It is set on the
            // record right away and on the model, and needsSave makes sure it is persisted.
            if(st != null && !st.isExternal()) {
                String[] stages = st.getWorkflowStages();
                if (stages.length == 0) {
                    stages = new String[]{WorkflowStagePanel.UNREVIEWED_STAGE};
                    st.setWorkflowStages(stages);
                    workflowStages = stages;
                    needsSave = true;
                }
            }

            /*
               Load rules
            */
            if(st != null && !st.isExternal()) {
                // Rules are rebuilt from the stored name-to-source map through newRuleImpl, which
                // keeps existing RuleImpl objects. When the map is null the rules list is left as
                // it was, and ruleList stays empty.
                final scala.collection.immutable.Map<String, String> sMap = st.getClassificationRules();
                List<Rule> ruleList = new ArrayList<>();
                if(sMap != null) {
                    final Map<String, String> ruleMap = JavaConversions.asJavaMap(sMap);
                    for(Map.Entry<String, String> ent : ruleMap.entrySet()) {
                        RuleImpl r = newRuleImpl(ent.getKey());
                        r.setSourceCode(ent.getValue());
                        ruleList.add(r);
                    }
                    setRules(ruleList);
                }

                // The selected rule is matched by name against the rules just loaded. No match
                // leaves it null, and this direct assignment skips the side effects of
                // setSelectedRule.
                String selectedRule = st.getSelectedClassificationRule();
                this.selectedRule = null;
                for(Rule rule : ruleList) {
                    if(rule.getRuleName().equals(selectedRule)) {
                        this.selectedRule = rule;
                        break;
                    }
                }
                shouldClassifyOnEdit = st.getClassifyOnEdit();
            }
        }

        pdfReportPanel.setFactors(getFactorNames());

        // Added to the table model created on this run. Any row or cell change dirties the model
        // and refreshes the factor list in the PDF panel.
        tableModel.addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent tableModelEvent) {
                markDirtyAndNotifyChanged();
                pdfReportPanel.setFactors(getFactorNames());
            }
        });

        // Replaces every dirty flag that setters raised while loading. Only new models, or loaded
        // ones that needed built-in factors or stages added, remain dirty. For example, an
        // unchanged record that already has every built-in loads clean.
        this.isDirty = st == null || needsSave;
        // Captured now, so edits made before the queued step runs do not change whether that step
        // saves.
        final boolean shouldSave = this.isDirty;

        if (st == null) {
            // We do this here, after loading any possibly existing factors. Otherwise,
            // if some of the builtin factors are specified in the factors table, we will
            // get duplicates.
            for(Factor factor : createBuiltinEditableFactors()) {
                tableModel.addRow(factor);
            }
        }

        // Deferring the step puts initialization after the current event. kont runs before the
        // save, and the save still goes through isDirty and isValid.
        java.awt.EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                initialized = true;
                if(kont != null) {
                    kont.eval(null);
                }
                if(shouldSave) {
                    save();
                }
            }
        });
    }

    /**
     * Returns the class's attribute names followed by its read-only attribute names; both groups
     * become built-in factors.
     */
    private List<String> getSampleClassAttributes(String sampleClass) {
        return Stream.concat(Arrays.stream(SampleClass.attributeNames(sampleClass)),
                Arrays.stream(SampleClass.readOnlyAttributeNames(sampleClass))).collect(Collectors.toList());
    }

    /**
     * The only built-in factor created with editable labels. Its labels are the LinkedRelationship
     * descriptions in declaration order.
     */
    private Factor createLinkedRelationshipFactor() {
        final Factor linkedRelationshipFactor = new Factor();
        linkedRelationshipFactor.setName(LINKED_SAMPLE_RELATIONSHIP);
        linkedRelationshipFactor.setBuiltin(true);
        linkedRelationshipFactor.setCanModifyLabels(true);
        for (LinkedRelationship r : LinkedRelationship.values()) {
            String relationshipDescription = r.getDescription();
            linkedRelationshipFactor.labels.addRow(new Object[]{relationshipDescription});
        }
        return linkedRelationshipFactor;
    }

    /**
     * Labels are the AffectedStatus values' toString in declaration order, and they are locked.
     */
    private Factor createAffectedStatusFactor() {
        final Factor affectedStatusFactor = new Factor();
        affectedStatusFactor.setName(AFFECTED_STATUS);
        affectedStatusFactor.setBuiltin(true);
        affectedStatusFactor.setCanModifyLabels(false);
        for(AffectedStatus status : AffectedStatus.values()) {
            affectedStatusFactor.labels.addRow(new Object[] {status.toString()});
        }
        return affectedStatusFactor;
    }

    private void copyTo(SampleTypeModel t) {
        // Factors are copied first, so that the setters below that call checkAttributes work on
        // the copied table.
        copyFactorsTo(t);
        t.setBuild(getBuild());
        t.setDataType(getDataType());
        t.setTestType(getTestType());
        t.setRunHrd(shouldRunHrd());
        t.setManufacturer(getManufacturer());
        t.setPlatform(getPlatform());
        t.setEventClassifications(getEventClassifications());
        t.setWorkflowStages(getWorkflowStages());
        t.setSettings(getSettings());
        t.setSettingsOptions(getSettingsOptions());
        t.setSNVDataType(getSNVDataType());
        t.setSnvSettingsOptions(getSnvSettingsOptions());
        t.setSvDataType(getSvDataType());
        final List<Rule> rules = new ArrayList<>();
        for(Rule rule : getRules()) {
            // Rules are recreated through the target's newRuleImpl, so the copy never shares
            // RuleImpl objects or apply listeners with the source.
            final RuleImpl copy = t.newRuleImpl(rule.getRuleName());
            copy.setSourceCode(rule.getSourceCode());
            rules.add(copy);
        }
        t.setRules(rules);
        t.setGenePanels(getGenePanels());
        // Preferences and PDF options pass through their serialized forms, which gives the target
        // its own state.
        t.prefs.deserializeAll(prefs.serializeAll());
        t.pdfReportPanel.deserialize(pdfReportPanel.serialize());
        t.setTaskQueue(getTaskQueue());
        t.setQcThresholds(getAllQcThresholds());
        t.updateClassification();
        // Templates are stashed only when the source has a record. populateAndSave stores them on
        // the copy's first save.
        if(st != null) {
            t.setReportTemplates(getReportTemplates(st));
        }
    }

    private void copyFactorsTo(SampleTypeModel t) {
        // Removes every row of the target first, so the copy has exactly the source's factors in
        // the source's order.
        while(t.tableModel.getRowCount() > 0) {
            t.tableModel.removeRow(0);
        }
        // The loop is bounded by the JTable's row count but reads tableModel by index, so it
        // relies on the table showing every model row in model order.
        for(int i = 0; i < factorTable.getRowCount(); i++) {
            final Factor fac = tableModel.getFactor(i);
            final Factor f = new Factor();
            f.setName(fac.getName());
            f.setVisible(fac.getVisible());
            f.setBuiltin(fac.isBuiltin());
            f.setCanModifyLabels(fac.canModifyLabels());
            for(int j = 0; j < fac.labels.getRowCount(); j++) {
                f.labels.addRow(new Object[]{fac.labels.getValueAt(j, 0)});
            }
            // Only factors whose labels can be edited get labelChangeListener, which matches what
            // initModel does for built-ins.
            if(f.canModifyLabels()) {
                f.labels.addTableModelListener(labelChangeListener);
            }
            t.tableModel.addRow(f);
        }
        if(t.tableModel.getRowCount() > 0) {
            t.factorTable.setRowSelectionInterval(0, 0);
        }
    }

    private void updateClassification() {
        // Keeps the PDF panel's classification list in step with the model and marks the model
        // dirty on every change.
        final CNEventClassificationModel[] cs = getEventClassifications();
        pdfReportPanel.setEventClassifications(cs);
        markDirtyAndNotifyChanged();
    }

    private void setReportTemplates(List<ReportTemplateFromDB> reportTemplates) {
        // Replaces the stash used by populateAndSave on the next save.
        dbReportTemplateUsedForCopy.clear();
        dbReportTemplateUsedForCopy.addAll(reportTemplates);
    }

    private List<ReportTemplateFromDB> getReportTemplates(SampleType st) {
        // Reads the record's cached template references as a Java list view.
        return JavaConversions.seqAsJavaList(st.getCachedReportTemplateReferences());
    }

    private void addPropertyChangeListener(PropertyChangeListener listener) {
        // Only the "label" property is fired, by setLabel, so in practice this listener reacts to
        // renames.
        support.addPropertyChangeListener(listener);
    }

    /**
     * Preload data, the external flag and both report panels are set before initModel, which uses
     * them. Listeners on the panels dirty the model when report options or templates change. kont
     * runs from the step that initModel queues.
     */
    private SampleTypeModel(
            SampleType st, String label, String organism, String build, Option<String> taskQueue,
            String dataType, boolean external, String sampleClass, boolean includeChrM, PreloadParameters preload, boolean updateSampleType) {

        this.regions = preload.regions;
        this.customVcfFields = preload.customVcfFields;
        this.serializedPreferences = new HashMap<>();
        setExternal(external);
        pdfReportPanel = new PdfReportPanel(this);
        templateReportPanel = new TemplateReportPanel(this);
        pdfReportPanel.addListener(this::markDirtyAndNotifyChanged);
        templateReportPanel.addListener(this::markDirtyAndNotifyChanged);
        // Copies pass false, so they keep st null and are saved as a new record instead of
        // overwriting the source.
        if(updateSampleType) {
            setSt(st);
        }
        initModel(st, label, organism, build, taskQueue, dataType, sampleClass, includeChrM, preload, (x) -> {
            pdfReportPanel.addListener(this::markDirtyAndNotifyChanged);
            templateReportPanel.addListener(this::markDirtyAndNotifyChanged);
            return null;
        });
    }

    private SampleTypeModel(
            SampleType st, String label, String organism, String build, Option<String> taskQueue,
            String dataType, boolean external, String sampleClass, boolean includeChrM, PreloadParameters preload) {
        // Binds the model to the given record, which may be null for a new type.
        this(st, label, organism, build, taskQueue, dataType, external, sampleClass, includeChrM, preload, true);
    }

    /**
     * These factors are not marked built-in, so their names stay editable, but their labels are
     * locked and they are hidden from the Home tab. initModel adds them only to models without a
     * record.
     */
    private static ArrayList<Factor> createBuiltinEditableFactors() {
        final ArrayList<Factor> factorList = new ArrayList<Factor>();
        factorList.add(createBuiltinEditableFactor(Sample.NOTES()));
        factorList.add(createBuiltinEditableFactor(Sample.SAMPLE_INTERPRETATION()));

        factorList.add(createBuiltinEditableFactor(Sample.REFERENCES()));
        factorList.add(createBuiltinEditableFactor(Sample.WORD_REPORT_FILE_NAME()));
        return factorList;
    }

    private static Factor createBuiltinEditableFactor(String factorName) {
        final Factor factor = new Factor();
        factor.setName(factorName);
        factor.setVisible(false);
        factor.setCanModifyLabels(false);
        return factor;
    }

    /**
     * Saves with no continuation.
     */
    public void save() {
        save(null);
    }

    /**
     * Does nothing when the model is clean. isValid never returns false: it throws
     * CompletionException for the first problem it finds. The model enters the cache before any
     * record exists. kont is called only after a save that actually runs.
     */
    public void save(final Fun<Void, Void> kont) {
        if(isDirty() && isValid()) {
            // The label and record are captured before the worker starts, so a rename made during
            // the save does not change which record is written.
            final String label = this.label;
            final SampleType st0 = getSt();
            addIfNecessary(this);
            new BdProgresslessWorker<Pair.Of<SampleType>>() {
                @Override
                protected Pair.Of<SampleType> build() {
                    final SampleType st;
                    final SampleType toDelete;
                    // A record is created when none exists or the existing one has an empty name.
                    // When the label differs from the record's name, a new record is created and
                    // the old one is passed on for deletion; for example, record "A" saved with
                    // label "B" gives a new "B" and deletes "A". Otherwise the record is reused.
                    if(st0 == null || st0.name().equals("")) {
                        st = new SampleType(NexusUser.user().systemDataStore(), label);
                        toDelete = null;
                    } else {
                        if(!st0.name().equals(label)) {
                            toDelete = st0;
                            st = new SampleType(NexusUser.user().systemDataStore(), label);
                        } else {
                            st = st0;
                            toDelete = null;
                        }
                    }
                    return Pair.Of.make(st, toDelete);
                }

                @Override
                protected void use(Pair.Of<SampleType> result) {
                    populateAndSave(result.first, result.second, kont);
                }
            }.start();
        }
    }


    /**
     * updateSt fills the record on the calling thread. A second worker then trims modalities,
     * persists, handles templates and deletes the renamed-away record, and finishUp binds the
     * result and runs kont.
     */
    private void populateAndSave(final SampleType sampleType, final SampleType sampleTypeToDelete, final Fun<Void, Void> kont) {
        updateSt(sampleType);

        new BdSwingxWorker<SampleType, Object>(false) {
            @Override
            protected SampleType compute(ProgressDone prgr) {
                // Things may have changed from a CNV type of samples to a SeqVar type of sample or vise versa.
                // It also may be the case that hasSNV/hasCNV/hasSv flags may have changed
                cleanupModalities(sampleType);
                sampleType.persist();
                // Templates copied from another sample type are written once, then dropped so that
                // later saves do not write them again.
                if (dbReportTemplateUsedForCopy.size() > 0) {
                    // When copying a sample type, keep the report templates of the
                    // sample type it was copied from.
                    final scala.collection.Iterable<ReportTemplateFromDB> reportTemplateFromDBIterable = JavaConversions.asScalaIterable(dbReportTemplateUsedForCopy);
                    final Seq<ReportTemplateFromDB> reportTemplateFromDBSeq = reportTemplateFromDBIterable.toSeq();
                    sampleType.saveCachedReportTemplates(reportTemplateFromDBSeq);
                    dbReportTemplateUsedForCopy.clear();
                }
                // On a rename, the old record's templates move to the new record before the old
                // one is deleted. The template panel's list is stored only when the record keeps
                // its name.
                if(sampleTypeToDelete != null) {
                    sampleType.copyReportTemplates(sampleTypeToDelete);
                    sampleTypeToDelete.delete();
                } else {
                    sampleType.storeReportTemplates(JavaConversions.asScalaBuffer(templateReportPanel.getReportTemplates()));
                }
                persisted = true;
                return sampleType;
            }

            // Clears the dirty flag and binds the model to the record returned by compute, so
            // later saves reuse it until the next rename.
            protected void finishUp(boolean cancelled) {
                isDirty = false;
                final SampleType st = bdGet();
                if(st != null) {
                    setSt(st);
                }
                if(kont != null) {
                    kont.eval(null);
                }
            }
        }.start(false);
    }

    /**
     * Clears the fields of disabled modalities on the record. For example, a model with hasCNV
     * false stores empty data type, manufacturer and platform, and an external model stores empty
     * SNV and SV data types.
     */
    private void cleanupModalities(SampleType st) {
        if(hasCNV) {
            st.setDataType(dataType);
            st.setManufacturer(manufacturer);
            st.setPlatform(platform);
        } else {
            st.setDataType(""); st.setManufacturer(""); st.setPlatform("");
        }

        st.setSNVDataType(hasSNV && !isExternal ? snvDataType : "");
        st.setSvDataType(hasSv && !isExternal ? svDataType : "");
    }

    /**
     * Loads the record named by the current label on a worker and gathers preload data for it.
     * Custom VCF fields use the model's current SNV data type, not the record's.
     */
    private void createSt(final Fun<PreloadParameters, Void> kont) {
        final String label = this.label;
        new BdProgresslessWorker<PreloadParameters>() {
            SampleType st0;

            @Override
            protected PreloadParameters build() {
                st0 = new SampleType(NexusUser.user().systemDataStore(), label);
                final RegionList[] stRegions = RegionManager.getInstance().getRegionLists(st0.getOrganism(), st0.getBuild());
                final List<CustomVcfTypeField> customVcfFields = CustomVcfTypeTemplate.loadFieldParams(
                        snvDataType, NexusUser.user().systemDataStore()
                );
                return new PreloadParameters(st0, getAllAvailableSettings(st0), stRegions, customVcfFields);
            }

            @Override
            protected void use(PreloadParameters result) {
                if(kont != null) {
                    kont.eval(result);
                }
            }
        }.start();
    }

    /**
     * Synchronized on the model so that two saves cannot fill records at the same time. Every
     * persisted field is copied here; persisting itself happens later in populateAndSave.
     */
    private synchronized void updateSt(final SampleType st) {
        st.setExternal(isExternal());
        st.setOrganism(organism);
        st.setBuild(build);
        st.setTaskQueue(taskQueue);
        st.setDataType(dataType);
        st.setManufacturer(manufacturer);
        st.setPlatform(platform);

        // Writes each threshold under its own name, so the record ends up with every key the model
        // holds.
        qcThresholds.forEach(st::setDouble);
        st.setTestType(testType.stringValue);
        st.setRunHrd(runHrd);
        st.setSampleClass(sampleClass != null ? sampleClass : "");
        st.setExternalDataType(externalDataType);

        st.setIncludeChrM(includeChrM);
        st.setProcessingSettings(settings == null ? "" : settings);
        st.setProcessingOptions(settingsOptions.toArray(new String[0]));

        // SNV processing settings are written only for internal SNV types; otherwise the record
        // keeps whatever it had.
        if(hasSNV && !isExternal()) {
            st.setSnvProcessingSettings(snvSettings == null ? "" : snvSettings);
            st.setSNVProcessingOptions(snvSettingsOptions.toArray(new String[0]));
        }

        @SuppressWarnings("unchecked")
        Tuple4<String, String, String[], Boolean>[] factors = new Tuple4[factorTable.getRowCount()];
        for (int i = 0; i < factorTable.getRowCount(); i++) {
            final Factor fac = tableModel.getFactor(i);
            String[] labelArray = new String[fac.labels.getRowCount()];
            for (int j = 0; j < labelArray.length; j++) {
                labelArray[j] = (String) fac.labels.getValueAt(j, 0);
            }
            factors[i] = new Tuple4<>(fac.getName(), fac.getType(), labelArray, fac.getVisible());
        }
        st.setFactors(factors);

        // Panels are keyed by base name in list order. Two panels with the same base name leave
        // only the later one.
        final Map<String, GenePanelDbData> panelsToSave = new LinkedHashMap<>();
        for(GenePanel p : genePanels) {
            final GenePanelDbData dbdata = GenePanelDbData.empty();
            dbdata.setPanelName(p.getBaseName());
            GenePanel.setDbEntTableData(p, dbdata);
            panelsToSave.put(p.getBaseName(), dbdata);
        }
        st.setPanels(panelsToSave);

        final Optional<GuidelineVariants> guidelines = guidelineVariants.getRaw();
        if(guidelines.isPresent()) {
            st.setGuidelineVariants(guidelines.get().getName(),
                    JavaConversions.asScalaBuffer(guidelines.get().getGuidelines()));
        } else {
            st.deleteGuidelineVariants();
        }

        st.setDefaultReportOptions(JavaConversions.asScalaMap(pdfReportPanel.serialize()));
        st.setWorkflowStages(workflowStages);

        @SuppressWarnings("unchecked")
        Tuple3<String, String, String>[] classifiers = new Tuple3[eventClassifications.length];
        for (int i = 0; i < eventClassifications.length; i++) {
            CNEventClassificationModel x = eventClassifications[i];
            // Stores each color as the decimal string of getRGB, which initModel parses back with
            // Integer.parseInt.
            classifiers[i] = new Tuple3<>(x.name(), String.valueOf(x.color().getRGB()), x.classificationType());
        }

        st.setEventClassifications(classifiers);
        // Besides taking a fresh serialization from the tree, this marks the tree clean and
        // notifies every category, before the worker has persisted anything.
        updateSerializedPreferences();
        Map<String, String> prefsForEntity = encodeSerializedPreferences(getSerializedPreferences());
        st.setDefaultDisplaySettings(JavaConversions.asScalaMap(prefsForEntity));

        final Map<String, String> ruleMap = new HashMap<>();
        for(Rule rule : getRules()) {
            ruleMap.put(rule.getRuleName(), rule.getSourceCode());
        }
        st.setClassificationRules(JavaConversions.asScalaMap(ruleMap));

        // An empty name records that no rule is selected; on reload, initModel finds no rule with
        // that name.
        if(selectedRule != null) {
            st.setSelectedClassificationRule(selectedRule.getRuleName());
        } else {
            st.setSelectedClassificationRule("");
        }
        st.setClassifyOnEdit(shouldClassifyOnEdit);
    }

    void markDirtyAndNotifyChanged() {
        // Always sets the dirty flag, but notifies listeners only once the queued initialization
        // step has run.
        isDirty = true;
        if(initialized) {
            fireChanged();
        }
    }

    void notifyChanged() {
        // Notifies without changing the dirty flag, for callers whose change needs no save.
        if(initialized) {
            fireChanged();
        }
    }

    public SampleType getSt() {
        return st;
    }

    private void setSt(SampleType st) {
        this.st = st;
    }

    /**
     * An array copy of the processing options currently kept.
     */
    public String[] getProcessingTypes() {
        return getSettingsOptions().toArray(new String[0]);
    }

    public boolean containsProcessingType(String name) {
        return getSettingsOptions().contains(name);
    }

    public String[] getSnvProcessingTypes() {
        return getSnvSettingsOptions().toArray(new String[0]);
    }

    public boolean containsSnvProcessingType(String name) {
        return getSnvSettingsOptions().contains(name);
    }

    /**
     * Not undoable: the prefs of the associated AdminPrefTree are updated
     * immediately instead of in the usual save cycle of SampleTypes.
     */
    void updatePrefRegions(List<RegionList> regionLists) {
        // Applies the regions to the pref tree and the PDF panel at once, without marking the
        // model dirty.
        final RegionList[] arr = regionLists.toArray(new RegionList[0]);
        setRegions(arr);
        prefs.updateRegionsNow(organism, build, arr);
        prefs.notifyStructureChanged();
        pdfReportPanel.updateRegions();
    }

    /**
     * Not undoable: the prefs of the associated AdminPrefTree are updated
     * immediately instead of in the usual save cycle of SampleTypes.
     */
    void updateCustomVcfColumns(List<CustomVcfTypeField> fields) {
        // Updates the tree's custom columns at once, without marking the model dirty.
        setCustomVcfFields(fields);
        prefs.updateCustomColsNow(fields);
        prefs.notifyStructureChanged();
    }

    /**
     * Loads the field definitions for the data type on a worker, then applies them through
     * updateCustomVcfColumns, which needs prefs to be set.
     */
    private void updateCustomColsLater(final String dataType) {
        final BdProgresslessWorker<List<CustomVcfTypeField>> loader = new BdProgresslessWorker<List<CustomVcfTypeField>>() {
            @Override
            protected List<CustomVcfTypeField> build() {
                return CustomVcfTypeTemplate.loadFieldParams(dataType, NexusUser.user().systemDataStore());
            }

            @Override
            protected void use(List<CustomVcfTypeField> value) {
                updateCustomVcfColumns(value);
            }
        };
        loader.start();
    }

    private void updateRegionsLater(
            final String org, final String build, final Fun<RegionList[], Void> kont) {

        new BdProgresslessWorker<RegionList[]>() {
            @Override
            protected RegionList[] build() {
                // An empty build gives an empty region array without querying RegionManager. The
                // loaded regions are stored before kont runs, so kont sees them through getRegions
                // as well.
                return "".equals(build) ? new RegionList[0] : RegionManager.getInstance().getRegionLists(org, build);
            }

            @Override
            protected void use(RegionList[] regions) {
                setRegions(regions);
                if(kont != null) {
                    kont.eval(regions);
                }
            }
        }.start();
    }

    /**
     * Returns a resizable copy, unlike the fixed-size view from Arrays.asList, so the add and
     * remove calls below work.
     */
    private static <T> List<T> asList(T[] xs) {
        return new ArrayList<>(Arrays.asList(xs));
    }

    void removeWorkflowStage(int index) {
        // Each stage edit copies the array, changes the copy and installs a new array through
        // setWorkflowStages, which marks the model dirty. A bad index throws
        // IndexOutOfBoundsException before anything changes.
        final List<String> current = asList(workflowStages);
        current.remove(index);
        setWorkflowStages(current.toArray(new String[0]));
    }

    void setWorkflowStage(int index, String value) {
        final List<String> current = asList(workflowStages);
        current.set(index, value);
        setWorkflowStages(current.toArray(new String[0]));
    }

    public String[] getWorkflowStages() {
        // Returns the model's own array, so callers must not change it in place; the stage methods
        // above always install a new array.
        return workflowStages;
    }

    void setWorkflowStages(String[] stages) {
        workflowStages = stages;
        markDirtyAndNotifyChanged();
    }

    public String[] getFactorNames() {
        // Names come back in table row order.
        String[] result = new String[tableModel.getRowCount()];
        for(int i = 0; i < result.length; i++) {
            Factor f = tableModel.getFactor(i);
            result[i] = f.getName();
        }
        return result;
    }

    public String[] getFactorLabels(String name) {
        // Uses the first factor with the exact name and returns a copy of its labels. When no
        // factor matches, the result is an empty array.
        for(int i = 0; i < tableModel.getRowCount(); i++) {
            Factor fac = tableModel.getFactor(i);
            if(fac.getName().equals(name)) {
                String[] result = new String[fac.labels.getRowCount()];
                for(int j = 0; j < result.length; j++) {
                    String label = (String) fac.labels.getValueAt(j, 0);
                    result[j] = label;
                }
                return result;
            }
        }
        return new String[0];
    }

    void addWorkflowStage(String stage) {
        final List<String> current = asList(workflowStages);
        current.add(stage);
        setWorkflowStages(current.toArray(new String[0]));
    }

    public void addWorkflowStage(int index, String stage) {
        // Inserts before index. For example, stages [A, B] with index 1 and "X" become [A, X, B].
        final List<String> current = asList(workflowStages);
        current.add(index, stage);
        setWorkflowStages(current.toArray(new String[0]));
    }

    public CNEventClassificationModel[] getEventClassifications() {
        // Returns the live array. Replace it only through the setters below, so that
        // updateClassification runs.
        return eventClassifications;
    }

    void setEventClassifications(CNEventClassificationModel[] cns) {
        eventClassifications = cns;
        updateClassification();
    }

    void setEventClassification(int row, String name, Color color, String type) {
        // Each classification edit copies the array, changes the copy and reinstalls it. The PDF
        // panel is refreshed and the model is marked dirty.
        final List<CNEventClassificationModel> cns = asList(eventClassifications);
        cns.set(row, new CNEventClassificationModel(name, color, type));
        eventClassifications = cns.toArray(new CNEventClassificationModel[0]);
        updateClassification();
    }

    void addEventClassification(String name, Color color, String type) {
        final List<CNEventClassificationModel> cns = asList(eventClassifications);
        cns.add(new CNEventClassificationModel(name, color, type));
        eventClassifications = cns.toArray(new CNEventClassificationModel[0]);
        updateClassification();
    }

    void removeEventClassification(int index) {
        final List<CNEventClassificationModel> cns = asList(eventClassifications);
        cns.remove(index);
        eventClassifications = cns.toArray(new CNEventClassificationModel[0]);
        updateClassification();
    }

    /**
     * Maps each classification name to its color. When two entries share a name, the later one
     * wins.
     */
    public Map<String, Color> createClassificationColorMap() {
        final CNEventClassificationModel[] cnClassification = getEventClassifications();
        final Map<String, Color> result = new HashMap<String, Color>(cnClassification.length + 1);
        for(CNEventClassificationModel model : cnClassification) {
            result.put(model.name(), model.color());
        }
        return result;
    }

    @Override
    public String toString() {
        return label;
    }

    /**
     * Discards unsaved edits by reloading the record named by the current label. A clean model
     * returns at once, and kont is not called. The model is marked uninitialized and clean before
     * the worker starts, and initModel then rebuilds everything and runs kont from its queued
     * step.
     */
    void reload(final Fun<Void, Void> kont) {
        if(!isDirty) {
            return;
        }
        initialized = false;
        isDirty = false;
        createSt((preload) -> {
            setSt(preload.st);
            initModel(getSt(), getSt().name(), getSt().getOrganism(), getSt().getBuild(), getSt().getTaskQueue(),
                    getSt().getDataType(), getSt().getSampleClass(), getSt().getIncludeChrM(), preload, kont);
            return null;
        });
    }

    /**
     * Returns the live table model, so changes made through it reach the model's listeners.
     */
    public FactorTableModel getFactors() {
        return tableModel;
    }

    public List<GenePanel> getGenePanels() {
        // The list is a copy, but the GenePanel objects in it are the model's own.
        return new ArrayList<>(genePanels);
    }

    public Optional<GuidelineVariants> getGuidelineVariants() {
        return guidelineVariants.getCopy();
    }

    public boolean isValidGenePanelIgnoreCase(String panelname) {
        for(GenePanel p : genePanels) {
            if(p.getBaseName().equalsIgnoreCase(panelname)) {
                return true;
            }
        }
        return false;
    }

    public void setGenePanels(List<GenePanel> panelsToCopy) {
        // Compares the lists with equals and, when they differ, stores a copy of each panel.
        // Passing equal contents leaves the model clean.
        if(changed(genePanels, panelsToCopy)) {
            genePanels.clear();
            for(GenePanel g : panelsToCopy) {
                genePanels.add(g.makeCopy());
            }
            markDirtyAndNotifyChanged();
        }
    }

    public void setGuidelineVariants(GuidelineVariants guidelines) {
        // A change is detected through the wrapper's equals, and only a detected change dirties
        // the model.
        if(!guidelineVariants.equals(guidelines)) {
            guidelineVariants.set(guidelines);
            markDirtyAndNotifyChanged();
        }
    }

    public void deleteGuidelineVariants() {
        // Deleting when there are no guidelines is a no-op and does not dirty the model.
        if(guidelineVariants.getRaw().isPresent()) {
            guidelineVariants.delete();
            markDirtyAndNotifyChanged();
        }
    }

    public boolean isExternal() {
        return isExternal;
    }

    private void setExternal(boolean external) {
        // The constructor calls this before initModel, when only the dirty flag is affected, and
        // initModel later resets that flag.
        if(isExternal != external) {
            isExternal = external;
            markDirtyAndNotifyChanged();
        }
    }

    public List<PdfReportDetails> getReportOptions() {
        // A copy of the PDF panel's report details.
        return new ArrayList<PdfReportDetails>(pdfReportPanel.getAllDetails());
    }

    public List<TemplateReportModel> getTemplateReportModels() {
        return new ArrayList<>(templateReportPanel.getAllReports());
    }

    public void setSerializedPreferences(Map<PrefSerializeCategory, String> serialized) {
        // Merges the given categories into the map, keeping values for other categories. It then
        // loads them into the tree, reports those categories as dirty, and marks the model dirty.
        for (Map.Entry<PrefSerializeCategory, String> entry : serialized.entrySet()) {
            serializedPreferences.put(entry.getKey(), entry.getValue());
        }
        prefs.setPreferencesFromSerialized(serialized);
        prefs.notifyDirtyChanged(serialized.keySet());
        markDirtyAndNotifyChanged();
    }

    public Map<PrefSerializeCategory, String> getSerializedPreferences() {
        return serializedPreferences;
    }

    private void updateSerializedPreferences() {
        // Replaces the whole map with the tree's current state; see the note in updateSt about
        // marking the tree clean.
        serializedPreferences = prefs.serializeAll();
        prefs.markAllClean();
        prefs.notifyDirtyChanged(EnumSet.allOf(PrefSerializeCategory.class));
    }

    private Map<PrefSerializeCategory, String> decodeSerializedPreferences(Map<String, String> entityPrefs) {
        // Converts the record's string keys into category keys; encodeSerializedPreferences does
        // the reverse for saving.
        return PrefSerializeCategory.deserializeKeys(entityPrefs);
    }

    private Map<String, String> encodeSerializedPreferences(Map<PrefSerializeCategory, String> serializedPrefsByCategory) {
        return PrefSerializeCategory.serializeKeys(serializedPrefsByCategory);
    }

    List<ColumnPreference> getAllColumnPreferences() {
        return prefs.getColumnPreferences();
    }

    List<TrackPreference> getAllTrackPreferences() {
        return prefs.getAllTrackPreferences();
    }

    @Override
    public String getBuild() {
        return build;
    }

    public String getTaskQueue() {
        return taskQueue;
    }

    @Override
    public String getOrganism() {
        return organism;
    }

    public String getLabel() {
        return label;
    }

    private static boolean changed(Object x, Object y) {
        // A null-safe inequality test based on equals. For example, changed(null, null) is false,
        // changed("a", null) is true, and boxed values such as 2.0 and 2.0 count as unchanged.
        return x == null ? y != null : !x.equals(y);
    }

    int getSelectedWorkflowStage() {
        return selectedWorkflowStage;
    }

    void setSelectedWorkflowStage(int row) {
        selectedWorkflowStage = row;
    }

    public void setLabel(String value) {
        // Fires a "label" property change, which the listener registered in initModel turns into a
        // dirty mark. Saving a renamed model creates a new record and deletes the old one.
        String oldValue = label;
        if(changed(oldValue, value)) {
            label = value;
            support.firePropertyChange("label", oldValue, value);
        }
    }

    public void setOrganism(String value) {
        String oldValue = organism;
        if(changed(oldValue, value)) {
            organism = value;
            // Regions are reloaded only when a build is known. When they arrive, the callback
            // pushes them into the pref tree and reloads the PDF panel's panels.
            if(build != null && !"".equals(build)) {
                updateRegionsLater(organism, build, new Fun<RegionList[], Void>() {
                    @Override
                    public Void eval(RegionList[] newRegions) {
                        prefs.updateRegionsNow(organism, build, newRegions);
                        prefs.notifyStructureChanged();
                        pdfReportPanel.loadPanels();
                        return null;
                    }
                });
            }
            markDirtyAndNotifyChanged();
            clearSettingsOptions();
        }
    }

    public void setBuild(String value) {
        String oldValue = build;
        if(changed(oldValue, value)) {
            build = value;
            // Same region reload as setOrganism, triggered by the build change.
            if(build != null && !"".equals(build)) {
                updateRegionsLater(organism, build, new Fun<RegionList[], Void>() {
                    @Override
                    public Void eval(RegionList[] newRegions) {
                        prefs.updateRegionsNow(organism, build, newRegions);
                        prefs.notifyStructureChanged();
                        pdfReportPanel.loadPanels();
                        return null;
                    }
                });
            }
            // Clear the sample types held by the preference tree after a build change.
            if(prefs != null) {
                prefs.setSampleTypes(Collections.emptyList());
            }
            markDirtyAndNotifyChanged();
            // Processing options depend on the build, so they are cleared here and must be chosen
            // again.
            clearSettingsOptions();
        }
    }

    public void setTaskQueue(String queue) {
        // A null queue is allowed; it is what an undefined Option becomes in initModel.
        if (changed(taskQueue, queue)) {
            taskQueue = queue;
            markDirtyAndNotifyChanged();
        }
    }

    @Override
    public boolean getHasCNV() {
        return hasCNV;
    }

    void setHasCNV(boolean value) {
        // Turning CNV off also clears data type, manufacturer and platform directly, without going
        // through their setters, so no settings clearing or attribute check runs.
        if(hasCNV != value) {
            hasCNV = value;
            if(!hasCNV) {
                dataType = "";
                manufacturer = "";
                platform = "";
            }
            markDirtyAndNotifyChanged();
        }
    }

    boolean initCN() {
        // Each of these six methods asks SampleClass, for the current sample class, whether a
        // modality is on by default or can be selected.
        return SampleClass$.MODULE$.initCNV(sampleClass);
    }

    boolean selectableCNV() {
        return SampleClass$.MODULE$.selectableCNV(sampleClass);
    }

    boolean initSeqVar() {
        return SampleClass$.MODULE$.initSeqVar(sampleClass);
    }

    boolean selectableSeqVar() {
        return SampleClass$.MODULE$.selectableSeqVar(sampleClass);
    }

    boolean initSv() {
        return SampleClass$.MODULE$.initSv(sampleClass);
    }

    boolean selectableSv() {
        return SampleClass$.MODULE$.selectableSv(sampleClass);
    }

    @Override
    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String value) {
        String oldValue = platform;
        if(changed(oldValue, value)) {
            platform = value;
            markDirtyAndNotifyChanged();
            clearSettingsOptions();
        }
    }

    @Override
    public String getSampleClass() {
        // An empty class is reported as ARRAY_ONLY, while the field itself stays empty.
        return sampleClass.isEmpty() ? SampleClass.ARRAY_ONLY() : sampleClass;
    }

    public void setIncludeChrM(boolean value) {
        if(includeChrM != value) {
            includeChrM = value;
            markDirtyAndNotifyChanged();
        }
    }

    public boolean getIncludeChrM() {
        return includeChrM;
    }

    @Override
    public String getDataType() {
        return dataType;
    }
    
    public void setDataType(String value) {
        // The value is normalized before comparison, so an alternative spelling of the current
        // data type changes nothing. A real change reconciles the type-specific built-in factors
        // and clears the processing options.
        String correctedValue = FileProcessingTypes.correctedDataType(value);
        String oldValue = dataType;
        if(changed(oldValue, correctedValue)) {
            dataType = correctedValue;
            markDirtyAndNotifyChanged();
            checkAttributes();
            clearSettingsOptions();
        }
    }

    public void setQcFailThreshold(String name, double value) {
        // getQcThreshold throws for unknown names, so this setter can change any existing
        // threshold, warn or fail, but cannot add new ones.
        if(changed(getQcThreshold(name), value)) {
            qcThresholds.put(name, value);
            markDirtyAndNotifyChanged();
        }
    }

    public double getQcThreshold(String name) {
        // Throws IllegalArgumentException for a name outside the threshold set, which also stops
        // setQcFailThreshold.
        Double qcThreshold = qcThresholds.get(name);
        if (qcThreshold == null) {
            throw new IllegalArgumentException("Request for unknown threshold (" + name + ")");
        } else {
            return qcThreshold;
        }
    }

    private HashMap<String, Double> getAllQcThresholds() {
        // Returns the live map. copyTo hands it to setQcThresholds, which copies the entries into
        // the target's map.
        return qcThresholds;
    }

    private void setQcThresholds(HashMap<String, Double> thresholds) {
        // Replaces every threshold and always marks the model dirty.
        qcThresholds.clear();
        qcThresholds.putAll(thresholds);
        markDirtyAndNotifyChanged();
    }

    public void setTestType(SampleTestType value) {
        // Only stores the value. Swapping the factors that depend on the test type is done
        // separately by checkAndModFactorForTestType.
        if(changed(testType, value)) {
            testType = value;
            markDirtyAndNotifyChanged();
        }
    }

    @Override
    public SampleTestType getTestType() {
        return testType;
    }

    public void setRunHrd(boolean value) {
        // Saved to the record through setRunHrd in updateSt.
        if(changed(runHrd, value)) {
            runHrd = value;
            markDirtyAndNotifyChanged();
        }
    }

    public boolean shouldRunHrd() {
        return runHrd;
    }

    @Override
    public boolean getHasSNV() {
        return hasSNV;
    }

    void setHasSNV(boolean value) {
        if(hasSNV != value) {
            hasSNV = value;
            markDirtyAndNotifyChanged();
        }
    }

    @Override
    public String getSNVDataType() {
        return snvDataType;
    }

    void setSNVDataType(String value) {
        // A non-empty SNV data type starts an asynchronous reload of its custom VCF columns.
        if(changed(snvDataType, value)) {
            snvDataType = value;
            if(!"".equals(snvDataType)) {
                updateCustomColsLater(getSNVDataType());
            }
            markDirtyAndNotifyChanged();
        }
    }

    @Override
    public boolean getHasSv() {
        return hasSv;
    }

    void setHasSv(boolean value) {
        if(hasSv != value) {
            hasSv = value;
            markDirtyAndNotifyChanged();
        }
    }

    @Override
    public String getSvDataType() {
        return svDataType;
    }

    void setSvDataType(String value) {
        if(changed(svDataType, value)) {
            svDataType = value;
            markDirtyAndNotifyChanged();
        }
    }

    public String getExternalDataType() {
        return this.externalDataType;
    }

    void setExternalDataType(String value) {
        // A null value is stored as "", so it compares equal to an empty data type.
        String oldValue = externalDataType;
        if (value == null) {
            value = "";
        }
        if (changed(oldValue, value)) {
            externalDataType = value;
            markDirtyAndNotifyChanged();
        }
    }

    /**
     * Removes every factor whose name is listed, built-in or not. It then adds each name to add
     * unless a built-in factor with that name already exists; a user factor with the same name
     * does not count.
     */
    private void changeFactorsForTestType(List<String> factorsToAdd, List<String> factorsToRemove) {
        tableModel.removeAllFactors(factorsToRemove);
        // Add the builtin factors for this test type that are not already present
        final Set<String> foundFactors = new HashSet<>();
        for(int i = 0; i < tableModel.getRowCount(); ++ i) {
            final Factor f = tableModel.getFactor(i);
            if(f.isBuiltin() && factorsToAdd.contains(f.getName())) {
                foundFactors.add(f.getName());
            }
        }
        for(String toAdd : factorsToAdd) {
            if(!foundFactors.contains(toAdd)) {
                final Factor fac = new Factor();
                fac.setName(toAdd);
                fac.setBuiltin(true);
                fac.setCanModifyLabels(false);
                tableModel.addRow(fac);
            }
        }
    }

    /**
     * Does nothing when the test type is unchanged, and never stores the new type itself. An empty
     * table or an external type reports success with null at once. Otherwise a worker finds
     * samples of this type that use the factors to be removed. With none found, the factors are
     * swapped and kont gets null; otherwise the table is left as it was and kont gets a pair of
     * the removed factor names and the blocking samples.
     */
    void checkAndModFactorForTestType(SampleTestType testType, final Fun<Pair<Collection<String>, Collection<String>>, Void> successKont) {
        if(changed(this.testType, testType)) {
            if(tableModel.getRowCount() == 0 || isExternal()) {
                if(successKont != null) {
                    successKont.eval(null);
                }
                return;
            }

            final List<String> factorsToAdd = new ArrayList<>();
            final List<String> factorsToRemove = new ArrayList<>();

            // Factors to remove is the List we check - no samples can be associated.
            if(testType == SampleTestType.ONCOLOGY) {
                factorsToAdd.add(Sample.CANCER_WHO());
                factorsToAdd.add(Sample.CANCER_ONCOTREE());
                factorsToRemove.add(Sample.PHENOTYPES());
            } else {
                factorsToRemove.add(Sample.CANCER_WHO());
                factorsToRemove.add(Sample.CANCER_ONCOTREE());
                factorsToAdd.add(Sample.PHENOTYPES());
            }

            new BdProgresslessWorker<Collection<String>>() {
                @Override
                protected Collection<String> build() {
                    final Set<String> samplesWithFactor = new HashSet<>();
                    for(String f : factorsToRemove) {
                        samplesWithFactor.addAll(JavaConversions.asJavaSet(NexusUser.user().domainQueryClient()
                                .retrieveSamplesHavingFactors(JavaConversions.asScalaSet(Collections.singleton(f)),
                                Option.apply(getLabel()))));
                    }
                    return samplesWithFactor;
                }

                @Override
                protected void use(Collection<String> blockSamples) {
                    super.use(blockSamples);
                    final Pair<Collection<String>, Collection<String>> errPair;
                    if(blockSamples.isEmpty()) {
                        changeFactorsForTestType(factorsToAdd, factorsToRemove);
                        errPair = null;
                    } else {
                        errPair = Pair.create(factorsToRemove, blockSamples);
                    }
                    if(successKont != null) {
                        successKont.eval(errPair);
                    }
                }
            }.start();
        }
    }

    /**
     * Reconciles the built-in factors that depend on data type, manufacturer and platform with the
     * current type. Factors that no longer apply are removed and missing ones are added at the
     * end. Tables that are empty or belong to external types are skipped.
     */
    private void checkAttributes() {
        if (tableModel.getRowCount() == 0) {
            return;
        }
        if(isExternal()) {
            return;
        }
        List<Integer> toRemove = new ArrayList<Integer>();
        boolean sawFileName = false;
        boolean sawControlSample = false;
        boolean sawControlGender = false;
        boolean sawPercentTumor = false;
        for(int i = 0; i < tableModel.getRowCount(); i++) {
            Factor f = tableModel.getFactor(i);
            if (!f.isBuiltin()) {
                continue;
            }
            if  (f.getName().equals(SUBFILE_NAME))	{
                if(!isMultiSampleFileType()){
                    toRemove.add(i);
                }
                sawFileName = true;
            }
            else if(f.getName().equals(ImaGeneControlSample))	{
                sawControlSample = true;
                if(!isImaGene()){
                    toRemove.add(i);
                }
            } else if(f.getName().equals(CONTROL_GENDER_FACTOR)){
                sawControlGender = true;
                if(!requireControlGender()){
                    toRemove.add(i);
                }
            }else if(f.getName().equals(PercentTumor)){
                sawPercentTumor = true;
                if(!isOSCHP()){
                    toRemove.add(i);

                    //Additionally, we have to remove sample Attributes when %Tumor attribute needs to be deleted.
                    for(String oschpFactor : AffyOncoScanFileType.fileSampleAttributes()){
                        int ind = tableModel.rowOfFactor(oschpFactor);
                        if(ind >= 0)
                            toRemove.add(ind);
                    }
                }
            }
        }
        // Rows are removed from the highest index down so that earlier indices stay valid. For
        // example, indices [2, 5] remove row 5, then row 2.
        Collections.sort(toRemove);
        for(int i = toRemove.size()-1; i >= 0; i--)  {
            tableModel.removeRow(toRemove.get(i));
        }
        if (requireControlGender() && !sawControlGender)  {
            final Factor fac = new Factor();
            fac.setName(CONTROL_GENDER_FACTOR);
            fac.setBuiltin(true);
            fac.labels.addRow(new Object[]{GENDER_UNSPECIFIED});
            fac.labels.addRow(new Object[]{GENDER_MALE});
            fac.labels.addRow(new Object[]{GENDER_FEMALE});
            fac.setCanModifyLabels(false);
            tableModel.addRow(fac);
        }
        // A control sample factor is added only when the type is not a multi-sample file type,
        // because of the else-if.
        if(isMultiSampleFileType())   {
            if (!sawFileName) {
                final Factor fac = new Factor();
                fac.setName(SUBFILE_NAME);
                fac.setBuiltin(true);
                fac.setCanModifyLabels(false);
                tableModel.addRow(fac);
            }
        }
        else if (isImaGene() && !sawControlSample) {
            final Factor fac = new Factor();
            fac.setName(ImaGeneControlSample);
            fac.setBuiltin(true);
            fac.setCanModifyLabels(false);
            tableModel.addRow(fac);
        }
        if(isOSCHP() && !sawPercentTumor) {
            final Factor fac = new Factor();
            fac.setName(PercentTumor);
            fac.setBuiltin(true);
            fac.setCanModifyLabels(false);
            tableModel.addRow(fac);

            for(String factorName : AffyOncoScanFileType.fileSampleAttributes()) {
                final Factor factor = new Factor();
                factor.setName(factorName);
                factor.setBuiltin(true);
                factor.setCanModifyLabels(false);
                tableModel.addRow(factor);
            }
        }
    }

    @Override
    public String getManufacturer() {
        return manufacturer;
    }

    void setManufacturer(String value) {
        // Reconciles the type-specific factors before marking the model dirty, so listeners see
        // the adjusted table.
        String oldValue = manufacturer;
        if(changed(oldValue, value)) {
            manufacturer = value;
            checkAttributes();
            markDirtyAndNotifyChanged();
            clearSettingsOptions();
        }
    }

    private void clearSettingsOptions() {
        // Goes through setSettingsOptions, so clearing an already empty list does not dirty the
        // model.
        setSettingsOptions(Collections.<String>emptyList());
    }

    public String getSettings() {
        return settings;
    }

    public void setSettings(String value) {
        String oldValue = settings;
        if(changed(oldValue, value)) {
            settings = value;
            markDirtyAndNotifyChanged();
        }
    }

    public String getSnvSettings() {
        return snvSettings;
    }

    void setSnvSettings(String value) {
        String oldValue = snvSettings;
        if(changed(oldValue, value)) {
            snvSettings = value;
            markDirtyAndNotifyChanged();
        }
    }

    public List<String> getSettingsOptions() {
        return settingsOptions;
    }

    void setSettingsOptions(List<String> values) {
        // Stores a copy, so later changes to the caller's list do not reach the model. Equal
        // contents leave it unchanged.
        List<String> oldValue = settingsOptions;
        if(changed(oldValue, values)) {
            settingsOptions = new ArrayList<String>(values);
            markDirtyAndNotifyChanged();
        }
    }

    public List<String> getSnvSettingsOptions() {
        return snvSettingsOptions;
    }

    void setSnvSettingsOptions(List<String> values) {
        List<String> oldValue = snvSettingsOptions;
        if(changed(oldValue, values)) {
            snvSettingsOptions = new ArrayList<String>(values);
            markDirtyAndNotifyChanged();
        }
    }

    public RegionList[] getRegions() {
        // Returns the live array, replaced whenever a region reload finishes.
        return regions;
    }

    private void setRegions(RegionList[] regions) {
        this.regions = regions;
    }

    public List<CustomVcfTypeField> getCustomVcfFields() {
        return customVcfFields;
    }

    private void setCustomVcfFields(List<CustomVcfTypeField> fields) {
        this.customVcfFields = fields;
    }

    public void addWeakListener(Listener weakListener) {
        // Holds the listener only weakly, so callers must keep their own reference for as long as
        // they want updates.
        weakListeners.put(weakListener, null);
    }

    public void removeWeakListener(Listener weakListener) {
        weakListeners.remove(weakListener);
    }

    boolean hasPersisted() {
        return persisted;
    }
    
    public boolean isDirty() {
        return isDirty;
    }

    /////
    //Determining whether a field is valid
    /////

    private static boolean isEmpty(final String s) {
        // Treats null and "" the same.
        return s == null || s.isEmpty();
    }

    /**
     * Returns the display name of the first missing CNV field, checked in the order data type,
     * manufacturer, platform ("Assay Name"), or "" when all three are set.
     */
    private String testCNVDefinitionsNotEmpty(String dataType, String manufacturer, String platform) {
        String firstEmpty = "";
        if(isEmpty(dataType)) {
            firstEmpty = "Data Type";
        } else if(isEmpty(manufacturer)) {
            firstEmpty = "Manufacturer";
        } else if(isEmpty(platform)) {
            firstEmpty = "Assay Name";
        }
        return firstEmpty;
    }

    /**
     * Either returns true or throws CompletionException naming the first problem. Checks run in
     * order: a modality is chosen, organism and build are set, the data types for each enabled
     * modality (internal types only), factor names and labels, then gene panels. For example, a
     * CNV type with no manufacturer fails with "Undefined Manufacturer for <label>".
     */
    boolean isValid() {
        if (!hasCNV && !hasSNV && !hasSv && !isExternal) {
            throw new CompletionException("One of CNV, SeqVar, or SV must be specified for " + label);
        }

        String orgOrBuild = "";
        if (isEmpty(getOrganism())) {
            orgOrBuild = "Organism";
        } else if(isEmpty(getBuild())) {
            orgOrBuild = "Build";
        }

        if (!orgOrBuild.isEmpty()) {
            throw new CompletionException("Undefined " + orgOrBuild + " for " + label);
        }

        if(!isExternal()) {
            if (hasCNV) {
                final String absent = testCNVDefinitionsNotEmpty(getDataType(), getManufacturer(), getPlatform());
                if (!absent.isEmpty()) {
                    throw new CompletionException("Undefined " + absent + " for " + label);
                }
            }

            if(hasSNV) {
                if(snvDataType == null || snvDataType.isEmpty()) {
                    throw new CompletionException("SeqVar Data Type missing for " + label);
                }
            }
            if(hasSv) {
                if(svDataType == null || svDataType.isEmpty()) {
                    throw new CompletionException("Structural Variant Data Type missing for " + label);
                }
            }
        }

        // Rejects placeholder factor names and labels that were never replaced, comparing without
        // regard to case.
        for(int row = 0; row < tableModel.getRowCount(); row++) {
            final Factor factor = tableModel.getFactor(row);
            if(factor.getName().equalsIgnoreCase(SampleTypeModel.NEW_ATTRIBUTE)) {
                throw new CompletionException("Invalid (reserved) attribute name: " + SampleTypeModel.NEW_ATTRIBUTE);
            }

            final DefaultTableModel labelModel = factor.labels;
            if (labelModel != null) {
                for (int labelRow = 0; labelRow < labelModel.getRowCount(); labelRow++) {
                    if (NEW_LABEL.equalsIgnoreCase(labelModel.getValueAt(labelRow, 0).toString())) {
                        throw new CompletionException("Invalid (reserved) label: " + labelModel.getValueAt(labelRow, 0) + " of atribute " + factor.getName());
                    }
                }
            }
        }

        // Panels must be renamed from the placeholder, must not use a reserved special name, must
        // not be empty, and must not contain the placeholder symbol.
        for(GenePanel panel : genePanels) {
            if("New Panel".equals(panel.getBaseName())) {
                throw new CompletionException("Invalid panel name");
            }

            if(GenePanel.getSpecialPanelNames().contains(panel.getBaseName())) {
                throw new CompletionException("Panel " + panel.getBaseName() + " is a special reserved panel name");
            }

            if(panel.size() == 0 && !GenePanel.getSpecialPanelNames().contains(panel.getBaseName())) {
                throw new CompletionException("Panel " + panel.getBaseName() + " is empty");
            }

            if(panel.containsSymbolIgnoreCase("New Gene or Region")) {
                throw new CompletionException("Invalid gene or region in panel " + panel.getBaseName());
            }
        }
        return true;
    }



    ///////

    private void fireChanged() {
        // Calls every live listener, in no set order, on the calling thread.
        for(Listener weakListener : weakListeners.keySet()) {
            weakListener.sampleTypeChanged();
        }
    }


    //////

    class RuleImpl implements Rule {
        private String ruleName;
        private String sourceCode = "";
        @Override
        public void addWeakApplyListener(ApplyListener listener) { listeners.put(listener, null); }
        @Override
        public void apply() { fireApply(); }
        @Override
        public boolean canApply() { return listeners.size() > 0; }

        RuleImpl(String name) {
            ruleName = name;
        }

        @Override
        public String getRuleName() {
            return ruleName;
        }

        @Override
        public String getSourceCode() {
            return sourceCode;
        }

        @Override
        public void setRuleName(String ruleName) {
            // Moves the map entry to the new name. If another rule already had that name, its
            // entry is overwritten by this rule.
            nameToRule.remove(this.ruleName);
            this.ruleName = ruleName;
            nameToRule.put(ruleName, this);
        }

        @Override
        public void setSourceCode(String sourceCode) {
            this.sourceCode = sourceCode;
        }

        private final WeakHashMap<ApplyListener, Void> listeners = new WeakHashMap<>();

        void fireApply() {
            // Calls every live apply listener in turn; the call order is not set.
            for(ApplyListener l : listeners.keySet()) {
                l.apply();
            }
        }
    }

    /**
     * A named classification rule: its name and source are saved through updateSt, and apply
     * forwards to weakly held listeners.
     */
    public interface Rule {
        String getRuleName();
        String getSourceCode();

        void setRuleName(String ruleName);
        void setSourceCode(String sourceCode);

        void addWeakApplyListener(ApplyListener listener);
        void apply();
        boolean canApply();

        /**
         * Receives apply calls; getName lets callers identify the listener.
         */
        interface ApplyListener {
            void apply();
            String getName();
        }
    }
}
