/*
 * Loads a sample's sequence-variant positions from its DNA data as a list. The primary sample uses
 * the default exclusion strategy and linked samples use the minimal one. The Scala collection
 * returned by retrieveEvents is converted to a Java list, whose size is logged.
 */
package bd.nexus.view.cn.drilldown.dataloading;

import bd.dbentities.io.iae.gson.IAEExclusionStrategy;
import bd.dbentities.io.iae.gson.IAEPosition;
import bd.domainentities.core.DNASampleData;

import java.util.List;

import legacy.bd.cgh.model.OrganismInfo;

import scala.collection.JavaConversions;

/**
 * Callable that loads the sequence variant (or SeqVar) events.
 */
public class LoadSampleSeqVarEventsCallable extends
		AbstractLoadSampleEventsCallable<List<IAEPosition>> {
	private final boolean isPrimarySample;

	public LoadSampleSeqVarEventsCallable(String sampleName, DNASampleData dnaData, OrganismInfo organism, boolean primary) {
		super(sampleName, "SeqVar positions", dnaData, organism);
		this.isPrimarySample = primary;
	}

	@Override
	public boolean isDataMissing() {
		return dnaData == null
			|| !dnaData.seqvarData().hasEvents();
	}

	@Override
	public List<IAEPosition> call() {
		// The flag is fixed at construction. LoadSampleDataFutures passes true only for sample
		// index 0.
		final IAEExclusionStrategy exclusionStrategy =
				(this.isPrimarySample) ?
						IAEExclusionStrategy.newDefaultExclusionStrategy() :
						IAEExclusionStrategy.newMinExclusionStrategy();

		List<IAEPosition> seqVarPositions =
				JavaConversions.asJavaList(dnaData.seqvarData().retrieveEvents(exclusionStrategy));
		logLoad(seqVarPositions.size());
		return seqVarPositions;
	}

}
