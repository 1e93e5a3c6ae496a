/*
 * Lets a user pick font sizes for the home page and for tracks from a fixed list in a modal
 * dialog. manageUserPreferences reads both saved values and preselects them in a PreferencesPanel.
 * It writes both values back through UserPreferences only when the user presses Change. Cancelling
 * or closing the dialog leaves the stored values untouched.
 */
package bd.nexus.admin;

import bd.domainentities.core.UserPreferences;

import java.awt.Window;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class UserFontPreferences {
    /**
     * These are the only sizes offered, so a saved size outside this list cannot be preselected.
     */
    private static final String[] FONT_SIZES = {"8", "9", "10", "11", "12", "14"};

    private final Window parentWindow;

    public UserFontPreferences(Window parentWindow) {
        this.parentWindow = parentWindow;
    }

    public void manageUserPreferences() {
        String savedHomePageFontSize = UserPreferences.getHomepageFontPref();
        String savedTrackFontSize = UserPreferences.getTracksFontPref();
        PreferencesPanel preferencesPanel = new PreferencesPanel(savedHomePageFontSize, savedTrackFontSize);

        boolean savePreferences = showDialog(preferencesPanel);

        if (savePreferences) {
            UserPreferences.add(UserPreferences.HOME_PAGE_FONT_SIZE(), preferencesPanel.getUpdatedHomePageFontSize());
            UserPreferences.add(UserPreferences.TRACK_FONT_SIZE(), preferencesPanel.getUpdatedTrackFontSize());
        }
    }

    public boolean showDialog(JPanel preferencesPanel) {
        boolean savePreferences = false;
        String[] buttons = {"Change", "Cancel"};

        // Message type -1 is JOptionPane.PLAIN_MESSAGE, so no icon is shown. Change is option 0,
        // which equals YES_OPTION. Cancel returns 1 and closing the window returns CLOSED_OPTION
        // (-1), and both of these give false.
        int retval = JOptionPane.showOptionDialog(parentWindow, preferencesPanel, "Font Preferences", JOptionPane.YES_NO_OPTION, -1, null, buttons, buttons[0]);
        if (retval == JOptionPane.YES_OPTION) {
            savePreferences = true;
        }

        return savePreferences;
    }

    private static class PreferencesPanel extends JPanel {
        private JComboBox<String> homePageFontSize;
        private JComboBox<String> trackFontSize;


        PreferencesPanel(String savedHomePageFontSize, String savedTrackFontSize) {
            initComponents(savedHomePageFontSize, savedTrackFontSize);
        }

        private void initComponents(String savedHomePageFontSize, String savedTrackFontSize) {
            // Two rows, each holding a right-aligned label and a 50-pixel-wide combo box, with
            // wrap ending each row.
            setLayout(new MigLayout("", "[]5[grow]", "[]10[]"));

            String labelConstraints = "align right";
            String fieldConstraints = "height 27, width 50, align right, wrap";

            add(new JLabel("Home page font size:"), labelConstraints);
            homePageFontSize = new JComboBox<>(FONT_SIZES);
            // A non-editable combo box ignores a non-null item that is missing from its list. So a
            // saved value like "13" leaves the first size, "8", selected, and that is the value
            // saved on Change.
            homePageFontSize.setSelectedItem(savedHomePageFontSize);
            add(homePageFontSize, fieldConstraints);

            add(new JLabel("Track font size:"), labelConstraints);
            trackFontSize = new JComboBox<>(FONT_SIZES);
            trackFontSize.setSelectedItem(savedTrackFontSize);
            add(trackFontSize, fieldConstraints);
        }

        private String getUpdatedHomePageFontSize() {
            return homePageFontSize.getSelectedItem().toString();
        }

        private String getUpdatedTrackFontSize() {
            return trackFontSize.getSelectedItem().toString();
        }
    }
}
