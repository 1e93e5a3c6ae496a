/*
 * Changes a user's font sizes through UserFontPreferences, with showDialog overridden to set the
 * combo boxes and confirm. It then logs in again and checks the saved home page and track font
 * sizes.
 */
package bd.nexus.admin;

import static org.junit.Assert.assertEquals;

import javax.swing.JComboBox;
import javax.swing.JPanel;

import org.junit.Test;

import bd.domainentities.core.UserPreferences;
import bd.testsupport.StandIn;
import bd.testsupport.Ui;

/** User menu > Preferences...: chosen font sizes are kept for the user across sessions. */
public class UserFontPreferencesTest {

    @Test
    public void changedFontSizesPersistForTheUser() {
        StandIn.ensureUser("fontuser", "pw");
        StandIn.login("fontuser", "pw");
        new UserFontPreferences(null) {
            @Override
            public boolean showDialog(JPanel panel) {
                // the user picks 14 and 9, then presses Change
                java.util.List<JComboBox> combos = Ui.all(panel, JComboBox.class, c -> true);
                // The first combo box is the home page size and the second the tracks size,
                // matching the two checks after the new login.
                combos.get(0).setSelectedItem("14");
                combos.get(1).setSelectedItem("9");
                return true;
            }
        }.manageUserPreferences();

        StandIn.login("fontuser", "pw");
        assertEquals("14", UserPreferences.getHomepageFontPref());
        assertEquals("9", UserPreferences.getTracksFontPref());
    }
}
