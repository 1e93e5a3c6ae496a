/*
 * Loads a knowledge-base oncology profile entry as a ProfileAggregate for CNV or AOH events. The
 * entry's profile and KB id are captured at construction. load checks that the profile's genome
 * build matches the organism and builds a database Profile reference from the build and the id
 * string. It then asks ProfileService for the regions of each call type. An event kind with no
 * samples gives an empty Optional, a build mismatch or any other event type throws, and I/O
 * failures are rethrown as IllegalStateException.
 */
package bd.nexus.view.profileview.loading;

import bd.dbentities.core.DataStore;
import bd.domainentities.core.CallType;
import bd.domainentities.core.Modality;
import bd.domainentities.core.Profile;
import bd.kb.cache.KbId;
import bd.kb.domain.EventKind;
import bd.kb.dto.OncologyProfile;
import bd.kb.dto.OncologyProfileEntry;
import bd.nexus.view.profileview.ProfileEventType;
import bd.nexus.view.profileview.ProfileService;

import java.io.IOException;
import java.util.Optional;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.nexus.model.ProfileAggregate;

import scala.Enumeration;

public class KbProfileLoader implements AggregateProfileLoader {

  private OncologyProfile profile;
  private KbId profileId;

  public KbProfileLoader(OncologyProfileEntry dto) {
    profile = dto.getProfile();
    profileId = dto.getKbId();
  }

  @Override
  public Optional<ProfileAggregate> load(DataStore ds, OrganismInfo org, ProfileEventType type) {
    String profBuild = profile.getBuild();
    // A build mismatch throws IllegalStateException before any database reference is made.
    if (!profBuild.equals(org.build())) {
      throw new IllegalStateException("Profile organism is inconsistent with sample.");
    }
    Profile dbRef = new Profile(ds, profile.getBuild(), profileId.toIdString());
    if (type == ProfileEventType.CNV) {
      return loadCNV(dbRef, org);
    } else if (type == ProfileEventType.AOH) {
      return loadAOH(dbRef, org);
    } else {
      throw new IllegalArgumentException("Cannot handle SeqVar KB Profiles.");
    }
  }

  private Optional<ProfileAggregate> loadCNV(Profile dbRef, OrganismInfo organism) {
    try {
      int sampleCount = profile.getSampleCount(EventKind.CNV);
      // When the profile counts no CNV samples, no regions are requested and the result is empty.
      if (sampleCount > 0) {
        ProfileService profileService = new ProfileService();
        Enumeration.Value m = Modality.CNV();
        // Slot order matches the BEDGraph file loader: high gain, big loss, gain and loss fill the
        // first four tracks, and the other four are empty.
        return Optional.of(new ProfileAggregate(
            organism,
            profileService.loadProfileRegions(
                dbRef,
                m,
                CallType.highGain(),
                organism
            ),
            profileService.loadProfileRegions(
                dbRef,
                m,
                CallType.bigLoss(),
                organism
            ),
            profileService.loadProfileRegions(
                dbRef,
                m,
                CallType.gain(),
                organism
            ),
            profileService.loadProfileRegions(
                dbRef,
                m,
                CallType.loss(),
                organism
            ),
            emptyGenome(organism),
            emptyGenome(organism),
            emptyGenome(organism),
            emptyGenome(organism),
            sampleCount
        ));
      }
      return Optional.empty();
    } catch (IOException io) {
      throw new IllegalStateException(io);
    }
  }

  private Optional<ProfileAggregate> loadAOH(Profile dbRef, OrganismInfo organism) {
    try {
      // AOH samples are counted under the ZYGOSITY event kind. The AOH regions go in the fifth
      // slot, and every other slot is empty.
      int sampleCount = profile.getSampleCount(EventKind.ZYGOSITY);
      if (sampleCount > 0) {
        ProfileService profileService = new ProfileService();
        Enumeration.Value m = Modality.AOH();
        return Optional.of(new ProfileAggregate(
            organism,
            emptyGenome(organism),
            emptyGenome(organism),
            emptyGenome(organism),
            emptyGenome(organism),
            profileService.loadProfileRegions(
                dbRef,
                m,
                CallType.aoh(),
                organism
            ),
            emptyGenome(organism),
            emptyGenome(organism),
            emptyGenome(organism),
            sampleCount
        ));
      }
      return Optional.empty();
    } catch (IOException io) {
      throw new IllegalStateException(io);
    }
  }
  
  /**
   * Builds a genome from an empty region list for the organism, used to fill unused aggregate
   * slots.
   */
  private static ValuedGenome<Integer> emptyGenome(OrganismInfo organism) {
    return new ValuedGenome<>(ValuedRegionLists.createEmpty(organism));
  }

}
