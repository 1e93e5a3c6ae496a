package bd.nexus.operations.cram;

/**
 * A CRAM reference FASTA offered by the server: its file name and where it is stored there.
 */
public class CramRefFile {
    private final String filename;
    private final String resourcePath;

    /**
     * resourcePath is relative to the server's resource store: the CramReferences folder, "/" and
     * the file name.
     */
    public CramRefFile(String filename, String resourcePath) {
        this.filename = filename;
        this.resourcePath = resourcePath;
    }

    public String getFilename() {
        return filename;
    }

    public String getResourcePath() {
        return resourcePath;
    }
}
