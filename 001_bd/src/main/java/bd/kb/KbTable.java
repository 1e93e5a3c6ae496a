package bd.kb;

import bd.dbentities.core.DataStore;
import bd.dbentities.core.Path;
import bd.domainentities.core.StaleVersionException;
import bd.kb.cache.Audit;
import bd.kb.cache.KbId;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import legacy.bd.util.CompletionException;

import scala.Option;

/**
 * All revisions of one kind of knowledge-base record, kept as one JSON document of the data layer.
 * Reads are served from a copy cached at the document's version; changes are read-modify-write at
 * the version read, retried when another client wrote in between.
 */
final class KbTable<R> {
    /**
     * Bounds the retries of update while other clients keep writing first; once all attempts have
     * gone stale, the caller gets the busy message below.
     */
    private static final int MAX_WRITE_ATTEMPTS = 8;

    /**
     * Dates are stored as epoch milliseconds, so reading them back gives the same instant whatever
     * the time zone.
     */
    static final Gson GSON = new GsonBuilder()
        .registerTypeAdapter(Date.class, (JsonSerializer<Date>) (d, t, c) -> new JsonPrimitive(d.getTime()))
        .registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (j, t, c) -> new Date(j.getAsLong()))
        .create();

    private final DataStore store;
    private final Path path;
    private final Type listType;
    private final Type recordType;
    private final Function<R, KbId> idOf;
    private final Function<R, Audit> auditOf;
    private final BiConsumer<R, Audit> setAudit;
    private final BiConsumer<R, KbId> setId;

    private List<R> cached = Collections.emptyList();
    /**
     * Starts at -1 so that the first records() call sees a changed version and loads the document,
     * as long as store versions are not negative.
     */
    private long cachedVersion = -1;

    KbTable(DataStore store, String name, Type recordType, Type listType, Function<R, KbId> idOf,
            BiConsumer<R, KbId> setId, Function<R, Audit> auditOf, BiConsumer<R, Audit> setAudit) {
        this.store = store;
        this.path = Path.toPath(name);
        this.recordType = recordType;
        this.listType = listType;
        this.idOf = idOf;
        this.setId = setId;
        this.auditOf = auditOf;
        this.setAudit = setAudit;
    }

    KbId idOf(R record) {
        return idOf.apply(record);
    }

    Audit auditOf(R record) {
        return auditOf.apply(record);
    }

    void setAudit(R record, Audit audit) {
        setAudit.accept(record, audit);
    }

    void setId(R record, KbId id) {
        setId.accept(record, id);
    }

    /** An independent copy of the record, so callers may change what they are given. */
    @SuppressWarnings("unchecked")
    R copy(R record) {
        return (R) GSON.fromJson(GSON.toJsonTree(record, recordType), recordType);
    }

    /** The current records; shared, not to be changed (copy what is handed out). */
    synchronized List<R> records() {
        long version = store.version(path);
        if (version != cachedVersion) {
            // Version 0 stands for a document that does not exist yet, so nothing needs to be
            // read.
            if (version == 0) {
                cached = Collections.emptyList();
            } else {
                Option<DataStore.Versioned> doc = store.getVersioned(path);
                if (doc.isEmpty()) {
                    cached = Collections.emptyList();
                    // The document vanished between the version check and the read, so it is
                    // treated as absent.
                    version = 0;
                } else {
                    cached = parse(doc.get().text());
                    // Caches the version of the text actually read, not the one checked first,
                    // since another write may have landed in between.
                    version = doc.get().version();
                }
            }
            cachedVersion = version;
        }
        return cached;
    }

    private List<R> parse(String text) {
        List<R> list = GSON.fromJson(text, listType);
        // Gson gives null for an empty document; a fresh mutable list lets update add to it.
        return list == null ? new ArrayList<>() : list;
    }

    /**
     * Applies the change to the current records and stores the result. The change may run more than
     * once (when another client wrote first), so it must only work on the list it is given.
     */
    synchronized <T> T update(Function<List<R>, T> change) {
        for (int attempt = 0; attempt < MAX_WRITE_ATTEMPTS; attempt++) {
            Option<DataStore.Versioned> doc = store.getVersioned(path);
            long version = doc.isEmpty() ? 0 : doc.get().version();
            // Each attempt parses afresh, so the change works on its own list and never on the
            // shared cache.
            List<R> records = doc.isEmpty() ? new ArrayList<>() : parse(doc.get().text());
            T result = change.apply(records);
            String text = GSON.toJson(records, listType);
            try {
                long newVersion = store.putDocumentAtVersion(path, text, version);
                // The list just written becomes the cache at its new version, so the next read
                // needs no reload.
                cached = records;
                cachedVersion = newVersion;
                return result;
            } catch (StaleVersionException stale) {
                // another client changed the knowledge base meanwhile: redo the change on its state
            }
        }
        throw new CompletionException("The knowledge base is busy; please try again.");
    }
}
