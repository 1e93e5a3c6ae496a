/*
 * Loads one profile's data through the data manager off the UI thread, then reports the outcome to
 * every registered listener. Listeners get loadedData when an entry comes back, loadedEmpty when
 * none does, and failed when build throws. getIdentifier lets callers recognise a load already in
 * progress and attach more listeners to it.
 */
package bd.nexus.view.profileview;

import bd.dbentities.core.DataStore;
import bd.nexus.view.profileview.selection.ProfileIdentifier;
import bd.uiutil.BdProgresslessWorker;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.swing.SwingUtilities;

import legacy.bd.cgh.model.OrganismInfo;

/**
 * Loads profile data off of the ui thread and notifies the registered load listeners of the result.
 */
public class ProfileDataLoadWorker extends BdProgresslessWorker<Optional<AggregateProfileEntry>> {
    private final DataStore systemDataStore;
    private final OrganismInfo organism;
    private final ProfileIdentifier profId;
    private final ProfileViewDataManager dataManager;
    private final List<ProfileLoadListener> loadListeners;

    ProfileDataLoadWorker(ProfileIdentifier profId,
                          ProfileLoadListener loadListener,
                          ProfileViewDataManager dataManager,
                          DataStore systemDataStore,
                          OrganismInfo organism) {
        this.systemDataStore = systemDataStore;
        this.organism = organism;
        this.profId = profId;
        this.dataManager = dataManager;
        // The list starts with the constructor's listener. Listeners added later get the same
        // callbacks, in the order they were added.
        this.loadListeners = new ArrayList<>();
        this.loadListeners.add(loadListener);
    }

    public ProfileIdentifier getIdentifier() {
        return profId;
    }

    @Override
    protected Optional<AggregateProfileEntry> build() {
        // The Optional from the data manager is passed unchanged to use.
        return dataManager.loadEntry(profId, systemDataStore, organism);
    }

    @Override
    protected void use(Optional<AggregateProfileEntry> value) {
        if (value.isPresent()) {
            fireLoaded(value.get());
        }
        else {
            fireEmpty();
        }
    }

    @Override
    protected void failed(RuntimeException exception) {
        // Listeners are told on the Swing event thread, and then the exception is rethrown there
        // so it reaches that thread's uncaught-exception handling.
        SwingUtilities.invokeLater(() -> {
            fireFailed();
            throw exception;
        });
    }

    void addLoadListener(ProfileLoadListener listener) {
        loadListeners.add(listener);
    }

    private void fireLoaded(AggregateProfileEntry data) {
        for (ProfileLoadListener l : loadListeners) {
            l.loadedData(data);
        }
    }

    private void fireEmpty() {
        for (ProfileLoadListener l : loadListeners) {
            l.loadedEmpty();
        }
    }

    private void fireFailed() {
        for (ProfileLoadListener l : loadListeners) {
            l.failed();
        }
    }

    public interface ProfileLoadListener {
        void loadedData(AggregateProfileEntry data);

        void loadedEmpty();

        void failed();
    }
}
