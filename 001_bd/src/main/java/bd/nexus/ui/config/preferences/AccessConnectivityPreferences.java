package bd.nexus.ui.config.preferences;

import lombok.Data;

/**
 * Class to represent the preferences of the connection to the Access web application.
 * Access support is off until it is turned on in the settings.
 *
 */
@Data
public class AccessConnectivityPreferences {

	// Default constants
	private static final String DEFAULT_HOST = "localhost";
	private static final int DEFAULT_PORT = 3000;

	private String host;
	private int port;
	private boolean useHttps;
	private boolean accessSupport;

	public AccessConnectivityPreferences() {
		this.host = DEFAULT_HOST;
		this.port = DEFAULT_PORT;
		this.useHttps = false;
		this.accessSupport = false;
	}
}
