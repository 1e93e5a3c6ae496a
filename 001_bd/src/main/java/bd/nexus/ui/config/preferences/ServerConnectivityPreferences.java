package bd.nexus.ui.config.preferences;

import lombok.Data;

/**
 * Class to represent the preferences of the connection to the server.
 *
 */
@Data
public class ServerConnectivityPreferences {

	// Default constants
	private static final String DEFAULT_HOST = "localhost";
	private static final int DEFAULT_PORT = 8080;

	private String host;
	private int port;
	private boolean useHttps;

	/**
	 * Defaults are localhost:8080 over plain HTTP until they are changed.
	 */
	public ServerConnectivityPreferences() {
		this.host = DEFAULT_HOST;
		this.port = DEFAULT_PORT;
		this.useHttps = false;
	}
}
