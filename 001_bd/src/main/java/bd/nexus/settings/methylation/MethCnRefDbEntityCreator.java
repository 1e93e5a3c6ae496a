/*
 * Reads the start of a methylation CN reference file, checks that its header names a genome build,
 * and stores the file as a MethCnReference in the given system data store under that build, named
 * after the file without its extension. A JSON header kept with it records the raw header, file
 * format version, uploader, upload date, species and build. Progress is set to 0 before the upload
 * and 1 after it, and read failures surface as CompletionException.
 */
package bd.nexus.settings.methylation;

import bd.dbentities.core.DataStore;
import bd.domainentities.core.MethCnReference;
import bd.nexus.methcn.RefFileReader;
import bd.nexus.methcn.RefHeader;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import legacy.bd.framework.ProgressDone;
import legacy.bd.util.CompletionException;

import org.apache.commons.io.FilenameUtils;

import scala.Tuple2;

/**
 * Uploads a methylation CN reference file as a reference entity of the build its header names.
 */
public class MethCnRefDbEntityCreator {
    /**
     * Recorded as the uploader in the stored header.
     */
    private final String username;
    private final File refFile;

    public MethCnRefDbEntityCreator(String username, File refFile) {
        this.username = username;
        this.refFile = refFile;
    }

    /**
     * The name a reference file is stored under: its file name without extension.
     */
    public static String getRefName(File refFile) {
        // Only the last extension is removed: "ref.set.txt" gives "ref.set".
        return FilenameUtils.removeExtension(refFile.getName());
    }

    /**
     * Throws PathExistsException if the build already has a reference of that name.
     */
    public Tuple2<MethCnReference, RefHeader> createRef(DataStore systemDataStore, ProgressDone progress) {
        RefFileReader.FileStart start;
        try {
            start = new RefFileReader().readFileStart(refFile);
        } catch (IOException | IllegalArgumentException e) {
            // Read errors and IllegalArgumentException are both wrapped, so callers handle one
            // failure type.
            throw new CompletionException(e);
        }
        // Checked before any progress or store write, so a header without a build creates nothing.
        if (start.header.getConfig().getGenomeBuild() == null) {
            throw new CompletionException("The header of " + refFile.getName() + " names no build");
        }
        progress.setText("Uploading " + refFile.getName());
        progress.setProgress(0.0);
        MethCnReference ref = new MethCnReference(systemDataStore, start.header.getConfig().getGenomeBuild(), getRefName(refFile));
        JsonObject header = new JsonObject();
        header.addProperty("headerJson", start.headerJson);
        header.addProperty("fileFormatVer", start.format.version());
        header.addProperty("uploader", username);
        // Day of week, month, day and year in the default locale and time zone.
        header.addProperty("uploadDate", new SimpleDateFormat("E-MMM-dd-yyyy").format(new Date()));
        header.addProperty("species", start.header.getConfig().getGenomeSpecies());
        header.addProperty("build", start.header.getConfig().getGenomeBuild());
        // Progress reaches 1.0 only after this call returns.
        ref.create(header, refFile);
        progress.setProgress(1.0);
        // The header is returned with the reference so callers can use its config without reading
        // the file again.
        return new Tuple2<>(ref, start.header);
    }
}
