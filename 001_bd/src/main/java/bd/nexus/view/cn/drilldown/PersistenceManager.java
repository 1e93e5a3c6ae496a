package bd.nexus.view.cn.drilldown;

import bd.collections.genome.GenomeData;
import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.Note;
import bd.domainentities.core.Sample;
import bd.nexus.HrdProcessingAdapter;
import bd.nexus.SampleInfoPreload;
import bd.nexus.view.cn.drilldown.dataloading.SampleVGs;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegesState;
import bd.nexus.view.cn.drilldown.lockedit.StageSemaphore;

import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.OrganismInfo;

import scala.collection.JavaConversions;

/**
 * Saves the edits of the sample review: the tables an edit changed are converted from the loaded
 * genomes on the UI thread and stored in the sample's data on a worker thread, one save at a time
 * (see {@link lockedit.SaveDataWorker}). After calls were saved, the sample info is reloaded, the
 * similar-case counts of the changed chromosomes are updated and, for HRD samples, the HRD scores
 * recomputed from the reviewed calls.
 */
public class PersistenceManager {

    private static final Logger logger = Logger.getLogger(PersistenceManager.class.getName());

    /**
     * The full copy number set used by commitCalls: the deleted-call tables are included so that
     * removals are stored in the same save as the calls, and the audit logs travel with them.
     */
    private static final EnumSet<PersistConverter> CN_TABLES = EnumSet.of(PersistConverter.CN_CALLS,
            PersistConverter.CN_CLASSIFICATIONS, PersistConverter.CN_PRECLASSIFICATIONS, PersistConverter.CN_NOTES,
            PersistConverter.CN_VARIANT_INTERPRETATION, PersistConverter.CN_AUDIT_LOGS,
            PersistConverter.CN_RELEVANT_GENES, PersistConverter.CN_MARKED_EVENTS,
            PersistConverter.CN_ACMG_INTERPRETATION, PersistConverter.CN_VCF_FILTER_TAGS,
            PersistConverter.ABERRANT_CN_FRACTIONS, PersistConverter.MOSAIC_CALLS, PersistConverter.CONFIDENCE_SCORES,
            PersistConverter.DELETED_CN_CALLS, PersistConverter.DELETED_CN_NOTES, PersistConverter.DELETED_CN_AUDIT_LOGS,
            PersistConverter.DELETED_CN_VARIANT_INTERPRETATION);

    private static final EnumSet<PersistConverter> SNP_TABLES = EnumSet.of(PersistConverter.SNP_CALLS,
            PersistConverter.SNP_CLASSIFICATIONS, PersistConverter.SNP_PRECLASSIFICATIONS, PersistConverter.SNP_NOTES,
            PersistConverter.SNP_VARIANT_INTERPRETATION, PersistConverter.SNP_AUDIT_LOGS,
            PersistConverter.SNP_RELEVANT_GENES, PersistConverter.SNP_MARKED_EVENTS,
            PersistConverter.ABERRANT_SNP_FRACTIONS, PersistConverter.SNP_MOSAIC_CALLS,
            PersistConverter.DELETED_SNP_CALLS, PersistConverter.DELETED_SNP_NOTES, PersistConverter.DELETED_SNP_AUDIT_LOGS,
            PersistConverter.DELETED_SNP_VARIANT_INTERPRETATION);

    private final SampleInfo sampleInfo;
    private final Sample sample;
    private final OrganismInfo organism;
    private final SampleVGs sampleVG;
    private final DNASampleData dnaSampleData;
    private final SampleReviewPrivilegesState lockEditPrivs;
    private final MatchingSampleCountDataManager matchManager;
    private final ReentrantLock persistLock;
    private final StageSemaphore stageSemaphore;
    /**
     * Null until set; while it is null, saves never recompute HRD scores.
     */
    private HrdProcessingAdapter hrdProcessingAdapter;

    public PersistenceManager(SampleInfo sampleInfo, Sample sample, OrganismInfo organism, SampleVGs sampleVG,
                              DNASampleData dnaSampleData, SampleReviewPrivilegesState lockEditPrivs,
                              MatchingSampleCountDataManager matchManager, ReentrantLock persistLock,
                              StageSemaphore stageSemaphore) {
        this.sampleInfo = sampleInfo;
        this.sample = sample;
        this.organism = organism;
        this.sampleVG = sampleVG;
        this.dnaSampleData = dnaSampleData;
        this.lockEditPrivs = lockEditPrivs;
        this.matchManager = matchManager;
        this.persistLock = persistLock;
        this.stageSemaphore = stageSemaphore;
    }

    /** Set once the probes are loaded for a sample whose HRD scores follow its calls. */
    public void setHrdProcessingAdapter(HrdProcessingAdapter hrdProcessingAdapter) {
        this.hrdProcessingAdapter = hrdProcessingAdapter;
    }

    /** The stored form of notes: one note per element, with the given text version. */
    public static Note[] convertNotes(Notes notes, int version) {
        if (notes == null) {
            return new Note[0];
        }
        Note[] result = new Note[notes.size()];
        int i = 0;
        for (NoteElement e : notes) {
            result[i++] = new Note(e.userId, new Date(e.timestamp), e.note, version);
        }
        return result;
    }

    /**
     * Saves the given fields; the similar-case counts of the named chromosomes are updated
     * afterwards.
     */
    public void commit(Set<SampleReviewFieldUpdate> fields, Set<String> changedChromosomes) {
        // An EnumSet, so fields sharing a converter store their table once; with no fields the set
        // stays empty and save does nothing.
        EnumSet<PersistConverter> tables = EnumSet.noneOf(PersistConverter.class);
        for (SampleReviewFieldUpdate f : fields) {
            tables.add(f.converter());
        }
        // Passing false means no sample info reload and no HRD recompute, even when a field maps
        // to the calls table.
        save(tables, changedChromosomes, Collections.emptyMap(), false);
    }

    /** Saves the copy number calls with everything recorded about them, and the deleted ones. */
    public void commitCalls(Set<String> changedChromosomes) {
        save(CN_TABLES, changedChromosomes, Collections.emptyMap(), true);
    }

    /** Saves the zygosity calls with everything recorded about them, and the deleted ones. */
    public void commitSnpCalls(Set<String> changedChromosomes) {
        save(SNP_TABLES, changedChromosomes, Collections.emptyMap(), true);
    }

    /** Saves the zygosity calls after UPD detection, recording the parents it was run with. */
    public void commitUpdCalls(Set<String> changedChromosomes, String fatherName, String motherName) {
        Map<String, String> attributes = new LinkedHashMap<>();
        // A missing parent is stored as an empty string. The done flag is set whichever names are
        // given.
        attributes.put(DNASampleData.UPD_FATHER(), fatherName == null ? "" : fatherName);
        attributes.put(DNASampleData.UPD_MOTHER(), motherName == null ? "" : motherName);
        attributes.put(DNASampleData.UPD_DONE(), "true");
        save(SNP_TABLES, changedChromosomes, attributes, true);
    }

    /**
     * Only the fraction table of the given call type, plus its audit log, is saved; other call
     * types save nothing.
     */
    public void saveAberrantAndAudits(CallDetails.CallType callType) {
        save(tables(callType, PersistConverter.ABERRANT_CN_FRACTIONS, PersistConverter.ABERRANT_SNP_FRACTIONS),
                Collections.emptySet(), Collections.emptyMap(), false);
    }

    public void saveAcmgInterpretationsAndAudit() {
        save(EnumSet.of(PersistConverter.CN_ACMG_INTERPRETATION, PersistConverter.CN_AUDIT_LOGS),
                Collections.emptySet(), Collections.emptyMap(), false);
    }

    public void saveAuditsAndClassifications(CallDetails.CallType callType) {
        // The classification and preclassification tables of one type share its audit log, which
        // the EnumSet keeps once.
        EnumSet<PersistConverter> tables = tables(callType, PersistConverter.CN_CLASSIFICATIONS,
                PersistConverter.SNP_CLASSIFICATIONS);
        tables.addAll(tables(callType, PersistConverter.CN_PRECLASSIFICATIONS, PersistConverter.SNP_PRECLASSIFICATIONS));
        save(tables, Collections.emptySet(), Collections.emptyMap(), false);
    }

    public void saveMarkedEventsAndAudit(CallDetails.CallType callType) {
        saveMarkedEventsAndAudit(EnumSet.of(callType));
    }

    /**
     * All call types go into one save rather than one save per type.
     */
    public void saveMarkedEventsAndAudit(Set<CallDetails.CallType> callTypes) {
        EnumSet<PersistConverter> tables = EnumSet.noneOf(PersistConverter.class);
        for (CallDetails.CallType callType : callTypes) {
            tables.addAll(tables(callType, PersistConverter.CN_MARKED_EVENTS, PersistConverter.SNP_MARKED_EVENTS));
        }
        // Types that map to no table leave the set empty, and then nothing is saved.
        if (!tables.isEmpty()) {
            save(tables, Collections.emptySet(), Collections.emptyMap(), false);
        }
    }

    public void saveRelevantGenesAndAudit(CallDetails.CallType callType) {
        save(tables(callType, PersistConverter.CN_RELEVANT_GENES, PersistConverter.SNP_RELEVANT_GENES),
                Collections.emptySet(), Collections.emptyMap(), false);
    }

    /** The CN or SNP table of a call type, with the audit logs of that type; none for other types. */
    private static EnumSet<PersistConverter> tables(CallDetails.CallType callType, PersistConverter cn, PersistConverter snp) {
        // Any type other than CN or SNP gets an empty set, which makes save return without
        // starting a worker.
        switch (callType) {
            case CN:
                return EnumSet.of(cn, PersistConverter.CN_AUDIT_LOGS);
            case SNP:
                return EnumSet.of(snp, PersistConverter.SNP_AUDIT_LOGS);
            default:
                return EnumSet.noneOf(PersistConverter.class);
        }
    }

    /**
     * Converts the tables now (UI thread, a consistent view of the edits) and stores them on a
     * worker thread.
     *
     * @param callsChanged whether calls were saved: the sample info and HRD scores follow them
     */
    private void save(Set<PersistConverter> tables, Set<String> changedChromosomes, Map<String, String> attributes,
                      boolean callsChanged) {
        // No worker is started here, so the sample info is not reloaded and the similar-case
        // counts are not updated, even when changed chromosomes are passed.
        if (tables.isEmpty()) {
            return;
        }
        new EventLevelSaveDataWorker(lockEditPrivs, persistLock, stageSemaphore) {
            private VgCommitResult stored;
            private SampleInfoPreload preload;
            private ValuedGenome<Integer> cnCalls;
            private ValuedGenome<Integer> snpCalls;

            @Override
            protected VgCommitResult preConvertData() {
                // The EnumMap iterates in PersistConverter declaration order, so tables are stored
                // in that order whatever the order of the given set.
                Map<PersistConverter, GenomeData> gdMap = new EnumMap<>(PersistConverter.class);
                for (PersistConverter table : tables) {
                    ValuedGenome<?> vg = table.genome(sampleVG);
                    // A table whose genome is not loaded is left out of the map and is not stored.
                    if (vg != null) {
                        gdMap.put(table, table.convert(vg));
                    }
                }
                // The calls are copied here on the UI thread, so the worker computes HRD from the
                // calls as they were saved, not from later edits.
                if (callsChanged && hrdProcessingAdapter != null) {
                    cnCalls = copy(sampleVG.getCalls());
                    snpCalls = copy(sampleVG.getSnpCalls());
                }
                return new VgCommitResult(gdMap);
            }

            @Override
            protected void storeInServer(VgCommitResult result) {
                Map<PersistConverter, GenomeData> gdMap = result.getGdMap();
                for (Map.Entry<PersistConverter, GenomeData> table : gdMap.entrySet()) {
                    logStore(table.getKey().tableName(), table.getValue().size(), logger);
                    // Each store gets the whole map, so a table can read the other tables
                    // converted in the same save.
                    table.getKey().store(dnaSampleData, table.getValue(), gdMap, organism.autosomeSize());
                }
                // Attributes are written only after every table has been stored.
                if (!attributes.isEmpty()) {
                    dnaSampleData.updateAttributes(JavaConversions.mapAsScalaMap(attributes));
                }
                // This is non-null only when a copy was taken and calls were loaded. With no CN
                // calls, HRD is not recomputed.
                if (cnCalls != null) {
                    result.setHrdRegionsAndBreakpoints(hrdProcessingAdapter.recompute(cnCalls, snpCalls, dnaSampleData));
                }
                // Loaded after the stores so that the preload reflects the calls just saved.
                if (callsChanged) {
                    preload = SampleInfoPreload.load(sample);
                }
                // Set only once everything above has completed.
                stored = result;
            }

            // Applies the worker's results to the sample info and the similar-case counts.
            @Override
            protected void optionalPostSuccessOperation() {
                if (stored.hasHrdRegionsAndBreakpoints()) {
                    sampleInfo.updateHrdData(stored.getHrdRegionsAndBreakpoints());
                }
                if (preload != null) {
                    sampleInfo.update(preload);
                }
                for (String chromosome : changedChromosomes) {
                    matchManager.updateMap(chromosome);
                }
            }
        }.save();
    }

    /** A copy of a calls genome for the worker thread (null stays null). */
    private ValuedGenome<Integer> copy(ValuedGenome<Integer> calls) {
        // Builds a new genome from the regions of the calls, so the worker holds a separate genome
        // object from the one the UI keeps editing.
        return calls == null ? null : new ValuedGenome<>(organism, calls.allRegions());
    }
}
