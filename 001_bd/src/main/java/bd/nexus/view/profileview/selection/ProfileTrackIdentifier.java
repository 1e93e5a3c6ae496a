/*
 * Names one displayed track: a profile identifier paired with the event type shown for it. Two
 * tracks are equal only when both the identifier and the type match. The text form is the
 * identifier's text followed by the type's display string in parentheses. getStorable turns the
 * track into a persistable SampleAggregateProfileTrack by visiting the identifier, and only
 * knowledge-base profiles and query aggregates have such a form.
 */
package bd.nexus.view.profileview.selection;

import bd.domainentities.core.SampleAggregateProfileTrack;
import bd.nexus.view.profileview.AbstractProfileViewPanel;
import bd.nexus.view.profileview.ProfileEventType;
import bd.nexus.view.profileview.ProfileIdentifierVisitor;

import java.util.Objects;
import java.util.Optional;

public class ProfileTrackIdentifier {
    private final ProfileIdentifier profileIdentifier;
    private final ProfileEventType type;

    public String toString() {
        String aggProfName = profileIdentifier.toString();
        String typeString = type.getDisplayString();
        return aggProfName + "(" + typeString + ")";
    }

    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal tracks get equal hashes.
        return Objects.hash(profileIdentifier, type);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ProfileTrackIdentifier) {
            ProfileTrackIdentifier that = (ProfileTrackIdentifier) obj;
            return this.profileIdentifier.equals(that.profileIdentifier) &&
                    this.type == that.type;
        } else {
            return false;
        }
    }

    public Optional<SampleAggregateProfileTrack> getStorable() {
        return this.profileIdentifier.acceptVisitor(new ProfileIdentifierVisitor<Optional<SampleAggregateProfileTrack>>() {
            @Override
            public Optional<SampleAggregateProfileTrack> visitKbProfile(KbProfileIdentifier profId) {
                // Stored by the KB entry's UUID text, the event type's enum name, the PROFILE
                // track type and the approval status name, so the same profile under another
                // status is saved as a distinct track.
                return Optional.of(new SampleAggregateProfileTrack(
                        profId.getDto().getKbId().getUuid().toString(),
                        type.name(),
                        AbstractProfileViewPanel.TrackType.PROFILE.name(),
                        profId.getApprovalStatus().name()
                ));
            }

            @Override
            public Optional<SampleAggregateProfileTrack> visitQueryAggregate(QueryAggregateIdentifier profId) {
                // Query aggregates are stored by query name and carry no approval status, hence
                // the three-argument constructor.
                return Optional.of(new SampleAggregateProfileTrack(
                        profId.getQuery().name(),
                        type.name(),
                        AbstractProfileViewPanel.TrackType.AGGREGATE.name()
                ));
            }

            @Override
            public Optional<SampleAggregateProfileTrack> visitFileAggregate(FileProfileIdentifier profId) {
                // File-based and unknown identifiers yield empty, so callers get nothing to store
                // for them.
                return Optional.empty();
            }

            @Override
            public Optional<SampleAggregateProfileTrack> visitDefault(ProfileIdentifier profId) {
                return Optional.empty();
            }
        });
    }

    public ProfileTrackIdentifier(ProfileIdentifier profileIdentifier, ProfileEventType type) {
        this.profileIdentifier = profileIdentifier;
        this.type = type;
    }

    public ProfileIdentifier getProfileIdentifier() {
        return profileIdentifier;
    }

    public ProfileEventType getType() {
        return type;
    }
}
