package bd.nexus.view.track;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A list of regions through which a panel has browsed. A third-party history of where an interface has
 * navigated, not where it has been made to navigate.
 */
public abstract class AbstractHistory<T> {
    /**
     * Entries up to historyIndex are the past and current selections; entries after it are only
     * reachable with forward() until the next go() truncates them.
     */
    private final List<T> history = new ArrayList<>();
    /**
     * -1 means empty history; getCurrent() returns null and canGoBack() stays false until go() has
     * recorded two entries.
     */
    private int historyIndex = -1;

    /** Resume recording selections passed to go(). */
    public void enable() {
        inHistory--;
    }

    /** Suspend recording selections passed to go(). */
    public void disable() {
        inHistory++;
    }

    public void reset() {
        history.clear();
        historyIndex = -1;
    }

    private final Map<Listener<T>, Void> historyListeners = new WeakHashMap<>();

    /** Adds a listener of history events, such as a back/forward button in a UI. */
    public void addWeakListener(Listener<T> listener) {
        historyListeners.put(listener,null);
    }

    private void fireHistoryChange() {
        fireHistoryChange(getCurrent());
    }

    private void fireHistoryChange(T reg) {
        for (Listener<T> l : historyListeners.keySet()) {
            if (l != null) { l.go(reg); }
        }
    }

    /**
     * A nesting counter, so nested disable() calls need the same number of enable() calls; go()
     * records only while it is zero. Unbalanced enable() drives it negative, and go() still
     * records then.
     */
    private int inHistory = 0;

    /** Navigate to the preceding region in this panel's history. */
    public void back() {
        if (canGoBack()) {
            // Suppresses recording while setSelection() runs, since a subclass may call go() from
            // it; without this, back() would truncate the forward entries it is walking over.
            inHistory++;
            try {
                setSelection(history.get(--historyIndex));
            } finally {
                --inHistory;
            }
            // Fired outside the try so listeners see the new index, and only when setSelection()
            // did not throw.
            fireHistoryChange();
        }
    }

    public boolean canGoBack() {
        return historyIndex > 0;
    }

    public boolean canGoForward() {
        return history.size() > historyIndex + 1;
    }

    /** Navigate to the subsequent region in this panel's history. */
    public void forward() {
        if (canGoForward()) {
            ++inHistory;
            try {
                setSelection(history.get(++historyIndex));
            } finally {
                --inHistory;
            }
            fireHistoryChange();
        }
    }
    
    /** Return the current selection. */
    public T getCurrent() {
        if (historyIndex>=0 && historyIndex< history.size()) {
            return history.get(historyIndex);
        } else {
            return null;
        }
    }

    /** Tells the history to record a new selection in the record of this panel's browsing.
     * Enabled by default, and can be suppressed by wrapping this in a disable()/enable() pair.
     */
    public void go(T reg) {
        if (inHistory > 0) {
            return;
        }
        // Compares by string form, so two distinct objects that print alike count as a repeat, and
        // null matches the current null on an empty history.
        if (String.valueOf(reg).equals(String.valueOf(getCurrent()))) {return;}
        // The finally notifies listeners even if a list operation throws.
        try {
            // Remove any current/subsequent state erased by this new selection.
            while (history.size() > 0) {
                // Drops every entry after historyIndex. With size 5 and index 1, entries 4, 3 and
                // 2 are removed, leaving size 2.
                if (history.size() > historyIndex + 1) {
                    history.remove(history.size() - 1);
                } else {
                    break;
                }
            }
            historyIndex++;
            // After truncation size is historyIndex + 1, so the incremented index equals size and
            // this branch always appends.
            if (historyIndex == history.size()) {
                history.add(reg);
            } else {
                history.set(historyIndex, reg);
            }
        } finally {
            fireHistoryChange();
        }
    }

    public abstract void setSelection(T selection);
    
    public interface Listener<T> {
        void go(T selection);
    }
}
