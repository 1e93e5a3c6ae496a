package bd.nexus.platform;

import java.net.URI;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

import scala.Option;

/**
 * A file location as the client sees it: a local or shared file, or a remote (e.g. s3://) object.
 */
public final class ClientURI {
    private final URI uri;

    public ClientURI(URI uri) {
        this.uri = uri;
    }

    public URI uri() {
        return uri;
    }

    /**
     * The local path, when the URI names a file the default file system can open.
     */
    public Option<Path> toPath() {
        // A URI without a scheme is a bare path. Paths.get(URI) accepts only absolute URIs, so it
        // would reject this one.
        if (uri.getScheme() == null) {
            return Option.apply(Paths.get(uri.getPath()));
        }
        // Schemes with no installed file system provider, such as http or s3, end up here and give
        // an empty option.
        try {
            return Option.apply(Paths.get(uri));
        } catch (IllegalArgumentException | FileSystemNotFoundException e) {
            return Option.empty();
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ClientURI && Objects.equals(uri, ((ClientURI) o).uri);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(uri);
    }

    @Override
    public String toString() {
        return "ClientURI(" + uri + ")";
    }
}
