package bd.nexus.view.cn.drilldown.dataloading;

import bd.domainentities.core.DNASampleData;
import bd.nexus.SampleDataConverter;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;

/**
 * Callable that loads the specified ValuedRegionList of events of the array variants.
 * This class defines the basic functionality and its subclasses differ on which array and
 * events to retrieve.
 */
public abstract class LoadSampleArrayEventsCallable extends
		AbstractLoadSampleEventsCallable<ValuedRegionList<Integer>> {

	LoadSampleArrayEventsCallable(String sampleName,
			String callLabel, DNASampleData dnaData, OrganismInfo organism) {
		super(sampleName, callLabel, dnaData, organism);
	}

	@Override
	public ValuedRegionList<Integer> call() throws Exception {
		// The returned list must not be null, since its size is logged.
		ValuedRegionList<Integer> calls = getData(dnaData);
		logLoad(calls.size());
		return calls;
	}

	/**
	 * Retrieves and returns the specified array events of the passed sample data.
	 *
	 * @param dnaData the DNA data of the sample
	 * @return the ValuedRegionList for the specified array events of the passed sample data
	 */
	protected abstract ValuedRegionList<Integer> getData(DNASampleData dnaData);


	/**
	 * Callable that loads the CN events of the array variants.
	 */
	public static class CnVRLCallable extends LoadSampleArrayEventsCallable {

		public CnVRLCallable(String sampleName, DNASampleData dnaData, OrganismInfo organism) {
			super(sampleName, "CN calls", dnaData, organism);
		}

		@Override
		public boolean isDataMissing() {
			// Loaded whenever DNA data exists; no check that any calls are present.
			return dnaData == null;
		}

		/** Retrieves and returns the CN calls of the passed sample */
		@Override
		protected ValuedRegionList<Integer> getData(DNASampleData dnaData) {
			return SampleDataConverter.calls(organism, dnaData.calls());
		}
	}

	/**
	 * Callable that loads the SNP events of the array variants.
	 */
	public static class SnpVRLCallable extends LoadSampleArrayEventsCallable {

		public SnpVRLCallable(String sampleName, DNASampleData dnaData, OrganismInfo organism) {
			super(sampleName, "allelic/SNP calls", dnaData, organism);
		}

		@Override
		public boolean isDataMissing() {
			// Needs either SNP probes or SNP calls.
			return dnaData == null
					|| !(dnaData.hasSNPProbes() || dnaData.hasSNPCalls());
		}

		/** Retrieves and returns the SNP calls of the passed sample */
		@Override
		protected ValuedRegionList<Integer> getData(DNASampleData dnaData) {
			return SampleDataConverter.calls(organism, dnaData.snpCall());
		}
	}


	/**
	 * Callable that loads the "deleted" CN events of the array variants.
	 * Deleted events are user deletions of the original events that are shown in
	 * the array tracks.
	 */
	public static class DeletedCnVRLCallable extends LoadSampleArrayEventsCallable {

		public DeletedCnVRLCallable(String sampleName, DNASampleData dnaData, OrganismInfo organism) {
			super(sampleName, "deleted calls", dnaData, organism);
		}

		@Override
		public boolean isDataMissing() {
			return dnaData == null;
		}

		/** Retrieves and returns the "deleted" CN calls of the passed sample */
		@Override
		protected ValuedRegionList<Integer> getData(DNASampleData dnaData) {
			return SampleDataConverter.calls(organism, dnaData.deletedCNCalls());
		}
	}


	/**
	 * Callable that loads the "deleted" SNP events of the array variants.
	 * Deleted events are user deletions of the original events that are shown in
	 * the array tracks.
	 */
	public static class DeletedSnpVRLCallable extends LoadSampleArrayEventsCallable {

		public DeletedSnpVRLCallable(String sampleName, DNASampleData dnaData, OrganismInfo organism) {
			super(sampleName, "deleted snp calls", dnaData, organism);
		}

		@Override
		public boolean isDataMissing() {
			return dnaData == null;
		}

		/** Retrieves and returns the "deleted" SNP calls of the passed sample */
		@Override
		protected ValuedRegionList<Integer> getData(DNASampleData dnaData) {
			return SampleDataConverter.calls(organism, dnaData.deletedSNPCalls());
		}
	}

}
