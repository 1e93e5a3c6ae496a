/*
 * Keeps three maps keyed by ProfileIdentifier: finished entries, running load workers, and
 * one-shot loaders prepared for file profiles. loadEntry chooses a loader by identifier kind,
 * loads both CNV and AOH data, and builds an entry whose sample-name list depends on that kind.
 * flushUnused drops cached entries and workers whose ids the current layout no longer contains.
 */
package bd.nexus.view.profileview;

import bd.dbentities.core.DataStore;
import bd.nexus.view.profileview.loading.AggregateLoader;
import bd.nexus.view.profileview.loading.AggregateProfileLoader;
import bd.nexus.view.profileview.loading.KbProfileLoader;
import bd.nexus.view.profileview.loading.QueryProfileAggregate;
import bd.nexus.view.profileview.selection.FileProfileIdentifier;
import bd.nexus.view.profileview.selection.KbProfileIdentifier;
import bd.nexus.view.profileview.selection.ProfileIdentifier;
import bd.nexus.view.profileview.selection.QueryAggregateIdentifier;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.nexus.model.ProfileAggregate;

/**
 * Loads and caches data
 */
public class ProfileViewDataManager  {
	
	private final Map<ProfileIdentifier, AggregateProfileEntry> aggregateCache = new HashMap<>();
	/**
	 * Workers stay here until removeLoading or flushUnused drops them; notLoading is true only
	 * when this map is empty.
	 */
	private final Map<ProfileIdentifier, ProfileDataLoadWorker> loadingCache = new HashMap<>();
	
	/**
	 * A file profile's loader must be placed here with prepLoader before loadEntry, because
	 * getLoader removes it on use.
	 */
	private final Map<ProfileIdentifier, AggregateProfileLoader> preppedLoaders = new HashMap<>();
	
	boolean isCached(ProfileIdentifier id) {
		return aggregateCache.containsKey(id);
	}

	public Collection<ProfileIdentifier> getCachedIds() {
		// Returns the live key set, so removing from it also removes cached entries.
		return aggregateCache.keySet();
	}
	
	AggregateProfileEntry getData(ProfileIdentifier id) {
		return aggregateCache.get(id);
	}
	
	void addData(ProfileIdentifier id, AggregateProfileEntry data) {
		// The first entry stored for an id wins; call reset first to replace it.
		aggregateCache.putIfAbsent(id, data);
	}
	
	public void reset(ProfileIdentifier id) {
		aggregateCache.remove(id);
	}	
		
	public void prepLoader(ProfileIdentifier id, AggregateProfileLoader loader){
		preppedLoaders.put(id, loader);
	}	
	
	void flushUnused(AggregateProfileViewSetting viewLayout) {
		Set<ProfileIdentifier> unusedIds = aggregateCache.keySet().stream()
				.filter(s -> !viewLayout.containsProfileId(s))
				.collect(Collectors.toSet());
		aggregateCache.keySet().removeAll(unusedIds);
		unusedIds = loadingCache.keySet().stream()
				.filter(s -> !viewLayout.containsProfileId(s))
				.collect(Collectors.toSet());
		// This only forgets the workers; nothing here stops them.
		loadingCache.keySet().removeAll(unusedIds);		
	}
	
	private AggregateProfileLoader getLoader(ProfileIdentifier id) {
		// KB and query ids get a fresh loader on every call. A file id returns its prepped loader
		// once, and a later call without a new prepLoader yields null.
		return id.acceptVisitor(new ProfileIdentifierVisitor<AggregateProfileLoader>() {
			
			@Override
			public AggregateProfileLoader visitKbProfile(KbProfileIdentifier id) {
				return new KbProfileLoader(id.getDto());
			}

			@Override
			public AggregateProfileLoader visitQueryAggregate(QueryAggregateIdentifier id) {
				return new AggregateLoader(id.getQuery());
			}

			@Override
			public AggregateProfileLoader visitFileAggregate(FileProfileIdentifier id) {
				// prepped loaders are consumed on first use
				return preppedLoaders.remove(id); 
			}

			@Override
			public AggregateProfileLoader visitDefault(ProfileIdentifier id) {
				throw new IllegalStateException("Unexpected profile id "+id);
			}
			
		});
	}
	
	/**
	 * Returns an entry when either data type loads, passing null for the missing one, and returns
	 * empty when neither does.
	 */
	public Optional<AggregateProfileEntry> loadEntry(ProfileIdentifier profId, DataStore store, OrganismInfo organism) {
		AggregateProfileLoader loader = getLoader(profId);
		Optional<? extends ProfileAggregate> cnData = loader.load(store, organism, ProfileEventType.CNV);
		Optional<? extends ProfileAggregate> snpData = loader.load(store, organism, ProfileEventType.AOH);
		if( cnData.isPresent() || snpData.isPresent() ) {
			return Optional.of(createEntryFromData(profId, cnData.orElse(null), snpData.orElse(null)));
		}
		return Optional.empty();
	}
	
	boolean notLoading() {
		return loadingCache.isEmpty();
	}
	
	boolean isLoading(ProfileIdentifier id) {
		return loadingCache.containsKey(id);
	}
	
	void beginLoading(ProfileDataLoadWorker loader) {
		// Registered before start so isLoading already reports true while the worker runs.
		loadingCache.put(loader.getIdentifier(), loader);
		loader.start();
	}
	
	ProfileDataLoadWorker getLoadingWorker(ProfileIdentifier id){
		return loadingCache.get(id);
	}
	
	void removeLoading(ProfileIdentifier id) {
		loadingCache.remove(id);
	}
	
	/**
	 * KB entries take names from the identifier, and file entries carry none. Query entries merge
	 * the names of both aggregates, dropping duplicates and sorting them, so {B,A} and {A,C} give
	 * [A,B,C]; this needs each query aggregate to be a QueryProfileAggregate.
	 */
	private AggregateProfileEntry createEntryFromData(ProfileIdentifier id, ProfileAggregate cnData, ProfileAggregate snpData) {
		return id.acceptVisitor(new ProfileIdentifierVisitor<AggregateProfileEntry>(){
			@Override
			public AggregateProfileEntry visitKbProfile(KbProfileIdentifier id) {
				return new AggregateProfileEntry(cnData, snpData,id.getSampleNames());
			}

			@Override
			public AggregateProfileEntry visitQueryAggregate(QueryAggregateIdentifier id) {
				 Set<String> sampleNames = new HashSet<>();
				 if( cnData != null) {
					sampleNames.addAll(((QueryProfileAggregate)cnData).getSampleNames());
				 }
				 if( snpData != null) {
				 	sampleNames.addAll(((QueryProfileAggregate)snpData).getSampleNames());
				 }
				 return new AggregateProfileEntry(cnData, snpData,sampleNames.stream().sorted().collect(Collectors.toList()));
			}

			@Override
			public AggregateProfileEntry visitFileAggregate(FileProfileIdentifier id) {
				return new AggregateProfileEntry(cnData, snpData);
			}

			@Override
			public AggregateProfileEntry visitDefault(ProfileIdentifier id) {
				throw new IllegalStateException("Unexpected profile id "+id);
			}
			
		});
	}

}
