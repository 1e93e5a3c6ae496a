package bd.nexus.view.sv.callmodel;

import bd.nexus.view.cn.drilldown.dataloading.SampleVGs;

import java.util.Collections;
import java.util.List;

/**
 * Structural-Variant Sample Call information, i.e., call information on SV
 * events for a particular sample.
 *
 */
public class SvSampleCallData {

    private final List<SvEventDetails> svEvents;

    /**
     * Creates an instance containing data extracted from the specified
     * {@link SampleVGs} instance.
     *
     * @param sampleVGs  {@link SampleVGs} instance to copy data from
     *
     * @throws NullPointerException if {@code sampleVGs} is {@code null}
     */
    public SvSampleCallData(SampleVGs sampleVGs) {

        // The list from sampleVGs is stored as returned, not copied, so changes made through
        // either reference are visible to both.
        svEvents = sampleVGs.hasSvEvents() ?
                sampleVGs.getSvEvents() : Collections.emptyList();
    }

    /**
     * Returns the SV events for this sample.
     *
     * @return SV events for this sample.
     */
    public List<SvEventDetails> getSvEvents() {
        return svEvents;
    }

    /**
     * Determines if this instance has any data.
     *
     * @return {@code true} if this instance has data
     */
    public boolean hasData() {
        // The constructor substitutes an empty list when there are no SV events, so this returns
        // true only when there is at least one event.
        return !svEvents.isEmpty();
    }

}
