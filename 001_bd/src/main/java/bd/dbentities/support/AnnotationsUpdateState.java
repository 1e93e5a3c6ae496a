/*
 * Keeps one state string per annotation path in an insertion-ordered map and moves that map to and
 * from JSON with Gson. Each setter overwrites the path's single entry, so a new state replaces the
 * old one. Each query compares the stored string with a constant, so a path that is absent answers
 * false to all four. makeClone copies the map, but getMap and pathIterator hand out the live map
 * and so change this instance.
 */
package bd.dbentities.support;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/**
 * The state of each annotation resource path ("organism/build/name") offered for update: new
 * (never installed), update (a newer version is available), hold (the admin postponed it) or
 * accepted (to be installed). A path has one state at a time.
 */
public class AnnotationsUpdateState {
    public static final String NEW = "new";
    public static final String UPDATE = "update";
    public static final String HOLD = "hold";
    public static final String ACCEPTED = "accepted";

    private static final Gson GSON = new Gson();

    /**
     * LinkedHashMap keeps the order in which paths were first added, and putting a path again
     * keeps its place: setNew("a"), setHold("b"), then setAccepted("a") gives
     * {"a":"accepted","b":"hold"} in toJson.
     */
    private final Map<String, String> states;

    public AnnotationsUpdateState() {
        this(new LinkedHashMap<>());
    }

    private AnnotationsUpdateState(Map<String, String> states) {
        this.states = states;
    }

    public static AnnotationsUpdateState fromJson(String json) {
        // The target type is a LinkedHashMap, so the key order of the JSON object is kept.
        Map<String, String> m = GSON.fromJson(json, new TypeToken<LinkedHashMap<String, String>>() { }.getType());
        return new AnnotationsUpdateState(m);
    }

    public String toJson() {
        return GSON.toJson(states);
    }

    /** Path to state. */
    public Map<String, String> getMap() {
        return states;
    }

    public Iterator<String> pathIterator() {
        return states.keySet().iterator();
    }

    public boolean isEmpty() {
        return states.isEmpty();
    }

    public boolean hasPath(String path) {
        return states.containsKey(path);
    }

    public void removePath(String path) {
        states.remove(path);
    }

    public AnnotationsUpdateState makeClone() {
        return new AnnotationsUpdateState(new LinkedHashMap<>(states));
    }

    public boolean isNew(String path) {
        // An absent path gives get a null, and NEW.equals(null) is false.
        return NEW.equals(states.get(path));
    }

    public boolean hasUpdate(String path) {
        return UPDATE.equals(states.get(path));
    }

    public boolean isHold(String path) {
        return HOLD.equals(states.get(path));
    }

    public boolean isAccepted(String path) {
        return ACCEPTED.equals(states.get(path));
    }

    public void setNew(String path) {
        states.put(path, NEW);
    }

    public void setUpdate(String path) {
        states.put(path, UPDATE);
    }

    public void setHold(String path) {
        states.put(path, HOLD);
    }

    public void setAccepted(String path) {
        states.put(path, ACCEPTED);
    }
}
