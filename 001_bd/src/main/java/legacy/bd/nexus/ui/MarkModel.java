/*
 * Holds marks in the order they were added and notifies every registered change listener after
 * each add and after each removal that found its mark. Mark does not override equals, so
 * removeMark matches by identity: only a Mark object taken from getMarks removes anything.
 */
package legacy.bd.nexus.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/** Positions the user marked on chromosomes, shared by the views that draw them. */
public class MarkModel {

    /** A marked position on a chromosome. */
    public static class Mark {
        public final String chromosome;
        public final double position;

        public Mark(String chromosome, double position) {
            this.chromosome = chromosome;
            this.position = position;
        }
    }

    private final List<Mark> marks = new ArrayList<>();
    private final EventListenerList listeners = new EventListenerList();

    public List<Mark> getMarks() {
        // Returns a copy, so a caller may call removeMark while iterating the result without a
        // ConcurrentModificationException.
        return Collections.unmodifiableList(new ArrayList<>(marks));
    }

    public void addMark(String chromosome, double position) {
        marks.add(new Mark(chromosome, position));
        fireChanged();
    }

    public void removeMark(Mark mark) {
        // Nothing is fired when the mark was not in the list.
        if (marks.remove(mark)) {
            fireChanged();
        }
    }

    public void addChangeListener(ChangeListener l) {
        listeners.add(ChangeListener.class, l);
    }

    private void fireChanged() {
        ChangeEvent e = new ChangeEvent(this);
        for (ChangeListener l : listeners.getListeners(ChangeListener.class)) {
            l.stateChanged(e);
        }
    }
}
