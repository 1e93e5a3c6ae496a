/*
 * Builds the icon buttons shown beside a profile label and carries out their actions. As a visitor
 * it returns actions by identifier kind: approve, edit, refresh data and archive for KB profiles;
 * edit and delete for query aggregates; and nothing for file aggregates or other kinds. Dialogs
 * are built on the JavaFX thread, and store or remote KB work runs inside BdProgresslessWorker.
 * Afterwards the matching track selections in the shared view layout are replaced or removed, and
 * a selection change is fired. KB actions that start enabled are remembered, so dialogStateChanged
 * can switch them off while a dialog for the registered id is open.
 */
package bd.nexus.view.profileview.label;

import bd.dbentities.core.DataStore;
import bd.domainentities.core.CallType;
import bd.domainentities.core.Modality;
import bd.domainentities.core.Privilege;
import bd.domainentities.core.Profile;
import bd.domainentities.core.SampleAggregateQuery;
import bd.domainentities.core.SampleType;
import bd.kb.RemoteKb;
import bd.kb.cache.KbId;
import bd.kb.cache.RevToken;
import bd.kb.domain.ApprovalStatus;
import bd.kb.domain.EventKind;
import bd.kb.domain.ExampleCaseInfo;
import bd.kb.domain.ReviewOperation;
import bd.kb.dto.OncologyProfile;
import bd.kb.dto.OncologyProfileEntry;
import bd.nexus.view.cn.drilldown.JFXReviewDialog;
import bd.nexus.view.cn.drilldown.JFXSubmitDialog;
import bd.nexus.view.cn.drilldown.SampleDrillDownWindow;
import bd.nexus.view.cn.drilldown.kb.KbReviewer;
import bd.nexus.view.cn.drilldown.kb.KbSubmitter;
import bd.nexus.view.cn.drilldown.kb.ProfileEntryKbModelProperties;
import bd.nexus.view.cn.drilldown.kb.ProfileKbEventPane;
import bd.nexus.view.profileview.AggregateEditorDialog;
import bd.nexus.view.profileview.AggregateProfileViewSetting;
import bd.nexus.view.profileview.KbProfileDialogManager;
import bd.nexus.view.profileview.ProfileEventType;
import bd.nexus.view.profileview.ProfileIdentifierVisitor;
import bd.nexus.view.profileview.ProfileService;
import bd.nexus.view.profileview.ProfileUpdateSelector;
import bd.nexus.view.profileview.ProfileViewDataManager;
import bd.nexus.view.profileview.selection.FileProfileIdentifier;
import bd.nexus.view.profileview.selection.KbProfileIdentifier;
import bd.nexus.view.profileview.selection.ProfileIdentifier;
import bd.nexus.view.profileview.selection.ProfileTrackIdentifier;
import bd.nexus.view.profileview.selection.QueryAggregateIdentifier;
import bd.uiutil.BdProgresslessWorker;
import bd.uiutil.UIResources;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.layout.HBox;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.nexus.model.ProfileAggregate;

public class ProfileLabelControls implements ProfileIdentifierVisitor<List<Action>> {

    private static final ImageIcon CHECK_ICON = UIResources.loadIcon("checkbox.png");
    private static final ImageIcon TRASH_ICON = UIResources.loadIcon("recycle_bin.png");
    private static final ImageIcon EDIT_ICON = UIResources.editIcon;
    private static final ImageIcon REFRESH_ICON = UIResources.loadIcon("refresh.png");

    private final Component parentComponent;
    /**
     * Shared list of shown tracks. The changes made through it below end with fireSelectionChange
     * so listeners pick them up.
     */
    private final AggregateProfileViewSetting viewLayout;
    private final ProfileViewDataManager profileDataManager;
    private final List<Privilege> privs;
    private final OrganismInfo organism;
    private final SampleDrillDownWindow.SampleLinkHandler sampleLinkHandler;
    private final KbProfileDialogManager dialogManager;
    private final DataStore systemStore;
    private final RemoteKb remoteKb;
    private final ProfileEventType eventType;

    /**
     * Holds only actions that were enabled when built. Because of this, dialogStateChanged can
     * never enable an action the user lacks the privilege or status for.
     */
    private final List<Action> registeredActions = new ArrayList<>();
    /**
     * Id string of the KB profile visited last, which dialogStateChanged checks against. It stays
     * empty until a KB profile is visited.
     */
    private String registeredId = "";

    @Override
    public List<Action> visitKbProfile(KbProfileIdentifier profId) {
        KbId kbId = profId.getDto().getKbId();
        // Each visit overwrites this id, so dialogStateChanged follows whichever KB profile was
        // visited most recently.
        registeredId = kbId.toIdString();

        List<Action> result = new ArrayList<>();
        // The approve button appears only for entries awaiting review. It is enabled only for
        // users holding the approve privilege.
        if (profId.getApprovalStatus() == ApprovalStatus.TO_BE_REVIEWED) {
            Action approveAction = new AbstractAction("", CHECK_ICON) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    reviewProfile(profId);
                }
            };
            approveAction.setEnabled(privs.contains(Privilege.approve_kb_submissions()));
            result.add(approveAction);

            // Registered only when enabled, so a later dialogStateChanged cannot turn on an
            // approve button that privileges forbid.
            if (approveAction.isEnabled()) {
                registeredActions.add(approveAction);
            }
        }

        Action editAction = new AbstractAction("", EDIT_ICON) {
            @Override
            public void actionPerformed(ActionEvent e) {
                editKbProfile(profId);
            }
        };
        Action updateDataAction = new AbstractAction("", REFRESH_ICON) {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateProfileData(profId);
            }
        };

        // Editing needs submit rights, and the entry must either be awaiting review or have no
        // pending revision. For example, an APPROVED entry with hasPending true yields false, and
        // both edit and refresh stay disabled.
        boolean canEdit = privs.contains(Privilege.submit_to_kb()) &&
                (profId.getApprovalStatus() == ApprovalStatus.TO_BE_REVIEWED || !profId.hasPending());
        editAction.setEnabled(canEdit);
        updateDataAction.setEnabled(canEdit);

        if (canEdit) {
            registeredActions.add(editAction);
            registeredActions.add(updateDataAction);
        }
        result.add(editAction);
        result.add(updateDataAction);

        Action deleteAction = new AbstractAction("", TRASH_ICON) {
            @Override
            public void actionPerformed(ActionEvent e) {
                deleteProfileWithConfirmation(profId);
            }
        };

        // Archiving needs delete rights, an APPROVED status and no pending revision. An entry
        // under review, or one with a queued revision, shows a disabled trash button.
        boolean canDelete = privs.contains(Privilege.delete_kb_entries()) &&
                profId.getApprovalStatus() == ApprovalStatus.APPROVED && !profId.hasPending();
        deleteAction.setEnabled(canDelete);
        result.add(deleteAction);
        if (canDelete) {
            registeredActions.add(deleteAction);
        }

        return result;
    }

    /**
     * Aggregate actions have no privilege check and are never registered, so dialog state does not
     * disable them.
     */
    @Override
    public List<Action> visitQueryAggregate(QueryAggregateIdentifier profId) {
        List<Action> result = new ArrayList<>();
        result.add(new AbstractAction("", EDIT_ICON) {
            @Override
            public void actionPerformed(ActionEvent e) {
                editAggregateWithDialog(profId);
            }
        });
        result.add(new AbstractAction("", TRASH_ICON) {
            @Override
            public void actionPerformed(ActionEvent e) {
                deleteAggregateWithConfirmation(profId);
            }
        });

        return result;
    }

    @Override
    public List<Action> visitFileAggregate(FileProfileIdentifier profId) {
        return Collections.emptyList();
    }

    @Override
    public List<Action> visitDefault(ProfileIdentifier profId) {
        return Collections.emptyList();
    }

    private void reviewProfile(KbProfileIdentifier profId) {
        // The review pane is a JavaFX node, so it is built on the FX application thread rather
        // than the Swing thread that ran the action.
        Platform.runLater(() -> {
            ProfileKbEventPane pane = new ProfileKbEventPane(
                    profId.getDto(), false, organism, sampleLinkHandler
            );
            HBox reviewUI = pane.build();
            ProfileEntryKbModelProperties props = pane.getDtoProperties();
            // The reviewer gets the revision token from the pane's audit properties, and the
            // review call is made with that token.
            RevToken revToken = props.getAudit().getRevToken();
            KbId id = props.getKbId();

            KbReviewer reviewer =
                    new KbProfileReviewer(profId, id, revToken, remoteKb);

            JFXReviewDialog dialog = new JFXReviewDialog(
                    pane.getWindowTitle(), reviewUI, pane.getAuditForm(), reviewer
            );

            // The dialog is keyed by KB id; dialogStateChanged later asks the manager whether a
            // dialog for the registered id is showing.
            dialogManager.requestShowDialog(id, dialog);
        });
    }

    private void editAggregateWithDialog(QueryAggregateIdentifier qid) {
        // Sample type names are read from the system store in build. The editor dialog then opens
        // in use with that list.
        new BdProgresslessWorker<List<String>>() {

            @Override
            protected List<String> build() {
                return Arrays.asList(SampleType.listNames(systemStore));
            }

            @Override
            protected void use(List<String> allSt) {
                Optional<SampleAggregateQuery> result = AggregateEditorDialog.showCreator(
                        qid.getQuery(),
                        SwingUtilities.getWindowAncestor(parentComponent),
                        organism.build(),
                        allSt);

                result.ifPresent(saved -> {
                    // Saving yields a new identifier, and each shown track of the old query is
                    // swapped for one of the new query at the same position.
                    QueryAggregateIdentifier newQid = new QueryAggregateIdentifier(saved);

                    boolean anyRemoved = false;
                    for (ProfileEventType type : ProfileEventType.values()) {
                        // removeSelection gives the removed track's index, or a negative value if
                        // it was not shown. For example, if only the CNV track is shown, one index
                        // comes back and one swap happens.
                        int removedInd = viewLayout.removeSelection(new ProfileTrackIdentifier(qid, type));
                        if (removedInd >= 0) {
                            ProfileTrackIdentifier newSel = new ProfileTrackIdentifier(newQid, type);
                            viewLayout.addSelection(removedInd, newSel);
                            anyRemoved = true;
                        }
                    }

                    // Cached data for the old query is cleared only when at least one of its
                    // tracks was replaced.
                    if (anyRemoved) {
                        profileDataManager.reset(qid);
                    }
                    // Fired after every saved edit, even when no track was replaced.
                    viewLayout.fireSelectionChange();
                });
            }
        }.start();
    }

    private void deleteAggregateWithConfirmation(QueryAggregateIdentifier qsel) {
        int choice = JOptionPane.showConfirmDialog(
                SwingUtilities.getWindowAncestor(parentComponent),
                "Are you sure you want to delete this aggregate?",
                "Delete aggregate",
                JOptionPane.YES_NO_OPTION
        );

        if (choice == JOptionPane.YES_OPTION) {
            doDeleteAggregate(qsel);
        }
    }

    private void editKbProfile(KbProfileIdentifier sel) {
        // The dialog edits a deep copy, so changes made there never alter the DTO held by the
        // identifier.
        OncologyProfileEntry dtoCopy = copyProfileDto(sel.getDto());
        updateProfileDtoWithDialog(sel, dtoCopy);
    }

    private void updateProfileData(KbProfileIdentifier sel) {
        // The user picks which shown tracks supply the new data. Cancelling yields an empty
        // Optional, and nothing happens.
        ProfileUpdateSelector dataSelector = new ProfileUpdateSelector(SwingUtilities.getWindowAncestor(parentComponent));
        dataSelector.setTableData(viewLayout.asList(), profileDataManager);
        Optional<ProfileUpdateSelector.ProfileUpdateData> selectedData = dataSelector.showSelector();
        selectedData.ifPresent(data -> {

            new BdProgresslessWorker<Void>() {

                @Override
                protected Void build() {
                    // Copying, rewriting the sample list and the remote update all run in the
                    // worker's build step. Passing true resets cached track data, and the consumer
                    // stores the chosen aggregates under the profile that updateProfileDto hands
                    // back.
                    OncologyProfileEntry dtoCopy = copyProfileDto(sel.getDto());
                    updateProfileDtoSampleListInfo(dtoCopy, data);
                    updateProfileDto(sel, dtoCopy, true,
                            newProfileData -> storeProfileData(newProfileData, data));
                    return null;
                }
            }.start();
        });
    }

    /**
     * Rewrites the DTO's per-kind sample counts and its example cases from the selected CNV and
     * AOH entries.
     */
    private void updateProfileDtoSampleListInfo(OncologyProfileEntry dto, ProfileUpdateSelector.ProfileUpdateData data) {
        // A set, so a sample in both the CNV and the AOH entry appears once among the example
        // cases.
        Set<String> samples = new HashSet<>();
        data.getByType(ProfileEventType.CNV).ifPresent(entry -> {
            // CNV counts are stored under EventKind.CNV and AOH counts under EventKind.ZYGOSITY. A
            // kind with no selected entry keeps its previous count.
            dto.getProfile().getKindSampleCounts().put(EventKind.CNV, entry.getSampleCount(ProfileEventType.CNV));
            samples.addAll(entry.getSampleNames());
        });
        data.getByType(ProfileEventType.AOH).ifPresent(entry -> {
            dto.getProfile().getKindSampleCounts().put(EventKind.ZYGOSITY, entry.getSampleCount(ProfileEventType.AOH));
            samples.addAll(entry.getSampleNames());
        });

        // Previous notes are keyed by sample name. Collectors.toMap throws IllegalStateException
        // on a repeated name and NullPointerException on a null note.
        Map<String, String> prevExamplesCases = dto.getProfile().getData()
                .getExampleCases()
                .stream()
                .collect(Collectors.toMap(ExampleCaseInfo::getName, ExampleCaseInfo::getNote));
        // The new example cases are the sorted union of selected samples, each keeping its old
        // note if the name matches and an empty note otherwise. For example, old {A:x} with
        // samples {B, A} becomes [A:x, B:empty].
        dto.getProfile().getData().setExampleCases(
                samples.stream()
                        .sorted()
                        .map(sampleName -> new ExampleCaseInfo(sampleName, prevExamplesCases.getOrDefault(sampleName, "")))
                        .collect(Collectors.toList())
        );
    }

    private void updateProfileDtoWithDialog(final KbProfileIdentifier originalId,
                                            final OncologyProfileEntry editingDto) {
        Platform.runLater(() -> {
            ProfileKbEventPane pane = new ProfileKbEventPane(editingDto, true, organism, sampleLinkHandler);
            HBox submissionUI = pane.build();
            ProfileEntryKbModelProperties props = pane.getDtoProperties();
            KbId id = props.getKbId();

            // Submitting from the dialog passes false and a no-op consumer, so only the DTO goes
            // to the KB; no track data is reset or stored.
            Runnable updateHandler = () -> this.updateProfileDto(originalId, editingDto, false, this::noopProfile);
            KbSubmitter<OncologyProfile> submitter = new KbSubmitter<>(pane.getDtoProperties(), pane.canSubmit(), updateHandler);
            JFXSubmitDialog dialog = new JFXSubmitDialog(
                    pane.getWindowTitle(), submissionUI, pane.getAuditForm(), submitter
            );

            dialogManager.requestShowDialog(id, dialog);
        });
    }

    /**
     * Pushes an edited DTO to the KB, taking a different path for each original approval status.
     * serverDataUpdater receives the server-side Profile into which new track data should be
     * written.
     */
    private void updateProfileDto(final KbProfileIdentifier originalId, final OncologyProfileEntry editedDto,
                                  boolean updateData, final Consumer<Profile> serverDataUpdater) {
        RevToken revToken = editedDto.getAudit().getRevToken();
        KbId id = editedDto.getKbId();
        // An approved entry is not edited in place. A revision entry is created, the original's
        // stored data is copied under the revision id, and the identifier is marked as having a
        // pending revision.
        if (originalId.getApprovalStatus() == ApprovalStatus.APPROVED) {
            KbId revId = remoteKb.createRevisionProfileEntry(id, editedDto.getProfile());

            Profile origProf = new Profile(systemStore, editedDto.getProfile().getBuild(), editedDto.getKbId().toIdString());
            Profile revProf = new Profile(systemStore, editedDto.getProfile().getBuild(), revId.toIdString());
            revProf.copyStoredDataFrom(origProf);
            serverDataUpdater.accept(revProf);
            originalId.setHasPending(true);
            // Deferred to the Swing thread because this method is also run from a worker's build
            // step.
            SwingUtilities.invokeLater(viewLayout::fireSelectionChange);
        } else if (originalId.getApprovalStatus() == ApprovalStatus.TO_BE_REVIEWED) {
            // A pending entry is updated in place using its revision token. It is then looked up
            // again by build, label and status to get the refreshed DTO.
            remoteKb.updatePendingProfile(id, revToken, editedDto.getProfile());
            Optional<OncologyProfileEntry> newdto = remoteKb.searchOncologyProfile(
                    editedDto.getProfile().getBuild(),
                    editedDto.getProfile().getData().getLabel(),
                    ApprovalStatus.TO_BE_REVIEWED
            );
            // If that lookup finds nothing, no data is stored and the shown tracks are left
            // unchanged.
            newdto.ifPresent(dto -> {
                Profile origProf = new Profile(systemStore, editedDto.getProfile().getBuild(), editedDto.getKbId().toIdString());
                serverDataUpdater.accept(origProf);
                SwingUtilities.invokeLater(() -> {
                    for (ProfileEventType type : ProfileEventType.values()) {
                        ProfileTrackIdentifier toUpdate = new ProfileTrackIdentifier(originalId, type);
                        // Each shown track of the old identifier is put back at its old index,
                        // built from the refreshed DTO but keeping the old status and pending
                        // flag.
                        int idx = viewLayout.removeSelection(toUpdate);

                        if (idx >= 0) {
                            // Cached data is reset only for the refresh-data path; a plain dialog
                            // edit keeps it.
                            if (updateData) {
                                profileDataManager.reset(originalId);
                            }
                            KbProfileIdentifier newId = new KbProfileIdentifier(dto, originalId.getApprovalStatus(), originalId.hasPending());
                            ProfileTrackIdentifier newSel = new ProfileTrackIdentifier(newId, type);
                            viewLayout.addSelection(idx, newSel);
                        }
                    }
                    viewLayout.fireSelectionChange();
                });
            });
        } else {
            // Only approved and to-be-reviewed entries can be updated; any other status ends with
            // this exception.
            throw new IllegalStateException("Unexpected profile approval status: " + originalId.getApprovalStatus() +
                    "\nExpected: approved or to be reviewed.");
        }
    }

    /**
     * Writes the selected aggregates into the given server profile: four CNV levels and the
     * homozygous AOH calls.
     */
    private void storeProfileData(Profile profileDataInServer, ProfileUpdateSelector.ProfileUpdateData selectedData) {
        ProfileService profileService = new ProfileService();
        selectedData.getByType(ProfileEventType.CNV).ifPresent(entry -> {
            ProfileAggregate aggregate = entry.getAggData(ProfileEventType.CNV);
            // CNV levels map as follows: down to big loss, lowDown to loss, lowUp to gain, and up
            // to high gain.
            profileService.save(profileDataInServer, aggregate.down, Modality.CNV(), CallType.bigLoss());
            profileService.save(profileDataInServer, aggregate.lowDown, Modality.CNV(), CallType.loss());
            profileService.save(profileDataInServer, aggregate.lowUp, Modality.CNV(), CallType.gain());
            profileService.save(profileDataInServer, aggregate.up, Modality.CNV(), CallType.highGain());
        });
        selectedData.getByType(ProfileEventType.AOH).ifPresent(entry -> {
            ProfileAggregate aggregate = entry.getAggData(ProfileEventType.AOH);
            profileService.save(profileDataInServer, aggregate.homozygous, Modality.AOH(), CallType.aoh());
        });
    }

    /**
     * The stored query is deleted in build, and use then drops its tracks from the layout.
     */
    private void doDeleteAggregate(QueryAggregateIdentifier qsel) {
        new BdProgresslessWorker<Void>() {

            @Override
            protected Void build() {
                SampleAggregateQuery storageObj = qsel.getQuery();
                storageObj.delete();
                return null;
            }

            @Override
            protected void use(Void value) {
                // A track is built for every event type, so all of the aggregate's tracks go,
                // whichever ones were shown.
                Set<ProfileTrackIdentifier> toDel = Arrays
                        .stream(ProfileEventType.values())
                        .map(type -> new ProfileTrackIdentifier(qsel, type))
                        .collect(Collectors.toSet());
                viewLayout.removeSelections(toDel);
                viewLayout.fireSelectionChange();
            }
        }.start();
    }

    private void deleteProfileWithConfirmation(KbProfileIdentifier kbsel) {
        int choice = JOptionPane.showConfirmDialog(
                SwingUtilities.getWindowAncestor(parentComponent),
                "Are you sure you want to archive this profile?",
                "Archive Profile",
                JOptionPane.YES_NO_OPTION
        );

        if (choice == JOptionPane.YES_OPTION) {
            doDeleteProfile(kbsel);
        }
    }

    private void doDeleteProfile(KbProfileIdentifier kbsel) {
        new BdProgresslessWorker<Void>() {

            @Override
            protected Void build() {
                // Deleting a KB profile archives it on the remote KB.
                remoteKb.archiveOncologyProfile(kbsel.getDto().getKbId());
                return null;
            }

            @Override
            protected void use(Void value) {
                Set<ProfileTrackIdentifier> toDel = Arrays
                        .stream(ProfileEventType.values())
                        .map(type -> new ProfileTrackIdentifier(kbsel, type))
                        .collect(Collectors.toSet());
                viewLayout.removeSelections(toDel);
                viewLayout.fireSelectionChange();
            }
        }.start();
    }

    // Deep copy via a JSON round trip
    private OncologyProfileEntry copyProfileDto(OncologyProfileEntry original) {
        // A serialization failure is rethrown unchecked, so callers never receive a missing copy.
        try {
            ObjectMapper objMapper = new ObjectMapper();
            return objMapper.readValue(objMapper.writeValueAsString(original),
                    OncologyProfileEntry.class);
        } catch (JsonProcessingException jpe) {
            throw new IllegalStateException(jpe);
        }
    }

    /**
     * Used on the dialog submit path, where no track data is written.
     */
    private void noopProfile(Profile p) {
    }

    /**
     * Called when dialog visibility changes. Registered actions are disabled while a dialog for
     * registeredId is showing and re-enabled once none is.
     */
    public void dialogStateChanged() {
        for (Action a : registeredActions) {
            a.setEnabled(!dialogManager.isDialogShowing(registeredId));
        }
    }

    public ProfileLabelControls(Component parentComponent,
                                AggregateProfileViewSetting viewLayout,
                                ProfileViewDataManager profileDataManager,
                                List<Privilege> privs,
                                OrganismInfo organism,
                                SampleDrillDownWindow.SampleLinkHandler sampleLinkHandler,
                                KbProfileDialogManager dialogManager,
                                DataStore systemStore,
                                RemoteKb remoteKb,
                                ProfileEventType eventType) {
        this.parentComponent = parentComponent;
        this.viewLayout = viewLayout;
        this.profileDataManager = profileDataManager;
        this.privs = privs;
        this.organism = organism;
        this.sampleLinkHandler = sampleLinkHandler;
        this.dialogManager = dialogManager;
        this.systemStore = systemStore;
        this.remoteKb = remoteKb;
        this.eventType = eventType;
    }

    /**
     * Reviewer for one pending KB profile. It sends the approve or reject decision, then updates
     * the shown tracks to match.
     */
    private class KbProfileReviewer extends KbReviewer {

        private final KbProfileIdentifier kbProfileIdentifier;

        /**
         * Set by an approve in reviewEntry and read by approveFinished, so approveFinished needs a
         * prior successful approval.
         */
        private OncologyProfileEntry approvedProfileDto = null;

        KbProfileReviewer(KbProfileIdentifier kbProfileIdentifier, KbId kbId, RevToken revToken, RemoteKb remoteKb) {
            super(kbId, revToken, remoteKb);
            this.kbProfileIdentifier = kbProfileIdentifier;
        }

        @Override
        protected void reviewEntry(ReviewOperation operation) {
            // The decision is sent first; the follow-up below runs only if that call returns.
            remoteKb.reviewOncologyProfile(kbId, revToken, operation);

            OncologyProfileEntry selectedDto = kbProfileIdentifier.getDto();
            if (operation == ReviewOperation.APPROVE) {
                // After approval the entry is fetched again by its KB id. If it is absent, an
                // IllegalStateException is thrown.
                approvedProfileDto = remoteKb.getOncologyProfile(selectedDto.getKbId())
                        .orElseThrow(() -> new IllegalStateException("Approval could not be completed successfully in KB"));
            } else if (operation == ReviewOperation.REJECT) {
                // On rejection, the server-side profile stored under the entry's id is deleted as
                // well.
                Profile servObj = new Profile(
                        systemStore,
                        selectedDto.getProfile().getBuild(),
                        selectedDto.getKbId().toIdString()
                );
                servObj.delete();
            } else {
                throw new IllegalStateException("Unrecognized review operation " + operation);
            }
        }

        @Override
        protected void approveFinished() {
            // For each event type: if the approved entry's track is already shown, its data is
            // reset, it is put back at its index, and the pending track is dropped. Otherwise the
            // pending track is replaced by the approved one at the same index.
            for (ProfileEventType type : ProfileEventType.values()) {
                ProfileTrackIdentifier relatedSel = new ProfileTrackIdentifier(kbProfileIdentifier, type);

                KbProfileIdentifier approvedId =
                        new KbProfileIdentifier(approvedProfileDto, ApprovalStatus.APPROVED, false);
                ProfileTrackIdentifier approvedSel = new ProfileTrackIdentifier(approvedId, type);
                int removedApprovedInd = viewLayout.removeSelection(approvedSel);
                if (removedApprovedInd >= 0) {
                    profileDataManager.reset(approvedId);
                    viewLayout.addSelection(removedApprovedInd, approvedSel);
                    viewLayout.removeSelection(relatedSel);
                } else {
                    int removedInd = viewLayout.removeSelection(relatedSel);
                    if (removedInd >= 0) {
                        viewLayout.addSelection(removedInd, approvedSel);
                    }
                }
            }
            viewLayout.fireSelectionChange();
        }

        @Override
        protected void rejectFinished() {
            // Rejection removes the reviewed entry's track for every event type.
            Set<ProfileTrackIdentifier> toDel = Arrays
                    .stream(ProfileEventType.values())
                    .map(type -> new ProfileTrackIdentifier(kbProfileIdentifier, type))
                    .collect(Collectors.toSet());
            viewLayout.removeSelections(toDel);
            viewLayout.fireSelectionChange();
        }
    }
}
