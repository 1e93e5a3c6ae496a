/*
 * A form with four labelled rows, each a label beside its field in a two-column grid. The
 * constructor fills the fields from its arguments, and showDialog shows the panel in an OK/Cancel
 * pane. The getters read the edited values once the pane closes. The classification list gets a
 * blank first entry, so by default no classification is chosen.
 */
package legacy.bd.nexus.ui.sampledrilldown;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/** The form for adding a call by hand: its region, event, classification and notes. */
public class AddRegionPanel extends JPanel {

    private final JTextField region;
    private final JComboBox<String> event;
    private final JComboBox<String> classification;
    private final JTextArea notes;

    public AddRegionPanel(String chromosomeRegion, String[] events, String[] classifications, String defaultNotes) {
        super(new GridBagLayout());
        region = new JTextField(chromosomeRegion, 28);
        event = new JComboBox<>(events);
        // For example, classifications {"Benign", "Pathogenic"} become {"", "Benign",
        // "Pathogenic"}. The blank entry is selected first.
        String[] withNone = new String[classifications.length + 1];
        withNone[0] = "";
        System.arraycopy(classifications, 0, withNone, 1, classifications.length);
        classification = new JComboBox<>(withNone);
        notes = new JTextArea(defaultNotes, 4, 28);
        // Notes wrap at word boundaries inside the four-row area, which scrolls when the text
        // grows longer.
        notes.setLineWrap(true);
        notes.setWrapStyleWord(true);

        row(0, "Region:", region);
        row(1, "Event:", event);
        row(2, "Classification:", classification);
        row(3, "Notes:", new JScrollPane(notes));
    }

    /**
     * The label goes in the first column and the field in column 1, which takes the spare width.
     */
    private void row(int y, String label, java.awt.Component field) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = y;
        c.insets = new Insets(3, 3, 3, 3);
        // Labels anchor to the top so that "Notes:" lines up with the top of the taller notes
        // area.
        c.anchor = GridBagConstraints.NORTHEAST;
        add(new JLabel(label), c);
        c.gridx = 1;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        add(field, c);
    }

    /** Shows the form in a dialog; true when the user cancelled it. */
    public static boolean showDialog(Frame owner, AddRegionPanel panel) {
        int r = JOptionPane.showConfirmDialog(owner, panel, "Add Region", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE);
        // The result is true for Cancel and also when the window is closed, meaning anything other
        // than OK.
        return r != JOptionPane.OK_OPTION;
    }

    /** The region as typed, such as "chr1:1,000-2,000". */
    public String getChromosomeRegion() {
        // Surrounding spaces are dropped. Separators inside the region are kept as typed.
        return region.getText().trim();
    }

    public String getEvent() {
        // The result is null when the events array was empty.
        return (String) event.getSelectedItem();
    }

    public String getClassification() {
        return (String) classification.getSelectedItem();
    }

    public String getNotes() {
        return notes.getText();
    }
}
