/*
 * Opens NGS files the client machine reaches by itself. URIs that map to a path on the default
 * file system go through java.nio, and anything else is opened as a URL. For alignment files
 * reached by URL, indexUri tries index names next to the file in a fixed order and attaches the
 * first one that opens. The single instance is MODULE$, which S3CapableNgsDataProvider also uses
 * for URIs that are not S3.
 */
package bd.nexus.platform;

import htsjdk.samtools.SamInputResource;
import htsjdk.samtools.seekablestream.SeekableStreamFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import scala.Option;

/**
 * Reads NGS files that the client machine can reach by itself: local or shared files and
 * http(s) URLs.
 */
public final class StaticNgsDataProvider$ implements NgsDataProvider {
    public static final StaticNgsDataProvider$ MODULE$ = new StaticNgsDataProvider$();

    private StaticNgsDataProvider$() {
    }

    @Override
    public InputStream createInputStream(ClientURI uri) throws IOException {
        Option<Path> path = uri.toPath();
        if (path.isDefined()) {
            return Files.newInputStream(path.get());
        }
        // Other URIs, such as http(s), are opened as a URL; toURL fails for schemes that Java has
        // no URL handler for.
        return uri.uri().toURL().openStream();
    }

    @Override
    public boolean isFileAccessible(ClientURI uri) {
        Option<Path> path = uri.toPath();
        if (path.isDefined()) {
            return Files.isRegularFile(path.get()) && Files.isReadable(path.get());
        }
        // A URL's accessibility is tested by actually opening it and closing it at once.
        try (InputStream in = uri.uri().toURL().openStream()) {
            return true;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public SamInputResource createSamInputResource(ClientURI uri) {
        Option<Path> path = uri.toPath();
        if (path.isDefined()) {
            // htsjdk finds the ".bai"/".crai" next to a local file itself.
            return SamInputResource.of(path.get());
        }
        try {
            String url = uri.uri().toString();
            SamInputResource resource = SamInputResource.of(SeekableStreamFactory.getInstance().getStreamFor(url));
            Option<URI> index = indexUri(uri.uri(), this::exists);
            if (index.isDefined()) {
                resource = resource.index(SeekableStreamFactory.getInstance().getStreamFor(index.get().toString()));
            }
            return resource;
        } catch (IOException e) {
            // The IOException is wrapped in htsjdk's unchecked RuntimeIOException, since this
            // method declares no checked exception.
            throw new htsjdk.samtools.util.RuntimeIOException(e);
        }
    }

    private boolean exists(URI uri) {
        return isFileAccessible(new ClientURI(uri));
    }

    /**
     * The first existing index candidate of an alignment file: "x.bam.bai", "x.bai", "x.cram.crai",
     * "x.crai".
     */
    static Option<URI> indexUri(URI uri, java.util.function.Predicate<URI> exists) {
        String s = uri.toString();
        String lower = s.toLowerCase();
        String[] candidates;
        // Suffix matching ignores case, but the candidates keep the original spelling; for
        // example, "X.CRAM" tries "X.CRAM.crai" and then "X.crai".
        if (lower.endsWith(".cram")) {
            candidates = new String[]{s + ".crai", s.substring(0, s.length() - ".cram".length()) + ".crai"};
        } else if (lower.endsWith(".bam")) {
            candidates = new String[]{s + ".bai", s.substring(0, s.length() - ".bam".length()) + ".bai"};
        } else {
            // Without a known suffix, both index kinds are tried, each appended to the full name.
            candidates = new String[]{s + ".bai", s + ".crai"};
        }
        for (String c : candidates) {
            URI u = URI.create(c);
            if (exists.test(u)) {
                return Option.apply(u);
            }
        }
        return Option.empty();
    }
}
