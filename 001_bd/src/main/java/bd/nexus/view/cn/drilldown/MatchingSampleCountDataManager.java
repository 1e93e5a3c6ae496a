/*
 * Keeps per-chromosome counts of matching samples for the current sample, split into CN, SNP and
 * SEQVAR call categories, plus the number of project samples of the chosen sample types. Loading
 * runs through a private queue that starts one task at a time. Each task computes its value in
 * build() and stores it in use(). When the task's later() runs, the queue tells listeners the task
 * id and starts the next task. The constructor queues every chromosome of the organism. Callers
 * then use ensureLoadingOrCached or updateMap to load single chromosomes, and reset or resetAll to
 * drop cached ones.
 */
package bd.nexus.view.cn.drilldown;

import bd.dbentities.EventConstants;
import bd.dbentities.SeqVarConstants;
import bd.dbentities.SeqVarEvent;
import bd.domainentities.core.Project;
import bd.domainentities.core.Sample;
import bd.domainentities.query.DomainQueryClient;
import bd.domainentities.query.NumberOfMatchedSamples;
import bd.uiutil.BdProgresslessWorker;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.WeakHashMap;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;

import scala.Option;
import scala.collection.JavaConversions;

public class MatchingSampleCountDataManager {


	/**
	 * Maps event-type names to a call category. getMatchesResult skips any event type that has no
	 * entry here.
	 */
	private static final Map<String, CallDetails.CallType> eventTypeMap = createEventTypeMap();
	private static Map<String, CallDetails.CallType> createEventTypeMap() {
		Map<String, CallDetails.CallType> result = new HashMap<>();
		result.put(EventConstants.LOSS(), CallDetails.CallType.CN);
		result.put(EventConstants.GAIN(), CallDetails.CallType.CN);
		result.put(EventConstants.AOH(), CallDetails.CallType.SNP);
		result.put(EventConstants.HET_UPD(), CallDetails.CallType.SNP);
		result.put(EventConstants.ISO_UPD(), CallDetails.CallType.SNP);
		// Sequence-variant events are keyed by their lowercased name, so an event type string is
		// only counted if it matches that case.
		for(SeqVarEvent sve : JavaConversions.asJavaList(SeqVarConstants.getSeqVarEvents())) {
			result.put(sve.name().toLowerCase(), CallDetails.CallType.SEQVAR);
		}
		return result;
	}

	/**
	 * Holds, for one chromosome, a region-to-count map per call category. All three categories get
	 * a map up front, so put never finds a missing map for them.
	 */
	private static class PerChromMatchMap{

		private final EnumMap<CallDetails.CallType, Map<ChromosomeRegion, Integer>> perTypeMap = new EnumMap<>(CallDetails.CallType.class);
		PerChromMatchMap() {
			perTypeMap.put(CallDetails.CallType.CN, new HashMap<>());
			perTypeMap.put(CallDetails.CallType.SNP, new HashMap<>());
			perTypeMap.put(CallDetails.CallType.SEQVAR, new HashMap<>());
		}

		/**
		 * Returns null when the category has no map or the region has no entry. The lookup uses
		 * ChromosomeRegion hashing and equality, so the caller's region must match a stored one.
		 */
		private Integer getOrNull(CallDetails.CallType type, ChromosomeRegion r) {
			Map<ChromosomeRegion, Integer> relevantType = perTypeMap.get(type);
			if(relevantType != null) {
				return relevantType.get(r);
			} else {
				return null;
			}
		}
		private void put(CallDetails.CallType type, ChromosomeRegion reg, Integer val) {
			perTypeMap.get(type).put(reg, val);
		}
	}

	/**
	 * Keyed by chromosome name. A missing key means the chromosome has not been loaded or has been
	 * reset.
	 */
	private final Map<String, PerChromMatchMap> matches = new HashMap<>();
	/**
	 * Stays -1 until the first sample-count task stores its result.
	 */
	private int sampleCount = -1;


	private final SimilarCasesOptions similarCasesOptions;
	private final Sample sample;
	private final OrganismInfo org;
	private final DomainQueryClient queryClient;
	private final Project project;
	private final UpdateQueue updateQueue;


	/**
	 * Loads are queued before any listener can be added, so listeners registered afterwards do not
	 * get updateStarted for this first run.
	 */
	MatchingSampleCountDataManager(Sample sample, OrganismInfo org, DomainQueryClient queryClient, Project project, SimilarCasesOptions similarCasesOptions) {
		this.similarCasesOptions = similarCasesOptions;
		this.queryClient = queryClient;
		this.project = project;
		this.sample = sample;
		this.org = org;
		this.updateQueue = new UpdateQueue();
		updateAll();
	}

	/**
	 * Returns null both while reg's chromosome is not loaded and when that chromosome has no entry
	 * for this region and category.
	 */
	public Integer getCount(ChromosomeRegion reg, CallDetails.CallType callType) {
		String chr = reg.chromName();
		PerChromMatchMap perChr = matches.get(chr);
		if(perChr != null) {
			return perChr.getOrNull(callType, reg);
		}
		return null;
	}

	/**
	 * Since matches are with original, original itself must be included
	 *
	 */
	public Integer getCountWithSelfincluded(ChromosomeRegion reg, CallDetails.CallType callType) {
		// Adds the sample itself, so a stored 4 becomes 5, while null stays null.
		Integer count = getCount(reg, callType);
		if(count != null) {
			count = count + 1;
		}
		return count;
	}

	public int getSampleCount() {
		return sampleCount;
	}

	/**
	 * Skips chromosomes that are already cached but not ones that are already queued. Those are
	 * deduplicated by enqueue instead.
	 */
	private void qLoadAll() {
		for(ChromosomeInfo chrInfo : org.chromosomes()) {
			String chrname = chrInfo.name;
			if(matches.get(chrname) == null) {
				qLoad(chrname);
			}
		}
	}

	/**
	 * Every chromosome load is followed by a sample-count task, but enqueue removes a pending task
	 * with the same id first. Example: loading chr1 then chr2 starts chr1 at once, leaves
	 * [sample_count], then [sample_count, chr2], then [chr2, sample_count], so one count runs
	 * last.
	 */
	private void qLoad(String chrname) {
		UpdateTask<?> task = getUpdateWorker(chrname);
		updateQueue.enqueue(task);
		task = getSampleCountUpdateWorker();
		updateQueue.enqueue(task);
	}


	private UpdateTask<PerChromMatchMap> getUpdateWorker(String chrname) {
		// The similarity parameters and sample name are read now, when the task is built, so an
		// options change only takes effect in tasks built after it.
		final SimilarCasesOptions.SimilarityParams params = similarCasesOptions.getSimilarityParams();
		final String currentSample = sample.name();

		return new UpdateTask<PerChromMatchMap>(chrname, updateQueue) {
			@Override
			protected PerChromMatchMap build() {
				// Queries with the lowercased chromosome name. Option.apply gives None for a null
				// minimum score.
				NumberOfMatchedSamples numOfMatchedSamples = queryClient.retrieveNumberOfMatchedSamples(currentSample,
						chrname.toLowerCase(), 
						params.sampleTypeNames,
						scala.Option.apply(params.minimumSimilarityScore),
						params.cnAgnostic);
				return getMatchesResult(org, numOfMatchedSamples, chrname);
			}
			@Override
			protected void use(PerChromMatchMap chrMatches) {
				// Stores the result under the name exactly as passed in, not the lowercased query
				// name.
				matches.put(chrname, chrMatches);
			}
		};
	}

	/**
	 * Shares one id space with chromosome names; enqueue deduplication and isChrInQueue both
	 * compare these ids.
	 */
	private static final String SAMPLE_COUNT_ID = "sample_count";
	private UpdateTask<Integer> getSampleCountUpdateWorker() {
		// Sample type labels are copied when the task is created, not when it runs.
		final String[] sampleTypes = similarCasesOptions.getEffectiveSampleTypeLabels().toArray(new String[0]);
		return new UpdateTask<Integer>(SAMPLE_COUNT_ID, updateQueue) {
			@Override
			protected Integer build() {
				Set<String> sampleTypeSet = new HashSet<>();
				Collections.addAll(sampleTypeSet, sampleTypes);
				// Duplicate labels collapse in the set before the project is asked for samples of
				// those types. The count is the size of the returned collection.
				return project.samplesWithSampleType(JavaConversions.asScalaSet(sampleTypeSet).toSeq()).size();
			}
			@Override
			protected void use(Integer value) {

				sampleCount = value;
			}
		};
	}

	/**
	 * Builds each region on the chromosome index looked up from chrom. If two event types of one
	 * category report the same region, for example LOSS and GAIN both mapping to CN, the one read
	 * later overwrites the earlier count.
	 */
	private PerChromMatchMap getMatchesResult(OrganismInfo org, NumberOfMatchedSamples matches, String chrom) {
		PerChromMatchMap result = new PerChromMatchMap();
		for(String eventType : JavaConversions.asJavaSet(matches.getEventTypes())) {
			CallDetails.CallType acceptedType = eventTypeMap.get(eventType);
			if(acceptedType != null) {
				Option<NumberOfMatchedSamples.DataIterator> iterOption = matches.getDataIterator(eventType);
				if(iterOption.isDefined()) {
					NumberOfMatchedSamples.DataIterator iter = iterOption.get();
					while(iter.hasNext()) {
						NumberOfMatchedSamples.RegionWithMatches match = iter.next();
						ChromosomeRegion r = new ChromosomeRegion(org, org.getChromosomeIndex(chrom), match.start(), match.end());
						result.put(acceptedType, r, match.count());
					}
				}
			}
		}
		return result;
	}

	public boolean hasLoadedChr(String chrname) {
		return matches.get(chrname) != null;
	}

	/**
	 * Only clears cached matches. Queued or running tasks are not cancelled and will store their
	 * results again, and sampleCount keeps its value.
	 */
	public void resetAll() {
		matches.clear();
	}

	public void reset(String chrname) {
		matches.remove(chrname);
	}

	/**
	 * Does nothing if the chromosome is cached, queued, or currently running under that id.
	 */
	public void ensureLoadingOrCached(String chrName) {
		if(!hasLoadedChr(chrName) && !updateQueue.isChrInQueue(chrName)) {
			updateMap(chrName);
		}
	}

	/**
	 * Queues a load even if the chromosome is cached. A pending task with the same id is moved to
	 * the end of the queue.
	 */
	public void updateMap(String chrname) {
		qLoad(chrname);
	}

	void updateAll() {
		qLoadAll();
	}

	/**
	 * updateStarted fires when an idle queue receives work, and updateEnded fires when it runs
	 * empty. dataUpdated fires after each task with its id, which is a chromosome name or the
	 * sample-count id.
	 */
	public static interface MatchDataUpdateListener {
		void updateStarted();
		void updateEnded();
		void dataUpdated(String chrname);
	}

	/**
	 * Listeners are WeakHashMap keys, so a listener with no strong reference elsewhere can be
	 * dropped and stop receiving calls.
	 */
	public void addWeakUpdateListener(MatchDataUpdateListener l) {
		updateQueue.addWeakListener(l);
	}

	public void removeUpdateListener(MatchDataUpdateListener l) {
		updateQueue.removeListener(l);
	}

	public boolean isWorking() {
		return updateQueue.isWorking();
	}


	/**
	 * Runs tasks strictly one after another. currentTask is non-null exactly while a task is
	 * running.
	 */
	private static class UpdateQueue {

		private UpdateTask<?> currentTask = null;
		private final Queue<UpdateTask<?>> updateQ = new LinkedList<>();
		private final WeakHashMap<MatchDataUpdateListener, Void> weakListeners = new WeakHashMap<>();

		UpdateQueue() {
		}

		private void enqueue(UpdateTask<?> task) {
			// Removal uses UpdateTask.equals, so any pending task with the same id is replaced and
			// moved to the tail.
			updateQ.remove(task);
			updateQ.add(task);
			startUpdateLoop();
		}
		private void startUpdateLoop() {
			// When a task is already running, the new task just waits. The running task's
			// completion will pick it up through next.
			if(!isWorking()) {
				fireStartListeners();
				next(null);
			}
		}

		/**
		 * Called with null to start the loop and with the finished task afterwards. Completion
		 * listeners fire before the next task starts or the end listeners fire.
		 */
		private void next(UpdateTask<?> completedTask) {
			if(completedTask != null) {
				fireCompletionListeners(completedTask);
			}
			if(updateQ.isEmpty()) {
				currentTask = null;
				fireEndListeners();
			}
			else {
				UpdateTask<?> task = updateQ.remove();
				currentTask = task;
				task.start();
			}
		}

		private void fireCompletionListeners(UpdateTask<?> completedTask) {
			for(MatchDataUpdateListener l : weakListeners.keySet()) {
				l.dataUpdated(completedTask.taskId);
			}
		}

		private boolean isWorking() {
			return currentTask != null;
		}

		/**
		 * Checks the running task as well as the pending ones, so a chromosome in flight is not
		 * queued twice by ensureLoadingOrCached.
		 */
		private boolean isChrInQueue(String chrname) {
			return ( (currentTask != null && currentTask.taskId.equals(chrname)) ||
					updateQ.stream().anyMatch(task -> task.taskId.equals(chrname)) );
	}


		private void fireStartListeners() {
			for(MatchDataUpdateListener l : weakListeners.keySet()) {
				l.updateStarted();
			}
		}

		private void fireEndListeners() {
			for(MatchDataUpdateListener l : weakListeners.keySet()) {
				l.updateEnded();
			}
		}

		private void addWeakListener(MatchDataUpdateListener l) {
			weakListeners.put(l, null);
		}
		private void removeListener(MatchDataUpdateListener l) {
			weakListeners.remove(l);
		}

	}

	private static abstract class UpdateTask<T> extends BdProgresslessWorker<T> {

		private final String taskId;
		private final UpdateQueue parentQ;
		UpdateTask(String id, UpdateQueue q) {
			this.taskId = id;
			this.parentQ = q;
		}

		/**
		 * Final, so no subclass can stop a finished task from advancing the queue.
		 */
		@Override
		protected final void later() {
			parentQ.next(this);
		}

		/**
		 * Equality uses only the id, so two loads of the same chromosome with different parameters
		 * count as the same task.
		 */
		@Override
		public boolean equals(Object obj) {
			if(obj instanceof UpdateTask<?>) {
				UpdateTask<?> that = (UpdateTask<?>)obj;
				return Objects.equals(this.taskId, that.taskId);
			} else {
				return false;
			}
		}

	}

	/**
	 * Empty implementations, so subclasses only override the callbacks they need.
	 */
	public abstract static class MatchDataUpdateAdapter implements MatchDataUpdateListener{
		@Override
		public void updateStarted() {
		}
		@Override
		public void updateEnded() {
		}
		@Override
		public void dataUpdated(String chrname) {
		}
	}

}
