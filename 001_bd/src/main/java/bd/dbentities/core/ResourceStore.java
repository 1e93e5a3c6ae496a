package bd.dbentities.core;

import java.util.List;

import bd.common.io.Outputable;
import bd.common.io.Streamable;
import bd.dataaccess.http.HttpConnection;
import bd.dbentities.support.AnnotationsUpdateState;
import scala.Option;

/**
 * The server's read-only resources (organisms, builds, platforms, file types, annotation files),
 * addressed with '/'-separated paths such as "Organisms/Human/NCBI Build 38/region_symbol_tracks.txt".
 * Reference sequences are stored one file per chromosome as plain nucleotide bytes under
 * "Organisms/&lt;species&gt;/&lt;build&gt;/Sequence/&lt;chromosome&gt;", so a slice is a byte range.
 */
public class ResourceStore {
    /**
     * The annotation update state is kept as a single document in the system store, not among the
     * resources.
     */
    private static final Path ANNOTATION_STATE = Path.toPath("resources:annotationupdates");

    private final DataStore resources;
    private final DataStore system;

    public ResourceStore(HttpConnection conn) {
        this.resources = new DataStore(conn, "res", Path.root());
        this.system = new DataStore(conn, "sys", Path.root());
    }

    /** The store path of a '/'-separated resource path. */
    static Path toStorePath(String resourcePath) {
        // Splits only on '/', so ':' stays inside a segment. "Organisms/Human/NCBI Build 38/x.txt"
        // gives four segments. Empty pieces from leading or doubled slashes are dropped.
        Path p = Path.root();
        for (String s : resourcePath.split("/")) {
            if (!s.isEmpty()) {
                p = p.child(s);
            }
        }
        return p;
    }

    /** The resource file, None if there is none. */
    public Option<Outputable> stream(String path) {
        return resources.stream(toStorePath(path));
    }

    /** Names of the entries directly in the folder; empty if there is no such folder. */
    public String[] getFileNamesArray(String folder) {
        // The names are copied into a new array on every call.
        List<String> names = resources.list(toStorePath(folder));
        return names.toArray(new String[0]);
    }

    /**
     * length nucleotides of the chromosome's reference sequence from 0-based position, None if
     * the build has no sequence for that chromosome.
     */
    public Option<Outputable> streamReferenceSequence(String species, String build, String chromosome, long position, long length) {
        final Path p = Path.of("Organisms", species, build, "Sequence", chromosome);
        // The existence check runs now, so a missing sequence gives None at once rather than an
        // error when reading.
        if (resources.stat(p).isEmpty()) {
            return Option.empty();
        }
        final long pos = position;
        final long len = length;
        // One byte per nucleotide, so position 1000 with length 50 reads bytes 1000 to 1049 of the
        // chromosome file. Each call to inputStream() opens a new range request.
        return Option.apply(new Streamable() {
            public java.io.InputStream inputStream() {
                return resources.openRange(p, pos, len);
            }

            public void release() {
                // Nothing is held until the content is opened.
            }
        });
    }

    /** Which annotation resources are new, updated, held or accepted. */
    public AnnotationsUpdateState getAnnotUpdateState() {
        Option<String> doc = system.getDocument(ANNOTATION_STATE);
        // Without a stored document the state starts out empty.
        return doc.isDefined() ? AnnotationsUpdateState.fromJson(doc.get()) : new AnnotationsUpdateState();
    }

    public Boolean saveAnnotationUpdateState(AnnotationsUpdateState state) {
        system.putDocument(ANNOTATION_STATE, state.toJson());
        // Always TRUE once putDocument returns.
        return Boolean.TRUE;
    }
}
