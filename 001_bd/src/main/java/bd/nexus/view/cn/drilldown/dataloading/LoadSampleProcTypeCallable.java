package bd.nexus.view.cn.drilldown.dataloading;

import bd.domainentities.core.Sample;
import bd.nexus.ProcTypeInfo;

import java.util.concurrent.Callable;

/**
 * Loads the processing type information of a sample.
 * When the sample is null, call() results in an empty ProcTypeInfo object.
 */
public class LoadSampleProcTypeCallable implements Callable<ProcTypeInfo> {
	private Sample ptSample;

	public LoadSampleProcTypeCallable(Sample sample) {
		this.ptSample = sample;
	}

	@Override
	public ProcTypeInfo call() {
		if (this.ptSample == null) {
			return ProcTypeInfo.empty();
		}
		return ProcTypeInfo.create(this.ptSample);
	}
}
