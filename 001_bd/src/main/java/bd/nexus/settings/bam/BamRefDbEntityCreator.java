package bd.nexus.settings.bam;

import bd.dbentities.core.DataStore;
import bd.domainentities.core.BamReference;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import legacy.bd.framework.ProgressDone;
import legacy.bd.util.CompletionException;

import org.apache.commons.io.FilenameUtils;

/**
 * Uploads a multiscale BAM reference file. The file starts with the lines
 * {@code ##bam-reference-format=<version>} and {@code ##header=<JSON>}; the header names the
 * genome (species, build), the builder (builderVer, builderBuildNumber), the BAMs or depth files it
 * was built from (bamUsed, depthUsed) and the binning settings.
 */
public class BamRefDbEntityCreator {
    public static final String FORMAT_LINE_PREFIX = "##bam-reference-format=";
    public static final String HEADER_LINE_PREFIX = "##header=";

    private final String username;
    private final File refFile;

    public BamRefDbEntityCreator(String username, File refFile) {
        this.username = username;
        this.refFile = refFile;
    }

    /**
     * The name a reference file is stored under: its file name without extension.
     */
    public static String getRefName(File refFile) {
        return FilenameUtils.removeExtension(refFile.getName());
    }

    /**
     * Throws PathExistsException if the build already has a reference of that name.
     */
    public BamReference createRef(DataStore systemDataStore, ProgressDone progress, String entityType) {
        String formatVersion;
        JsonObject header;
        // Only the first two lines are read here. The whole file is passed to ref.create later.
        try (BufferedReader reader = Files.newBufferedReader(refFile.toPath(), StandardCharsets.UTF_8)) {
            String formatLine = reader.readLine();
            String headerLine = reader.readLine();
            // Both lines are checked before any parsing. A file shorter than two lines, or with
            // the prefixes in the wrong order, is rejected with an IOException, which the catch
            // below wraps.
            if (formatLine == null || !formatLine.startsWith(FORMAT_LINE_PREFIX)
                    || headerLine == null || !headerLine.startsWith(HEADER_LINE_PREFIX)) {
                throw new IOException(refFile.getName() + " is not a BAM reference file");
            }
            // Surrounding whitespace is trimmed from the version, so "##bam-reference-format= 2 "
            // gives "2".
            formatVersion = formatLine.substring(FORMAT_LINE_PREFIX.length()).trim();
            header = JsonParser.parseString(headerLine.substring(HEADER_LINE_PREFIX.length())).getAsJsonObject();
        } catch (IOException e) {
            throw new CompletionException(e);
        } catch (JsonParseException | IllegalStateException e) {
            throw new CompletionException(e, "Invalid header in " + refFile.getName());
        }
        // The build is required because it decides where the reference entity is created. This
        // check runs before any progress is reported.
        if (!header.has("build")) {
            throw new CompletionException("The header of " + refFile.getName() + " names no build");
        }
        progress.setText("Uploading " + refFile.getName());
        progress.setProgress(0.0);
        BamReference ref = new BamReference(systemDataStore, entityType, header.get("build").getAsString(), getRefName(refFile));
        // These properties are added to the parsed header. If the file's header already has fields
        // of the same names, addProperty replaces them.
        header.addProperty("fileFormatVer", formatVersion);
        header.addProperty("uploader", username);
        // The day and month names come from the default locale, and the date from the default time
        // zone.
        header.addProperty("uploadDate", new SimpleDateFormat("E-MMM-dd-yyyy").format(new Date()));
        ref.create(header, refFile);
        progress.setProgress(1.0);
        return ref;
    }
}
