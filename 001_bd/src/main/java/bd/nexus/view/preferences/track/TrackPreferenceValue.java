/*
 * Base track preference holding a data type, description, showing flag and track state. It tells
 * the owning tree when the showing flag or the state actually changes. Identity is the full name,
 * which subclasses override.
 */
package bd.nexus.view.preferences.track;

import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.PrefChangeCategory;
import bd.nexus.view.track.TrackState;

import java.util.Objects;

public class TrackPreferenceValue implements TrackPreference {
    private final String dataType;
    private boolean isShowing;
    private String description;
    private TrackState trackState;
    private final PrefTree prefTree;

    public TrackPreferenceValue(PrefTree prefTree, String dataType) {
        this.prefTree = prefTree;
        this.dataType = dataType;
        this.description = "";
    }

    @Override public String getFullName() { return dataType; }

    @Override public TrackState getTrackState() { return trackState; }
    /**
     * Compares with Objects.equals, so null states are handled and setting an equal state does not
     * mark the tree changed.
     */
    @Override public void setTrackState(TrackState newState) {
        if (!Objects.equals(this.trackState, newState)) {
            this.trackState = newState;
            markChanged();
        }
    }

    @Override public String getDescription() {
        return description;
    }
    /**
     * Unlike the other setters, this does not mark the tree changed.
     */
    public void setDescription(String value) { description = value; }

    @Override
    public String getDataType() {
        return dataType;
    }

    @Override
    public void setIsShowing(boolean value) {
        if (isShowing != value) {
            isShowing = value;
            markChanged();
        }
    }

    @Override
    public boolean isShowing() {
        return isShowing;
    }

    @Override
    public String toString() { return getFullName(); }

    @Override
    public int hashCode() { return getFullName().hashCode(); }

    @Override
    public boolean equals(Object obj) {
        // Any subclass instance compares by full name, so a base value and a subclass with the
        // same full name are equal. hashCode uses the same name to stay consistent with this.
        if (obj instanceof TrackPreferenceValue) {
            TrackPreferenceValue that = (TrackPreferenceValue)obj;
            return getFullName().equals(that.getFullName());
        } else {
            return false;
        }
    }

    protected void markChanged() {
        prefTree.markPrefChanged(PrefChangeCategory.TRACKS);
    }
}
