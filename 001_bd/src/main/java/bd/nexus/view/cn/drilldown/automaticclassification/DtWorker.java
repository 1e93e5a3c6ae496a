/*
 * Runs automatic event classification for one sample as a background job and maps the results back
 * onto the sample's call table. The constructor gathers CN, SNP, sequence-variant and SV events,
 * repeatable CNVs, sample factors and classification names. build feeds them, with a script, into
 * an AutomaticClassifier and executes it. use walks every call row, looks up each row's result by
 * region, call index or SV id, fills the row-aligned classifications and notes lists, and hands
 * them to the EdtNotifyable callback. failed reports failure with empty lists, and cancel marks
 * the job so a resulting CompletionException is swallowed.
 */
package bd.nexus.view.cn.drilldown.automaticclassification;

import bd.common.util.StringUtil;
import bd.dnacomputation.score.KbRegionsProducer;
import bd.dnacomputation.score.OverlappingClassificationProducer;
import bd.domainentities.core.CNEventClassificationModel;
import bd.domainentities.core.Sample;
import bd.kb.CachingKbRegionsProducer;
import bd.kb.KbRegionsLoader;
import bd.kb.RemoteKb;
import bd.nexus.RegionManager;
import bd.nexus.SvDtUtil;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.eventautomaticclassification.AutomaticClassifier;
import bd.nexus.eventautomaticclassification.api.SampleFactorMapProducer;
import bd.nexus.eventautomaticclassification.api.SvDtEvent;
import bd.nexus.eventautomaticclassification.dsl.ClassificationResult;
import bd.nexus.eventautomaticclassification.integration.DtClassifications;
import bd.nexus.hpo.EvidenceScore;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.hpo.sap.SapProvider;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.EventDetails;
import bd.nexus.view.cn.drilldown.SampleInfo;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallData;
import bd.nexus.view.sv.callmodel.SvEventDetails;
import bd.uiutil.BdProgresslessWorker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.framework.SwallowException;
import legacy.bd.nexus.data.AnnotatedRegions;
import legacy.bd.util.CompletionException;

import scala.collection.JavaConversions;

public class DtWorker extends BdProgresslessWorker<DtClassifications> {

	// job info
	protected final SampleCallData callData;
	protected final OrganismInfo organism;

	protected final ValuedRegionList<Integer> cnEvents;
	protected final ValuedRegionList<Integer> snpEvents;
	protected final ValuedGenome<AnnotatedRegions.RegionData> repeatableCNVs;
	
	private String ruleName;

	protected final String scriptSource;

	/**
	 * Row-aligned with callData: entry i holds the classification for call row i, or an empty
	 * string when none matched.
	 */
	protected final List<String> classifications;

	protected final List<String> notes;

	/**
	 * Receives the outcome: the filled lists on success, empty lists after a failure.
	 */
	protected final EdtNotifyable notifyUIThatNewDataIsReady;
	
	protected RegionManager regionManager;
	protected Map<String,String> factorMap;
	protected String[] cnEventClassificationNames;
	protected final OverlappingClassificationProducer overlappingClassificationProducer;
	/**
	 * volatile makes the write in cancel visible to whichever thread runs build.
	 */
	private volatile boolean canceled;
	protected final ValuedGenome<Integer> seqVarEvents;
	private final List<SvDtEvent> svEvents;
	private final EvidenceScore evidenceScore;
	private boolean isPreClassification;
	
	private final SampleTypeModel sampleTypeModel;
	private final RemoteKb kb;
	private final SapProvider sapProvider;
	
	public interface EdtNotifyable {
		void done(boolean success,List<String> classifications, List<String> notes);
	}

	public DtWorker(
			final RegionManager regionManagerParam,
			final OrganismInfo organism,
			final SampleCallData callData,
			final ValuedGenome<Integer> calls,
			final ValuedGenome<Integer> snpcalls,
			final ValuedGenome<Integer> seqvar,
			final List<SvEventDetails> eventDetails,
			final String ruleName,
			final String scriptSource,
			final SampleTypeModel sampleTypeModel,
			final SampleInfo sampleInfo,
			final boolean isPreClassification,
			final OverlappingClassificationProducer aoverlappingClassificationProducer,
			final HPOAccessor hpoAccessor,
			final RemoteKb kb,
			final SapProvider sapProvider,
			final EdtNotifyable fireTableDataChanged
			) {
		super();
		this.organism = organism;
		this.callData = callData;
		this.ruleName = ruleName;
		this.scriptSource = scriptSource;
		this.sampleTypeModel = sampleTypeModel;
		this.kb=kb;
		classifications = new ArrayList<>();
		notes = new ArrayList<>();
		this.notifyUIThatNewDataIsReady = fireTableDataChanged;
		this.isPreClassification=isPreClassification;
		this.sapProvider = sapProvider;

		// Null call genomes stay null rather than becoming empty lists, and reach the classifier
		// as null.
		cnEvents = calls != null ? calls.allRegions() : null;
		snpEvents = snpcalls != null ? snpcalls.allRegions() : null;
		this.seqVarEvents = seqvar;
		this.svEvents = (eventDetails != null) ? asDtSvEventDetails(eventDetails) : null;
		
		this.regionManager=regionManagerParam;

		// regionManager must be non-null here, since its CNVs are read during construction.
		repeatableCNVs = regionManager.getCNVs(organism).valuedGenome();
		
		factorMap = initializeFactors(sampleTypeModel.getFactorNames(), sampleInfo.getFactors());
		
		
		final CNEventClassificationModel[] cnEventClassificationModels = sampleTypeModel.getEventClassifications();
		cnEventClassificationNames = new String[cnEventClassificationModels.length];
		int i=0;
		for (final CNEventClassificationModel model:cnEventClassificationModels){
			cnEventClassificationNames[i++]=model.name();
		}
		this.overlappingClassificationProducer = aoverlappingClassificationProducer;
		
		evidenceScore = new EvidenceScore(sampleInfo.getFactor(Sample.PHENOTYPES()),hpoAccessor, organism.genes());
	}

	
	private Map<String,String> initializeFactors (final String[] sampleTypeFactorNames, final Map<String,String> sampleFactors) {
		// The TreeMap keeps names sorted, and each sample-type factor gets exactly one entry;
		// sample factors the type does not name are dropped.
		final Map<String,String> dtFactorMap = new TreeMap<>();
		for (String stFactorName : sampleTypeFactorNames) {
			String sampleFactorValue = sampleFactors.get(stFactorName);
			final String dtFactorValue = StringUtil.nullAsEmpty(sampleFactorValue);
			dtFactorMap.put(stFactorName, dtFactorValue); 
		}
		return dtFactorMap;
	}
	
	private List<SvDtEvent> asDtSvEventDetails (final List<SvEventDetails> svEvents) {
		// Conversion uses the organism field, so organism must be assigned before this runs in the
		// constructor.
		return svEvents.stream()
		.map(svDet -> SvDtUtil.asDtSvEventDetails(organism, svDet.getEvent()))
		.collect(Collectors.toList());
	}
	
	@Override
	protected void use(final DtClassifications dtClassifications) {
	  
		// A null result ends here without calling the callback.
		if (dtClassifications != null) {
			ValuedRegionList<ClassificationResult> cnClassifications=dtClassifications.cn();
			ValuedRegionList<ClassificationResult> snpClassifications=dtClassifications.snp();
			ValuedRegionList<ClassificationResult> seqVarClassifications = dtClassifications.seqvar();
			// SV results arrive as a Scala map and are viewed as a Java map keyed by event id.
			Map<UUID, ClassificationResult> svClassifications = JavaConversions.asJavaMap(dtClassifications.sv());

		  addClassificationsAndNotes(cnClassifications,snpClassifications, seqVarClassifications, svClassifications);
		  dbg("use()");
		  notifyUIThatNewDataIsReady.done(true, classifications, notes);
		}
	}

	@Override
	protected DtClassifications build(){
		// The lambda reads the factorMap field each time it is called.
		SampleFactorMapProducer factorProducer = () -> factorMap;

		KbRegionsLoader kbRegionsLoader = new KbRegionsLoader(kb, organism, sampleTypeModel.getTestType());
		KbRegionsProducer kbRegionsProducer = new CachingKbRegionsProducer(organism, kbRegionsLoader);

		AutomaticClassifier cl = new AutomaticClassifier(organism, scriptSource, cnEvents,snpEvents, seqVarEvents,svEvents,repeatableCNVs, regionManager, factorProducer, cnEventClassificationNames, isPreClassification, 
				overlappingClassificationProducer, kbRegionsProducer,evidenceScore, sapProvider);
		cl.setRulename(ruleName);
		// a CompletionException caused by cancelling is swallowed instead of reported
		try {
			return cl.execute();
		}catch(CompletionException ce) {
			// Without a prior cancel the exception propagates unchanged; after one it becomes a
			// SwallowException carrying only its message.
			if(!canceled) throw ce;
			else throw new SwallowException(ce.getMessage());	
		}
	
	}

	@Override
	public void cancel (boolean b) {
		// The flag is set before the base cancel, so it is already true if build then catches a
		// CompletionException.
		canceled = true;
		super.cancel(b);
	}
	
	@Override
	protected void failed(final RuntimeException ret) {
		notifyUIThatNewDataIsReady.done(false, Collections.emptyList(), Collections.emptyList());
	}

	private static final Comparator<ValuedRegion<ClassificationResult>> seqVarClassificationComparator 
	= new Comparator<ValuedRegion<ClassificationResult>>() {
		@Override
		public int compare(ValuedRegion<ClassificationResult> vr1,	ValuedRegion<ClassificationResult> vr2) {
			// Orders by region, then by call index, so seqvar rows sharing a region are told
			// apart; the tie-break subtracts indexes.
			int cmp = vr1.compareRegions(vr2);
			if (cmp == 0) 
				cmp = vr1.getValue().callIndex() - vr2.getValue().callIndex();
			return cmp;
		}
	};

	protected void addClassificationsAndNotes (
			final ValuedRegionList<ClassificationResult> cnClassificationsMadeByScript
			, final ValuedRegionList<ClassificationResult> snpClassificationsMadeByScript
			, final ValuedRegionList<ClassificationResult> seqVarClassificationsMadeByScript
			, final Map<UUID, ClassificationResult> svClassifications
	){  
		int i;
		// Rows are visited in ascending order, which set needs: each row either appends at the end
		// or overwrites an earlier entry.
		for (i=0;i<callData.getCount();i++){

		  final EventDetails det=callData.getEventDetail(i);
		  final CallDetails.CallType callType=det.getCallType();
		  // CN and SNP rows match on region alone through tryToAddClassificationAndNotes.
		  if (callType==CallDetails.CallType.CN) {
		    tryToAddClassificationAndNotes(i,cnClassificationsMadeByScript,det.getRegion());
		  }
		  else if (callType==CallDetails.CallType.SNP){
		    tryToAddClassificationAndNotes(i,snpClassificationsMadeByScript,det.getRegion());
		  }
		  else if (callType==CallDetails.CallType.SEQVAR){
					// The probe carries the row's region and call index, with null classification
					// and description.
					ValuedRegion<ClassificationResult> vr = ValuedRegions.create(det.getRegion(), new ClassificationResult(null, null, det.getCallIndex()));
					int ind = seqVarClassificationsMadeByScript.binarySearch(vr, seqVarClassificationComparator);
					// A hit copies that result; a miss stores empty strings so both lists stay
					// aligned with rows.
					if (ind>=0) {
					  set(i, classifications, seqVarClassificationsMadeByScript.get(ind).getValue().classification());
					  set(i,notes,seqVarClassificationsMadeByScript.get(ind).getValue().description());
					}
					else {
					  set(i, classifications, "");
					  set(i, notes, "");
					}
		  }
		  else if (callType==CallDetails.CallType.SV) {
		  	// SV rows are matched by the event's UUID, not by region.
		  	final SvEventDetails svDet = callData.getSvEvent(i);
		  	UUID uuid = svDet.getUid();
		  	ClassificationResult res = svClassifications.get(uuid);
		  	if (res != null) {
		  		set(i, classifications, res.classification());
		  		set(i, notes, res.description());
		  	}
		  	else {
		  		set(i, classifications, "");
		  		set(i, notes, "");
		  	}
		  }
		  
		}
	}
	
	static <T> void set (final int row, final List<T> list, T value) {
		// Appends when row is one past the end, otherwise replaces: with size 3, row 3 adds and
		// row 1 overwrites; a row beyond that makes List.set throw IndexOutOfBoundsException.
		if (row == list.size()) list.add(value);
		else list.set(row, value); 
	}

	// finds classification and description for a region
	// and also directly adds it to classifications list and notes list in the right place.
	protected boolean tryToAddClassificationAndNotes(
			final int row,
			final ValuedRegionList<ClassificationResult> classificationsMadeByScript
			, final ChromosomeRegion region
	) {

		final ClassificationResult classificationResult = searchForClassificationResult(classificationsMadeByScript, region);
		if (classificationResult != null) {
			set(row, classifications, classificationResult.classification());
			set(row, notes, classificationResult.description());
			return true;
		}
		else
		{
		  set(row, classifications, "");
		  set(row, notes, "");
		  return false;
		}
	}

	
	protected ClassificationResult searchForClassificationResult(
			final ValuedRegionList<ClassificationResult> classificationsMadeByScript
			, final ChromosomeRegion region
	) {
		final int index = searchForRegionIndex(classificationsMadeByScript,region);
		if (index != -1) {
			return classificationsMadeByScript.get(index).getValue();
		}
		return null;
	}

	protected int searchForRegionIndex(
			final ValuedRegionList<ClassificationResult> classificationsMadeByScript
			, final ChromosomeRegion region) {
		final ValuedRegion<ClassificationResult> vr = ValuedRegions.create(region, (ClassificationResult) null);
		int index = classificationsMadeByScript.binarySearch(vr, ValuedRegions.RegionComparator);
		// A negative result or one past the end becomes -1, so callers test a single value.
		if ((index >=0) && (index < classificationsMadeByScript.size())) {
			return index;
		}
		return -1;
	}
	
	private static boolean debug = false;
	private static void dbg(String message){
		if(debug) System.err.println("AUTO_CLASS_WORKER: " + message);
	}

}
