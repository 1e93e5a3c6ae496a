/*
 * Covers two round trips through storage. The first saves a two-region genome for a new KB
 * oncology profile as CNV gains with ProfileService and reads it back. The second approves a
 * profile, adds a pending revision, and saves a profile view selection of the approved entry under
 * the per-sample, per-user scope. Loading that view must give an approved identifier that reports
 * a pending revision and has its archive action disabled.
 */
package bd.nexus.view.profileview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

import bd.domainentities.core.CallType;
import bd.domainentities.core.Modality;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Privilege;
import bd.domainentities.core.Profile;
import bd.kb.RemoteKb;
import bd.kb.cache.KbId;
import bd.kb.domain.ApprovalStatus;
import bd.kb.domain.EventKind;
import bd.kb.domain.OncologyData;
import bd.kb.domain.ReviewOperation;
import bd.kb.dto.OncologyProfile;
import bd.kb.dto.OncologyProfileEntry;
import bd.nexus.view.preferences.BuiltInIdentifier;
import bd.nexus.view.preferences.PrefStorageScope;
import bd.nexus.view.profileview.label.ProfileLabelControls;
import bd.nexus.view.profileview.selection.KbProfileIdentifier;
import bd.nexus.view.profileview.selection.ProfileTrackIdentifier;
import bd.testsupport.StandIn;
import bd.testsupport.Ui;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;

/** A KB profile's genome data is stored beside the entry and read back for the profile view. */
public class ProfileServiceTest {

    @Test
    public void profileGenomeRoundTrips() throws Exception {
        NexusUser u = StandIn.loginAdmin();
        KbId id = u.remoteKb().putOncologyProfile(OncologyProfile.builder().build("NCBI Build 37")
                .data(OncologyData.builder().label(StandIn.unique("profile")).build()).build());
        // The Profile record is keyed by the KB id string, which ties the stored genome to the KB
        // entry; the record is created before the service saves data to it.
        Profile profile = new Profile(u.systemDataStore(), "NCBI Build 37", id.toIdString());
        profile.create();
        OrganismInfo org = OrganismInfo.load("Human", "NCBI Build 37", u.resourceStore(), false);
        ValuedRegionListBuilder<Integer> b = ValuedRegionLists.create(org);
        b.add(ValuedRegions.create(org, "chr1", 1000, 5000, 3));
        b.add(ValuedRegions.create(org, "chrX", 20000, 90000, 1));

        ProfileService service = new ProfileService();
        // Stored under CNV and gain; the loss query at the end finds no regions, so data is kept
        // apart per call type.
        service.save(profile, new ValuedGenome<>(org, b.extract()), Modality.CNV(), CallType.gain());
        ValuedGenome<Integer> back = service.loadProfileRegions(profile, Modality.CNV(), CallType.gain(), org);
        assertEquals(2, back.size());
        // The single chrX region; a delta of 0 asks for exact start and end coordinates.
        ValuedRegion<Integer> x = back.get("chrX").get(0);
        assertEquals(20000, x.getRegion().start(), 0);
        assertEquals(90000, x.getRegion().end(), 0);
        assertEquals(Integer.valueOf(1), x.getValue());
        assertEquals(0, service.loadProfileRegions(profile, Modality.CNV(), CallType.loss(), org).size());
    }

    /** A saved profile view brings back an approved profile that has a revision pending as pending, so it cannot be archived. */
    @Test
    public void savedViewKeepsThePendingRevisionOfAnApprovedProfile() throws Exception {
        NexusUser u = StandIn.loginAdmin();
        RemoteKb kb = u.remoteKb();
        OncologyProfile p = OncologyProfile.builder().build("NCBI Build 37")
                .kindSampleCounts(Collections.singletonMap(EventKind.CNV, 3))
                .data(OncologyData.builder().label(StandIn.unique("profile")).build()).build();
        KbId id = kb.putOncologyProfile(p);
        // Approval uses the current entry's revision token; the revision created next is pending
        // over the approved entry, which is then fetched by UUID with APPROVED status.
        kb.reviewOncologyProfile(id, kb.getOncologyProfile(id).get().getAudit().getRevToken(), ReviewOperation.APPROVE);
        kb.createRevisionProfileEntry(id, p);
        OncologyProfileEntry approved = kb.getOncologyProfileByUuid(id.getUuid(), ApprovalStatus.APPROVED).get();

        BuiltInIdentifier scope = new BuiltInIdentifier(PrefStorageScope.PER_SAMPLE_PER_USER);
        String sampleName = StandIn.unique("sample");
        AggregateProfileViewSetting saved = new AggregateProfileViewSetting();
        saved.addSelection(new ProfileTrackIdentifier(new KbProfileIdentifier(approved, ApprovalStatus.APPROVED, true),
                ProfileEventType.CNV));
        AtomicBoolean stored = new AtomicBoolean();
        // performSave reports completion through the callback, so the flag is polled until the
        // save is done.
        Ui.onEdt(() -> saved.performSave(null, sampleName, scope, u.userDataStore(), () -> stored.set(true)));
        assertTrue("saved", Ui.await(stored::get));

        AggregateProfileViewSetting loaded = new AggregateProfileViewSetting();
        // A copy-on-write list lets the listener fill it while the test polls it, with no extra
        // locking.
        List<ProfileTrackIdentifier> tracks = new CopyOnWriteArrayList<>();
        loaded.addSelectionChangeListener(tracks::addAll);
        Ui.onEdt(() -> loaded.performLoad(sampleName, scope, u.userDataStore(), kb));
        assertTrue("loaded", Ui.await(() -> !tracks.isEmpty()));
        KbProfileIdentifier back = (KbProfileIdentifier) tracks.get(0).getProfileIdentifier();
        assertEquals(ApprovalStatus.APPROVED, back.getApprovalStatus());
        // The status stays APPROVED even though a revision is pending; the pending revision is
        // what leaves the archive action disabled.
        assertTrue(back.hasPending());
        // approved: edit, refresh data, archive
        assertFalse(new ProfileLabelControls(null, null, null, Collections.singletonList(Privilege.delete_kb_entries()),
                null, null, null, null, kb, null).visitKbProfile(back).get(2).isEnabled());
    }
}
