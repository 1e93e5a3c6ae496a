package bd.kb.cache;

import java.beans.ConstructorProperties;
import java.util.Objects;
import java.util.UUID;

/**
 * Identifies one revision of a knowledge-base entry: the entry's UUID, shared by all its
 * revisions, and the revision number (1 for the first submission).
 */
public final class KbId {
    private final UUID uuid;
    private final int revision;

    @ConstructorProperties({"uuid", "revision"})
    public KbId(UUID uuid, int revision) {
        this.uuid = uuid;
        this.revision = revision;
    }

    public UUID getUuid() {
        return uuid;
    }

    public int getRevision() {
        return revision;
    }

    /** "uuid_revision"; usable as a store path segment. */
    public String toIdString() {
        // Revision 2 of an entry gives "<uuid>_2".
        return uuid + "_" + revision;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof KbId)) {
            return false;
        }
        KbId that = (KbId) o;
        // Two revisions of one entry are different ids; compare getUuid to match an entry across
        // its revisions.
        return revision == that.revision && uuid.equals(that.uuid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uuid, revision);
    }

    @Override
    public String toString() {
        return toIdString();
    }
}
