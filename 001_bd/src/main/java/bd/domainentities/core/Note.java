package bd.domainentities.core;

import bd.dbentities.core.IData;
import bd.dbentities.core.IData$;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One note (or audit-log entry, or variant interpretation) on an event: who wrote it, when, its
 * text and the format version of the text. A region's notes are stored as one text field holding
 * an {@link IData} sequence of {@link #toMap(Note)} maps.
 */
public class Note {
    /** HTML from an old editor that is no longer supported; migrated to plain text. */
    private static final int UNSUPPORTED_HTML_VERSION = 0;
    /** Plain text. */
    private static final int PLAINTEXT_VERSION = 1;
    /** HTML from the current editor. */
    private static final int SUPPORTED_HTML_VERSION = 2;

    private static final String AUTHOR = "author";
    private static final String TIME = "time";
    private static final String TEXT = "text";
    private static final String VERSION = "version";

    private final String author;
    private final Date time;
    private final String text;
    private final int version;

    public Note(String author, Date time, String text, int version) {
        this.author = author;
        this.time = time;
        this.text = text;
        this.version = version;
    }

    public String author() {
        return author;
    }

    public Date time() {
        return time;
    }

    public String text() {
        return text;
    }

    public int version() {
        return version;
    }

    public static int UNSUPPORTED_HTML_VERSION() {
        return UNSUPPORTED_HTML_VERSION;
    }

    public static int PLAINTEXT_VERSION() {
        return PLAINTEXT_VERSION;
    }

    public static int SUPPORTED_HTML_VERSION() {
        return SUPPORTED_HTML_VERSION;
    }

    /** The stored form of a note: author, time (epoch milliseconds), text and version. */
    public static scala.collection.immutable.Map<String, String> toMap(Note note) {
        // Uses the same keys and text forms as formatNotes, so parseNotes reads back either one.
        // The time is written as epoch milliseconds and the version as decimal text, e.g. 2
        // becomes "2".
        scala.collection.immutable.Map<String, String> m = scala.collection.immutable.Map$.MODULE$.empty();
        return m.updated(AUTHOR, note.author)
                .updated(TIME, Long.toString(note.time.getTime()))
                .updated(TEXT, note.text)
                .updated(VERSION, Integer.toString(note.version));
    }

    /** The notes stored in a text field; none for a null or empty field. */
    public static Note[] parseNotes(String stored) {
        // Null, empty or blank input gives an empty array, never null.
        if (stored == null || stored.trim().isEmpty()) {
            return new Note[0];
        }
        List<Note> notes = new ArrayList<>();
        for (IData d : IData$.MODULE$.parse(stored).asList()) {
            Map<String, IData> m = d.asMap();
            // A missing or null text becomes "". A missing version reads as PLAINTEXT_VERSION.
            // Author and time must be present, or the entry fails with an exception.
            String text = m.containsKey(TEXT) ? m.get(TEXT).asString() : "";
            notes.add(new Note(m.get(AUTHOR).asString(),
                    new Date(Long.parseLong(m.get(TIME).asString())),
                    text == null ? "" : text,
                    m.containsKey(VERSION) ? Integer.parseInt(m.get(VERSION).asString()) : PLAINTEXT_VERSION));
        }
        return notes.toArray(new Note[0]);
    }

    /** The text field storing the notes. */
    public static String formatNotes(Note[] notes) {
        List<Map<String, String>> maps = new ArrayList<>();
        for (Note n : notes) {
            // LinkedHashMap keeps the keys in the order author, time, text, version in the stored
            // text.
            Map<String, String> m = new LinkedHashMap<>();
            m.put(AUTHOR, n.author);
            m.put(TIME, Long.toString(n.time.getTime()));
            m.put(TEXT, n.text);
            m.put(VERSION, Integer.toString(n.version));
            maps.add(m);
        }
        return IData$.MODULE$.apply(maps).toString();
    }

    @Override
    public String toString() {
        return "[" + author + ", " + time + "] " + text;
    }
}
