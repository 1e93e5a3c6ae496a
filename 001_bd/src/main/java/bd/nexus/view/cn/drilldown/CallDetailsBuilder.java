/*
 * Builds the per-call detail records shown for one sample: copy-number (CN) calls, SNP calls and
 * sequence variants, each joined with the annotation genomes passed to the constructor. The
 * constructor stores every genome and also indexes the CN and SNP ones by call type, so lookups
 * can be written once for both types. buildRegionDetails gathers records per chromosome in a
 * chromosome-ordered map, sorts each chromosome's records, flattens them and then attaches DGV CNV
 * overlap and similarity. createDetails rebuilds a single record from a call type and index. The
 * inner DetailBuilder reads one call and its annotations at one index and adds probe bounds,
 * zygosity, BAF, median probe value and breakpoint genes.
 */
package bd.nexus.view.cn.drilldown;

import bd.collections.genome.GenomeData;
import bd.collections.tbl.Tuple;
import bd.common.util.StringUtil;
import bd.dbentities.SeqVarConstants;
import bd.dbentities.io.iae.gson.IAEClinVar;
import bd.dbentities.io.iae.gson.IAETranscript;
import bd.dbentities.io.iae.gson.IAETranscripts;
import bd.dbentities.io.iae.gson.IAEVariant;
import bd.dnacomputation.score.DGVSimilarity;
import bd.dnacomputation.score.DGVSimilarityResult;
import bd.domainentities.core.Note;
import bd.domainentities.core.Sample;
import bd.domainentities.core.SeqVarData;
import bd.nexus.RegionManager;
import bd.nexus.SeqVarEventsConverter$;
import bd.nexus.VcfFilterTag;
import bd.nexus.VcfFilterTag.DeserializedVcfFilterTagsResult;
import bd.nexus.acmg.AcmgInterpretation;
import bd.nexus.view.cn.drilldown.CallDetails.CallType;
import bd.nexus.view.cn.drilldown.SamplePlotData.GenomeValues;
import bd.nexus.view.cn.drilldown.callmodel.MosaicCallValue;
import bd.nexus.view.cn.drilldown.seqvar.SeqVarTranscriptDetailCellRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import legacy.bd.cgh.ChannelVal;
import legacy.bd.cgh.ChromosomeComparator;
import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.nexus.data.AnnotatedRegions.RegionData;
import legacy.bd.nexus.ui.sampledrilldown.CallInfo;
import legacy.bd.util.Array;

import scala.collection.JavaConversions;

/**
 * Holds the sample-wide inputs for one build; the per-chromosome work is done by DetailBuilder,
 * which reads these fields through the outer instance.
 */
public class CallDetailsBuilder {
	
	
	private Sample sample;

	public final OrganismInfo organism;

	/**
	 * Integer-valued CN calls per chromosome; a value of 0 marks a region without a call, and
	 * those regions never produce a record.
	 */
	private ValuedGenome<Integer> cnCalls;
	public ValuedRegionList<CallInfo> allCnCallInfoList;

	private ValuedGenome<Integer> snpCalls;
	private ValuedGenome<Double> snpSegments;
	
	public ValuedRegionList<CallInfo> allSnpCallInfoList;

	/**
	 * True when either probe or SNP values hold at least one value; set once in the constructor.
	 */
	private boolean inclProbeCnts;

	/**
	 * Boxed so that null means "not configured"; only keys present in the thresholds map replace
	 * the null.
	 */
	private Double homozygousLowThreshold;
	private Double homozygousHighThreshold;
	private Double imbalanceThreshold;

	private final ValuedGenome<Double> aberrantCellFractions;
	private final ValuedGenome<Integer> mosaicCalls;
	private final ValuedGenome<Double> confidenceScores;
	public final ValuedGenome<Classifier> classification;
	public final ValuedGenome<String> preclassification;
	public final ValuedGenome<Notes> notes;
	private final ValuedGenome<Notes> variantInterp;
	private final ValuedGenome<String> relevGenes;
	private final ValuedGenome<Notes> audits;
	private final ValuedGenome<AcmgInterpretation> acmgScores;

	private final ValuedGenome<Boolean> markedEvents;
	private final ValuedGenome<String> cnVcfFilterTags;

	private final ValuedGenome<Double> snpAberrantCellFractions;
	private final ValuedGenome<Classifier> snpClassification;
	private final ValuedGenome<String> snpPreclassification;
	private final ValuedGenome<Boolean> snpMarkedEvents;
	private final ValuedGenome<Integer> snpMosaicCalls;
	private final ValuedGenome<Notes> snpNotes;
	private final ValuedGenome<Notes> snpVariantInterp;
	private final ValuedGenome<String> snpRelevGenes;

	private final ValuedGenome<Notes> snpAudits;
	
	/**
	 * Walked in list order; the record index restarts at 0 whenever the chromosome changes, and
	 * the notes iterator for that chromosome advances once per variant, so the tuple order must
	 * match this list.
	 */
	private List<ValuedRegion<IAEVariant>> seqVarList;
	private GenomeData seqVarNotesAndClassifications;
	private boolean hasCNSegments;
	
	public final GenomeValues probeValues;
	public final GenomeValues snpValues;
	
	/**
	 * Each by-type map gets its CN and SNP entries in the constructor, so createDetails and the
	 * probe-less addRegionDetails can choose a genome by CallType instead of branching on it.
	 */
	private final Map<CallDetails.CallType, ValuedGenome<Integer>> callsByCallType = new HashMap();
	private final Map<CallDetails.CallType, ValuedGenome<Notes>> notesByCallType = new HashMap();
	private final Map<CallDetails.CallType, ValuedGenome<Classifier>> classificationsByCallType = new HashMap();
	private final Map<CallDetails.CallType, ValuedGenome<Boolean>> markedEventsByCallType = new HashMap();
	private final Map<CallDetails.CallType, ValuedGenome<String>> vcfFilterTagsByCallType = new HashMap();
	private final Map<CallDetails.CallType, ValuedGenome<String>> preclassificationsByCallType = new HashMap();
	private final Map<CallDetails.CallType, GenomeValues> genomeValuesByCallType = new HashMap();
	private final Map<CallDetails.CallType, ValuedGenome<Double>> aberrantCellFractionsByCallType = new HashMap();
	private final Map<CallDetails.CallType, ValuedGenome<Integer>> mosaicCallsByCallType = new HashMap();
	private final Map<CallDetails.CallType, ValuedGenome<Double>> confidenceScoresByCallType = new HashMap();
	private final Map<CallDetails.CallType, ValuedGenome<Notes>> auditsByCallType = new HashMap();
	private final Map<CallDetails.CallType, ValuedGenome<Notes>> variantInterpByCallType = new HashMap();
	private final Map<CallDetails.CallType, ValuedGenome<String>> relevGenesByCallType = new HashMap();

	/**
	 * Takes ownership of every genome by reference, with no copying; any of the annotation genomes
	 * may be null, and the by-type lookups then yield a null per-chromosome list.
	 */
	public CallDetailsBuilder(Sample sample, OrganismInfo organism, GenomeValues probeValues,
			List<ValuedRegion<IAEVariant>> seqVarList, GenomeData seqVarNotesAndClassifications,
			ValuedGenome<Integer> calls, GenomeValues snpValues, ValuedGenome<Integer> snpCalls,
			boolean hasCNSegments, ValuedGenome<Double> snpSegments, ValuedGenome<Double> aberrantFractions,
			ValuedGenome<Integer> mosaicCalls, ValuedGenome<Double> confidenceScores,
			ValuedGenome<Classifier> classification, ValuedGenome<Notes> notes, ValuedGenome<Notes> variantInterp,
			ValuedGenome<String> relevGenes, ValuedGenome<Notes> auditLogs,
			ValuedGenome<Boolean> markedEvents, ValuedGenome<String> cnVcfFilterTags, ValuedGenome<String> preclassification,
			ValuedGenome<AcmgInterpretation> acmgScores, 
			ValuedGenome<Double> snpAberrantFractions, ValuedGenome<Integer> snpMosaicCalls,
			ValuedGenome<Classifier> snpClassification, ValuedGenome<Notes> snpNotes, 
			ValuedGenome<Notes> snpVariantInterp, ValuedGenome<String> snpRelevGenes, ValuedGenome<Notes> snpAuditLogs,
			ValuedGenome<Boolean> snpMarkedEvents, ValuedGenome<String> snpPreclassification,
			Map<String, String> zygosityThresholds) {

		this.sample = sample;
		this.organism = organism;
		this.seqVarList = seqVarList;
		this.seqVarNotesAndClassifications = seqVarNotesAndClassifications;
		this.cnCalls = calls;
		this.snpCalls = snpCalls;
		this.hasCNSegments = hasCNSegments;
		this.snpSegments = snpSegments;

		// Example: probeValues null and snpValues holding 10 values gives true; both null or both
		// empty gives false.
		this.inclProbeCnts = (probeValues != null && probeValues.cnt() > 0)
				|| (snpValues != null && snpValues.cnt() > 0);

		// Runs before the annotation fields are assigned but only touches the three threshold
		// fields, so the order does not matter.
		setZygosityTrhresholds(zygosityThresholds);

		this.aberrantCellFractions = aberrantFractions;
		this.mosaicCalls = mosaicCalls;
		this.confidenceScores = confidenceScores;
		this.notes = notes;
		this.variantInterp = variantInterp;
		this.relevGenes = relevGenes;
		this.audits = auditLogs;
		this.markedEvents = markedEvents;
		this.classification = classification;
		this.preclassification = preclassification;
		this.cnVcfFilterTags = cnVcfFilterTags;
		this.acmgScores = acmgScores;

		this.snpAberrantCellFractions = snpAberrantFractions;
		this.snpMosaicCalls = snpMosaicCalls;
		this.snpNotes = snpNotes;
		this.snpVariantInterp = snpVariantInterp;
		this.snpRelevGenes = snpRelevGenes;
		this.snpAudits = snpAuditLogs;
		this.snpMarkedEvents = snpMarkedEvents;
		this.snpClassification = snpClassification;
		this.snpPreclassification = snpPreclassification;
		this.probeValues = probeValues;
		this.snpValues = snpValues;
												
		// Calls are registered under both types so vrListOfTypeForChr can fetch them the same way
		// as the annotations.
		this.callsByCallType.put(CallDetails.CallType.CN, cnCalls);
		this.callsByCallType.put(CallDetails.CallType.SNP, snpCalls);
		
		this.classificationsByCallType.put(CallDetails.CallType.CN, classification);
		this.classificationsByCallType.put(CallDetails.CallType.SNP, snpClassification);
		
		this.preclassificationsByCallType.put(CallDetails.CallType.CN, preclassification);
		this.preclassificationsByCallType.put(CallDetails.CallType.SNP, snpPreclassification);
		
		this.notesByCallType.put(CallDetails.CallType.CN, notes);
		this.notesByCallType.put(CallDetails.CallType.SNP, snpNotes);
		
		this.variantInterpByCallType.put(CallDetails.CallType.CN, variantInterp);
		this.variantInterpByCallType.put(CallDetails.CallType.SNP, snpVariantInterp);
		
		this.relevGenesByCallType.put(CallDetails.CallType.CN, relevGenes);
		this.relevGenesByCallType.put(CallDetails.CallType.SNP, snpRelevGenes);
		
		this.auditsByCallType.put(CallDetails.CallType.CN, auditLogs);
		this.auditsByCallType.put(CallDetails.CallType.SNP, snpAuditLogs);
		
		this.markedEventsByCallType.put(CallDetails.CallType.CN, markedEvents);
		this.markedEventsByCallType.put(CallDetails.CallType.SNP, snpMarkedEvents);
		
		// Only a CN entry is added, so SNP lookups of VCF filter tags return a null list and
		// DetailBuilder falls back to an empty tag string.
		this.vcfFilterTagsByCallType.put(CallDetails.CallType.CN, cnVcfFilterTags);

		// A null probeValues or snpValues is stored as is; createDetails passes it to
		// DetailBuilder, which then skips the probe-based statistics.
		this.genomeValuesByCallType.put(CallDetails.CallType.CN, probeValues);
		this.genomeValuesByCallType.put(CallDetails.CallType.SNP, snpValues);
		
		this.aberrantCellFractionsByCallType.put(CallDetails.CallType.CN, aberrantFractions);
		this.aberrantCellFractionsByCallType.put(CallDetails.CallType.SNP, snpAberrantFractions);
		
		this.mosaicCallsByCallType.put(CallDetails.CallType.CN, mosaicCalls);
		this.mosaicCallsByCallType.put(CallDetails.CallType.SNP, snpMosaicCalls);
		
		// Only CN has confidence scores; SNP lookups give null and addConfidenceToDetails leaves
		// the record unchanged.
		this.confidenceScoresByCallType.put(CallDetails.CallType.CN, confidenceScores);
	}

	/**
	 * One p-value per non-zero CN call across the whole genome in chromosome order; the
	 * probe-backed addRegionDetails reads it with a running counter, and a null array makes each
	 * CN call get NaN.
	 */
	private double[] pvalues;

	/**
	 * Must run before buildRegionDetails for CN records to carry p-values; without probe values
	 * the cache becomes null.
	 */
	public void updateCallPValues() {
		pvalues = probeValues == null ? null
				: new BasicGaussianPValuer().callPValues(cnCalls, probeValues);
	}

	private void updateBPGenes() {
		
	}

	/**
	 * SNP values count only when present and non-empty; otherwise SNP calls take the probe-less
	 * path.
	 */
	private boolean hasSnps() {
		return snpValues != null && snpValues.cnt() > 0;
	}

	/**
	 * CN records are added first, then sequence variants, then SNP calls, all into shared
	 * per-chromosome lists; the TreeMap orders chromosomes with ChromosomeComparator, and each
	 * list is then sorted by CallDetails' own ordering.
	 */
	public List<CallDetails> buildRegionDetails() {
		SortedMap<String, ArrayList<CallDetails>> resMap = new TreeMap(ChromosomeComparator.comparator);
		
		if(cnCalls != null) {
			if (probeValues != null) {
				addRegionDetails(resMap, cnCalls, probeValues, CallDetails.CallType.CN, pvalues);
			} else {
				// Without probe values the records get zero probe bounds and a p-value of 0.0
				// instead of NaN.
				addRegionDetails(resMap, cnCalls, CallDetails.CallType.CN);
			}
		}
		if(seqVarList != null) {
			addSeqVarRegionDetails(resMap, seqVarList, seqVarNotesAndClassifications);
		}
		if(snpCalls != null) {
			if (hasSnps()) {
				// The p-value array is passed along, but DetailBuilder only gets a real p-value
				// for CN, so SNP records get NaN here.
				addRegionDetails(resMap, snpCalls, snpValues, CallDetails.CallType.SNP, pvalues);
			} else {
				addRegionDetails(resMap, snpCalls, CallDetails.CallType.SNP);
			}
		} else System.err.println("No snp calls for " + sample.name());
		
		List<CallDetails> details = toSortedList(resMap);
		
		// Overlap is attached after flattening, so every record type passes through setCnvOverlap
		// and non-CN records get the empty result.
		updateAllCnvOverlaps(details);
		
		return details;
		
	}

	/**
	 * Fetches the CNV genome once and reuses it for every record in the list.
	 */
	private void updateAllCnvOverlaps(List<CallDetails> details) {
		ValuedGenome<RegionData> cnvs = RegionManager.getInstance().getCNVs(organism)
				.valuedGenome();
		for (CallDetails cd : details) {
			setCnvOverlap(cd, cnvs);
		}
	}

	/**
	 * Refreshes the overlap of a single record; throws IllegalStateException when the CNV genome
	 * is not loaded for the organism.
	 */
	public void updateCnvOverlap(CallDetails cd) {
		ValuedGenome<RegionData> cnvs = RegionManager.getInstance().getCNVs(organism)
				.valuedGenome();
		if (cnvs == null)
			throw new IllegalStateException("DGV not loaded");
		setCnvOverlap(cd, cnvs);
	}

	/**
	 * Only CN records get a real overlap percentage and similarity; SNP and sequence-variant
	 * records are reset to 0 and the empty DGV result.
	 */
	private void setCnvOverlap(CallDetails cd, ValuedGenome<RegionData> cnvs) {
		if (cd.callType == CallDetails.CallType.CN) {
			ValuedRegionList<RegionData> cnvList = cnvs.get(cd.region.chromosome());
			cd.overlappingCNVPrcnt = ValuedRegionLists.percentOfOverlap(cnvList, cd.region.start(), cd.region.end());
			cd.cnvSimilarity = cnvSimilarity(cd);
		} else {
			cd.overlappingCNVPrcnt = 0d;
			cd.cnvSimilarity = DGVSimilarity.EMPTY_RESULT();
		}
	}

	/**
	 * Looks the CNV genome up again through the region's own organism and scores the record's
	 * region and call value against it.
	 */
	private static DGVSimilarityResult cnvSimilarity(CallDetails cd) {
		ChromosomeRegion event = cd.region;
		double value = cd.value;
		ValuedGenome<RegionData> cnvs = RegionManager.getInstance().getCNVs(event.getOrganism()).valuedGenome();
		DGVSimilarity dgvSimilarity = new DGVSimilarity();
		return dgvSimilarity.score(cnvs, cd.region, cd.value);
	}

	/**
	 * Walks chromosomes in the map's comparator order, skips null or empty lists, and sorts each
	 * list in place before appending it.
	 */
	private List<CallDetails> toSortedList(SortedMap<String, ArrayList<CallDetails>> map) {
		ArrayList<CallDetails> listResult = new ArrayList();
		for (Map.Entry<String, ArrayList<CallDetails>> entry : map.entrySet()) {		
			ArrayList<CallDetails> callDetails = entry.getValue();
			if(callDetails != null && !callDetails.isEmpty()) {
				Collections.sort(callDetails);
				listResult.addAll(callDetails);
			}
		}
		return listResult;
	}
	
	/**
	 * Rebuilds one record from scratch; callInd indexes the chromosome's call list, and
	 * regForChromName is used only for its chromosome name.
	 */
	public CallDetails createDetails(CallDetails.CallType callType, int callInd, ChromosomeRegion regForChromName) {
		String chr = regForChromName.chromName();     
		boolean cN = (callType == CallDetails.CallType.CN);
		ValuedRegionList<Integer> chrCalls = vrListOfTypeForChr(callsByCallType, callType, chr);
		ValuedRegionList<Notes> chrNotes = vrListOfTypeForChr(notesByCallType, callType, chr);
		ValuedRegionList<Notes> chrVariantInterp = vrListOfTypeForChr(variantInterpByCallType, callType, chr);
		ValuedRegionList<String> chrRelevGenes = vrListOfTypeForChr(relevGenesByCallType, callType, chr);
		ValuedRegionList<Notes> chrAudits = vrListOfTypeForChr(auditsByCallType, callType, chr);
		ValuedRegionList<Boolean> chrMarkedEvents = vrListOfTypeForChr(markedEventsByCallType, callType, chr);
		ValuedRegionList<String> chrVcfFilterTags = vrListOfTypeForChr(vcfFilterTagsByCallType, callType, chr);
		ValuedRegionList<Classifier> chrClass = vrListOfTypeForChr(classificationsByCallType, callType, chr);
		ValuedRegionList<String> chrPreclass = preclassificationsByCallType.get(callType).get(chr);	
		// ^^^ potential NCE
		ValuedRegionList<Double> chrAbCelFrac = vrListOfTypeForChr(aberrantCellFractionsByCallType, callType, chr);
		ValuedRegionList<Integer> chrMosaics = vrListOfTypeForChr(mosaicCallsByCallType, callType, chr);
		ValuedRegionList<Double> chrConfidenceScores = vrListOfTypeForChr(confidenceScoresByCallType, callType, chr);
		// ACMG interpretations exist only for CN calls; other types pass null and DetailBuilder
		// substitutes an empty interpretation.
		ValuedRegionList<AcmgInterpretation> chrAcmgScores = (callType == CallDetails.CallType.CN)?
				this.acmgScores.get(chr) : null;
		GenomeValues gvalues = genomeValuesByCallType.get(callType);
		
		double computedPvalue;
		// CN p-values are recomputed for just this call instead of read from the cache, so the
		// result does not depend on updateCallPValues having run.
		if (cN) {
			ValuedRegion<Integer> cnCall = chrCalls.get(callInd);
			computedPvalue = computeSinglePvalue(cnCall);
		} else {
			computedPvalue = Double.NaN;
		}
		
		// build(false) means a non-null annotation list is read at callInd even if it is empty;
		// only ACMG and VCF tags always fall back to their defaults.
		DetailBuilder detailBuilder = new DetailBuilder(callType, computedPvalue, chr, chrCalls, chrNotes, chrVariantInterp,
				chrRelevGenes, chrAudits, chrMarkedEvents, chrVcfFilterTags, chrClass, chrPreclass,
				chrAbCelFrac, chrMosaics, chrConfidenceScores, chrAcmgScores, gvalues, callInd).build(false);
		return detailBuilder.getDetails();
	}

	/**
	 * Wraps the single call in a one-region genome so the same p-value routine returns a
	 * one-element array whose entry 0 is this call's value; NaN without probe values.
	 */
	private double computeSinglePvalue(ValuedRegion<Integer> call) {
		if (probeValues != null) {
			ValuedRegionListBuilder<Integer> vrBuilder = ValuedRegionLists.create(organism);
			vrBuilder.add(call);
			ValuedRegionList<Integer> singleCallVrl = vrBuilder.extract();
			ValuedGenome<Integer> singleCallVG = new ValuedGenome(organism, singleCallVrl);
			return new BasicGaussianPValuer().callPValues(singleCallVG, probeValues)[0];
		} else {
			return Double.NaN;
		}
	}

	/**
	 * Probe-backed pass: chooses the CN or SNP genome for each annotation directly and walks
	 * chromosomes in the calls' own order.
	 */
	private void addRegionDetails(Map<String, ArrayList<CallDetails>> result, ValuedGenome<Integer> calls,
			GenomeValues genomeValues, CallDetails.CallType callType, double[] pvalues) {
		
		// Not reset per chromosome, because the cached p-value array runs over the whole genome.
		int pvalueInd = 0;
		for (String chr : calls.orderedChromosomes()) {
			ValuedRegionList<Integer> chrCalls = calls.get(chr); 
			
			boolean cN = (callType == CallDetails.CallType.CN);
			ValuedRegionList<Notes> chrNotes = cN ? notes.get(chr) : snpNotes.get(chr);
			ValuedRegionList<Notes> chrVariantInterp = cN ? variantInterp.get(chr) : snpVariantInterp.get(chr);
			ValuedRegionList<String> chrRelevGenes = cN ? relevGenes.get(chr) : snpRelevGenes.get(chr);
			ValuedRegionList<Notes> chrAudits = cN ? audits.get(chr) : snpAudits.get(chr);
			ValuedRegionList<Boolean> chrMarkedEvents = cN ? markedEvents.get(chr) : snpMarkedEvents.get(chr);
			// VCF filter tags and confidence scores exist only for CN, so SNP calls get null lists
			// here.
			ValuedRegionList<String> chrVcfFilterTags = cN ? cnVcfFilterTags.get(chr) : null;
			ValuedRegionList<Classifier> chrClass = cN ? classification.get(chr) : snpClassification.get(chr);
			ValuedRegionList<String> chrPreclass = cN ? preclassification.get(chr) : snpPreclassification.get(chr);
			// pickChrRegionList lets either the CN or SNP fraction and mosaic genome be null
			// without failing.
			ValuedRegionList<Double> chrAberrantFraction = pickChrRegionList(cN, chr, 
					aberrantCellFractions, snpAberrantCellFractions);
			ValuedRegionList<Integer> chrMosaic = pickChrRegionList(cN, chr, mosaicCalls, snpMosaicCalls); 
			ValuedRegionList<Double> chrConfidenceScores = cN ? confidenceScores.get(chr) : null;
			ValuedRegionList<AcmgInterpretation> chrAcmg = cN ? this.acmgScores.get(chr) : null;
			
			// A list already created by an earlier pass is reused, so CN, sequence-variant and SNP
			// records for a chromosome end up together before sorting.
			ArrayList<CallDetails> forChrom = result.get(chr);
			if (forChrom == null) {
				forChrom = new ArrayList<>(chrCalls.size());
				result.put(chr, forChrom);
			}

			for (int callInd = 0; callInd < chrCalls.size(); ++callInd) {
				DetailBuilder detailBuilder;
				// Example: pvalues [0.01, 0.2] and CN calls valued 1, 0, -1 give 0.01 to the first
				// call, skip the zero call, and give 0.2 to the third.
				double callPvalue = cN ? (pvalues != null ? pvalues[pvalueInd] : Double.NaN) : Double.NaN;
				detailBuilder = new DetailBuilder(callType, callPvalue, chr, chrCalls, chrNotes, chrVariantInterp, 
						chrRelevGenes, chrAudits, chrMarkedEvents, chrVcfFilterTags, chrClass, chrPreclass,
						chrAberrantFraction, chrMosaic, chrConfidenceScores, chrAcmg, genomeValues, callInd).build(false);
				// isZeroValuedCall() is true only for a zero-valued call; such calls are skipped and do not
				// consume a p-value slot.
				if (detailBuilder.isZeroValuedCall()) {
					continue;
				}
				CallDetails details = detailBuilder.getDetails();
				forChrom.add(details);
				pvalueInd++;
			}
		}
	}


	/**
	 * Returns null when the genome of the chosen type is null, and otherwise that genome's list
	 * for the chromosome.
	 */
	private <T> ValuedRegionList<T> pickChrRegionList(boolean cn, String chr, ValuedGenome<T> cnGenome,
			ValuedGenome<T> snpGenome) {
		if (cn) {
			if (cnGenome != null)
				return cnGenome.get(chr);
		} else {
			if (snpGenome != null)
				return snpGenome.get(chr);
		}
		return null;
	}

	/**
	 * Percent of BAF points fully inside [start, end] that lie strictly between the homozygous
	 * thresholds and also strictly inside the imbalance band; all three thresholds must be set,
	 * since they are unboxed to double.
	 */
	private Double imbalanceOutlierPercent(ValuedRegionList<ChannelVal> vrList, double start, double end) {
		if (vrList == null) return null;
		int totalCnt = 0;
		int outCnt = 0;
		double low = this.homozygousLowThreshold;
		double high = this.homozygousHighThreshold;
		double lowThr = this.imbalanceThreshold;
		// The upper band edge mirrors the lower one: an imbalance threshold of 0.3 gives a band of
		// 0.3 to 0.7.
		double highThr = 1.0 - lowThr;  // TODO: different thresholds
		for (ValuedRegion<ChannelVal> chVal : vrList) {
			if (chVal.start() >= start && chVal.end() <= end) {
				double val = chVal.getValue().val;	// this is the B allele frequency
				// Example: low 0.1, high 0.9, band 0.3–0.7 and values 0.05, 0.2, 0.5, 0.6 count 3
				// points, 2 of them in the band, giving about 66.7 percent.
				if (val < high && val > low) {
					++totalCnt;
					if (val > lowThr && val < highThr) {
						++outCnt;
					}
				}
			}
		}
		// Null rather than 0 when no point qualifies, so "no data" stays distinct from "no
		// imbalance".
		return totalCnt > 0 ? 100.0 * outCnt / totalCnt : null;
	}

	/**
	 * Reads the sequence-variant tuple by column: 4 is the selected transcript (empty becomes
	 * null), the audit column is parsed when present, and column 3, the classification, is always
	 * read, so the tuple needs at least four columns.
	 */
	private void setSeqVarClassificationsAndAuditLogs(CallDetails callDetails, Tuple tuple) {
		if (tuple.length() >= 5) {
			String tran = tuple.s(4);
			callDetails.selectedTranscriptDet = tran.isEmpty() ? null : tran;
		}
		if (tuple.length() > SeqVarData.AUDIT_COL_IND()) {
			Note[] parsedNoteEntities = Note.parseNotes(tuple.s(SeqVarData.AUDIT_COL_IND()));
			callDetails.audit = Notes.transformFromEntityArrayAudit(parsedNoteEntities);
			callDetails.callExtras.auditLogs = callDetails.audit.toString();
		}
		
		callDetails.callExtras.classification = tuple.s(3);
		
	}

	/**
	 * A tuple too short to hold the interpretation column gives an empty summary string plus a
	 * freshly created interpretation object.
	 */
	private void setSeqVarVariantInterpretation(CallDetails callDetails, Tuple tuple) {
		if (tuple.length() > SeqVarData.VARIANT_INTERPRETATION_IND()) {
			Note[] parsedInterpretationEntities = Note.parseNotes(tuple.s(SeqVarData.VARIANT_INTERPRETATION_IND()));
			callDetails.variantInterpretation = Notes.transformFromEntityArrayVariantInterp(parsedInterpretationEntities);
			callDetails.callExtras.variantInterpretation = callDetails.variantInterpretation.toString();
		} else {
			callDetails.callExtras.variantInterpretation = "";
			callDetails.getOrCreateVariantInterpretation();
		}
	}

	/**
	 * Returns a new list holding only the allele-specific ClinVar entries, keeping their order.
	 */
	private List<IAEClinVar> filterSeqVarClinvar(IAEVariant var) {
		List<IAEClinVar> prefilter = var.getClinVar();
		List<IAEClinVar> filtered = new ArrayList<>();
		for (IAEClinVar v : prefilter) {
			if (acceptClinvar(v)) {
				filtered.add(v);
			}
		}
		return filtered;
	}

	/**
	 * A null allele-specific flag counts as false, so such entries are dropped.
	 */
	private boolean acceptClinvar(IAEClinVar clinVar) {
		Boolean result = clinVar.getIsAlleleSpecific();
		return result != null ? result : false;
	}
	
	/**
	 * Turns each variant into a SEQVAR record; the variant itself is changed along the way, with
	 * predictions copied onto RefSeq transcripts and its ClinVar list replaced by the filtered
	 * one.
	 */
	private void addSeqVarRegionDetails(Map<String, ArrayList<CallDetails>> result,
			List<ValuedRegion<IAEVariant>> seqVarList, GenomeData seqVarNotesAndClassifications) {
		
		// Converts the notes and classifications into one iterator of tuples per chromosome name;
		// each variant takes the next tuple from its chromosome's iterator.
		Map<String, scala.collection.Iterator<Tuple>> svNotesClassificationMap = JavaConversions
				.asJavaMap(SeqVarEventsConverter$.MODULE$.mapToIterator(seqVarNotesAndClassifications));
		// The start value is replaced on the first variant, because comparing against a null
		// previous name always resets the index to 0.
		int callIndex = Integer.MIN_VALUE;
		String prevChromName = null;
		
		for (ValuedRegion<IAEVariant> region : seqVarList) {
			IAEVariant svVariant = region.getValue();
			migrateEnsPredToRefSeq(svVariant, this.organism);
			int chromIndex = region.chromosome();
			final String chromName = this.organism.getChromosomeByNumber(chromIndex);
			// Shares the per-chromosome list with the CN and SNP passes, creating it when this
			// chromosome has no calls.
			ArrayList<CallDetails> resultForChrom = result.computeIfAbsent(chromName, s -> new ArrayList<>());

			// Example: variants on chr1, chr1, chr2 get indexes 0, 1, 0; if a chromosome reappears
			// later, its index starts from 0 again.
			if (!chromName.equals(prevChromName)) {
				callIndex = 0;
				prevChromName = chromName;
			} else {
				callIndex++;
			}

			ChromosomeRegion callRegion = region.getRegion();
			svVariant.setClinVar(filterSeqVarClinvar(svVariant));
			int callValue = SeqVarConstants.getSeqVarEventOrThrow(svVariant.getVariantType()).value();
			CallType callType = CallType.SEQVAR;
			// Sequence variants have no probe data, so all four probe bounds are 0.
			CallDetails callDetails = new CallDetails(sample, callIndex, callRegion, callValue, callType, 0, 0, 0, 0);

			// When the map is non-empty, every variant's chromosome needs an entry there with one
			// tuple per variant; an empty map sends every variant to the default branch.
			Tuple seqVarTuple = svNotesClassificationMap.isEmpty() ? null : svNotesClassificationMap.get(chromName).next();
			
			callDetails.sequenceVariant = svVariant;
			if (seqVarTuple != null) {
				setSeqVarClassificationsAndAuditLogs(callDetails, seqVarTuple);
				// Column 2 holds the serialized notes.
				Note[] parsedNoteEntities = Note.parseNotes(seqVarTuple.s(2));
				callDetails.notes = Notes.transformFromEntityArrayNotes(parsedNoteEntities);
				callDetails.callExtras.notes = callDetails.notes.toString();

				setSeqVarVariantInterpretation(callDetails, seqVarTuple);
				
				// Column 6, when present, holds the preclassification; shorter tuples give an
				// empty string.
				callDetails.preclassification = seqVarTuple.length() > 6 ? seqVarTuple.s(6) : "";
				callDetails.eventMarked = seqVarTuple.length() > SeqVarData.MARKED_EVENTS_IND()
						&& seqVarTuple.b(SeqVarData.MARKED_EVENTS_IND());
				
				callDetails.relevantGenes = seqVarTuple.length() > SeqVarData.RELEVANT_GENES_IND()
						? seqVarTuple.s(SeqVarData.RELEVANT_GENES_IND())
						: "";
			} else {
				// With no stored data the record gets empty summaries and newly created note and
				// interpretation objects.
				callDetails.callExtras.classification = "";
				callDetails.callExtras.notes = "";
				callDetails.getOrCreateNote(callValue);
				callDetails.callExtras.variantInterpretation = "";
				callDetails.getOrCreateVariantInterpretation();
				callDetails.preclassification = "";
				callDetails.eventMarked = false;
				callDetails.relevantGenes = "";
			}

			// Chosen last, after the transcripts and ClinVar list of this variant were updated
			// above.
			callDetails.primaryTranscript = SeqVarTranscriptDetailCellRenderer.getTranscriptToDisplay(callDetails, this.organism);
			resultForChrom.add(callDetails);
		}
	}

	// copies fathmm and mutationAssessor predictions from ensembl transcripts
	// to their linked refseq transcripts
	private void migrateEnsPredToRefSeq(IAEVariant var, OrganismInfo org) {
		// Each prediction kind is copied only when the Ensembl transcript has it, so a target's
		// other prediction kind is left as it was.
		IAETranscripts transcripts = var.getTranscripts();
		List<IAETranscript> ensTs = transcripts.getEnsembl();
		List<IAETranscript> refTs = transcripts.getRefSeq();
		for (IAETranscript ensT : ensTs) {
			if (transcriptHasPredsToMigrate(ensT)) {
				List<IAETranscript> migrateTargets = findLinkedRefSeq(ensT, refTs, org);
				for (IAETranscript target : migrateTargets) {
					if (ensT.hasFathmmPrediction()) {
						target.setFathmmScore(ensT.getFathmmScore());
						target.setFathmmPrediction(ensT.getFathmmPrediction());
					}
					
					if (ensT.hasMutationAssessorPrediction()) {
						target.setMutationAssessorScore(ensT.getMutationAssessorScore());
						target.setMutationAssessorPrediction(ensT.getMutationAssessorPrediction());
					}
				}
			}
		}
	}

	private boolean transcriptHasPredsToMigrate(IAETranscript t) {
		return t.hasFathmmPrediction() || t.hasMutationAssessorPrediction();
	}

	/**
	 * Returns the RefSeq transcripts whose version-less ID appears in the organism's mapping for
	 * the version-less Ensembl ID; an empty mapping gives an empty list.
	 */
	private List<IAETranscript> findLinkedRefSeq(IAETranscript ensTranscript, List<IAETranscript> refseqTs, OrganismInfo org) {
		// trancript should be of form 'ENST00000123456.1'
		// withoutver -> 'ENST00000123456'
		String stableEnst = ensTranscript.getTranscriptWithoutVer();
		Collection<String> mappedRefSeqIDs = org.ensemblRefseqTranscriptMapping(stableEnst);
		List<IAETranscript> found = new ArrayList<>();
		for (IAETranscript refT : refseqTs) {
			String stableRefseq = refT.getTranscriptWithoutVer();
			if (mappedRefSeqIDs.contains(stableRefseq)) {
				found.add(refT);
			}
		}
		return found;
	}

	/**
	 * Null when the map has no genome for the type; otherwise that genome's list for the
	 * chromosome.
	 */
	private <T> ValuedRegionList<T> vrListOfTypeForChr(Map<CallDetails.CallType, ValuedGenome<T>> byCallType,
			CallDetails.CallType callType, String chr) {
		return byCallType.get(callType) != null ? byCallType.get(callType).get(chr) : null;
	}

	/**
	 * Probe-less pass: every annotation is fetched by call type, records are built with a p-value
	 * of 0.0 and no genome values, and build(true) lets empty annotation lists fall back to
	 * defaults.
	 */
	private void addRegionDetails(Map<String, ArrayList<CallDetails>> result, ValuedGenome<Integer> calls,
			CallDetails.CallType callType) {
		
		for (String chr : calls.orderedChromosomes()) {
			ValuedRegionList<Integer> chrCalls = calls.get(chr); 
			ValuedRegionList<Notes> chrNotes = vrListOfTypeForChr(notesByCallType, callType, chr);
			ValuedRegionList<String> chrRelevGenes = vrListOfTypeForChr(relevGenesByCallType, callType, chr);
			ValuedRegionList<Notes> chrVariantInterp = vrListOfTypeForChr(variantInterpByCallType, callType, chr);
			ValuedRegionList<Classifier> chrClass = vrListOfTypeForChr(classificationsByCallType, callType, chr);
			ValuedRegionList<String> chrPreclass = vrListOfTypeForChr(preclassificationsByCallType, callType, chr);
			ValuedRegionList<Notes> chrAudits = vrListOfTypeForChr(auditsByCallType, callType, chr);
			ValuedRegionList<AcmgInterpretation> chrAcmgs = (callType == CallDetails.CallType.CN)?
					this.acmgScores.get(chr) : null;
			ValuedRegionList<String> chrVcfFilterTags = vrListOfTypeForChr(vcfFilterTagsByCallType, callType, chr);
			ValuedRegionList<Boolean> chrMarkedEvents = vrListOfTypeForChr(markedEventsByCallType, callType, chr);
			
			ValuedRegionList<Double> chrAberrantFraction = vrListOfTypeForChr(aberrantCellFractionsByCallType, callType, chr);
			ValuedRegionList<Integer> chrMosaic = vrListOfTypeForChr(mosaicCallsByCallType, callType, chr);
			ValuedRegionList<Double> chrConfidenceScores = vrListOfTypeForChr(confidenceScoresByCallType, callType, chr);
			
			ArrayList<CallDetails> forChrom = result.get(chr);
			if (forChrom == null) {
				forChrom = new ArrayList<>(chrCalls.size());
				result.put(chr, forChrom);
			}
			// A size mismatch is only reported on standard error; the build continues and reads
			// annotations by the call index anyway.
			if(chrClass != null && chrClass.size() != 0) {
				if(chrCalls.size() != chrClass.size()) {
					System.err.println("ERROR classification size != calls.size " + chr + 
							": " + chrCalls.size() + ", " + chrClass.size());
				}
			}
			if(chrPreclass != null && chrPreclass.size() != 0) {
				if(chrCalls.size() != chrPreclass.size()) {
					System.err.println("ERROR preclassification size != calls.size " + chr + 
							": " + chrCalls.size() + ", " + chrPreclass.size());
				}
			}
			
			for (int callInd = 0; callInd < chrCalls.size(); ++callInd) {
				ValuedRegion<Integer> callRegion = chrCalls.get(callInd);
				// Zero-valued calls are skipped before a builder is made, so no record is produced
				// for them.
				if(callRegion.getValue() != 0) {
					DetailBuilder detailBuilder = new DetailBuilder(callType, 0.0d, chr, chrCalls, chrNotes,
							chrVariantInterp, chrRelevGenes, chrAudits, chrMarkedEvents, chrVcfFilterTags, chrClass, chrPreclass, 
							chrAberrantFraction, chrMosaic, chrConfidenceScores, chrAcmgs, null, callInd)
							.build(true);
					CallDetails details = detailBuilder.getDetails();
					forChrom.add(details);
				}
			}
		}
	}


	/**
	 * Reads the keys "Homozygous Low", "Homozygous High" and "Imbalance"; a missing key keeps the
	 * threshold null, and non-numeric text makes Double.parseDouble throw NumberFormatException.
	 */
	private void setZygosityTrhresholds(Map<String, String> zygosityThresholds) {
		if(zygosityThresholds != null && !zygosityThresholds.isEmpty()) {
			if(zygosityThresholds.get("Homozygous Low") != null) {
				homozygousLowThreshold = Double.parseDouble(zygosityThresholds.get("Homozygous Low"));		
			}
			if(zygosityThresholds.get("Homozygous High") != null) {
				homozygousHighThreshold = Double.parseDouble(zygosityThresholds.get("Homozygous High"));		
			}
			if(zygosityThresholds.get("Imbalance") != null) {
				imbalanceThreshold = Double.parseDouble(zygosityThresholds.get("Imbalance"));		
			}
		}	
	}

	@SuppressWarnings({ "ConstantConditions" })
	private class DetailBuilder {
		private boolean zeroValuedCall;
		private final CallType callType;
		private final double pvalue;
		private final String chr;
		private final ValuedRegionList<Integer> chrCalls;
		private final ValuedRegionList<Notes> chrNotes;
		private final ValuedRegionList<Notes> chrVariantInterp;
		private final ValuedRegionList<String> chrRelevGenes;
		private final ValuedRegionList<Notes> chrAudits;
		private final ValuedRegionList<Boolean> chrMarkedEvents;
		private final ValuedRegionList<String> chrVcfFilterTags;
		private final ValuedRegionList<Classifier> chrClass;
		private final ValuedRegionList<String> chrPreclass;
		private final ValuedRegionList<Double> chrAberrantCellFraction;
		private final ValuedRegionList<Integer> chrMosaicCalls;
		private final ValuedRegionList<Double> chrConfidenceScore;
		private final ValuedRegionList<AcmgInterpretation> chrAcmg;
		private final GenomeValues genomeValues;
		private final int callInd;
		private CallDetails details;

		DetailBuilder(CallType callType, double pvalue, String chr, ValuedRegionList<Integer> chrCalls,
				ValuedRegionList<Notes> chrNotes, ValuedRegionList<Notes> chrVariantInterp,
				ValuedRegionList<String> chrRelevGenes, ValuedRegionList<Notes> chromAudits,
				ValuedRegionList<Boolean> chrMarkedEvents, ValuedRegionList<String> chrVcfFilterTags,
				ValuedRegionList<Classifier> chrClass, ValuedRegionList<String> chrPreclass, 
				ValuedRegionList<Double> chrAberrantCellFraction, ValuedRegionList<Integer> chrMosaic, 
				ValuedRegionList<Double> chrConfidenceScore, ValuedRegionList<AcmgInterpretation> chrAcmg,
				GenomeValues genomeValues, int callInd) {
			this.callType = callType;
			this.pvalue = pvalue;
			this.chr = chr;
			this.chrCalls = chrCalls;
			this.chrNotes = chrNotes;
			this.chrVariantInterp = chrVariantInterp;
			this.chrRelevGenes = chrRelevGenes;
			this.chrAudits = chromAudits;
			this.chrMarkedEvents = chrMarkedEvents;
			this.chrVcfFilterTags = chrVcfFilterTags;
			this.chrClass = chrClass;
			this.chrPreclass = chrPreclass;
			this.chrAberrantCellFraction = chrAberrantCellFraction;
			this.chrMosaicCalls = chrMosaic;
			this.chrConfidenceScore = chrConfidenceScore;
			this.chrAcmg = chrAcmg;
			this.genomeValues = genomeValues;
			this.callInd = callInd;
		}

		boolean isZeroValuedCall() {
			return zeroValuedCall;
		}

		public CallDetails getDetails() {
			return details;
		}

		// allowEmptyData decides whether an empty (not null) annotation list yields defaults or is
		// read at callInd.
		DetailBuilder build(boolean allowEmptyData) {
			ValuedRegion<Integer> callRegion = chrCalls.get(callInd);
			if(callRegion == null) {
				return this;
			}
			// Zero-valued calls are flagged through isZeroValuedCall() and get no details; a null region
			// instead leaves details null with isZeroValuedCall() false.
			if(callRegion.getValue() == 0) {
				zeroValuedCall = true;
				return this;
			}
			// Without genome values the probe bounds are zero and the zygosity, BAF and median
			// statistics are skipped, but the aberrant, mosaic and confidence values are still
			// added.
			if (genomeValues == null) {

				details = new CallDetails(sample, callInd, callRegion.getRegion(),
						callRegion.getValue(), callType, 0, 0, 0, 0);
				updateClassificationDetails(allowEmptyData);
				addAberrantToDetails();
				addMosaicToDetails();
				addConfidenceToDetails();
				
			} else {
				double start = callRegion.start();
				double end = callRegion.end();
				int chr = callRegion.chromosome();
				// Inside bounds come from probe midpoints within the call; outside bounds come
				// from the nearest probes beyond it, or the chromosome edges.
				int[] insideBounds = getInsideSize(callRegion.chromosome(), genomeValues, start, end);
				int[] outsideBounds = getOutsideSize(callRegion.chromosome(), genomeValues, start, end);
				
				details = new CallDetails(sample, callInd, callRegion.getRegion(),
						callRegion.getValue(), callType, insideBounds, outsideBounds);
				updateClassificationDetails(allowEmptyData);
	
				// The heterozygous percent uses SNP values even for CN calls, and only when both
				// homozygous thresholds are configured.
				if (CallDetailsBuilder.this.homozygousLowThreshold != null &&
						CallDetailsBuilder.this.homozygousHighThreshold != null) {
					details.heterFreq = heterozygousPercent(snpValues, chr, start, end);
				}
	
				// A BAF segment average is computed only for SNP calls and only when SNP segments
				// were supplied.
				if (callType == CallType.SNP && snpSegments != null) {
					details.bafSegmentValue = averageBafSegmentValue(snpValues,
							snpSegments.get(chr), (int) start, (int) end);
				}
				
				// In this branch aberrant, mosaic and confidence values depend on probeValues
				// being present, unlike the branch above.
				if (probeValues != null) {
					details.medianProbeValue = medianOfProbeValues(probeValues, chr, start, end);

					addAberrantToDetails();
					addMosaicToDetails();
					addConfidenceToDetails();
				}
				
				// CN calls get their pvalue on every chromosome except chrY
				if (callType == CallType.CN) {
					if(!"chrX".equalsIgnoreCase(details.region.chromName()) && !"chrY".equalsIgnoreCase(details.region.chromName())) {
						details.pvalue = pvalue;
					} else if("chrX".equalsIgnoreCase(details.region.chromName())) {
						details.pvalue = pvalue;
					}
			   }
			}
			// Every record that gets built receives its breakpoint genes, joined with ", ".
			details.bpGenes = StringUtil.separate(getBPGenes(details), ", ");
			zeroValuedCall = false;
			return this;
		}

		// Leaves the record's default in place when the list is missing or empty, the region is
		// null or the value is NaN.
		private void addAberrantToDetails() {
			if (chrAberrantCellFraction != null && !chrAberrantCellFraction.isEmpty()) {
				ValuedRegion<Double> r = chrAberrantCellFraction.get(callInd);
				if(r != null && !Double.isNaN(r.getValue())) {
					details.aberrantCellFraction = r.getValue();
				}
			}
		}

		// Translates the stored integer to the mosaic enum through MosaicCallValue.dbIntToEnum.
		private void addMosaicToDetails() {
			if (chrMosaicCalls != null && !chrMosaicCalls.isEmpty()) {
				ValuedRegion<Integer> r = chrMosaicCalls.get(callInd);
				if(r != null) {
					details.mosaic = MosaicCallValue.dbIntToEnum(r.getValue());
				}
			}
		}
		
		private void addConfidenceToDetails() {
			if (chrConfidenceScore != null && !chrConfidenceScore.isEmpty()) {
				ValuedRegion<Double> r = chrConfidenceScore.get(callInd);
				if(r != null && !Double.isNaN(r.getValue())) {
					details.confidenceScore = r.getValue();
				}
			}
		}

		// Returns the default for a null list, and for an empty list when empty data is allowed;
		// otherwise reads the value at callInd.
		private <T> T guardedGet(ValuedRegionList<T> data, int callInd, boolean allowEmptyData, T emptyDefault) {
			if (data == null) return emptyDefault;
			if (data.isEmpty() && allowEmptyData) return emptyDefault;
			return data.get(callInd).getValue();
		}

		// The classification and preclassification lists must be non-null, since their size is
		// read directly; an empty list gives Classifier(0) and an empty preclassification.
		private void updateClassificationDetails(boolean allowEmptyData) {
			ValuedRegion<Classifier> classReg = chrClass.size() == 0 ? null : chrClass.get(callInd);
			if (classReg == null && chrClass.size() != 0) {
				System.err.println("error: missing classifier for call index " + callInd);
			}
			
			ValuedRegion<String> preclassReg = chrPreclass.size() == 0 ? null : chrPreclass.get(callInd);
			if (preclassReg == null && chrPreclass.size() != 0) {
				System.err.println("error: missing preclassifier for call index " + callInd);
			}
			
			details.classifier = classReg == null ? new Classifier(0) : classReg.getValue();
			details.callExtras.classification = details.classifier.label;
			details.preclassification = preclassReg == null ? "" : preclassReg.getValue();
					
			// Notes default to null when the notes list is missing or empty.
			details.notes = guardedGet(chrNotes, callInd, allowEmptyData, null);
			details.callExtras.notes = details.notes == null ? "" : details.notes.toString();

			details.variantInterpretation = guardedGet(chrVariantInterp, callInd, allowEmptyData, null);
			details.callExtras.variantInterpretation = details.variantInterpretation == null ?
					"" : details.variantInterpretation.toString();
			
			details.audit = guardedGet(chrAudits, callInd, allowEmptyData, null);
			details.callExtras.auditLogs = details.audit == null ? "" : details.audit.toString();
			
			// ACMG and VCF tags always allow empty data, whatever allowEmptyData is, so an empty
			// list gives the defaults.
			details.acmgInterpretation = guardedGet(this.chrAcmg, callInd, true, 
					AcmgInterpretation.createEmpty());
			
			details.eventMarked = guardedGet(chrMarkedEvents, callInd, allowEmptyData, false);
			
			String rawVcfTags = guardedGet(chrVcfFilterTags, callInd, true, "");
			// The first pass splits the raw tag string into recognized tags and leftover strings.
			DeserializedVcfFilterTagsResult vcfFilterTags = VcfFilterTag.deserializeSet(rawVcfTags);
			details.acceptedVcfFilterTags = vcfFilterTags.getAcceptedTags();
			details.unusedVcfFilterTags = vcfFilterTags.getRemainingTags();
			
			// The second pass retries each leftover with the relaxed parser; removals are
			// collected and applied after the loop so the set is not changed while it is being
			// iterated.
			Set<String> toRemove = new HashSet<>();
			for (String rawTag : details.unusedVcfFilterTags) {
				Optional<VcfFilterTag> tagOpt = VcfFilterTag.deserializeRelaxed(rawTag);
				tagOpt.ifPresent(tag -> {
					details.acceptedVcfFilterTags.add(tag);
					toRemove.add(rawTag);
				});
			}
			details.unusedVcfFilterTags.removeAll(toRemove);
			
			details.relevantGenes = guardedGet(chrRelevGenes, callInd, allowEmptyData, "");
		}

		// Returns the positions of the first and last probe midpoints inside the call. Example:
		// midpoints 100, 200, 300, 400 and call 150–350 stop at 200, then at 400, which steps back
		// to 300, giving [200, 300].
		private int[] getInsideSize(int chr, GenomeValues vals, double callStart, double callEnd) {
			int[] result = new int[2];
			int count = vals.getSize(chr);

			int probeInd = 0;
			for (; probeInd < count; ++probeInd) {
				if (vals.getMid(chr, probeInd) >= callStart) break;
			}
			
			if (probeInd == count || vals.getMid(chr, probeInd) > callEnd) {
				// no points inside call
				result[0] = 0;
				result[1] = 0;
			} else {
				double left = vals.getMid(chr, probeInd);
				for (; probeInd < count; ++probeInd) {
					if (vals.getMid(chr, probeInd) >= callEnd) break;
				}
				// The second scan stops at the first midpoint at or past the call end; if that
				// midpoint is beyond the end, or the scan ran off the end, the previous probe is
				// the last one inside.
				if (probeInd == count || vals.getMid(chr, probeInd) > callEnd) {
					--probeInd;
				}
				double right = vals.getMid(chr, probeInd);
				if (left != callEnd && right != callStart) {
					result[0] = (int) left;
					result[1] = (int) right;
				} else {
					// probe range collapses onto a call boundary: use the call's center
					final int cent = (int) (callStart + (callEnd - callStart) / 2d);
					result[0] = cent;
					result[1] = cent;
				}
			}

			return result;
		}

		// Returns the nearest probe midpoint before the call and the midpoint of the first probe
		// starting at or after the call end, falling back to the chromosome's minStart and size.
		// Example: midpoints 100–400 with starts 90, 190, 290, 390 and call 150–350 give [100,
		// 400].
		private int[] getOutsideSize(int chr, GenomeValues vals, double callStart, double callEnd) {
			int[] result = new int[2];
			int count = vals.getSize(chr);

			int probeInd = 0;
			for (; probeInd < count; ++probeInd) {
				if (vals.getMid(chr, probeInd) >= callStart) break;
			}
			double left;
			if (probeInd == 0) {
				left = organism.getChromosome(chr).minStart;
			} else {
				left = vals.getMid(chr, probeInd - 1);
			}

			for (; probeInd < count; ++probeInd) {
				if (vals.getStart(chr, probeInd) >= callEnd) {
					break;
				}
			}
			double right;
			if (probeInd < count) {
				right = vals.getMid(chr, probeInd);
				// skip a probe whose midpoint lies exactly on the call end
				if (right == callEnd && probeInd < count - 1) {
					right = vals.getMid(chr, probeInd + 1);
				}
			} else {
				right = organism.getChromosome(chr).size;
			}
			
			result[0] = (int) left;
			result[1] = (int) right;
			return result;
		}

		// Percent of SNP points fully inside [start, end] whose value lies strictly between the
		// homozygous thresholds. Example: low 0.2, high 0.8 and values 0.1, 0.5, 0.7, 0.9 give 2
		// of 4, that is 50.0; null when no point lies inside.
		private Double heterozygousPercent(GenomeValues vals, int chr, double start, double end) {
			if (vals == null) return null;
			int totalCnt = 0;
			int outCnt = 0;
			double low = CallDetailsBuilder.this.homozygousLowThreshold;
			double high = CallDetailsBuilder.this.homozygousHighThreshold;
			int count = vals.getSize(chr);
			for(int i=0; i < count; i++) {
				int s = vals.getStart(chr, i);
				int e = vals.getEnd(chr, i);
				if (s >= start && e <= end) {
					++totalCnt;
					double val = vals.getValue(chr, i);
					if (val < high && val > low) {
						++outCnt;
					}
				}
			}
			
			return totalCnt > 0 ? 100d * outCnt / totalCnt : null;
		}

		// Average of the overlapping segment values weighted by the SNP count in each segment,
		// ignoring NaN segments. Example: 0.4 over 30 SNPs and 0.6 over 10 give (12 + 6) / 40 =
		// 0.45; with no SNPs the double division yields NaN.
		private Double averageBafSegmentValue(GenomeValues snpValues, ValuedRegionList<Double> snpSegmentsOfChr,
				int start, int end) {
			ValuedRegionList<Double> segmentsOfCall = snpSegmentsOfChr.getOverlapping(start, end);
			int totalSnps = 0;
			double accumulatedSegValue = 0;
			for (ValuedRegion<Double> vr : segmentsOfCall) {
				if (!Double.isNaN(vr.getValue())) {
					int snpsInside = snpValues.withMidpointInside(vr.getRegion());
					accumulatedSegValue += snpsInside * vr.getValue();
					totalSnps += snpsInside;
				}
			}
			return accumulatedSegValue / totalSnps;
		}

		// Collects values of probes whose midpoint lies in [low, high], both ends inclusive, and
		// takes their median with Array.finiteMedian.
		private double medianOfProbeValues(GenomeValues vals, int chr, double low, double high) {
			int count = vals.getSize(chr);
			List<Float> overlapping = new ArrayList<>();
			for (int i = 0; i < count; i++) {
				int midPoint = vals.getMid(chr, i);
				if (midPoint <= high && low <= midPoint) {
					overlapping.add(vals.getValue(chr, i));
				}
			}
			double[] vs = new double[overlapping.size()];
			int i = 0;
			for (Float v : overlapping) {
				vs[i++] = v;
			}

			return Array.finiteMedian(vs);
		}

		// Of the genes getOverlapping returns for the region, keeps those that start before it or
		// end after it. Example: for region 1000–2000, genes 900–1100 and 1900–2100 are kept while
		// 1200–1500 is dropped.
		private String[] getBPGenes(CallDetails details) {
			ChromosomeRegion chrRegion = details.region;
			ValuedRegionList<String> chrGenes = details.region.getOrganism().genes().get(details.region.chromosome());
			ValuedRegionList<String> geneList = chrGenes.getOverlapping(chrRegion.start(), chrRegion.end());
			ValuedRegionListBuilder<String> builder = ValuedRegionLists.create(details.region.getOrganism());
			for (ValuedRegion<String> gene : geneList) {
				if (gene.start() < chrRegion.start() || gene.end() > chrRegion.end()) {
					builder.add(gene);
				}
			}
			return builder.extract().extractValuesAsList().toArray(new String[0]);
		}

	}
}
