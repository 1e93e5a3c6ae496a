package bd.nexus.view.profileview;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import bd.domainentities.core.CallType;
import bd.domainentities.core.Modality;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Profile;
import bd.kb.cache.KbId;
import bd.kb.domain.OncologyData;
import bd.kb.dto.OncologyProfile;
import bd.testsupport.StandIn;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;

/** A5: a KB profile's genome data is stored beside the entry and read back for the profile view. */
public class ProfileServiceTest {

    @Test
    public void profileGenomeRoundTrips() throws Exception {
        NexusUser u = StandIn.loginAdmin();
        KbId id = u.remoteKb().putOncologyProfile(OncologyProfile.builder().build("NCBI Build 37")
                .data(OncologyData.builder().label(StandIn.unique("profile")).build()).build());
        Profile profile = new Profile(u.systemDataStore(), "NCBI Build 37", id.toIdString());
        profile.create();
        OrganismInfo org = OrganismInfo.load("Human", "NCBI Build 37", u.resourceStore(), false);
        ValuedRegionListBuilder<Integer> b = ValuedRegionLists.create(org);
        b.add(ValuedRegions.create(org, "chr1", 1000, 5000, 3));
        b.add(ValuedRegions.create(org, "chrX", 20000, 90000, 1));

        ProfileService service = new ProfileService();
        service.save(profile, new ValuedGenome<>(org, b.extract()), Modality.CNV(), CallType.gain());
        ValuedGenome<Integer> back = service.loadProfileRegions(profile, Modality.CNV(), CallType.gain(), org);
        assertEquals(2, back.size());
        ValuedRegion<Integer> x = back.get("chrX").get(0);
        assertEquals(20000, x.getRegion().start(), 0);
        assertEquals(90000, x.getRegion().end(), 0);
        assertEquals(Integer.valueOf(1), x.getValue());
        assertEquals(0, service.loadProfileRegions(profile, Modality.CNV(), CallType.loss(), org).size());
    }
}
