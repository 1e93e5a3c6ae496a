package bd.nexus.ui.config.preferences.persist.json;

import bd.nexus.ui.config.preferences.NexusPreferences;
import bd.nexus.ui.config.preferences.NexusPreferencesWrapper;
import bd.nexus.ui.config.preferences.persist.file.FilePersistenceConfig;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Reads and writes the client preferences as JSON, under the single "NexusPreferences" root,
 * in the product line folder.
 *
 */
public class JsonPersist {

	private static final String FILE_NAME = "preferences.json";

	private final Path file;
	private final Gson gson = new GsonBuilder().setPrettyPrinting().create();

	public JsonPersist() {
		// The path is fixed here from user.home, so later changes to that property do not move the
		// file.
		this.file = Paths.get(FilePersistenceConfig.defaultProductLineFolder(), FILE_NAME);
	}

	/**
	 * @param useDefaults when true, a missing or unreadable file gives the default preferences;
	 *                    when false, the failure is thrown
	 */
	public NexusPreferences load(boolean useDefaults) {
		try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
			NexusPreferencesWrapper wrapper = gson.fromJson(reader, NexusPreferencesWrapper.class);
			// Gson gives null for an empty file, and a wrapper without preferences when the root
			// is absent. Both take the same fallback as malformed JSON.
			if (wrapper == null || wrapper.getWrappedPref() == null) {
				throw new JsonParseException("No preferences in " + file);
			}
			return wrapper.getWrappedPref();
		} catch (IOException | JsonParseException ex) {
			if (useDefaults) {
				return new NexusPreferences();
			}
			throw new IllegalStateException("Cannot read the preferences in " + file, ex);
		}
	}

	public void save(NexusPreferences preferences) throws IOException {
		// Creates the product line folder when it is missing. The writer then replaces any
		// existing file.
		Files.createDirectories(file.getParent());
		try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
			gson.toJson(new NexusPreferencesWrapper(preferences), writer);
		}
	}
}
