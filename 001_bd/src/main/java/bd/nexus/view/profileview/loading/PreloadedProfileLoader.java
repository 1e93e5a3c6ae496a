/*
 * Serves aggregates that were loaded earlier and ignores the data store and organism passed to
 * load.
 */
package bd.nexus.view.profileview.loading;

import bd.dbentities.core.DataStore;
import bd.nexus.view.profileview.ProfileEventType;

import java.util.Optional;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.nexus.model.ProfileAggregate;

public class PreloadedProfileLoader implements AggregateProfileLoader {

  public final ProfileAggregate preloadedCnData;
  public final ProfileAggregate preloadedSnpData;

  public PreloadedProfileLoader(ProfileAggregate cnData, ProfileAggregate snpData) {
    preloadedCnData = cnData;
    preloadedSnpData = snpData;
  }

  @Override
  public Optional<? extends ProfileAggregate> load(
      DataStore ds,
      OrganismInfo organism,
      ProfileEventType type
  ) {
    // CNV returns the copy-number aggregate and any other type returns the SNP one. A null
    // aggregate gives an empty Optional.
    return Optional.ofNullable((type == ProfileEventType.CNV) ? preloadedCnData : preloadedSnpData);
  }

}
