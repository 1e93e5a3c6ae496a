/*
 * Serves region update data from one zip archive on disk to the RegionsUpdateStore base class:
 * metadata streams, a listing of the archive's files, and readers for single entries. Each access
 * reopens the archive at zipPath, reads what it needs fully into memory and closes it again, so
 * returned streams never depend on an open archive. latestUpdates walks every entry, adds file
 * paths to a sorted map and extracts the release-notes entry to the system temp directory to give
 * its URI. Read failures are logged and rethrown as SwallowException during automatic updates, or
 * rethrown as CompletionException otherwise.
 */
package bd.nexus.admin.region;

import bd.common.util.FileUtil;
import bd.nexus.admin.ResourceTreeItem;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import legacy.bd.framework.SwallowException;
import legacy.bd.util.CompletionException;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ZippedRegionsUpdateStore extends RegionsUpdateStore {
    /**
     * tracksUpdateFileName is matched as a substring of entry names and is also the name of the
     * extracted temp file.
     */
    private final String zipPath, tracksUpdateFileName;
    public ZippedRegionsUpdateStore(String zipPath, boolean isAutomaticUpdate, String relNotesFileName) {
        super(isAutomaticUpdate);
        this.zipPath = zipPath;
        tracksUpdateFileName = relNotesFileName;
    }
    @Override
    protected InputStream getMetaInputStream(String bucketDir) {
        try (ZipFile zipFile = new ZipFile(new File(zipPath))) {
            // No meta file gives null; the entry is read before the archive is closed.
            final ZipEntry entry = zipFile.getEntry(bucketDir);
            return entry == null ? null : new ByteArrayInputStream(IOUtils.toByteArray(zipFile.getInputStream(entry)));
        } catch (IOException ioe) {
            if(isAutomaticUpdate()) {
                warn(ioe.getMessage()+" when getting metadata");
                throw new SwallowException(ioe.getMessage());
            }
            else
                throw new CompletionException(ioe, "Unable to get metadata of "+bucketDir);
        }
    }
    @Override
    protected RegionsUpdateStore.LatestUpdates latestUpdates(String folder) {
        // Declared outside the try so the finally block can close the archive; a failure on close
        // is only logged.
        ZipFile zipFile = null;
        try{
            URI relNotesUri = null;
            zipFile = new ZipFile(new File(zipPath));
            // TreeMap keeps the collected entries sorted by key whatever the archive's entry
            // order.
            final Map<String, ResourceTreeItem> result = new TreeMap<>();
            final Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while(entries.hasMoreElements()){
                final ZipEntry entry = entries.nextElement();
                // A substring match, so "docs/tracks.txt" matches "tracks.txt"; if several entries
                // match, each is extracted to the same temp file and the last one wins.
                if (entry.getName().contains(tracksUpdateFileName))
                    relNotesUri = getReleaseNotesUri(entry);
                else if (!entry.isDirectory())
                    addPath(entry.getName(), result);
            }
            return new RegionsUpdateStore.LatestUpdates(result, relNotesUri);
        } catch (IOException ioe) {
            if(isAutomaticUpdate()) {
                warn("Seems region.zip is corrupted "+ioe.getMessage());
                throw new SwallowException(ioe.getMessage());
            }
            else
                throw new CompletionException(ioe, "Seems region.zip is corrupted ");
        } finally {
            if(zipFile!=null)
                try {
                    zipFile.close();
                } catch (IOException closeExc) {
                    warn("Closing of region.zip caused "+closeExc.getMessage());
                }
        }
    }
    @Override
    public BufferedReader getReader(String bucketPath) {
        // InputStreamReader is built without a charset, so entry bytes are decoded with the
        // platform default.
        return new BufferedReader(new InputStreamReader(getFileInputStream(bucketPath)));
    }
    private InputStream getFileInputStream(String bucketPath) {
            try (ZipFile zipFile = new ZipFile(new File(zipPath))) {
                // The entry is copied into a byte array before try-with-resources closes the
                // archive.
                return new ByteArrayInputStream(IOUtils.toByteArray(zipFile.getInputStream(zipFile.getEntry(bucketPath))));
            } catch (IOException ioe) {
                if(isAutomaticUpdate()) {
                    warn(ioe.getMessage()+" trying to get reader of "+zipPath);
                    throw new SwallowException(ioe.getMessage());
                }
                else
                    throw new CompletionException(ioe, "Failed to obtain reader for "+bucketPath);
            }
    }
    /**
     * Returns true only if the copy finished; an IOException from the output file or the copy is
     * logged and gives false rather than being thrown.
     */
    private boolean extractTracksUpdate(@NotNull ZipEntry tracksUpdateZipEntry, Path outputPath) {
        boolean retv = false;
        // Files.newOutputStream truncates any existing file at outputPath.
        try (OutputStream out = Files.newOutputStream(outputPath);
             InputStream in = getFileInputStream(tracksUpdateZipEntry.getName())) {
            IOUtils.copy(in, out);
            retv = true;
        } catch(IOException ioe) {
            warn(ioe.getMessage());
        }
        return retv;
    }
    private void warn(String s) {
        // getClass() gives the runtime class, so subclasses log under their own name.
        Logger.getLogger(getClass().getName()).warning(getClass().getName()+": "+ s);
    }
    @Nullable
    private URI getReleaseNotesUri(ZipEntry tracksUpdateZipEntry) {
        // A fixed path in the temp directory, shared by every call and overwritten on each
        // extraction.
        final Path tracksPath = Paths.get(FileUtil.SYS_TEMP_DIR, tracksUpdateFileName);
        if(extractTracksUpdate(tracksUpdateZipEntry,tracksPath))
            return tracksPath.toUri();
        else
            return null;
    }
}
