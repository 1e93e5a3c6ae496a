package bd.nexus.view.cn.drilldown;

import bd.domainentities.core.Sample;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegesState;

/**
 * Saves the ISCN nomenclature the user composed for the sample's marked events as the sample's
 * ISCN attribute.
 */
public class SampleInfoIscnSubmitter extends SampleInfoUpdateSubmitter {

    public SampleInfoIscnSubmitter(SampleInfo sampleInfo, SampleReviewPrivilegesState lockEditPrivs) {
        super(sampleInfo, lockEditPrivs);
    }

    @Override
    public void onSubmit(String iscn) {
        // A null result clears the attribute to empty text. The factor must be set before saving,
        // since saving reads the factors.
        sampleInfo.updateFactor(Sample.ISCN(), iscn == null ? "" : iscn);
        saveAndUpdateSample();
    }
}
