package bd.nexus.ui.config.preferences.persist.file;

import java.io.File;

/**
 * Locations of the files the client keeps for the user: the product line folder in the user's
 * home holds the preferences and the CRAM references, its cache folder the HTTP client settings
 * and the probe plot cache.
 *
 */
public class FilePersistenceConfig {

	private static final String PRODUCT_LINE_FOLDER = ".via";
	private static final String CACHE_FOLDER = "cache";

	private FilePersistenceConfig() {
	}

	public static String defaultProductLineFolder() {
		// Built with the platform separator: a home of "/home/u" gives "/home/u/.via".
		return System.getProperty("user.home") + File.separator + PRODUCT_LINE_FOLDER;
	}

	public static String defaultCacheFolder() {
		// The cache folder sits inside the product line folder, for example "/home/u/.via/cache".
		return defaultProductLineFolder() + File.separator + CACHE_FOLDER;
	}
}
