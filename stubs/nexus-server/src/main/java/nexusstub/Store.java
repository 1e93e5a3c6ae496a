// Stand-in server: the path-keyed store of documents and files behind the client's DataStore.
package nexusstub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.channels.Channels;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * A tree of nodes on disk. Each node is a folder named after its (escaped) path segment; it may
 * hold an entry ("@data" with the bytes, "@meta" with version and modification time) and child
 * node folders. Writes go through a temporary file and a move, under one lock for the store.
 */
class Store {
    static final String DATA = "@data";
    static final String META = "@meta";

    /** A conditional write found the entry in another state than required. */
    static class Conflict extends Exception {
        final long stored;

        Conflict(long stored) {
            super("conflict");
            this.stored = stored;
        }
    }

    private final Object writeLock = new Object();

    /** Escapes a segment so it is a safe, unique folder name (never starting with '@' or '.'). */
    static String escape(String segment) {
        StringBuilder b = new StringBuilder();
        byte[] bytes = segment.getBytes(StandardCharsets.UTF_8);
        for (byte x : bytes) {
            int c = x & 0xff;
            boolean plain = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || (c == '.' && b.length() > 0) || c == ' ';
            if (plain) {
                b.append((char) c);
            } else {
                b.append('%').append(String.format("%02X", c));
            }
        }
        return b.toString();
    }

    static String unescape(String name) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == '%' && i + 2 < name.length()) {
                out.write(Integer.parseInt(name.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                out.write(c);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    static Path node(Path root, List<String> segments) {
        Path p = root;
        for (String s : segments) {
            p = p.resolve(escape(s));
        }
        return p;
    }

    static boolean hasEntry(Path node) {
        return Files.isRegularFile(node.resolve(DATA));
    }

    static JsonObject meta(Path node) throws IOException {
        return JsonParser.parseString(Files.readString(node.resolve(META))).getAsJsonObject();
    }

    /** Version (0 if no entry), size, modification time and whether there are children. */
    JsonObject stat(Path node) throws IOException {
        synchronized (writeLock) {
            JsonObject o = new JsonObject();
            boolean exists = hasEntry(node);
            o.addProperty("exists", exists);
            o.addProperty("children", !list(node).isEmpty());
            if (exists) {
                JsonObject m = meta(node);
                o.addProperty("version", m.get("version").getAsLong());
                o.addProperty("modified", m.get("modified").getAsLong());
                o.addProperty("size", Files.size(node.resolve(DATA)));
            }
            return o;
        }
    }

    /** Names of the child nodes, sorted. */
    static List<String> list(Path node) throws IOException {
        List<String> names = new ArrayList<>();
        if (Files.isDirectory(node)) {
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(node)) {
                for (Path p : ds) {
                    String n = p.getFileName().toString();
                    if (!n.startsWith("@") && !n.startsWith(".") && Files.isDirectory(p)) {
                        names.add(unescape(n));
                    }
                }
            }
        }
        Collections.sort(names);
        return names;
    }

    /** {exists, version, text}: the entry as UTF-8 text with the version of that text. */
    JsonObject document(Path node) throws IOException {
        synchronized (writeLock) {
            JsonObject o = new JsonObject();
            o.addProperty("exists", hasEntry(node));
            if (hasEntry(node)) {
                o.addProperty("version", meta(node).get("version").getAsLong());
                o.addProperty("text", Files.readString(node.resolve(DATA)));
            }
            return o;
        }
    }

    /** The entry opened under the store's lock, so its size and bytes are those of one write. */
    SeekableByteChannel open(Path node) throws IOException {
        synchronized (writeLock) {
            return Files.newByteChannel(node.resolve(DATA));
        }
    }

    /** Copies length bytes from offset of the opened entry to out. */
    static void read(SeekableByteChannel in, long offset, long length, OutputStream out) throws IOException {
        in.position(offset);
        InputStream s = Channels.newInputStream(in);
        byte[] buf = new byte[65536];
        long left = length;
        int n;
        while (left > 0 && (n = s.read(buf, 0, (int) Math.min(buf.length, left))) > 0) {
            out.write(buf, 0, n);
            left -= n;
        }
    }

    /**
     * Writes the entry from in. ifAbsent: only if there is no entry; ifVersion >= 0: only if the
     * entry is at that version (0: absent). Returns the new version.
     */
    long write(Path node, InputStream in, boolean ifAbsent, long ifVersion) throws IOException, Conflict {
        Files.createDirectories(node);
        Path tmp = Files.createTempFile(node, ".upload", ".tmp");
        try {
            Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
            synchronized (writeLock) {
                long current = hasEntry(node) ? meta(node).get("version").getAsLong() : 0L;
                if ((ifAbsent && current != 0) || (ifVersion >= 0 && current != ifVersion)) {
                    throw new Conflict(current);
                }
                Files.move(tmp, node.resolve(DATA), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                JsonObject m = new JsonObject();
                m.addProperty("version", current + 1);
                m.addProperty("modified", System.currentTimeMillis());
                Files.writeString(node.resolve(META), m.toString());
                return current + 1;
            }
        } finally {
            Files.deleteIfExists(tmp);
        }
    }

    /** Deletes the node and everything below; false if nothing was there. */
    boolean delete(Path node) throws IOException {
        synchronized (writeLock) {
            if (!Files.exists(node)) {
                return false;
            }
            deleteTree(node);
            return true;
        }
    }

    /** Replaces to with a copy of from (entry and children); false if from does not exist. */
    boolean copy(Path from, Path to) throws IOException {
        synchronized (writeLock) {
            if (!Files.exists(from)) {
                return false;
            }
            if (Files.exists(to)) {
                deleteTree(to);
            }
            try (Stream<Path> all = Files.walk(from)) {
                for (Path p : (Iterable<Path>) all::iterator) {
                    Path target = to.resolve(from.relativize(p).toString());
                    if (Files.isDirectory(p)) {
                        Files.createDirectories(target);
                    } else {
                        Files.copy(p, target);
                    }
                }
            }
            return true;
        }
    }

    static void deleteTree(Path root) throws IOException {
        try (Stream<Path> all = Files.walk(root)) {
            all.sorted(Comparator.reverseOrder()).forEach(p -> {
                try {
                    Files.delete(p);
                } catch (IOException exc) {
                    throw new UncheckedIOException(exc);
                }
            });
        }
    }
}
