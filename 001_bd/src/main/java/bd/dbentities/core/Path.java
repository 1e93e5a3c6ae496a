package bd.dbentities.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A path in a {@link DataStore}: segments joined with ':' (e.g. "samples:S1:dna:file:x.bam").
 * Paths are relative to the store they are used with; the empty path is the store's root.
 */
public final class Path {
    public static final String SEPARATOR = ":";

    /**
     * Shared by every caller, which is possible because the segment list cannot be modified.
     */
    private static final Path ROOT = new Path(Collections.emptyList());

    private final List<String> segments;

    private Path(List<String> segments) {
        this.segments = segments;
    }

    /**
     * Splits a ':'-separated string into a path; empty segments are dropped, so "" is the root.
     */
    public static Path toPath(String path) {
        List<String> segs = new ArrayList<>();
        // Leading, doubled and trailing separators give empty pieces, which are dropped. For
        // example "a::b:" becomes [a, b], the same path as "a:b".
        for (String s : path.split(SEPARATOR)) {
            if (!s.isEmpty()) {
                segs.add(s);
            }
        }
        return new Path(Collections.unmodifiableList(segs));
    }

    /** The path made of exactly these segments (a segment may itself contain ':'). */
    public static Path of(String... segments) {
        // Copies the array, so later changes to the caller's array do not alter the path.
        return new Path(Collections.unmodifiableList(new ArrayList<>(Arrays.asList(segments))));
    }

    public static Path root() {
        return ROOT;
    }

    /** This path with one more segment. */
    public Path child(String name) {
        List<String> segs = new ArrayList<>(segments);
        segs.add(name);
        return new Path(Collections.unmodifiableList(segs));
    }

    /** This path followed by the segments of a ':'-separated relative path. */
    public Path child(Path relative) {
        List<String> segs = new ArrayList<>(segments);
        segs.addAll(relative.segments);
        return new Path(Collections.unmodifiableList(segs));
    }

    /**
     * Returns the unmodifiable list itself, without a copy.
     */
    public List<String> segments() {
        return segments;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Path && ((Path) o).segments.equals(segments);
    }

    @Override
    public int hashCode() {
        return segments.hashCode();
    }

    @Override
    public String toString() {
        // The root gives "".
        return String.join(SEPARATOR, segments);
    }
}
