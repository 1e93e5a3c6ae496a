/*
 * Extends the selection dialog so the Profiles folder also lists pending entries. Approved
 * profiles still come first, followed by a TO_BE_REVIEWED folder built from the pending data.
 */
package bd.nexus.view.profileview;

import bd.kb.domain.ApprovalStatus;
import bd.kb.dto.OncologyProfileEntry;
import bd.nexus.view.profileview.selection.ProfileTrackIdentifier;

import java.awt.Window;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ProfileSelectionDialogWithPending extends ProfileSelectionDialog{

    public ProfileSelectionDialogWithPending(Window ancestor, String build, LoadedData data, Collection<ProfileTrackIdentifier> prevSelected, boolean prevAutoScale) {
        super(ancestor, build, data, prevSelected, prevAutoScale);
    }

    @Override
    protected ProfAggFolderNode buildProfileFolder(List<OncologyProfileEntry> approvedData, List<OncologyProfileEntry> pendingData, Collection<ProfileTrackIdentifier> prevSelection){
        ProfAggFolderNode result = super.buildProfileFolder(approvedData, pendingData, prevSelection);
        // An empty set means no pending entry is flagged as having a pending counterpart.
        result.add(makeKbFolder(ApprovalStatus.TO_BE_REVIEWED, pendingData, Collections.emptySet(), prevSelection));
        return result;
    }
}
