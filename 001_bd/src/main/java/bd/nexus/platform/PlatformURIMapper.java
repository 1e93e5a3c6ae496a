package bd.nexus.platform;

import bd.domainentities.core.DbURI;

import java.net.URI;
import java.nio.file.Paths;

/**
 * Converts between a file location as this client sees it and as it is stored with a sample.
 * Stored locations are absolute: a plain path becomes a "file:" URI of the absolute path, and
 * "." / ".." segments are resolved.
 */
public final class PlatformURIMapper {
    private PlatformURIMapper() {
    }

    public static DbURI dbUri(ClientURI clientUri) {
        URI uri = clientUri.uri();
        if (uri.getScheme() == null) {
            // Relative paths resolve against the working directory, so the stored URI depends on
            // where the client runs.
            uri = Paths.get(uri.getPath()).toAbsolutePath().toUri();
        }
        return new DbURI(uri.normalize());
    }

    public static ClientURI clientUri(DbURI dbUri) {
        // The stored absolute URI is used as it is, with no mapping back to a relative path.
        return new ClientURI(dbUri.uri());
    }
}
