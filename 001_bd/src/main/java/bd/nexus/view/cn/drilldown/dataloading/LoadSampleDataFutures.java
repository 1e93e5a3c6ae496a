/*
 * Submits every data-loading task for a primary sample and its linked samples to a loader pool,
 * then holds the resulting futures for retrieval by data type. After one call of submitAll, each
 * per-sample list holds one entry per sample in order: index 0 is the primary sample and index s
 * is linked sample s-1. An entry is null where the callable's isDataMissing reported no data, so
 * callers check for null before waiting on it. Deleted calls, notes, interpretations, audit logs
 * and OSCHP copy number are loaded for the primary sample only. The CNV region future is always
 * submitted.
 */
package bd.nexus.view.cn.drilldown.dataloading;

import bd.dbentities.io.iae.gson.IAEPosition;
import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.Sample;
import bd.nexus.ProcTypeInfo;
import bd.nexus.RegionManager;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.io.sv.SvEvent;
import bd.nexus.view.cn.drilldown.LinkedSampleCreator;
import bd.nexus.view.cn.drilldown.Notes;
import bd.nexus.view.cn.drilldown.elements.BAMEntireDepthBins;
import bd.nexus.view.cn.drilldown.elements.OgmBamInfoForTracks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.nexus.data.AnnotatedRegions;

/**
 * The LoadSampleDataFutures class is responsible for submitting all sample data
 * loading tasks to the thread pool and keeping the futures for each type of data.
 */
public class LoadSampleDataFutures {

    // All Futures arrays respect the following order:
    //    First element is the primary view sample
    //    Every subsequent element contains the info for the linked sample
    private final ArrayList<Future<ProcTypeInfo>>     procTypeFuts;
    private final ArrayList<Future<ValuedRegionList<Integer>>> callsFuts;
    private final ArrayList<Future<ValuedRegionList<Integer>>> snpCallsFuts;
    private final ArrayList<Future<List<IAEPosition>>> seqVarFuts;
    private final ArrayList<Future<List<SvEvent>>>  svFuts;
    private final ArrayList<Future<BAMEntireDepthBins>> bamDepthFuts;
    private final ArrayList<Future<OgmBamInfoForTracks>> ogmBamTracksFuts;

    // The primary sample has only one of the following futures
    private Future<ValuedRegionList<Integer>> deletedCallsFut;
    private Future<ValuedRegionList<Integer>> deletedSnpCallsFut;
    private Future<ValuedGenome<Notes>> deletedNotesFut;
    private Future<ValuedGenome<Notes>> deletedSnpNotesFut;
    private Future<ValuedGenome<Notes>> deletedVariantInterpFut;
    private Future<ValuedGenome<Notes>> deletedSnpVariantInterpFut;
    private Future<ValuedGenome<Notes>> deletedAuditLogsFut;
    private Future<ValuedGenome<Notes>> deletedSnpAuditLogsFut;

    /**
     * This future is submitted without an isDataMissing check, so it is non-null after submitAll.
     */
    private Future<ValuedGenome<AnnotatedRegions.RegionData>> cnvsFuture;
    /**
     * This is null after submitAll when the primary sample lacks array data or its type model is
     * not OSCHP.
     */
    private Future<ValuedRegionList<Double>> copyNumber;

    private final Sample sample;
    private final List<LinkedSampleCreator> linkedSamples;
    private final int nTotalSamples;


    /**
     * Constructs the LoadSampleDataFutures object by allocating
     * space for all futures.
     *
     * @param sample the primary sample for which data is retrieved
     * @param linkedSamples the LinkedSampleCreators created beforehand for all linked samples of the primary sample
     */
    public LoadSampleDataFutures(Sample sample, List<LinkedSampleCreator> linkedSamples) {
        this.sample = sample;
        this.linkedSamples = linkedSamples;
        // There is one slot for the primary sample plus one per linked sample. For example, two
        // linked samples give 3.
        this.nTotalSamples = linkedSamples.size()+1;

        // This sets capacity only. The lists stay empty until submitAll adds one future per
        // sample.
        this.procTypeFuts    = new ArrayList<>(nTotalSamples);
        this.callsFuts       = new ArrayList<>(nTotalSamples);
        this.snpCallsFuts    = new ArrayList<>(nTotalSamples);
        this.seqVarFuts      = new ArrayList<>(nTotalSamples);
        this.svFuts          = new ArrayList<>(nTotalSamples);
        this.bamDepthFuts    = new ArrayList<>(nTotalSamples);
        this.ogmBamTracksFuts = new ArrayList<>(nTotalSamples);

        // deleted*Fut and cnvsFuture should already be allocated to null
    }


    /**
     * Submits all the data loading tasks to the thread pool.
     */
    public void submitAll(LoaderThreadPool loaderPool, SampleTypeModel sampleType,
                          OrganismInfo organism) {

        // Get some common info of all samples
        final DNASampleData dnaSampleData = this.sample.dnaData();

        // Loop over samples
        for (int s = 0; s < this.nTotalSamples; s++) {
            // s == 0 selects the primary sample, and s >= 1 maps to linkedSamples entry s-1. For
            // example, s = 2 reads the second linked sample.
            final String sampleName = s == 0 ? this.sample.name() :
                     this.linkedSamples.get(s-1).getName();
            // If a linked sample's getSample returns null, LoadSampleProcTypeCallable yields an
            // empty ProcTypeInfo instead of failing.
            final Sample ptSample = s == 0 ? this.sample :
                    this.linkedSamples.get(s-1).getSample();
            final DNASampleData dnaData = s == 0 ? dnaSampleData :
                    this.linkedSamples.get(s-1).getDnaData();

            // Proc Type Info for primary or linked sample
            final Future<ProcTypeInfo> procTypeFut =
                    loaderPool.submit(new LoadSampleProcTypeCallable(ptSample));
            // Proc type is submitted unconditionally, so this list holds no null entries.
            this.procTypeFuts.add(procTypeFut);

            // -- Array --
            final Future<ValuedRegionList<Integer>> callsFut =
                    submitOrNull(loaderPool,
                            new LoadSampleArrayEventsCallable.CnVRLCallable(sampleName, dnaData, organism));
            // Adding a null future keeps list positions aligned with sample indices even when a
            // sample has no CN calls.
            this.callsFuts.add(callsFut);
            final Future<ValuedRegionList<Integer>> snpCallsFut =
                    submitOrNull(loaderPool,
                            new LoadSampleArrayEventsCallable.SnpVRLCallable(sampleName, dnaData, organism));
            this.snpCallsFuts.add(snpCallsFut);

            // -- Seq Var  --
            final Future<List<IAEPosition>> seqVarFut =
                    submitOrNull(loaderPool,
                            new LoadSampleSeqVarEventsCallable(sampleName, dnaData, organism,
                                                   s == 0));
            // The s == 0 flag passed above gives the primary sample the default exclusion strategy
            // and every linked sample the minimal one.
            this.seqVarFuts.add(seqVarFut);

            // -- SV --
            final Future<List<SvEvent>> svFut =
                    submitOrNull(loaderPool,
                            new LoadSampleSvEventsCallable(sampleName, dnaData, organism));
            this.svFuts.add(svFut);

            // -- BAM --
            final Future<BAMEntireDepthBins> bamDepthFut =
                    submitOrNull(loaderPool,
                            new LoadBAMDepthBinsCallable(sampleName, dnaData, organism));
            this.bamDepthFuts.add(bamDepthFut);

            // -- OGM Bam --
            final Future<OgmBamInfoForTracks> ogmBamTracksFut =
                    submitOrNull(loaderPool,
                            new LoadOgmBamInfoForTracksCallable(sampleName, dnaData, organism));
            this.ogmBamTracksFuts.add(ogmBamTracksFut);

        } // for s in [0:nTotalSamples]

        // -- Deleted Calls  --
        this.deletedCallsFut =
                submitOrNull(loaderPool,
                        new LoadSampleArrayEventsCallable.DeletedCnVRLCallable(this.sample.name(), dnaSampleData, organism));
        // The notes, interpretation and audit-log callables receive the Sample object itself. The
        // deleted-calls callable above receives only its name.
        this.deletedNotesFut =
                submitOrNull(loaderPool,
                        new AbstractLoadDeletedNotesCallable.CnNotesCallable(this.sample, dnaSampleData, organism));
        this.deletedVariantInterpFut =
                submitOrNull(loaderPool,
                        new AbstractLoadDeletedNotesCallable.CnVariantInterpretationCallable(this.sample, dnaSampleData, organism));
        this.deletedAuditLogsFut =
                submitOrNull(loaderPool,
                        new AbstractLoadDeletedNotesCallable.CnAuditLogsCallable(this.sample, dnaSampleData, organism));

        // -- Deleted SNP calls  --
        this.deletedSnpCallsFut =
                submitOrNull(loaderPool,
                        new LoadSampleArrayEventsCallable.DeletedSnpVRLCallable(this.sample.name(), dnaSampleData, organism));
        this.deletedSnpNotesFut =
                submitOrNull(loaderPool,
                        new AbstractLoadDeletedNotesCallable.SnpNotesCallable(this.sample, dnaSampleData, organism));
        this.deletedSnpVariantInterpFut =
                submitOrNull(loaderPool,
                        new AbstractLoadDeletedNotesCallable.SnpVariantInterpretationCallable(this.sample, dnaSampleData, organism));
        // All eight deleted-event futures use the primary sample's DNA data only, so linked
        // samples have none of them.
        this.deletedSnpAuditLogsFut =
                submitOrNull(loaderPool,
                        new AbstractLoadDeletedNotesCallable.SnpAuditLogsCallable(this.sample, dnaSampleData, organism));

        // -- CNVs regions  --
        this.cnvsFuture =
                loaderPool.submit( () -> RegionManager.getInstance().getCNVs(organism).valuedGenome());

        // -- Oschp  --
        copyNumber =
                submitOrNull(loaderPool,
                        new LoadOschpDataCallable(this.sample.name(), dnaSampleData, organism, sampleType));
    }


    // Returns null if the future is not to be loaded
    private <T> Future<T> submitOrNull(LoaderThreadPool pool, AbstractLoadSampleEventsCallable<T> dataLoadCallable) {
        // isDataMissing runs on the calling thread before submission. A true result means no task
        // is queued and the caller stores null.
        return dataLoadCallable.isDataMissing() ? null : pool.submit(dataLoadCallable);
    }


    // -----------------------------
    // GETTERs
    // -----------------------------

    public ArrayList<Future<ProcTypeInfo>> getProcTypeFuts() { return procTypeFuts; }

    ArrayList<Future<ValuedRegionList<Integer>>> getCallsFuts() { return callsFuts; }

    ArrayList<Future<ValuedRegionList<Integer>>> getSnpCallsFuts() { return snpCallsFuts; }

    ArrayList<Future<List<IAEPosition>>> getSeqVarFuts() { return seqVarFuts; }

    ArrayList<Future<List<SvEvent>>> getSvFuts() { return svFuts; }

    /**
     * Getters return the live lists rather than copies, so any change a caller makes is seen by
     * every other holder.
     */
    public ArrayList<Future<BAMEntireDepthBins>> getBamDepthFuts() { return bamDepthFuts; }

    public ArrayList<Future<OgmBamInfoForTracks>> getOgmBamTracksFuts() { return ogmBamTracksFuts; }

    Future<ValuedRegionList<Integer>> getDeletedCallsFut() { return deletedCallsFut; }

    Future<ValuedRegionList<Integer>> getDeletedSnpCallsFut() { return deletedSnpCallsFut; }

    Future<ValuedGenome<Notes>> getDeletedNotesFut() { return deletedNotesFut; }

    Future<ValuedGenome<Notes>> getDeletedSnpNotesFut() { return deletedSnpNotesFut; }

    Future<ValuedGenome<Notes>> getDeletedVariantInterpFut() { return deletedVariantInterpFut; }

    Future<ValuedGenome<Notes>> getDeletedSnpVariantInterpFut() { return deletedSnpVariantInterpFut; }

    Future<ValuedGenome<Notes>> getDeletedAuditLogsFut() { return deletedAuditLogsFut; }

    Future<ValuedGenome<Notes>> getDeletedSnpAuditLogsFut() { return deletedSnpAuditLogsFut; }

    public Future<ValuedGenome<AnnotatedRegions.RegionData>> getCnvsFuture() { return cnvsFuture; }

    public Future<ValuedRegionList<Double>> getCopyNumber() { return copyNumber; }

}
