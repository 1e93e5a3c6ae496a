/*
 * Builds, in order, what a sample review needs from a stored sample. First come its data tables
 * loaded in parallel into SampleVGs, its privileges and the preference storage matrix. Then, on
 * the event thread, it builds the sample info, preference tree, similar-case manager, persistence
 * manager and call-data controller. The non-final public fields are set only by finish, which the
 * constructor runs through Ui.onEdt as its last step. filters() adds the table's filter graph on
 * top, edit() runs a change and waits for its save, and row() finds a CN call's row.
 */
package bd.nexus.view.cn.drilldown;

import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

import bd.collections.genome.GenomeData;
import bd.collections.genome.GenomeDataBuilder;
import bd.collections.primitive.IntFormat;
import bd.collections.primitive.TypeFormat;
import bd.collections.tbl.ArrayTuple;
import bd.collections.tbl.Header;
import bd.domainentities.SampleClass;
import bd.domainentities.core.GenePanelDbData;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Sample;
import bd.domainentities.core.SimpleOrganismInfo;
import bd.nexus.ProcTypeInfo;
import bd.nexus.SampleInfoImpl;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.admin.customdata.CustomVcfTypeTemplate;
import bd.nexus.admin.panels.CustomGenePanel;
import bd.nexus.admin.panels.GenePhenotypeSignificancePanel;
import bd.nexus.operations.hrd.HrdRegionsAndBreakpoints;
import bd.nexus.view.cn.RegionSearchService;
import bd.nexus.view.cn.drilldown.callmodel.CallDataController;
import bd.nexus.view.cn.drilldown.callmodel.DeletedCallData;
import bd.nexus.view.cn.drilldown.callmodel.RuleDispatcher;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallData;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;
import bd.nexus.view.cn.drilldown.coordination.FilterController;
import bd.nexus.view.cn.drilldown.coordination.ModelFilterCoordinator;
import bd.nexus.view.cn.drilldown.dataloading.LoadSampleDataFutures;
import bd.nexus.view.cn.drilldown.dataloading.LoaderThreadPool;
import bd.nexus.view.cn.drilldown.dataloading.SampleVGs;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegesState;
import bd.nexus.view.cn.drilldown.lockedit.StageSemaphore;
import bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.PanelAllEventsEvaluator;
import bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.PanelsModel;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.cn.preftree.PrefTreeStorageMatrix;
import bd.nexus.view.preferences.PrefStorageScope;
import bd.nexus.view.preferences.UserDefinedIdentifier;
import bd.nexus.view.sv.callmodel.SvSampleCallData;
import bd.testsupport.StandIn;
import bd.testsupport.Ui;
import legacy.bd.cgh.model.OrganismInfo;
import scala.Option;
import scala.collection.JavaConversions;

/**
 * A stored sample opened for review as SampleDrillDownViewCreator opens it (without its windows):
 * the sample's tables loaded by LoadSampleDataFutures into SampleVGs, the call data, the
 * persistence manager and the call-data controller with its table model.
 */
public final class ReviewSession {
    /**
     * Three integer columns. Each row that ints adds fills them from one group of four arguments,
     * the chromosome name being passed separately to the builder.
     */
    private static final Header INT_TABLE = new Header(new String[]{"start", "end", "value"},
            new TypeFormat[]{new IntFormat(), new IntFormat(), new IntFormat()});

    public final Sample sample;
    public final SampleTypeModel sampleType;
    public final OrganismInfo organism;
    public final ProcTypeInfo procType;
    public final SampleVGs vgs;
    public final SampleReviewPrivilegesState privs;
    public SampleInfo sampleInfo;
    public PrefTree prefs;
    public MatchingSampleCountDataManager matchManager;
    public PersistenceManager persistence;
    public CallDataController controller;
    public SampleCallModel model;
    public FilterController filterController;

    /** Rows (chromosome, start, end, value) as an event table. */
    public static GenomeData ints(Object... rows) {
        GenomeDataBuilder b = new GenomeDataBuilder(INT_TABLE);
        // Arguments are read four at a time, so ("chr1", 1000000, 2000000, 1) gives one chr1 row
        // from 1000000 to 2000000 with value 1. An argument count that is not a multiple of four
        // runs past the array end and throws.
        for (int i = 0; i < rows.length; i += 4) {
            b.add((String) rows[i], new ArrayTuple(rows[i + 1], rows[i + 2], rows[i + 3]));
        }
        return b.extract();
    }

    /** A new sample of a new array sample type with the given CN calls (chromosome, start, end, value ...). */
    public static Sample sampleWithCalls(Object... calls) {
        // Both the sample and its type get unique names, so each call creates a fresh array-only
        // sample type, and tests never share samples.
        Sample s = StandIn.createSample(StandIn.unique("review"),
                StandIn.sampleType(StandIn.unique("reviewtype"), SampleClass.ARRAY_ONLY()).name());
        s.dnaData().storeCalls(ints(calls), 2.9e9);
        return s;
    }

    public ReviewSession(Sample sample) throws Exception {
        NexusUser u = NexusUser.user();
        this.sample = sample;
        sampleType = SampleTypeModel.getLoadedSampleType(sample.sampleType()); // loaded as at login
        organism = SimpleOrganismInfo.getOrganismInfo("Human", "NCBI Build 37", u.resourceStore(), false, true);
        LoadSampleDataFutures futures = new LoadSampleDataFutures(sample, Collections.emptyList());
        // All loading futures are submitted at once on a cached thread pool. The steps below
        // consume their results.
        futures.submitAll(new LoaderThreadPool(Executors.newCachedThreadPool()), sampleType, organism);
        // Takes the first processing-type future's result, waiting for it if it is not done.
        procType = futures.getProcTypeFuts().get(0).get();
        vgs = new SampleVGs(sample, Collections.emptyList(), null, organism, Logger.getLogger("test"));
        // Each data kind is moved from the futures into vgs here, before finish hands vgs to the
        // persistence manager, the call data and the deleted-call data.
        vgs.processCnData(futures, null);
        vgs.processSnpData(futures);
        vgs.processSeqVarData(futures, null, new bd.dbentities.io.iae.gson.IAEVariant.ValuedRegionComparator(), new HashMap<>());
        vgs.processSvData(futures);
        vgs.processDeletedVGs(futures, organism);

        // Privileges for the logged-in user and the system project. edit() later polls them to see
        // whether a save is still persisting.
        privs = SampleReviewPrivilegesState.loadPrivs(null, u.retrievePrivileges(), u.systemProject(), sample,
                sampleType, u.name(), NexusUser.hostName());
        // the stored view preferences, as SampleDrillDownViewCreator.doCreate reads them
        PrefTreeStorageMatrix storage = new PrefTreeStorageMatrix(sampleType);
        // Preference sources are added to the storage in this order: each named user view, then
        // the user's settings for this sample type, then the sample's own settings.
        JavaConversions.mapAsJavaMap(u.retrieveUserReviewPreferences()).forEach((name, prefs) -> storage.add(
                new UserDefinedIdentifier(name), new HashMap<>(JavaConversions.mapAsJavaMap(prefs))));
        storage.add(PrefStorageScope.getBuiltinIdentifierForScope(PrefStorageScope.PER_SAMPLE_TYPE_PER_USER),
                new HashMap<>(JavaConversions.mapAsJavaMap(u.retrieveReviewPreferences(sample.sampleType()))));
        storage.add(PrefStorageScope.getBuiltinIdentifierForScope(PrefStorageScope.PER_SAMPLE),
                new HashMap<>(JavaConversions.mapAsJavaMap(sample.dnaData().retrieveReviewPreferences())));
        Option<String> selectedView = u.retrieveSelectedView(sample.name());
        // The view last selected for this sample is restored if one is stored. Otherwise the
        // storage's best initial setting is chosen by its display label.
        storage.setLoadedPrevScope(selectedView.isDefined() ? selectedView.get()
                : storage.getBestInitialSetting().getDisplayLabel());
        storage.setWarnSetting(u.retrievePrefsChangedWarnPreference());
        // Everything that depends on the preference tree and the controller is built on the event
        // thread.
        Ui.onEdt(() -> finish(u, storage));
    }

    /** The part SampleDrillDownViewCreator.finish does on the EDT. */
    private void finish(NexusUser u, PrefTreeStorageMatrix storage) {
        // Order matters here. The preference tree needs sampleInfo, the similar-case manager needs
        // the preferences, the persistence manager needs that manager, and the controller needs
        // the persistence manager and the call data.
        sampleInfo = SampleInfoImpl.getSampleInfo(sample, procType, HrdRegionsAndBreakpoints.createHrdRegionsAndBreakpoints(
                sample.dnaData().hrdData(), organism.chromosomeNames()));
        prefs = new PrefTree(sampleInfo, storage, sampleType.getRegions(),
                CustomVcfTypeTemplate.loadFieldParams(sampleType.getSNVDataType(), u.systemDataStore()));
        matchManager = new MatchingSampleCountDataManager(sample, organism, u.domainQueryClient(), u.systemProject(),
                new SimilarCasesOptions("NCBI Build 37", prefs));
        persistence = new PersistenceManager(sampleInfo, sample, organism, vgs, sample.dnaData(), privs, matchManager,
                new ReentrantLock(), new StageSemaphore());
        // One SV call data object is shared by the CN call data and the controller.
        SvSampleCallData sv = new SvSampleCallData(vgs);
        SampleCallData data = new SampleCallData(sample, organism, sampleType.getDataType(), vgs, null, null, null,
                false, null, sv);
        DeletedCallData deleted = new DeletedCallData(sample, organism, sampleType.getDataType(), vgs);
        RuleDispatcher rules = new RuleDispatcher(u.remoteKb(), null,
                new GenePhenotypeSignificancePanel(null, Collections.<String>emptyList()));
        controller = new CallDataController(data, deleted, sv, persistence, sample, sampleType, organism, sampleInfo,
                rules, false);
        // The controller's table model, which the tests and filters() work on.
        model = controller.getCallTableModel();
    }

    /**
     * The event filter of the table as the view creator wires it: the filter graph
     * (FilterController, BuiltinFilter) fed from the preferences by a ModelFilterCoordinator.
     */
    public ModelFilterCoordinator filters() throws Exception {
        // The coordinator leaves the event-thread lambda through a one-element array.
        ModelFilterCoordinator[] c = new ModelFilterCoordinator[1];
        Ui.onEdt(() -> {
            PanelsModel panels = new PanelsModel(sampleType, new RegionSearchService(organism),
                    new CustomGenePanel(sample.loadGenePanel(GenePanelDbData.CUSTOM_PANEL()), sample, organism), null,
                    organism.mitoGenes());
            // This also sets the filterController field, whose built-in filter
            // ExportTableActionTest passes to the export. model and matchManager must already have
            // been set by finish.
            filterController = new FilterController(model, organism, new PanelAllEventsEvaluator(panels, model),
                    matchManager, procType, false);
            c[0] = new ModelFilterCoordinator(controller, filterController, prefs);
            c[0].preferencesChanged(); // the current settings, once (as the view creator does)
        });
        return c[0];
    }

    /** Runs an edit on the EDT, as the tracks and table do, and waits until its save finished. */
    public void edit(Runnable edit) throws Exception {
        Ui.onEdt(edit);
        // A false result from Ui.await means the persisting flag never cleared, and that becomes
        // an assertion failure.
        if (!Ui.await(() -> !privs.isPersisting())) {
            throw new AssertionError("save did not finish");
        }
        // An empty event-thread task; once it has run, work the save queued there earlier has run
        // too.
        Ui.onEdt(() -> { });
    }

    /** The row of the CN call at chromosome/start. */
    public int row(String chr, int start) {
        // Walks every row, skips non-CN rows, and matches on chromosome name and start only. It
        // returns -1 when nothing matches, and the callers pass that on unchecked.
        for (int r = 0; r < controller.getCallDetailsCount(); r++) {
            CallDetails d = controller.getDetail(r);
            if (d.callType == CallDetails.CallType.CN && d.region.chromName().equals(chr) && d.region.start() == start) {
                return r;
            }
        }
        return -1;
    }

}
