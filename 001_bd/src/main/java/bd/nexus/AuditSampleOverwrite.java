package bd.nexus;

import bd.dbentities.core.UsageAPI;
import bd.dbentities.core.UsageAPI$;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Sample;
import bd.domainentities.core.SampleType;

/**
 * Records in the usage log that a processed sample was replaced by an upload under the same name,
 * as deleting it would.
 */
public class AuditSampleOverwrite {
    private final String user;
    private final UsageAPI usage;

    public AuditSampleOverwrite(String user, UsageAPI usage) {
        this.user = user;
        this.usage = usage;
    }

    /**
     * Called before the existing sample is removed; unprocessed samples were never counted.
     */
    public void audit(Sample overwritten) {
        // Unprocessed samples were never counted, so a delete record for one would unbalance the
        // usage figures.
        if (overwritten.dnaData().isProcessed()) {
            String sampleClass = new SampleType(NexusUser.user().systemDataStore(), overwritten.sampleType()).getSampleClass();
            // Recorded with the corrected class and DELETED, the same record a plain delete of the
            // sample writes.
            usage.recordSampleDelete(overwritten.name(), usage.correctedSampleClass(sampleClass),
                    UsageAPI$.MODULE$.DELETED(), user);
        }
    }
}
