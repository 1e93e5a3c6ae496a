package bd.nexus.view.preferences.migration;

import bd.kb.domain.ApprovalStatus;
import bd.kb.domain.EventKind;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.PrefSerializeCategory;
import bd.nexus.view.preferences.track.KbRegionTrackPreference;
import bd.nexus.view.preferences.track.TrackPreference;
import bd.nexus.view.preferences.track.TrackPreferenceValue;
import bd.nexus.view.track.TrackState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Migrate obsolete pending categories of approval status
 */
public class KbPendingTrackMigration implements PreferenceMigration {

    private static final String KB_PATH_PREFIX = "Knowledge Base";

    private static final String OBSOLETE_CNV_KEY = "CNV";
    /**
     * Obsolete keys name the path segments in the saved blob; current keys come from the display
     * names used by present track paths.
     */
    private static final String CURRENT_CNV_KEY = KbRegionTrackPreference.eventKindDisplayName(EventKind.CNV);

    private static final String OBSOLETE_SNP_KEY = "ZYGOSITY";
    private static final String CURRENT_SNP_KEY = KbRegionTrackPreference.eventKindDisplayName(EventKind.ZYGOSITY);

    private static final String OBSOLETE_PENDING_KEY = "To be reviewed";
    private static final String CURRENT_PENDING_KEY = ApprovalStatus.TO_BE_REVIEWED.displayName;
    private static final String APPROVED_KEY = ApprovalStatus.APPROVED.displayName;


    @Override
    public void migrate(EnumMap<PrefSerializeCategory, JSONObject> allPrefsJson, PrefTree prefTree) {
        JSONObject tracksBlobJson = allPrefsJson.get(PrefSerializeCategory.TRACKS);
        // Without a serialized tracks category nothing is migrated.
        if (tracksBlobJson == null) {
            return;
        }

        List<TrackInsertionHelper> orderedInsert = new ArrayList<>();
        calcTrackInsertionOpt(OBSOLETE_CNV_KEY, OBSOLETE_PENDING_KEY, CURRENT_CNV_KEY, CURRENT_PENDING_KEY, tracksBlobJson).ifPresent(orderedInsert::add);
        // The approved ZYGOSITY track is included because its type segment also changed, even
        // though the status stays the same.
        calcTrackInsertionOpt(OBSOLETE_SNP_KEY, APPROVED_KEY, CURRENT_SNP_KEY, APPROVED_KEY, tracksBlobJson).ifPresent(orderedInsert::add);
        calcTrackInsertionOpt(OBSOLETE_SNP_KEY, OBSOLETE_PENDING_KEY, CURRENT_SNP_KEY, CURRENT_PENDING_KEY, tracksBlobJson).ifPresent(orderedInsert::add);
        // Sorted by ascending old layout index so each insertion lands at the index it had in the
        // saved layout; inserting in another order would shift the earlier positions.
        Collections.sort(orderedInsert);

        for (TrackInsertionHelper insertionObj : orderedInsert) {
            Optional<TrackPreferenceValue> migratedPreference = migrateTrackShowing(insertionObj, prefTree);
            // The layout is copied, extended and set again for every helper, so each insertion
            // sees the previous ones.
            List<TrackPreference> layoutCpy = new ArrayList<>(prefTree.getTrackLayout());
            // Throws IndexOutOfBoundsException if the saved index exceeds the current layout size.
            migratedPreference.ifPresent(trackPref -> layoutCpy.add(insertionObj.index, trackPref));
            prefTree.setTrackLayout(layoutCpy);
        }
    }

    /**
     * Generate the helper pref object that will be used to update and position a track within this pref migration
     * @param obsoleteType obsolete path type
     * @param obsoleteStatus obsolete path status
     * @param currentType current path type
     * @param currentStatus current path status
     * @param trackBlob whole track preferences blob
     * @return optional Tracking insertion helper
     */
    private Optional<TrackInsertionHelper> calcTrackInsertionOpt(String obsoleteType, String obsoleteStatus, String currentType, String currentStatus,
                                                                 JSONObject trackBlob) {
        String expectedPath = makeKbPath(obsoleteType, obsoleteStatus);

        // A track must be both in the saved layout order and in the saved track list to be
        // migrated.
        int index = findLayoutIndex(expectedPath, trackBlob);
        if (index < 0) {
            return Optional.empty();
        }

        Optional<JSONObject> serializedTrackPref = findSerializedTrack(expectedPath, trackBlob);
        if (!serializedTrackPref.isPresent()) {
            return Optional.empty();
        }

        JSONObject trackJsonObject = serializedTrackPref.get();

        Boolean open = (Boolean) trackJsonObject.get("open");
        // Missing open flag defaults to closed, and missing height to -1.
        if (open == null){
            open = false;
        }
        Number height = (Number) trackJsonObject.get("height");
        if (height == null){
            height = -1;
        }
        return Optional.of(new TrackInsertionHelper(index, currentType, currentStatus, open, height.doubleValue()));
    }

    /**
     * Find the index position of the track from the layout
     * @param expectedPath expected track path
     * @param trackBlob overall track preference blob
     * @return position, will be -1 if not found
     */
    private int findLayoutIndex(String expectedPath, JSONObject trackBlob) {
        String layoutKey = "tracks";
        if (trackBlob.containsKey(layoutKey)) {
            JSONArray layoutObj = (JSONArray) trackBlob.get(layoutKey);
            for (int i = 0; i < layoutObj.size(); i++) {
                String layoutPath = (String) layoutObj.get(i);
                // Compares exactly, so the first matching layout entry gives the index.
                if (layoutPath.equals(expectedPath)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * update the current pref tree with the expected state.
     * @param migrationObject tracking entity to update
     * @param currentPrefs current pref tree
     * @return the updated track preference
     */
    private Optional<TrackPreferenceValue> migrateTrackShowing(TrackInsertionHelper migrationObject, PrefTree currentPrefs) {
        String expectedCurrentFullPath = KbRegionTrackPreference.getTrackPath(migrationObject.currentType, migrationObject.currentStatus);

        TrackPreferenceValue currentTrackPref = currentPrefs.getTrackPreferencesByFullName().get(expectedCurrentFullPath);

        // Without a matching current track nothing is inserted, though the layout is still reset.
        if (currentTrackPref != null){
            // The migrated track is always marked showing, whatever its saved state was.
            TrackState state = new TrackState(migrationObject.open, true, migrationObject.height);
            currentTrackPref.setTrackState(state);
            currentTrackPref.setIsShowing(true);
            return Optional.of(currentTrackPref);
        }

        return Optional.empty();
    }

    /**
     * Find the track serialization from the track blob json
     * @param expectedPath expected track path
     * @param fullTracksJson exhaustive offline track pref json blob
     * @return optional of the serialized track json object, empty if not found
     */
    private Optional<JSONObject> findSerializedTrack(String expectedPath, JSONObject fullTracksJson) {
        String allTracksKey = "allTracks";
        if (fullTracksJson.containsKey(allTracksKey)) {
            JSONArray allTracks = (JSONArray) fullTracksJson.get(allTracksKey);
            for (Object allTrack : allTracks) {
                JSONObject trackObj = (JSONObject) allTrack;
                String path = (String) trackObj.get("path");
                if (expectedPath.equals(path)) {
                    return Optional.of(trackObj);
                }
            }
        }
        return Optional.empty();
    }

    /**
     * static helper method to generate track paths
     * @param typeKey eventkind string
     * @param statusKey approval status string
     * @return the track path inited from the two keys
     */
    private static String makeKbPath(String typeKey, String statusKey) {
        // For CNV with pending status this gives Knowledge Base/CNV/To be reviewed[CNV].
        return KB_PATH_PREFIX + "/" + typeKey +"/" + statusKey + "[" + typeKey + "]";
    }

    /**
     * Private object implementing a compare method so the tracks can be inserted properly into the ordering
     */
    private static class TrackInsertionHelper implements Comparable<TrackInsertionHelper> {

        private final int index;
        private final String currentType;
        private final String currentStatus;
        private final boolean open;
        private final double height;

        @Override
        public int compareTo(@NotNull TrackInsertionHelper that) {
            // Subtraction cannot overflow here because indices are non-negative list positions.
            return this.index - that.index;
        }

        public TrackInsertionHelper(int index, String currentType, String currentStatus, boolean open, double height) {
            this.index = index;
            this.currentType = currentType;
            this.currentStatus = currentStatus;
            this.open = open;
            this.height = height;
        }
    }
}
