package bd.domainentities.core;

import java.net.URI;
import java.util.Objects;

/**
 * A file location as stored with a sample (e.g. the BAM or variant file a sample refers to):
 * what the server and every client agree on, mapped to a client's own view by
 * {@code bd.nexus.platform.PlatformURIMapper}.
 */
public final class DbURI {
    private final URI uri;

    public DbURI(URI uri) {
        this.uri = uri;
    }

    /** The location stored as text by {@link #toString()}. */
    public static DbURI parse(String text) {
        // URI.create throws IllegalArgumentException, not the checked URISyntaxException, on text
        // that is not a valid URI.
        return new DbURI(URI.create(text));
    }

    public URI uri() {
        return uri;
    }

    @Override
    public boolean equals(Object o) {
        // Equal only when the wrapped URIs are equal; a null URI equals only another null one.
        return o instanceof DbURI && Objects.equals(uri, ((DbURI) o).uri);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(uri);
    }

    /** The URI text (what is stored). */
    @Override
    public String toString() {
        return uri.toString();
    }
}
