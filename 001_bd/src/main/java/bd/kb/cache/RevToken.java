package bd.kb.cache;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.UUID;

/**
 * Marks the state of an entry revision as last read: every change to the revision gives it a new
 * token, so an update or review that presents an older token is refused.
 */
public final class RevToken {
    private final String token;

    @JsonCreator
    private RevToken(String token) {
        this.token = token;
    }

    public static RevToken next() {
        // A random UUID, so two changes practically never get equal tokens.
        return new RevToken(UUID.randomUUID().toString());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RevToken && token.equals(((RevToken) o).token);
    }

    @Override
    public int hashCode() {
        return token.hashCode();
    }

    @JsonValue
    @Override
    public String toString() {
        return token;
    }
}
