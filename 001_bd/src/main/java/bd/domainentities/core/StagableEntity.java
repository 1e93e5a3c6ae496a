package bd.domainentities.core;

import bd.dbentities.core.DataStore;
import bd.dbentities.core.Path;
import legacy.bd.util.CompletionException;
import scala.Option;
import scala.Tuple2;

import java.util.Map;
import java.util.concurrent.Callable;

/**
 * An entity that is edited under a stage: staging takes the entity's edit lock for a user at a
 * host and keeps a copy of the stored entity; {@link #unStage(boolean)} either commits the edits
 * (dropping the copy and counting a new version) or discards them (restoring the copy). Writes
 * outside a stage run as transactions under the entity's write lock. A signed-off entity is
 * locked: {@link #LOCKED_BY()} names who locked it.
 * <p>
 * Who stages and who locks is also kept in the entity's attributes ({@link #STAGED_BY()},
 * {@link #LOCKED_BY()}), so queries can find staged and locked entities.
 */
public abstract class StagableEntity extends BdJsonEntity {
    /**
     * Document keys. ATTRIBUTES and VERSION sit at the top level, and so does STAGED_HOST, which
     * is kept outside the attributes map.
     */
    static final String ATTRIBUTES = "attributes";
    static final String VERSION = "version";
    static final String STAGED_HOST = "staged_host";

    protected StagableEntity(DataStore ds, Path path, String name) {
        super(ds, path, name);
    }

    public static String STAGED_BY() {
        return StagableEntity$.MODULE$.STAGED_BY();
    }

    public static String LOCKED_BY() {
        return StagableEntity$.MODULE$.LOCKED_BY();
    }

    /**
     * The stage lock, the write lock and the staging copy all mirror the entity's path under their
     * own roots, so a stage and a write lock on the same entity never share a path.
     */
    private Path stageLock() {
        return Path.of("locks", "stage").child(path());
    }

    private Path writeLock() {
        return Path.of("locks", "write").child(path());
    }

    private Path stageCopy() {
        return Path.of("staging").child(path());
    }

    static String currentUser() {
        return NexusUser.user().name();
    }

    static String currentHost() {
        return NexusUser.hostName();
    }

    /** The entity's attributes (who stages it, who locked it, ...). */
    public scala.collection.immutable.Map<String, String> attributes() {
        return toScala(getMap(ATTRIBUTES));
    }

    /**
     * A null value removes the key, so afterwards containsKey is false (isLocked relies on this).
     */
    protected void setAttribute(String key, String value) {
        Map<String, String> attrs = getMap(ATTRIBUTES);
        if (value == null) {
            attrs.remove(key);
        } else {
            attrs.put(key, value);
        }
        setMap(ATTRIBUTES, attrs);
    }

    /** Reads the stored attributes (and the rest of the document) again. */
    public void loadAttributes() {
        reload();
    }

    /** The number of committed changes. */
    public int getVersion() {
        // An entity that has never been committed is at version 0.
        return doc().has(VERSION) ? doc().get(VERSION).getAsInt() : 0;
    }

    /** Counts a committed change and writes the document. */
    protected void bumpVersion() {
        // The increment is based on the stored document, not the in-memory one; unsaved in-memory
        // changes are dropped by the reload.
        reload();
        doc().addProperty(VERSION, getVersion() + 1);
        save();
    }

    // ------------------------------------------------------------------ staging

    /**
     * Starts editing as user at host. Staging again by the same user and host keeps the stage;
     * a stage held by somebody else is refused.
     */
    public void stage(String user, String host) {
        // An empty map means the lock is held for user at host; otherwise it names the user and
        // host that hold it.
        Map<String, String> holder = dataStore().tryLock(stageLock(), user, host);
        if (!holder.isEmpty()) {
            throw new CompletionException(name() + " is being edited by " + holder.get("user") + " on " + holder.get("host"));
        }
        reload();
        // When the same user and host stage again, this returns before copying, so the copy from
        // the first stage is kept and a discard still restores the state from before that stage.
        if (user.equals(getMap(ATTRIBUTES).get(STAGED_BY())) && host.equals(getString(STAGED_HOST, null))) {
            return;
        }
        // The copy is taken before the stage attributes are set, so restoring it also clears
        // STAGED_BY and STAGED_HOST.
        dataStore().copy(path(), stageCopy());
        setAttribute(STAGED_BY(), user);
        setString(STAGED_HOST, host);
        save();
    }

    /**
     * Ends the stage: with discard the entity goes back to what was stored when it was staged,
     * otherwise the edits are kept and the version goes up.
     */
    public void unStage(boolean discard) {
        // The holder is read before anything changes, because the unlock at the end needs the
        // holder's user; with no holder, null is passed.
        Option<Map<String, String>> holder = dataStore().lockHolder(stageLock());
        if (discard) {
            // With no staging copy, a discard only re-reads the stored document.
            if (dataStore().exists(stageCopy())) {
                dataStore().copy(stageCopy(), path());
            }
            reload();
        } else {
            // A commit clears both stage marks and counts the version in a single save.
            reload();
            setAttribute(STAGED_BY(), null);
            doc().remove(STAGED_HOST);
            doc().addProperty(VERSION, getVersion() + 1);
            save();
        }
        dataStore().delete(stageCopy());
        dataStore().unlock(stageLock(), holder.isDefined() ? holder.get().get("user") : null);
    }

    /**
     * Restores the entity left staged by user (in an editing session that ended abruptly) to
     * what was stored when it was staged; the stage stays with user.
     */
    public void reStage(String user) {
        if (dataStore().exists(stageCopy())) {
            // The host comes from the stored STAGED_HOST and falls back to this host when none is
            // stored.
            String host = getString(STAGED_HOST, currentHost());
            // The restored copy lacks the stage attributes, so they are set again below; the stage
            // lock itself is not touched.
            dataStore().copy(stageCopy(), path());
            reload();
            setAttribute(STAGED_BY(), user);
                setString(STAGED_HOST, host);
            save();
        }
    }

    /** Whether the current user at this host has the entity staged. */
    public boolean isStaged() {
        Option<Map<String, String>> holder = dataStore().lockHolder(stageLock());
        // The current user counts as staging only when the lock holder matches both user and host;
        // the same user on another host does not.
        return holder.isDefined() && currentUser().equals(holder.get().get("user"))
                && currentHost().equals(holder.get().get("host"));
    }

    /** Who has the entity staged (user, host), if anybody. */
    public Option<Tuple2<String, String>> isStagedBySomebody() {
        Option<Map<String, String>> holder = dataStore().lockHolder(stageLock());
        if (holder.isEmpty()) {
            return Option.empty();
        }
        return Option.apply(new Tuple2<>(holder.get().get("user"), holder.get().get("host")));
    }

    // ------------------------------------------------------------------ transactions

    /**
     * Runs body as a write transaction as user at host: refused with {@link WriteDeniedException}
     * while somebody else stages or writes the entity; the version goes up when body returns.
     */
    public <T> T transact(Callable<T> body, String user, String host) {
        Option<Tuple2<String, String>> stager = isStagedBySomebody();
        // The stager may write inside its own stage; anybody else is refused before the write lock
        // is tried.
        if (stager.isDefined() && !(stager.get()._1().equals(user) && stager.get()._2().equals(host))) {
            throw new WriteDeniedException(stager.get()._1(), stager.get()._2());
        }
        Map<String, String> holder = dataStore().tryLock(writeLock(), user, host);
        if (!holder.isEmpty()) {
            throw new WriteDeniedException(holder.get("user"), holder.get("host"));
        }
        try {
            T result = body.call();
            // The version is counted only when body returns normally; saves that body made before
            // throwing stay stored.
            bumpVersion();
            return result;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            // Checked exceptions from body are wrapped; runtime exceptions pass through unchanged.
            throw new CompletionException(e);
        } finally {
            // Runs on success and on failure, so the write lock never outlives the call.
            dataStore().unlock(writeLock(), user);
        }
    }

    // ------------------------------------------------------------------ sign-off lock

    /** Whether the entity is locked (signed off). */
    public boolean isLocked() {
        // An entity counts as locked exactly when the LOCKED_BY key is present, whatever its
        // value.
        return getMap(ATTRIBUTES).containsKey(LOCKED_BY());
    }

    /** Locks the entity for user, running whileLocking (storing what goes with the lock) first. */
    public void lock(String user, scala.Function0<?> whileLocking) {
        // Locking goes through transact, so it is refused while somebody else stages or writes,
        // and it counts a version.
        transact(() -> {
            whileLocking.apply();
            // whileLocking runs first; this reload picks up what it stored, so setting LOCKED_BY
            // does not overwrite it.
            reload();
            setAttribute(LOCKED_BY(), user);
            save();
            return null;
        }, user, currentHost());
    }

    /** Lifts the lock (user: who asks, for the record). */
    public void unlock(String user) {
        transact(() -> {
            reload();
            setAttribute(LOCKED_BY(), null);
            save();
            return null;
        }, user, currentHost());
    }
}
