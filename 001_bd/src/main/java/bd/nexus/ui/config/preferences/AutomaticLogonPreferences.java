package bd.nexus.ui.config.preferences;

import lombok.Data;

/**
 * Class to represent the stored credentials used to log on automatically at start-up.
 *
 */
@Data
public class AutomaticLogonPreferences {

	private String userName;
	private String password;
	private boolean asAdmin;

	/**
	 * Null and the empty string both count as absent, here and for the password.
	 */
	public boolean containsUserName() {
		return userName != null && !userName.isEmpty();
	}

	public boolean containsPassword() {
		return password != null && !password.isEmpty();
	}
}
