/*
 * Checks that a string track's listener, attached to a list selection model, passes a later
 * selection change on to the track's setSelection.
 */
package bd.nexus.view.cn.drilldown;

import static org.junit.Assert.assertEquals;

import javax.swing.DefaultListSelectionModel;

import org.junit.Test;

/** A string track follows the call list's selection through its listener. */
public class StringTrackTest {

    @Test
    public void movingTheSelectionDownReportsTheNewRow() {
        // Holder the anonymous subclass writes to; -1 means setSelection was never called.
        int[] call = {-1};
        StringTrack<String> track = new StringTrack<String>(10, null) {
            @Override
            public void setSelection(int c) {
                call[0] = c;
            }
        };
        DefaultListSelectionModel list = new DefaultListSelectionModel();
        list.setSelectionInterval(1, 1);
        // Added after row 1 is selected, so only the move to row 3 reaches the track.
        list.addListSelectionListener(track.listener);
        list.setSelectionInterval(3, 3);
        assertEquals(13, call[0]);
    }
}
