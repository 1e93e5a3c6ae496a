/*
 * Holds one sample's descriptive data together with one call region, its event name, its
 * classification and its notes. All of these sit in public final fields set once by the
 * constructor. The fields cannot be reassigned, but the map and the array they refer to can still
 * be changed through those references.
 */
package bd.nexus.view.cn.drilldown.tracks;

import bd.domainentities.core.Note;

import java.util.Date;
import java.util.Map;

import legacy.bd.cgh.ValuedRegion;

public class SampleRef {
    public final String sampleName;
    public final Map<String, String> factors;
    public final Date processedDate;
    public final String sampleType;
    public final String gender;
    public final ValuedRegion<Integer> call;
    public final String eventName;
    public final String classification;
    public final Note[] notes;
    public SampleRef(String sampleName, Map<String, String> factors, Date processedDate, String sampleType, String gender, ValuedRegion<Integer> call, String eventName, String classification, Note[] notes) {
        this.sampleName = sampleName;
        this.factors = factors;
        this.processedDate = processedDate;
        this.sampleType = sampleType;
        this.gender = gender;
        this.call = call;
        this.eventName = eventName;
        this.classification = classification;
        this.notes = notes;
    }
}
