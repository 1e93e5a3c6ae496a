/*
 * Contract for a displayable track: a full name, a data type and a mutable track state.
 */
package bd.nexus.view.preferences.track;

import bd.nexus.view.preferences.Preference;
import bd.nexus.view.track.TrackState;

public interface TrackPreference extends Preference {
    String getFullName();
    TrackState getTrackState();
    void setTrackState(TrackState trackState);
    String getDataType();
}
