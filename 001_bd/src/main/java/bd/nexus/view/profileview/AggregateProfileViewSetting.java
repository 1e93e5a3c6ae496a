/*
 * Keeps the profile view's ordered track selections, its chosen global similarity profile names
 * and its auto-scale flag in memory. It saves, loads or deletes them as a
 * SampleAggregateProfileTracksSetting identified by a scope key and a name. Each perform method
 * resolves the scope key first and then does its store work inside a BdProgresslessWorker's build.
 * Where use is overridden, it receives build's result, applies it through updateSelections and
 * updateGlobalSimilarityProfiles, and then calls fireSelectionChange, which gives every registered
 * listener its own copy of the selections. Loading rebuilds saved tracks as identifiers, using the
 * store for saved queries and the KB for profiles, while the static helpers map a scope to its key
 * and name and pick the scope to load first.
 */
package bd.nexus.view.profileview;

import bd.dbentities.core.DataStore;
import bd.domainentities.core.Sample;
import bd.domainentities.core.SampleAggregateProfileTrack;
import bd.domainentities.core.SampleAggregateProfileTracksSetting;
import bd.domainentities.core.SampleAggregateQuery;
import bd.kb.RemoteKb;
import bd.kb.domain.ApprovalStatus;
import bd.kb.domain.EventKind;
import bd.kb.dto.OncologyProfileEntry;
import bd.nexus.view.preferences.BuiltInIdentifier;
import bd.nexus.view.preferences.PrefStorageIdentifier;
import bd.nexus.view.preferences.PrefStorageScope;
import bd.nexus.view.preferences.UserDefinedIdentifier;
import bd.nexus.view.profileview.selection.KbProfileIdentifier;
import bd.nexus.view.profileview.selection.ProfileIdentifier;
import bd.nexus.view.profileview.selection.ProfileIdentifierPredicate;
import bd.nexus.view.profileview.selection.ProfileTrackIdentifier;
import bd.nexus.view.profileview.selection.QueryAggregateIdentifier;
import bd.uiutil.BdProgresslessWorker;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;

import legacy.bd.util.CompletionException;

import scala.collection.JavaConversions;

/**
 * Stores the track selections, global similarity selections and auto-scale setting from the profile view
 */
public class AggregateProfileViewSetting {
    /**
     * Named after the package; loadProfile uses it to log each saved profile it has to skip.
     */
    static Logger logger = Logger.getLogger(AggregateProfileViewSetting.class.getPackage().getName());

    /**
     * Ordered track selections, an ArrayList so tracks can be inserted at a position. addSelection
     * keeps out duplicates, but addSelections and updateSelections do not check for them.
     */
    private final ArrayList<ProfileTrackIdentifier> underlying;
    private final List<TrackSelectionChangeListener> changeListeners;
    /**
     * Replaced as a whole by updateGlobalSimilarityProfiles and written to the setting by
     * writeToGlobalSimilaritySetting.
     */
    private final List<String> selectedGlobalSimilarityProfiles;
    /**
     * Starts at the same default that performLoad and performReset apply when nothing is stored,
     * so a new instance matches a scope with no saved setting.
     */
    private boolean enableAutoScale = SampleAggregateProfileTracksSetting.ENABLE_AUTO_SCALE_DEFAULT();

    public AggregateProfileViewSetting() {
        this.underlying = new ArrayList<>();
        this.selectedGlobalSimilarityProfiles = new ArrayList<>();
        this.changeListeners = new ArrayList<>();
    }

    /**
     * Updates the high level info of track selections
     */
    void updateSelections(List<ProfileTrackIdentifier> newsels, boolean enableAutoScale) {
        // Clears and copies rather than keeping newsels, so this list stays owned here and later
        // changes to the caller's list do not leak in. No listener is notified, so callers fire
        // afterwards, as performLoad and performReset do.
        this.underlying.clear();
        this.underlying.addAll(newsels);
        this.enableAutoScale = enableAutoScale;
    }

    /**
     * Updates the high level info of global similarity profile name selections
     */
    public void updateGlobalSimilarityProfiles(List<String> loadedProfileNames){
        this.selectedGlobalSimilarityProfiles.clear();
        this.selectedGlobalSimilarityProfiles.addAll(loadedProfileNames);
    }

    /**
     * Save the selection to db
     */
    void performSave(Component invoker, String name, PrefStorageIdentifier scopeId, DataStore userStore, Runnable successKont) {
        // Resolved before the worker starts, so an unsupported scope throws IllegalStateException
        // in the caller rather than inside build.
        final String key = scopeIdToServerKey(scopeId);
        new BdProgresslessWorker<Void>(){
            @Override
            protected Void build() {
                //check for existence
                SampleAggregateProfileTracksSetting storable = new SampleAggregateProfileTracksSetting(userStore, key,name);
                boolean write = true;
                // An existing setting is overwritten only after the user answers YES; NO or
                // closing the dialog leaves the stored data untouched and skips successKont.
                if (storable.exists()) {
                    //warn
                    int opt = showOverwriteWarning(invoker, scopeId.getName());
                    write = opt == JOptionPane.YES_OPTION;
                }
                //write
                if (write) {
                    // Tracks and the auto-scale flag go into the same storable before the
                    // similarity names, and successKont runs only after both writes. No selection
                    // change is fired because the in-memory state is unchanged.
                    writeToTrackSetting(storable);
                    writeToGlobalSimilaritySetting(storable);
                    successKont.run();
                }
                return null;
            }
        }.start();
    }

    /**
     * Reset to default scope setting (update db, remove global similarity selections, update UI)
     */
    void performReset(Component invoker, String name, PrefStorageIdentifier scopeId, DataStore userStore) {
        final String key = scopeIdToServerKey(scopeId);
        new BdProgresslessWorker<Void>() {
            @Override
            protected Void build() {
                //check for existence
                SampleAggregateProfileTracksSetting storable = new SampleAggregateProfileTracksSetting(userStore, key, name);
                // The stored setting is deleted only when it exists and the user confirms;
                // otherwise the store is left as it is.
                if (storable.exists()) {
                    //warn
                    int opt = showResetWarning(invoker, scopeId.getName());
                    if (opt == JOptionPane.YES_OPTION) {
                        storable.delete();
                    }
                }
                return null;
            }

            @Override
            protected void use(Void result) {
                // Restores empty selections, empty similarity names and the default auto-scale
                // flag, then notifies listeners so the panel shows the defaults.
                updateSelections(Collections.emptyList(),SampleAggregateProfileTracksSetting.ENABLE_AUTO_SCALE_DEFAULT());
                updateGlobalSimilarityProfiles(Collections.emptyList());
                fireSelectionChange();
            }
        }.start();
    }

    /**
     * Listener for updating the selection panel
     */
    public interface TrackSelectionChangeListener {
        void selectionChanged(List<ProfileTrackIdentifier> selections);
    }

    /**
     * Immutable carrier that hands everything build read to use, so all three values are applied
     * together.
     */
    private static class LoadedSettings {
        private final List<ProfileTrackIdentifier> selections;
        private final List<String> globalSimilaritySelections;
        private final boolean enableAutoScale;

        public LoadedSettings(List<ProfileTrackIdentifier> selections, List<String> globalSimilaritySelections, boolean enableAutoScale) {
            this.selections = selections;
            this.globalSimilaritySelections = globalSimilaritySelections;
            this.enableAutoScale = enableAutoScale;
        }

        public List<ProfileTrackIdentifier> getSelections() {
            return selections;
        }

        public List<String> getGlobalSimilaritySelections() {
            return globalSimilaritySelections;
        }

        public boolean isEnableAutoScale() {
            return enableAutoScale;
        }

    }

    /**
     * Load preference from specified scope, and replace current one. Should trigger selection updates.
     */
    void performLoad(String name, PrefStorageIdentifier scopeId, DataStore userStore, RemoteKb kb) {
        final String scopeKey = scopeIdToServerKey(scopeId);
        new BdProgresslessWorker<LoadedSettings>() {
            @Override
            protected LoadedSettings build() {
                // get from server and convert to domain objects
                SampleAggregateProfileTracksSetting dbEntity = new SampleAggregateProfileTracksSetting(userStore, scopeKey, name);
                // A scope with nothing stored gives empty selections and the default auto-scale
                // flag, so loading it clears the view's state without touching the store.
                if (dbEntity.exists()) {
                    //can't use scala collections as arg type on java side. SPECIAL case here.
                    Collection<SampleAggregateProfileTrack> trackSettings = JavaConversions.asJavaCollection(dbEntity.getAllTracks());
                    // Tracks that no longer resolve are dropped by loadTrackObjects, so the loaded
                    // selection can be shorter than what was saved.
                    List<ProfileTrackIdentifier> selections = loadTrackObjects(trackSettings, userStore, kb);
                    List<String> selectedGlobalSimilarityProfiles = JavaConversions.asJavaList(dbEntity.getGlobalSimilaritySelections());
                    return new LoadedSettings(selections, selectedGlobalSimilarityProfiles, dbEntity.getEnableAutoScale());
                } else {
                    return new LoadedSettings(Collections.emptyList(), Collections.emptyList(), SampleAggregateProfileTracksSetting.ENABLE_AUTO_SCALE_DEFAULT());
                }

            }

            @Override
            protected void use(LoadedSettings loadedSettings) {
                // apply settings
                updateSelections(loadedSettings.getSelections(),loadedSettings.isEnableAutoScale());
                updateGlobalSimilarityProfiles(loadedSettings.globalSimilaritySelections);
                // Fired only after both updates, so listeners see the complete new state.
                fireSelectionChange();
            }
        }.start();
    }

    /**
     * Returns initial scope from priority that exists in server.
     * Expected to be always executed on non-EDT
     */
    static PrefStorageIdentifier getInitialScopeFromServer(Sample sample, List<PrefStorageIdentifier> scopeSortedByPrio, DataStore userStore) {
        //first available
        for (PrefStorageIdentifier scope : scopeSortedByPrio) {
            // Scopes are tried in the given order. For example, with the storagePriority order, a
            // saved per-sample setting is returned on the first pass; if only a per-sample-type
            // setting exists, it is returned on the second pass.
            final String scopeKey = scopeIdToServerKey(scope);
            // getPrefStorageName throws IllegalStateException for user-defined scopes, so this
            // list must hold only built-in scopes.
            final String name = getPrefStorageName(scope,sample);
            //query server in non-EDT state. but most likely will block UI any way.
            SampleAggregateProfileTracksSetting dbEntity = new SampleAggregateProfileTracksSetting(userStore, scopeKey, name);
            // The first scope with a stored setting wins. If none exists, the loop ends and the
            // last entry is returned, which means an empty list throws IndexOutOfBoundsException.
            if (dbEntity.exists()){
                //yes, this is the scope as initial.
                return scope;
            }
        }
        //default option: always exists
        //still list, first index is most preferred option, and last is the default
        return scopeSortedByPrio.get(scopeSortedByPrio.size()-1);
    }

    /**
     * Warns on overwriting data for option ID
     * @return JOptionPane.YES_OPTION if user agrees on overwrite
     */
    private int showOverwriteWarning(Component parent, String scopename) {
        String actualMsg = "\"" + scopename + "\" already has settings saved.\n" + "Do you want to overwrite it?";
        // Returns the dialog's option code; callers treat any answer other than YES_OPTION as a
        // refusal.
        return JOptionPane.showConfirmDialog(parent,
              actualMsg,
              "Overwrite setting",
              JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Warns on resetting data for option ID
     */
    private int showResetWarning(Component parent, String scopename) {
        String msg = "\"" + scopename + "\" has settings saved, and will be reset. Continue?";
        return JOptionPane.showConfirmDialog(parent,
                msg,
                "Reset setting",
                JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Load track identifier objects from scoped storage into this
     */
    private List<ProfileTrackIdentifier> loadTrackObjects(Collection<SampleAggregateProfileTrack> storedTrackIdSettings, DataStore store, RemoteKb kb) {
        List<ProfileTrackIdentifier> result = new ArrayList<>();
        for (SampleAggregateProfileTrack storableTrack : storedTrackIdSettings) {
            // An empty track type marks an entry saved without a type, and such entries are read
            // as aggregates.
            String ttype = storableTrack.trackType();
            if (ttype.isEmpty()) {
                // legacy format.
                loadAggregate(storableTrack, store).ifPresent(result::add);
            } else {
                // valueOf throws IllegalArgumentException for an unknown name, which is not caught
                // here and stops the whole load. A track type without a case here adds nothing.
                switch (AbstractProfileViewPanel.TrackType.valueOf(ttype)) {
                    case PROFILE:
                        loadProfile(storableTrack, kb).ifPresent(result::add);
                        break;
                    case AGGREGATE:
                        loadAggregate(storableTrack, store).ifPresent(result::add);
                        break;
                }
            }
        }
        return result;
    }

    /**
     * Load aggregate from db pref storage
     */
    private Optional<ProfileTrackIdentifier> loadAggregate(SampleAggregateProfileTrack storableTrack, DataStore store) {
        // For aggregate tracks the stored id is the saved query's name, which is looked up in the
        // store.
        final String qname = storableTrack.id();
        final String etype = storableTrack.eventType();
        SampleAggregateQuery qStorable = new SampleAggregateQuery(store, qname);
        // A query deleted since the save gives an empty result, and the track is dropped.
        if (qStorable.exists()) {
            // retain settings
            ProfileEventType typeSel = ProfileEventType.valueOf(etype);
            return Optional.of(new ProfileTrackIdentifier(new QueryAggregateIdentifier(qStorable), typeSel));
        }
        return Optional.empty();
    }

    /**
     * Load profile track from storable track through KB
     */
    private Optional<ProfileTrackIdentifier> loadProfile(SampleAggregateProfileTrack storableTrack, RemoteKb kb) {
        // Parsed outside the try, so an unknown event type name propagates instead of being logged
        // and skipped.
        final ProfileEventType type = ProfileEventType.valueOf(storableTrack.eventType());
        final UUID kbUuid;
        final ApprovalStatus approvalStatus;
        final EventKind kind;
        final OncologyProfileEntry dto;
        try {
            // KB query
            kbUuid = UUID.fromString(storableTrack.id());
            approvalStatus = ApprovalStatus.valueOf(storableTrack.kbApproval());
            kind = etypeToKind(type);
            dto = kb.getOncologyProfileByUuid(kbUuid, approvalStatus)
                    .orElseThrow(() -> new IllegalArgumentException("Profile not in KB: " + kbUuid));
        } catch (IllegalArgumentException iae) {
            logger.log(Level.WARNING, "Can't load saved profile: " + iae.getMessage());
            return Optional.empty();
        }
        // ensures we give an error here and
        // do not repair.
        if (!dto.getProfile().getKindSampleCounts().containsKey(kind)) {
            throw new CompletionException("Profile " + kbUuid + " does not contain data for " + kind);
        }
        // approval status, checked on load.
        boolean hasPending = approvalStatus == ApprovalStatus.APPROVED &&
                kb.getOncologyProfileByUuid(kbUuid, ApprovalStatus.TO_BE_REVIEWED).isPresent();
        // hasPending is true only for an APPROVED profile that also has a TO_BE_REVIEWED version
        // in the KB, which takes a second KB query; KbProfileIdentifier carries this flag.
        return Optional.of(new ProfileTrackIdentifier(new KbProfileIdentifier(dto, approvalStatus, hasPending), type));
    }

    /**
     * Take a track selection type and return an EventKind
     * - for profiles
     *
     * @param t the track selection type
     * @return EventKind matching the track selection type
     */
    private EventKind etypeToKind(ProfileEventType t) {
        // Maps CNV to CNV, AOH to ZYGOSITY and SEQVAR to SEQVAR. Any other type throws
        // IllegalArgumentException, which loadProfile catches and logs.
        switch (t) {
            case CNV:
                return EventKind.CNV;
            case AOH:
                return EventKind.ZYGOSITY;
            case SEQVAR:
                return EventKind.SEQVAR;
            default:
                throw new IllegalArgumentException(
                    "Could not map track selection "+t.displayString+" to Profile Event Type");
        }
    }

    /**
     * Write the selected tracks into the scoped setting. Without saving to db.
     */
    private void writeToTrackSetting(SampleAggregateProfileTracksSetting setting) {
        List<SampleAggregateProfileTrack> storableTracks = new ArrayList<>();
        // Follows selection order so the stored tracks keep the panel's order; identifiers with no
        // storable form are left out without notice.
        for (ProfileTrackIdentifier ui : underlying) {
            Optional<SampleAggregateProfileTrack> toSave = ui.getStorable();
            toSave.ifPresent(storableTracks::add);
        }
        // The setting's store methods take a Scala Seq, so the Java list is converted here.
        setting.storeTracks(
            JavaConversions.asScalaBuffer(storableTracks).toSeq()
        );
        // The auto-scale flag is stored alongside the tracks, so a load restores both together.
        setting.storeEnableAutoScale(enableAutoScale);
    }

    /**
     * Write the selected global similarity profiles into the scoped setting. Without saving to db.
     */
    private void writeToGlobalSimilaritySetting(SampleAggregateProfileTracksSetting setting) {
        setting.storeGlobalSimilaritySelections(
            JavaConversions.asScalaBuffer(selectedGlobalSimilarityProfiles).toSeq()
        );
    }


    /* ***********************************************/
    /* High Level Getters and modifying methods listed here

    /***********************************************/

    public boolean containsSelection(ProfileTrackIdentifier sel){
        // Matches by ProfileTrackIdentifier equality, that is, the profile together with its event
        // type.
        return underlying.contains(sel);
    }

    /**
     * One ProfileIdentifier can back several selected tracks, one per event type, and all of them
     * are returned in selection order.
     */
    public List<ProfileTrackIdentifier> getSelection(ProfileIdentifier id) {
        return underlying.stream().filter(sel -> sel.getProfileIdentifier().equals(id)).collect(Collectors.toList());
    }

    public boolean containsProfileId(ProfileIdentifier id){
        return underlying.stream().anyMatch(sel -> sel.getProfileIdentifier().equals(id));
    }

    /**
     * Returns the live list, so a caller's changes affect what the next save writes.
     */
    public List<String> getGlobalSimilarityProfiles() { return selectedGlobalSimilarityProfiles; }

    public boolean containsNameWithPredicate(String name, ProfileIdentifierPredicate filter) {
        // Only identifiers accepted by the filter through acceptVisitor are compared by name, so a
        // same-named identifier of another kind does not count.
        return underlying.stream().map(ProfileTrackIdentifier::getProfileIdentifier).filter(sel -> sel.acceptVisitor(filter))
                .anyMatch(sel -> sel.getName().equals(name));
    }

    public void addSelection(ProfileTrackIdentifier sel) {
        // Ignores a track already selected, and notifies no listener; the caller must call
        // fireSelectionChange.
        if (!underlying.contains(sel)) {underlying.add(sel);}
    }

    /**
     * idx must be between 0 and size, or ArrayList throws IndexOutOfBoundsException. A track
     * already present is ignored wherever it sits.
     */
    public void addSelection(int idx, ProfileTrackIdentifier sel) {
        if (!underlying.contains(sel)) {underlying.add(idx, sel);}
    }

    public int removeSelection(ProfileTrackIdentifier sel) {
        // Returns the removed position, or -1 if absent, so a caller can reinsert at the same
        // place with addSelection(int, ...).
        int i = underlying.indexOf(sel);
        if (i >= 0) { underlying.remove(i); }
        return i;
    }

    public void removeSelections(Collection<ProfileTrackIdentifier> sels) {
        // Removes every equal occurrence and notifies no listener.
        underlying.removeAll(sels);
    }

    public void addSelections(List<ProfileTrackIdentifier> sel) {
        // Unlike addSelection, this does not check for duplicates, and it notifies listeners
        // itself.
        underlying.addAll(sel);
        fireSelectionChange();
    }

    /**
     * A copy, so callers and listeners cannot change the stored order.
     */
    public List<ProfileTrackIdentifier> asList() {return new ArrayList<>(underlying);}
    public int size() {return underlying.size();}
    public boolean isEmpty() {return underlying.isEmpty();}

    public boolean isEnableAutoScale() {
        return enableAutoScale;
    }

    // ************* Scope-related enums and converters *************/

    private static String scopeIdToServerKey(PrefStorageIdentifier scope) {
        // The switch has no default, so a built-in scope without a case here falls through to the
        // IllegalStateException.
        if (scope instanceof BuiltInIdentifier) {
            BuiltInIdentifier bscope = (BuiltInIdentifier) scope;
            switch (bscope.getScope()) {
                case PER_SAMPLE_PER_USER:
                    return SampleAggregateProfileTracksSetting.SAMPLE();
                case PER_SAMPLE_TYPE_PER_USER:
                    return SampleAggregateProfileTracksSetting.SAMPLE_TYPE();
            }
        } else if (scope instanceof UserDefinedIdentifier) {
            // All user-defined scopes share the CUSTOM key, so only the name passed with it tells
            // them apart.
            return SampleAggregateProfileTracksSetting.CUSTOM();
        }
        throw new IllegalStateException("Invalid preference storage identifier: " + scope.getName());
    }

    /**
     * Returns the name of the pref storage for scope
     */
    static String getPrefStorageName(PrefStorageIdentifier scope, Sample sample) {
        if (scope instanceof BuiltInIdentifier) {
            BuiltInIdentifier bscope = (BuiltInIdentifier) scope;
            switch (bscope.getScope()) {
                case PER_SAMPLE_PER_USER:
                    // A per-sample setting is named by the sample's name and a per-sample-type
                    // setting by its type, so every sample of one type shares the second.
                    return sample.name();
                case PER_SAMPLE_TYPE_PER_USER:
                    return sample.sampleType();
            }
        }
        throw new IllegalStateException("Invalid preference storage identifier: " + scope.getName());
    }

    /**
     * Listed from lowest to highest load priority, which storagePriority reverses. Arrays.asList
     * gives a fixed-size list.
     */
    private static final List<PrefStorageIdentifier> builtinStorageId = Arrays.asList(
            new BuiltInIdentifier(PrefStorageScope.PER_SAMPLE_TYPE_PER_USER),
            new BuiltInIdentifier(PrefStorageScope.PER_SAMPLE_PER_USER));

    /**
     * Returns the storage priority for loading an existing scope
     * lower index is higher priority.
     */
    public static List<PrefStorageIdentifier> storagePriority() {
        // Copied before reversing because Collections.reverse works in place and would otherwise
        // reorder the shared list that availableSettings returns. The result is per-sample first
        // and then per-sample-type.
        List<PrefStorageIdentifier> result = new ArrayList<>(builtinStorageId);
        Collections.reverse(result);
        return result;
    }

    /**
     * Gives a list of settings available to provide for current view
     */
    List<PrefStorageIdentifier> availableSettings() {
        // Returns the shared fixed-size list, where add or remove throws
        // UnsupportedOperationException.
        return builtinStorageId;
    }

    /**
     * Adds listener for track selection change
     */
    public void addSelectionChangeListener(TrackSelectionChangeListener l) {
        changeListeners.add(l);
    }

    /**
     * Notify change listeners about selection changes
     */
    public void fireSelectionChange() {
        // asList is called once per listener, so each gets a separate copy and none can alter what
        // the next one sees.
        for (TrackSelectionChangeListener l : changeListeners) {
            l.selectionChanged(this.asList());
        }
    }
}
