/*
 * Immutable snapshot of one sample's version, lock flags, the user's privileges and its sample
 * type model. Lombok generates the getters, the all-args constructor and a copy method per field
 * through @With. The permission helpers check whether the privilege list contains a given
 * privilege, and some also check extra conditions.
 */
package bd.nexus.view.cn.drilldown.lockedit;

import bd.domainentities.core.Privilege;
import bd.nexus.admin.SampleTypeModel;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.With;

/**
 * Describes the privileges a user has on a sample under
 * various circumstances.
 *
 * REQUIRES:
 *  - Should only be used with a single sample
 */

@With @AllArgsConstructor
@Data public final class LockEditState {
    private final int versionNumber;
    private final boolean locked;
    private final boolean lockedForEditByMe;
    private final boolean lockedForEdit;
    private final boolean persisting;
    private final boolean probesLoaded;
    private final List<Privilege> privileges;
    private final SampleTypeModel stm;

    /*==========================*
     * PERMISSION CHECK HELPERS
     *==========================*/

    public boolean canSubmitKB() { return privileges.contains(Privilege.submit_to_kb()); }

    public boolean canApproveKb() { return privileges.contains(Privilege.approve_kb_submissions()); }

    public boolean canProcess() {
        return privileges.contains(Privilege.process_samples());
    }

    /**
     * True if either events or factors can be edited; notes, variant interpretations and sample
     * view are not counted.
     */
    public boolean canEdit() { return canEditEvents() || canEditFactors(); }

    public boolean canLockSample() {
        // External sample types can never be locked, even by a user who holds the lock privilege.
        return privileges.contains(Privilege.lock_samples()) && !stm.isExternal();
    }

    public boolean canEditEvents() {
        // Event editing also needs probes to be loaded, so it stays false until they are, whatever
        // the privileges.
        return probesLoaded && privileges.contains(Privilege.edit_events());
    }

    public boolean canEditNotes() {
        return privileges.contains(Privilege.edit_notes());
    }

    public boolean canEditVariantInterpretations() {
        return privileges.contains(Privilege.edit_variant_interpretation());
    }

    public boolean canEditFactors() {
        return privileges.contains(Privilege.edit_factors());
    }

    public boolean canEditSampleView() {
        return privileges.contains(Privilege.edit_sample_view());
    }

    /**
     * Compares the stored version with a freshly read one; any difference means this snapshot is
     * out of date.
     */
    public boolean isVersionDifferent(int newVersion) {
        return versionNumber != newVersion;
    }
}
