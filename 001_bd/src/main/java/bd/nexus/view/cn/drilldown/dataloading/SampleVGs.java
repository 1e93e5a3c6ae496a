/*
 * Loads one sample's genomic data and that of its linked samples from pending futures into mutable
 * valued genomes for the drill-down view. Callers run processCnData, processSnpData,
 * processSeqVarData, processSvData and processDeletedVGs. Each waits on the futures in
 * LoadSampleDataFutures, where index 0 is the main sample and index s is linkedSamples.get(s - 1).
 * Every supplementary track is built against its calls genome: it is read from the sample's stored
 * GenomeData and must have the same region count, or a CompletionException is thrown, or it is
 * filled with default values derived from the calls. Linked-sample results go to
 * LinkedSampleCreator and the filter calculators, while main-sample results stay in fields read
 * through the getters. calculateInSessionAberrantCellFraction reads calls and snpCalls, so it must
 * run after CN and SNP processing.
 */
package bd.nexus.view.cn.drilldown.dataloading;

import bd.collections.genome.GenomeData;
import bd.dbentities.SeqVarConstants;
import bd.dbentities.io.iae.gson.IAEPosition;
import bd.dbentities.io.iae.gson.IAEVariant;
import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.Note;
import bd.domainentities.core.Sample;
import bd.domainentities.core.SvData;
import bd.nexus.SampleDataConverter;
import bd.nexus.acmg.AcmgInterpretation;
import bd.nexus.io.sv.SvEvent;
import bd.nexus.view.cn.drilldown.AberrantCellFractionCalculatorAdapter;
import bd.nexus.view.cn.drilldown.AffectedStatus;
import bd.nexus.view.cn.drilldown.Classifier;
import bd.nexus.view.cn.drilldown.LinkedRelationship;
import bd.nexus.view.cn.drilldown.LinkedSampleCreator;
import bd.nexus.view.cn.drilldown.Notes;
import bd.nexus.view.cn.drilldown.SamplePlotData;
import bd.nexus.view.cn.drilldown.callmodel.MosaicCallValue;
import bd.nexus.view.cn.drilldown.filter.LinkedCNFilterCalculator;
import bd.nexus.view.cn.drilldown.filter.LinkedSeqVarFilterCalculator;
import bd.nexus.view.cn.drilldown.parentalanalysis.PerSampleVariantCalls;
import bd.nexus.view.sv.callmodel.FusionDetails;
import bd.nexus.view.sv.callmodel.SvEventDetails;
import bd.nexus.view.sv.callmodel.SvEventExtension;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.DefaultValuedRegionListBuilder;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.util.CompletionException;

import org.jetbrains.annotations.NotNull;

import scala.Option;

/**
 * All the genomic data (calls, classifications, mosaic calls, etc) for one sample; extracted from
 * the sample object and loaded into mutable valued genome objects for easy manipulation in the
 * drill-down view.
 */
public class SampleVGs {
    /**
     * Main sample; its dnaData supplies every main-sample supplementary track, and it is unstaged
     * when loading its CN or SNP calls fails.
     */
    private final Sample sample;
    /**
     * Linked samples in future-index order: element s - 1 pairs with future index s in every loop
     * below.
     */
    private final List<LinkedSampleCreator> linkedSamples;
    /**
     * Main sample plus linked ones, so it bounds every loop over the future lists; with two linked
     * samples it is 3, giving indices 0 to 2.
     */
    private final int nTotalSamples;
    /**
     * When this is PROBAND, processSeqVarData collects the father's and mother's seq var positions
     * for parental verification.
     */
    private final LinkedRelationship mainSampleLinkedRelationship;
    /**
     * Read from the sample once at construction; processSeqVarData uses it as the index-0 status.
     */
    private final AffectedStatus mainSampleAffectedStatus;
    private final OrganismInfo organism;
    private final Logger logger;

    /**
     * Main CN calls, null until processCnData runs. Each CN track below is built against it,
     * either size-checked or derived from it.
     */
    private ValuedGenome<Integer> calls = null;
    private ValuedGenome<Classifier> classifications = null;
    private ValuedGenome<String> preclassification = null;
    private ValuedGenome<Notes> notes = null;
    private ValuedGenome<Notes> variantInterp = null;
    private ValuedGenome<String> relevGenes = null;
    private ValuedGenome<Notes> auditLogs = null;
    private ValuedGenome<AcmgInterpretation> acmgScoringValues = null;

    /**
     * Stays null when the sample has no stored fractions, unlike the other CN tracks;
     * calculateInSessionAberrantCellFraction fills it in that case.
     */
    private ValuedGenome<Double> aberrantCellFractions = null;
    private ValuedGenome<Integer> mosaics = null;
    private ValuedGenome<Double> confidenceScores = null;
    private ValuedGenome<Boolean> markedEvents = null;
    private ValuedGenome<String> cnVcfFilterTags = null;

    /**
     * SNP tracks stay null when the main sample's SNP calls future is null, because
     * initializeMainSnpVGs is then skipped.
     */
    private ValuedGenome<Integer> snpCalls = null;
    private ValuedGenome<Classifier> snpClassifications = null;
    private ValuedGenome<String> snpPreclassificationVG = null;
    private ValuedGenome<Notes> snpNotes = null;
    private ValuedGenome<Notes> snpVariantInterp = null;
    private ValuedGenome<String> snpRelevGenes = null;
    private ValuedGenome<Notes> snpAuditLogs = null;
    private ValuedGenome<Double> snpAberrantCellFractions = null;
    private ValuedGenome<Integer> snpMosaics = null;
    private ValuedGenome<Boolean> snpMarkedEvents = null;

    /**
     * Positions for the main sample exactly as returned by its seq var future; null if there is no
     * such future.
     */
    private List<IAEPosition> seqVarPositions = null;
    private ValuedGenome<Integer> seqVarVG = null;
    /**
     * Sorted with the comparator passed to processSeqVarData; null when the main sample has no seq
     * var future.
     */
    private ArrayList<ValuedRegion<IAEVariant>> seqVarList = null; //Used for parental analysis
    /**
     * Assigned only when the main seq var future exists, so hasSeqVarExtensionData reports whether
     * main seq var data was loaded.
     */
    private GenomeData seqVarNotesAndClassifications = null;

    /**
     * Null until processSvData handles a main-sample future; hasSvEvents tests exactly this.
     */
    private List<SvEventDetails> svEvents = null;

    // Restored items from deleted data
    private ValuedGenome<Integer> deletedSnpCalls = null;
    /**
     * These are filled only by processDeletedVGs. Each notes-like deleted track is kept only if
     * its size matches the matching deleted calls.
     */
    private ValuedGenome<Integer> deletedCalls = null;
    private ValuedGenome<Notes> deletedSnpNotes = null;
    private ValuedGenome<Notes> deletedNotes = null;
    private ValuedGenome<Notes> deletedSnpVariantInterp = null;
    private ValuedGenome<Notes> deletedVariantInterp = null;
    private ValuedGenome<Notes> deletedSnpAuditLogs = null;
    private ValuedGenome<Notes> deletedAuditLogs = null;

    /**
     * linkedSamples must be non-null, since its size is read here; an empty list means only the
     * main sample is processed.
     */
    public SampleVGs(Sample sample, List<LinkedSampleCreator> linkedSamples, LinkedRelationship mainLinkRel, OrganismInfo organism, Logger logger) {
        this.sample = sample;
        this.linkedSamples = linkedSamples;
        this.nTotalSamples = linkedSamples.size() + 1;
        this.mainSampleLinkedRelationship = mainLinkRel;
        this.mainSampleAffectedStatus = LinkedSampleCreator.deserializeAffectedStatus(sample);
        this.organism = organism;
        this.logger = logger;
    }

    /**
     * Blocks on the future. It returns a mutable genome of the loaded calls, or a genome with zero
     * regions when the future or its result is null. Interruption and execution failures propagate
     * to the caller.
     */
    private ValuedGenome<Integer> getCallsVgOrEmpty(Future<ValuedRegionList<Integer>> callsFuture) throws InterruptedException, ExecutionException {
        if (callsFuture != null) {
            ValuedRegionList<Integer> calls = callsFuture.get();
            if (calls != null) return new ValuedGenome<>(organism, calls).asMutable();
        }
        return emptyValuedGenome(organism);
    }


    /**
     * Loads the main sample first, then each linked sample in order. A main-sample failure
     * unstages the sample before rethrowing; a linked-sample failure is only wrapped in
     * CompletionException. getCallsFuts() must hold nTotalSamples entries.
     */
    public void processCnData(LoadSampleDataFutures futures, LinkedCNFilterCalculator linkedCNFilterCalculator) {
        String sampleName = sample.name();
        DNASampleData dnaSampleData = sample.dnaData();

        // Main
        try {
            // Index 0 of every future list belongs to the main sample.
            Future<ValuedRegionList<Integer>> callsFuture = futures.getCallsFuts().get(0);
            initializeMainCnVGs(callsFuture, dnaSampleData, sampleName);
        } catch (CompletionException | InterruptedException | ExecutionException exc) {
            // This call always throws, so the linked loop never runs after a main failure.
            unstageSampleAndRethrow(exc);
        }

        //linked VGs
        for (int s = 1; s < nTotalSamples; s++) {
            // Future index s pairs with linkedSamples.get(s - 1), because index 0 is the main
            // sample.
            Future<ValuedRegionList<Integer>> callsFuture = futures.getCallsFuts().get(s);
            LinkedSampleCreator linkedSample = linkedSamples.get(s - 1);
            String linkedSampleName = linkedSample.getName();
            DNASampleData linkedDnaData = linkedSample.getDnaData();

            ValuedGenome<Integer> cnCallsVG;
            try {
                // A null future or null result gives zero regions here. Stored classifications or
                // notes with any regions then fail the size check in the builders below.
                cnCallsVG = getCallsVgOrEmpty(callsFuture);
            } catch (InterruptedException | ExecutionException exc) {
                throw new CompletionException(exc);
            }
            // Linked samples carry only calls, classifications and notes; the other CN tracks are
            // built for the main sample alone.
            ValuedGenome<Classifier> cnClassifVG = getClassificationsVG(linkedSampleName, linkedDnaData.cnClassifications(),
                    cnCallsVG, "Linked CN Classifications");
            ValuedGenome<Notes> cnNotesVG = getNotesVG(linkedSampleName, linkedDnaData.cnNotes(), cnCallsVG, "Linked CN Notes");
            LinkedRelationship linkedRelationship = linkedSample.getRelationship();
            AffectedStatus affectedStatus = linkedSample.getAffectedStatus();
            linkedSample.setCnData(cnCallsVG, cnClassifVG, cnNotesVG);
            // The filter calculator is optional; without it, linked CN calls only reach the
            // LinkedSampleCreator.
            if (linkedCNFilterCalculator != null) {
                linkedCNFilterCalculator.addLinkedCNCalls(linkedRelationship, affectedStatus, cnCallsVG);
            }
        }
    }


    /**
     * calls must be assigned first, because every later track is size-checked against it or
     * derived from it. Any builder can throw CompletionException when stored data is out of sync.
     */
    private void initializeMainCnVGs(
            Future<ValuedRegionList<Integer>> callsFuture, DNASampleData mainDnaSampleData, String sampleName) throws InterruptedException, ExecutionException {
        calls = getCallsVgOrEmpty(callsFuture);
        classifications = getClassificationsVG(sampleName, mainDnaSampleData.cnClassifications(), calls, "CN Classifications");
        notes = getNotesVG(sampleName, mainDnaSampleData.cnNotes(), calls, "CN Notes");
        variantInterp = getVariantInterpretationVG(sampleName, mainDnaSampleData.cnVariantInterpretation(), calls, "CN Variant Interpretation");
        relevGenes = getRelevantGenesVG(sampleName, mainDnaSampleData.cnRelevantGenes(), calls, "CN Relevant Genes");
        preclassification = getPreclassificationVG(sampleName, mainDnaSampleData.cnPreclassifications(), calls, "CN Preclassifications");
        aberrantCellFractions = getAberrantCellFractionsVG(sampleName, mainDnaSampleData.aberrantCnFractions(), calls,
                "CN Aberrant Cell Fractions");  // Okay to be null during processing
        mosaics = getMosaicsVG(sampleName, mainDnaSampleData.mosaicCalls(), calls, "CN Mosaics");
        confidenceScores =
                getConfidenceScoresVG(sampleName, mainDnaSampleData.confidenceScores(), calls, "CN Confidence Scores");
        auditLogs = getAuditLogsVG(sampleName, mainDnaSampleData.cnAuditLogs(), calls, "CN Audit Logs");
        acmgScoringValues = getAcmgVG(sampleName, mainDnaSampleData.cnAcmgInterpretation(), calls, "CN ACMG Interpretations");
        markedEvents = getMarkedEventsVG(sampleName, mainDnaSampleData.cnMarkedEvents(), calls, "CN Marked Events");
        cnVcfFilterTags = getCnVcfFilterTagsVg(
                sampleName, mainDnaSampleData.cnVcfFilterTags(), calls, "CN VCF Filter Tags");
    }

    /**
     * Unlike processCnData, a null SNP future skips the sample entirely: the main SNP fields stay
     * null and the linked sample gets no SNP data.
     */
    public void processSnpData(LoadSampleDataFutures futures) {
        DNASampleData dnaSampleData = sample.dnaData();
        String sampleName = sample.name();

        try {
            Future<ValuedRegionList<Integer>> snpCallsFuture = futures.getSnpCallsFuts().get(0);
            if (snpCallsFuture != null)
                initializeMainSnpVGs(snpCallsFuture, dnaSampleData, sampleName);
        } catch (CompletionException | InterruptedException | ExecutionException exc) {
            // Always throws after trying to unstage the main sample.
            unstageSampleAndRethrow(exc);
        }

        for (int s = 1; s < nTotalSamples; s++) {
            Future<ValuedRegionList<Integer>> snpCallsFuture = futures.getSnpCallsFuts().get(s);
            LinkedSampleCreator linkedSample = linkedSamples.get(s - 1);
            String linkedSampleName = linkedSample.getName();
            DNASampleData linkedDnaData = linkedSample.getDnaData();

            // A linked sample without a SNP future is left without SNP data rather than given
            // empty genomes.
            if (snpCallsFuture != null) {
                ValuedGenome<Integer> zgCallsVG;
                try {
                    zgCallsVG = getCallsVgOrEmpty(snpCallsFuture);
                } catch (InterruptedException | ExecutionException exc) {
                    // Linked failures are wrapped but do not unstage the main sample.
                    throw new CompletionException(exc);
                }
                ValuedGenome<Classifier> zgClassifVG = getClassificationsVG(
                        linkedSampleName, linkedDnaData.snpClassifications(), zgCallsVG,
                        "Linked Snp Classifications"
                );
                ValuedGenome<Notes> zgNotesVG = getNotesVG(
                        linkedSampleName, linkedDnaData.snpNotes(), zgCallsVG, "Linked Snp Notes"
                );
                linkedSample.setZgData(zgCallsVG, zgClassifVG, zgNotesVG);
            }
        }
    }

    /**
     * Builds fewer tracks than the CN path: no confidence scores, ACMG values or VCF filter tags
     * exist for SNP data.
     */
    private void initializeMainSnpVGs(
            Future<ValuedRegionList<Integer>> snpCallsFuture,
            DNASampleData mainSampleData,
            String sampleName
    ) throws InterruptedException, ExecutionException {
        snpCalls = getCallsVgOrEmpty(snpCallsFuture);
        snpClassifications = getClassificationsVG(
                sampleName, mainSampleData.snpClassifications(), snpCalls, "Snp Classifications"
        );
        snpNotes = getNotesVG(sampleName, mainSampleData.snpNotes(), snpCalls, "Snp Notes");
        snpVariantInterp = getVariantInterpretationVG(
                sampleName, mainSampleData.snpVariantInterpretation(), snpCalls, "Snp Variant Interpretation"
        );
        snpRelevGenes = getRelevantGenesVG(sampleName, mainSampleData.snpRelevantGenes(), snpCalls, "Snp Relevant Genes");
        snpPreclassificationVG = getPreclassificationVG(
                sampleName, mainSampleData.snpPreclassifications(), snpCalls, "Snp Preclassifications"
        );
        snpAberrantCellFractions =
                getAberrantCellFractionsVG(
                        sampleName, mainSampleData.aberrantSnpFractions(), snpCalls,
                        "Snp Aberrant Cell Fraction"
                );
        snpMosaics = getMosaicsVG(sampleName, mainSampleData.snpMosaicCalls(), snpCalls, "Snp Mosaics");
        snpAuditLogs = getAuditLogsVG(sampleName, mainSampleData.snpAuditLogs(), snpCalls, "Snp audit logs");
        snpMarkedEvents = getMarkedEventsVG(sampleName, mainSampleData.snpMarkedEvents(), snpCalls, "Snp marked events");
    }

    /**
     * For each sample, it turns the loaded positions into an integer genome of variant-type codes,
     * plus an optional list of per-variant regions. Results go to the fields for index 0 and to
     * the linked sample otherwise. Checked exceptions propagate directly; nothing is unstaged
     * here.
     */
    public void processSeqVarData(
            LoadSampleDataFutures futures,
            LinkedSeqVarFilterCalculator linkedSeqVarFilterCalculator,
            IAEVariant.ValuedRegionComparator seqVarValuedRegionComparator,
            HashMap<String, List<IAEPosition>> seqVarPositionsForVerifyParents
    ) throws InterruptedException, ExecutionException {

        DNASampleData dnaSampleData = sample.dnaData();
        // The same empty classification and notes instances are passed to every linked sample
        // below.
        ValuedGenome<Classifier> emptyClassificationVG = new ValuedGenome<>(new DefaultValuedRegionListBuilder(organism).extract());
        ValuedGenome<Notes> emptyNotesVG = new ValuedGenome<>(new DefaultValuedRegionListBuilder(organism).extract());
        for (int s = 0; s < nTotalSamples; s++) {
            String sampleName = s == 0 ? sample.name() : linkedSamples.get(s - 1).getName();
            LinkedRelationship linkedRelationship = s == 0 ? mainSampleLinkedRelationship : linkedSamples.get(s - 1).getRelationship();
            AffectedStatus affectedStatus = s == 0 ? mainSampleAffectedStatus : linkedSamples.get(s - 1).getAffectedStatus();
            // The main sample always needs the variant list. Linked samples need it only when a
            // filter calculator exists to receive it, which also makes the later addLinkedSeqVar
            // call non-null.
            boolean isVariantRegionListNeeded = s == 0 || (linkedSeqVarFilterCalculator != null);
            Future<List<IAEPosition>> seqVarFut = futures.getSeqVarFuts().get(s);

            if (seqVarFut != null) {
                // Blocks until this sample's positions are loaded.
                List<IAEPosition> svPositions = seqVarFut.get();

                //transform data request into Valued Region lists.
                ValuedRegionListBuilder<Integer> integerRegionBuilder = ValuedRegionLists.create(organism);
                ArrayList<ValuedRegion<IAEVariant>> variantRegionList;
                if (isVariantRegionListNeeded) {
                    // Capacity has 10% headroom over the position count, because a position can
                    // hold several variants; 200 positions reserve 220 slots, trimmed after
                    // filling.
                    variantRegionList = new ArrayList<>((int) (1.1 * svPositions.size()));
                } else {
                    variantRegionList = null;
                }
                for (IAEPosition position : svPositions) {
                    String chromName = position.getChromosome();
                    // Converts the chromosome name to the organism's index, so each region is
                    // placed on the right chromosome.
                    int chromIndex = organism.getChromosomeIndex(chromName);
                    for (IAEVariant variant : position.getVariants()) {
                        int begin = variant.getBegin();
                        int end = variant.getEnd();
                        // A reversed variant is collapsed to its end coordinate; begin 500 and end
                        // 400 give the region 400 to 400.
                        if (begin > end) begin = end;
                        ChromosomeRegion region = new ChromosomeRegion(organism, chromIndex, begin, end);
                        // Maps the variant's type to its numeric event code, which becomes the
                        // genome value; an unknown type throws and aborts the load.
                        int variantType = SeqVarConstants
                            .getSeqVarEventOrThrow(variant.getVariantType())
                            .value();
                        integerRegionBuilder.add(ValuedRegions.create(region, variantType));

                        if (isVariantRegionListNeeded) {
                            variantRegionList.add(ValuedRegions.create(region, variant));
                        }
                    }
                }
                ValuedGenome<Integer> svCallsVG = new ValuedGenome<>(organism, integerRegionBuilder.extract()).asMutable();

                if (isVariantRegionListNeeded) {
                    // Frees the unused headroom reserved above.
                    variantRegionList.trimToSize();
                    if (s == 0) {
                        // The main list uses the caller's comparator, while linked lists use the
                        // per-sample comparator expected by the parental analysis code.
                        variantRegionList.sort(seqVarValuedRegionComparator);
                    } else {
                        variantRegionList.sort(PerSampleVariantCalls.VARIANT_REGION_COMPARATOR);
                    }
                }

                if (s == 0) {
                    seqVarPositions = svPositions;
                    seqVarVG = svCallsVG;
                    if (seqVarVG != null) {
                        // Stored seq var notes and classifications, or empty GenomeData when none
                        // are stored, so the field is non-null after a main-sample load.
                        Option<GenomeData> gdOption = dnaSampleData.seqvarData().notesClassif();
                        seqVarNotesAndClassifications = gdOption.isDefined() ? gdOption.get() : GenomeData.empty();
                    }
                    seqVarList = variantRegionList;
                } else {
                    // Linked samples get seq var calls and variants but always empty
                    // classifications and notes.
                    linkedSamples.get(s - 1).setSvData(svCallsVG, variantRegionList, emptyClassificationVG, emptyNotesVG);
                    if (isVariantRegionListNeeded) {
                        linkedSeqVarFilterCalculator.addLinkedSeqVar(linkedRelationship, affectedStatus, variantRegionList);
                    }

                    // If the main sample is the proband, collect the father's and mother's
                    // IAEPositions for parental verification.
                    if (LinkedRelationship.PROBAND.equals(mainSampleLinkedRelationship)) {
                        if (LinkedRelationship.FATHER.equals(linkedRelationship) || LinkedRelationship.MOTHER.equals(linkedRelationship)) {
                            // Keyed by sample name, so two linked samples with the same name keep
                            // only the later positions.
                            seqVarPositionsForVerifyParents.put(sampleName, svPositions);
                        }
                    }
                }
            }
        }
    }


    /**
     * Waits on every non-null SV future, including linked ones, but builds event details for the
     * main sample only; linked samples just log that they are skipped.
     */
    public void processSvData(LoadSampleDataFutures futures) throws ExecutionException, InterruptedException {

        for (int s = 0; s < nTotalSamples; s++) {
            Future<List<SvEvent>> svFut = futures.getSvFuts().get(s);
            if (svFut != null) {
                List<SvEvent> events = svFut.get();
                List<SvEventDetails> eventDetails = new ArrayList<>(events.size());
                if (s == 0) {
                    // The field is assigned before filling, so it holds the same list that the
                    // loop below populates.
                    svEvents = eventDetails;  // only load SV data for main sample
                    // Loaded once, up front, and looked up per event by uid.
                    Map<UUID, SvEventExtension> loadedExtendedData = loadSvExtensionOrEmpty(sample.dnaData());
                    for (SvEvent event : events) {
                        List<FusionDetails> wrappedFusions = event.getSvFusions().stream()
                                .map(f -> new FusionDetails(f, organism))
                                .collect(Collectors.toList());
                        // With no stored extension rows, each event gets a fresh default
                        // extension. Otherwise the event's uid is looked up, and a uid without a
                        // row yields null from the HashMap.
                        SvEventExtension svExtension = loadedExtendedData.isEmpty() ? new SvEventExtension(new Notes(), new Notes(), "", "", false,
                                new Notes()) : loadedExtendedData.get(event.getUid());
                        eventDetails.add(new SvEventDetails(organism, event, wrappedFusions, svExtension));
                    }
                } else {
                    logger.log(Level.INFO, "Skipping loading structural variants in linked samples.");
                }
            }
        }
    }

    /**
     * Reads every stored SV extension row and parses its notes, audits and variant interpretation
     * strings into Notes. It keys the result by the row's UUID, and a repeated UUID keeps the last
     * row. UUID.fromString throws IllegalArgumentException for a malformed id.
     */
    private Map<UUID, SvEventExtension> loadSvExtensionOrEmpty(DNASampleData dnaSampleData) {
        SvData.SvTupleIterator svTupleIterator = dnaSampleData.svData().retrieveSvExtension();
        Map<UUID, SvEventExtension> result = new HashMap<>();
        while (svTupleIterator.hasNext()) {
            SvData.SvTuple row = svTupleIterator.next();
            Note[] parsedNotes = Note.parseNotes(row.notes());
            Note[] parsedAudit = Note.parseNotes(row.audits());
            String classification = row.classification();
            String preclassification = row.preClassificationNote();
            boolean marked = row.mark();
            Note[] varInterp = Note.parseNotes(row.variantInterpretation());
            result.put(
                    UUID.fromString(row.s(SvData.UUID_IND())),
                    new SvEventExtension(
                            Notes.transformFromEntityArrayNotes(parsedNotes),
                            Notes.transformFromEntityArrayNotes(parsedAudit),
                            classification,
                            preclassification,
                            marked,
                            Notes.transformFromEntityArrayVariantInterp(varInterp)
                    )
            );
        }
        return result;
    }

    /**
     * Uses the organism argument rather than the field. The deleted-calls future must be non-null,
     * while the deleted SNP calls future may be null and then yields an empty mutable genome. Each
     * notes-like track whose size differs from its calls is silently replaced with empty Notes
     * instead of throwing.
     */
    public void processDeletedVGs(LoadSampleDataFutures futures, OrganismInfo organism) throws InterruptedException, ExecutionException {
        //Deleted calls always exist even if they are empty.
        deletedCalls = new ValuedGenome<>(organism, futures.getDeletedCallsFut().get()).asMutable();
        if (futures.getDeletedSnpCallsFut() != null) {
            deletedSnpCalls = new ValuedGenome<>(organism, futures.getDeletedSnpCallsFut().get()).asMutable();
        } else {
            deletedSnpCalls = new ValuedGenome<>(organism, DefaultValuedRegionListBuilder.<Integer>emptyRegionList(organism)).asMutable();
        }

        deletedNotes = futures.getDeletedNotesFut().get();
        //If deleted Notes are the wrong size, replace w/empty ones
        if (deletedNotes.size() != deletedCalls.size()) {
            // For example, 5 deleted calls with 3 stored notes give 5 empty Notes derived from the
            // calls.
            deletedNotes = deletedCalls.transform(call -> new Notes()).asMutable();
        }

        deletedSnpNotes = futures.getDeletedSnpNotesFut().get();
        // SNP notes, interpretations and audit logs are checked against the deleted SNP calls, not
        // the CN ones.
        if (deletedSnpNotes.size() != deletedSnpCalls.size()) {
            deletedSnpNotes = deletedSnpCalls.transform(call -> new Notes()).asMutable();
        }

        deletedVariantInterp = futures.getDeletedVariantInterpFut().get();
        if (deletedVariantInterp.size() != deletedCalls.size()) {
            deletedVariantInterp = deletedCalls.transform(call -> new Notes()).asMutable();
        }

        deletedSnpVariantInterp = futures.getDeletedSnpVariantInterpFut().get();
        if (deletedSnpVariantInterp.size() != deletedSnpCalls.size()) {
            deletedSnpVariantInterp = deletedSnpCalls.transform(call -> new Notes()).asMutable();
        }

        deletedAuditLogs = futures.getDeletedAuditLogsFut().get();
        if (deletedAuditLogs.size() != deletedCalls.size()) {
            deletedAuditLogs = deletedCalls.transform(call -> new Notes()).asMutable();
        }

        deletedSnpAuditLogs = futures.getDeletedSnpAuditLogsFut().get();
        if (deletedSnpAuditLogs.size() != deletedSnpCalls.size()) {
            deletedSnpAuditLogs = deletedSnpCalls.transform(call -> new Notes()).asMutable();
        }
    }

    /**
     * Builds the calculator from the plot values, the SNP segments and the main CN calls. It then
     * fills only fractions that are null or have no regions, so stored fractions are kept.
     * snpCalls is passed as it is, which is null when the SNP load was skipped.
     */
    public void calculateInSessionAberrantCellFraction(
            OrganismInfo organism,
            String dataType,
            SamplePlotData plotData,
            ValuedGenome<Double> snpSegmentsVG
    ) {
        AberrantCellFractionCalculatorAdapter aberrantCellFractionCalc = AberrantCellFractionCalculatorAdapter.createInstance(
                sample, organism, plotData.getCnValues(), plotData.getSnpValues(), snpSegmentsVG,
                calls, dataType);
        if (aberrantCellFractions == null || aberrantCellFractions.size() == 0) {
            aberrantCellFractions = aberrantCellFractionCalc.makeAllCn(calls);
        }
        if (snpAberrantCellFractions == null || snpAberrantCellFractions.size() == 0) {
            snpAberrantCellFractions = aberrantCellFractionCalc.makeAllSnp(snpCalls);
        }
    }


    /**
     * Never returns normally. A failure while unstaging is logged and swallowed so the original
     * exception propagates. A CompletionException is rethrown unchanged, and anything else is
     * wrapped.
     */
    private void unstageSampleAndRethrow(Exception exc) {
        try {
            sample.unStage(true);
        } catch (Exception swallow) {
            logger.log(Level.INFO, "Exception while trying to unstage main sample:", swallow);
        }
        if (exc instanceof CompletionException) {
            throw (CompletionException) exc;
        } else {
            throw new CompletionException(exc);
        }
    }


    /**
     * Logs the loaded count, then throws when it differs from the calls; for example, 12 calls
     * against 11 notes throws "<label> out of sync with calls".
     */
    private void checkAndReportSupplementaryVRSize(String label, String sampleName, ValuedRegionList<?> suppVg, ValuedGenome<?> callsVg) {
        logger.info("Sample " + sampleName + ": loaded " + suppVg.size() + ' ' + label);
        if (suppVg.size() != callsVg.size()) {
            logger.info(label + " out of sync");
            logger.info("calls: " + callsVg.size());
            logger.info(label + ": " + suppVg.size());
            throw new CompletionException(label + " out of sync with calls. Please reprocess the sample.");
        }
    }

    /**
     * Without stored classifications, each call value becomes a Classifier with an empty label.
     * Otherwise the stored strings are size-checked and converted with stringToClassifier.
     */
    @NotNull
    private ValuedGenome<Classifier> getClassificationsVG(
            String sampleName,
            Option<GenomeData> classifs,
            ValuedGenome<Integer> callsVG,
            String reportName
    ) {
        ValuedGenome<Classifier> classificationsVG;
        if (classifs.isEmpty()) {
            // Initialize classifications VG with same ranges as calls VG, but with empty string classifications
            classificationsVG = callsVG.transform(call -> {
                Classifier c = new Classifier(call);
                c.label = "";
                return c;
            }).asMutable();
        } else {
            ValuedRegionList<String> stringVG = SampleDataConverter.convert(organism, classifs);
            checkAndReportSupplementaryVRSize(reportName, sampleName, stringVG, callsVG);

            classificationsVG = new ValuedGenome<>(organism, stringVG).transform(Classifier.stringToClassifier()).asMutable();
        }
        return classificationsVG;
    }

    @NotNull
    private ValuedGenome<Notes> getNotesVG(String sampleName, Option<GenomeData> notes, ValuedGenome<Integer> callsVG, String reportName) {
        ValuedGenome<Notes> notesVG;
        if (notes.isEmpty()) {
            // Initialize notes VG with same ranges as calls VG, but with empty Notes objects
            notesVG = callsVG.transform(call -> new Notes()).asMutable();
        } else {
            ValuedRegionList<Note[]> notesVR = SampleDataConverter.notes(organism, notes);
            checkAndReportSupplementaryVRSize(reportName, sampleName, notesVR, callsVG);
            notesVG = new ValuedGenome<>(organism, notesVR.transform(Notes::transformFromEntityArrayNotes)).asMutable();
        }
        return notesVG;
    }

    @NotNull
    private ValuedGenome<Notes> getVariantInterpretationVG(String sampleName, Option<GenomeData> variantInterp, ValuedGenome<Integer> callsVG, String reportName) {
        ValuedGenome<Notes> variantInterpVG;
        if (variantInterp.isEmpty()) {
            // Initialize variant interp VG with same ranges as calls VG, but with empty Notes objects
            variantInterpVG = callsVG.transform(call -> new Notes()).asMutable();
        } else {
            ValuedRegionList<Note[]> notesVR = SampleDataConverter.notes(organism, variantInterp);
            checkAndReportSupplementaryVRSize(reportName, sampleName,  notesVR, callsVG);
            variantInterpVG = new ValuedGenome<>(organism, notesVR.transform(Notes::transformFromEntityArrayVariantInterp)).asMutable();
        }
        return variantInterpVG;
    }

    @NotNull
    private ValuedGenome<String> getRelevantGenesVG(String sampleName, Option<GenomeData> relevantGenes, ValuedGenome<Integer> callsVG, String reportName) {
        if (relevantGenes.nonEmpty()) {
            ValuedRegionList<String> genes = SampleDataConverter.convert(organism, relevantGenes);
            checkAndReportSupplementaryVRSize(reportName, sampleName, genes, callsVG);
            return new ValuedGenome<>(organism, genes).asMutable();
        }
        else {
            return callsVG.transform(call -> "").asMutable();
        }
    }

    /**
     * Returns null, not a default genome, when nothing is stored, so callers must handle null;
     * this is what lets calculateInSessionAberrantCellFraction fill the track later.
     */
    private ValuedGenome<Double> getAberrantCellFractionsVG(String sampleName, Option<GenomeData> aberrants, ValuedGenome<Integer> callsVG, String reportName) {
        if (aberrants.nonEmpty()) {
            ValuedRegionList<Double> fractions = SampleDataConverter.convertToDouble(organism, aberrants);
            checkAndReportSupplementaryVRSize(reportName, sampleName, fractions, callsVG);
            return new ValuedGenome<>(organism, fractions).asMutable();
        }
        else {
            return null;
        }
    }

    @NotNull
    private ValuedGenome<Integer> getMosaicsVG(String sampleName, Option<GenomeData> mosaics, ValuedGenome<Integer> callsVG, String reportName) {
        if (mosaics.nonEmpty()) {
            ValuedRegionList<Integer> mosaicsVG = SampleDataConverter.calls(organism, mosaics);
            checkAndReportSupplementaryVRSize(reportName, sampleName, mosaicsVG, callsVG);
            return new ValuedGenome<>(organism, mosaicsVG).asMutable();
        }
        else {
            return callsVG.transform(call -> MosaicCallValue.UNDEFINED.toDbInt()).asMutable();
        }
    }

    /**
     * Missing scores default to NaN for each call, so they can be told apart from any real score.
     */
    private ValuedGenome<Double> getConfidenceScoresVG(String sampleName, Option<GenomeData> confidenceScores, ValuedGenome<Integer> callsVG, String reportName) {
        if (confidenceScores.nonEmpty()) {
            ValuedRegionList<Double> scores = SampleDataConverter.convertToDouble(organism, confidenceScores);
            checkAndReportSupplementaryVRSize(reportName, sampleName, scores, callsVG);
            return new ValuedGenome<>(organism, scores).asMutable();
        }
        else {
            return callsVG.transform(call -> Double.NaN).asMutable();
        }
    }

    @NotNull
    private ValuedGenome<Notes> getAuditLogsVG(String sampleName, Option<GenomeData> auditLogs, ValuedGenome<Integer> callsVG, String reportName) {
        ValuedGenome<Notes> auditLogsVG;
        if (auditLogs.isDefined()) {
            ValuedRegionList<Note[]> auditLogsVR = SampleDataConverter.notes(organism, auditLogs);
            checkAndReportSupplementaryVRSize(reportName, sampleName, auditLogsVR, callsVG);
            auditLogsVG = new ValuedGenome<>(organism, auditLogsVR.transform(Notes::transformFromEntityArrayAudit)).asMutable();
        } else {
            // Initialize audit logs VG with same ranges as calls VG, but with empty Notes objects
            auditLogsVG = callsVG.transform(call -> new Notes()).asMutable();
        }
        return auditLogsVG;
    }

    @NotNull
    private ValuedGenome<AcmgInterpretation> getAcmgVG(String sampleName, Option<GenomeData> cnAcmg, ValuedGenome<Integer> callsVG, String reportName) {
        ValuedGenome<AcmgInterpretation> acmgVG;
        if (cnAcmg.isDefined()) {
            ValuedRegionList<AcmgInterpretation> acmgVR = SampleDataConverter.acmg(organism, cnAcmg);
            checkAndReportSupplementaryVRSize(reportName, sampleName, acmgVR, callsVG);
            acmgVG = new ValuedGenome<>(organism, acmgVR).asMutable();
        } else {
            // Initialize ACMG VG with same ranges as calls VG, but with empty interpretations
            acmgVG = callsVG.transform(call -> AcmgInterpretation.createEmpty()).asMutable();
        }
        return acmgVG;
    }

    @NotNull
    private ValuedGenome<Boolean> getMarkedEventsVG(String sampleName, Option<GenomeData> markedEvents, ValuedGenome<Integer> callsVG, String reportName) {
        ValuedGenome<Boolean> markedEventsVG;
        if (markedEvents.isDefined()) {
            ValuedRegionList<Integer> markedEventsVR = SampleDataConverter.calls(organism, markedEvents);
            checkAndReportSupplementaryVRSize(reportName, sampleName, markedEventsVR, callsVG);
            markedEventsVG = new ValuedGenome<>(organism, markedEventsVR.transform(intVal -> intVal != 0)).asMutable();
        } else {
            // Initialize marked events VG with same ranges as calls VG, and false values
            markedEventsVG = callsVG.transform(call -> false).asMutable();
        }
        return markedEventsVG;
    }

    @NotNull
    private ValuedGenome<String> getCnVcfFilterTagsVg(
            String sampleName,
            Option<GenomeData> cnVcfFilterTags,
            ValuedGenome<Integer> callsVG,
            String reportName
    ) {
        if (cnVcfFilterTags.isDefined()) {
            ValuedRegionList<String> cnVcfFilterTagsVr = SampleDataConverter.convert(organism, cnVcfFilterTags);
            checkAndReportSupplementaryVRSize(reportName, sampleName, cnVcfFilterTagsVr, callsVG);
            return new ValuedGenome<>(organism, cnVcfFilterTagsVr).asMutable();
        } else {
            // Initialize CN VCF filter tags VG with same ranges as calls VG, but with empty strings
            return callsVG.transform(call -> "").asMutable();
        }
    }


    @NotNull
    private ValuedGenome<String> getPreclassificationVG(String sampleName, Option<GenomeData> preclass, ValuedGenome<Integer> callsVG, String reportName) {

        ValuedGenome<String> preclassifVG;
        if (preclass.isEmpty()) {
            // Initialize preclassif VG with same ranges as calls VG, but with empty preclass notes
            preclassifVG = callsVG.transform(call -> "").asMutable();
        } else {
            ValuedRegionList<String> v = SampleDataConverter.convert(organism, preclass);
            checkAndReportSupplementaryVRSize(reportName, sampleName, v, callsVG);

            preclassifVG = new ValuedGenome<>(organism, v).asMutable();
        }
        return preclassifVG;
    }

    /**
     * Zero-region genome for the organism. It is not made mutable, unlike the genomes from
     * getCallsVgOrEmpty.
     */
    private static <T> ValuedGenome<T> emptyValuedGenome(OrganismInfo org) {
        return new ValuedGenome<>(org, DefaultValuedRegionListBuilder.emptyRegionList(org));
    }


    /*
     * Accessors and mutators below.
     */

    public ValuedGenome<Integer> getCalls() {
        // Null until processCnData has run.
        return calls;
    }

    public ValuedGenome<Classifier> getClassifications() {
        return classifications;
    }

    public ValuedGenome<String> getPreclassifications() {
        return preclassification;
    }

    public ValuedGenome<Notes> getNotes() {
        return notes;
    }

    public ValuedGenome<Notes> getVariantInterpretation() {
        return variantInterp;
    }

    public ValuedGenome<String> getRelevantGenes() {
        return relevGenes;
    }

    public ValuedGenome<Notes> getAuditLogs() {
        return auditLogs;
    }

    public ValuedGenome<AcmgInterpretation> getAcmgScoringValues() {
        return acmgScoringValues;
    }

    public ValuedGenome<Boolean> getMarkedEvents() {
        return markedEvents;
    }

    public ValuedGenome<String> getCnVcfFilterTags() {
        return cnVcfFilterTags;
    }

    public ValuedGenome<Double> getAberrantCellFractions() {
        // May be null until calculateInSessionAberrantCellFraction runs.
        return aberrantCellFractions;
    }

    public ValuedGenome<Integer> getMosaics() {
        return mosaics;
    }

    public ValuedGenome<Double> getConfidenceScores() {
        return confidenceScores;
    }

    public ValuedGenome<Integer> getSnpCalls() {
        // Null when the main sample had no SNP calls future.
        return snpCalls;
    }

    public ValuedGenome<Classifier> getSnpClassifications() {
        return snpClassifications;
    }

    public ValuedGenome<String> getSnpPreclassifications() {
        return snpPreclassificationVG;
    }

    public ValuedGenome<Notes> getSnpNotes() {
        return snpNotes;
    }

    public ValuedGenome<Notes> getSnpVariantInterpretation() {
        return snpVariantInterp;
    }

    public ValuedGenome<String> getSnpRelevantGenes() {
        return snpRelevGenes;
    }

    public ValuedGenome<Notes> getSnpAuditLogs() {
        return snpAuditLogs;
    }

    public ValuedGenome<Boolean> getSnpMarkedEvents() {
        return snpMarkedEvents;
    }

    public ValuedGenome<Double> getSnpAberrantCellFractions() {
        return snpAberrantCellFractions;
    }

    public ValuedGenome<Integer> getSnpMosaics() {
        return snpMosaics;
    }

    public List<SvEventDetails> getSvEvents() {
        // Holds main-sample events only; linked-sample SV data is never loaded.
        return svEvents;
    }

    public boolean hasSvEvents() {
        // True once a main-sample SV future is processed, even when the event list is empty.
        return svEvents != null;
    }

    public List<IAEPosition> getSeqVarPositions() {
        return seqVarPositions;
    }

    public ValuedGenome<Integer> getSeqVarVG() {
        return seqVarVG;
    }

    public ArrayList<ValuedRegion<IAEVariant>> getSeqVarList() {
        return seqVarList;
    }

    public boolean hasSeqVarExtensionData() {
        // True once the main seq var future was processed, because that branch always assigns a
        // non-null GenomeData.
        return seqVarNotesAndClassifications != null;
    }

    public GenomeData getSeqVarNotesAndClassifications() {
        return seqVarNotesAndClassifications;
    }

    public ValuedGenome<Integer> getDeletedSnpCalls() {
        return deletedSnpCalls;
    }

    public ValuedGenome<Integer> getDeletedCalls() {
        return deletedCalls;
    }

    public ValuedGenome<Notes> getDeletedSnpNotes() {
        return deletedSnpNotes;
    }

    public ValuedGenome<Notes> getDeletedNotes() {
        return deletedNotes;
    }

    public ValuedGenome<Notes> getDeletedSnpVariantInterp() {
        return deletedSnpVariantInterp;
    }

    public ValuedGenome<Notes> getDeletedVariantInterp() {
        return deletedVariantInterp;
    }

    public ValuedGenome<Notes> getDeletedSnpAuditLogs() {
        return deletedSnpAuditLogs;
    }

    public ValuedGenome<Notes> getDeletedAuditLogs() {
        return deletedAuditLogs;
    }

    public void setSeqVarPositions(List<IAEPosition> seqVarPositions) {
        // Replaces only the positions; seqVarList and the seq var genome are not updated to match.
        this.seqVarPositions = seqVarPositions;
    }

    public void setSeqVarVG(ValuedGenome<Integer> seqVarVG) {
        // Replaces only the genome; the positions and variant list keep their loaded values.
        this.seqVarVG = seqVarVG;
    }
}
