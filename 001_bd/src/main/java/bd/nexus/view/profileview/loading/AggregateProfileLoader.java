/*
 * Common contract for sources of an aggregate profile, which are asked for one event type against
 * a data store and organism.
 */
package bd.nexus.view.profileview.loading;

import bd.dbentities.core.DataStore;
import bd.nexus.view.profileview.ProfileEventType;

import java.util.Optional;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.nexus.model.ProfileAggregate;

public interface AggregateProfileLoader {

  public Optional<? extends ProfileAggregate> load(
      DataStore ds,
      OrganismInfo organism,
      ProfileEventType type
  );

}
