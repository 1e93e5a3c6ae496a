package legacy.bd.nexus.ui.sampledrilldown;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import legacy.bd.nexus.data.Sample;
import legacy.bd.util.CompletionException;

/** Shared actions of the older sample drill-down. */
public final class SingleSampleDrillDownPanel {

    /** The file in a sample directory recording when its calls were last changed by hand. */
    public static final String CALLS_MODIFIED_FILE = "calls.modified";

    /**
     * Holds static actions only, so it is never instantiated.
     */
    private SingleSampleDrillDownPanel() {
    }

    /** Records in the sample's directory that (and when) its calls were changed by hand. */
    public static void markCallsModified(Sample sample) {
        File marker = new File(sample.directory(), CALLS_MODIFIED_FILE);
        try {
            // Files.write creates the file or truncates an existing one, so each call replaces the
            // earlier time with the current epoch milliseconds.
            Files.write(marker.toPath(), Long.toString(System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // The I/O failure is rethrown unchecked, naming the sample it concerns.
            throw new CompletionException(e, "Unable to mark the calls of " + sample.name() + " as modified: "
                    + e.getMessage());
        }
    }
}
