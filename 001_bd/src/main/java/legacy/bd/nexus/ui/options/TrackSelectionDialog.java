/*
 * Each call to modifyTracks rebuilds this application-modal dialog with one check box per track of
 * the given panel, each box starting from that track's current visibility. OK applies every box to
 * the panel and stores the names of the checked tracks in the results view options. Cancel
 * discards all changes. Since the dialog is modal, modifyTracks returns only after the dialog is
 * closed.
 */
package legacy.bd.nexus.ui.options;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;

import legacy.bd.nexus.options.ResultsViewOptionData;
import legacy.bd.nexus.ui.TrackPanel;

/** Lets the user pick which tracks of a track panel are shown; the choice is kept in the results view options given. */
public class TrackSelectionDialog extends JDialog {

    private final ResultsViewOptionData options;

    public TrackSelectionDialog(Window owner, ResultsViewOptionData options) {
        super(owner, "Modify Tracks", ModalityType.APPLICATION_MODAL);
        this.options = options;
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    /** Shows a check box per track of tracks; OK shows the checked tracks and hides the others. */
    public void modifyTracks(TrackPanel tracks) {
        // A LinkedHashMap keeps the panel's track order, so the stored list of shown tracks
        // follows that order.
        Map<String, JCheckBox> boxes = new LinkedHashMap<>();
        JPanel list = new JPanel(new GridLayout(0, 1));
        list.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        for (String name : tracks.getTrackNames()) {
            JCheckBox box = new JCheckBox(name, tracks.isTrackVisible(name));
            boxes.put(name, box);
            list.add(box);
        }
        JButton ok = new JButton("OK");
        ok.addActionListener(e -> {
            List<String> shown = new ArrayList<>();
            for (Map.Entry<String, JCheckBox> b : boxes.entrySet()) {
                // Every track is set, so unchecked tracks are hidden rather than left as they
                // were.
                tracks.setTrackVisible(b.getKey(), b.getValue().isSelected());
                if (b.getValue().isSelected()) {
                    shown.add(b.getKey());
                }
            }
            // The list is empty when no box is checked.
            options.setShownTracks(shown);
            dispose();
        });
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        // This clears the components left by an earlier call, so that reusing the dialog does not
        // stack old panels.
        getContentPane().removeAll();
        getContentPane().add(list, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(getOwner());
        // This blocks until OK or Cancel disposes the dialog.
        setVisible(true);
    }
}
