package bd.nexus.methcn;

/**
 * Versions of the methylation CN reference file format. A reference file starts with the line
 * {@code ##methcn-reference-format=<version>}, followed by {@code ##header=<JSON>} and the
 * tab-separated reference table.
 */
public enum RefFileFormat {
    V1("1");

    public static final String FORMAT_LINE_PREFIX = "##methcn-reference-format=";
    public static final String HEADER_LINE_PREFIX = "##header=";

    private final String version;

    RefFileFormat(String version) {
        this.version = version;
    }

    public String version() {
        return version;
    }

    /**
     * The format named by a format line, or by the bare version as stored with a reference entity.
     */
    public static RefFileFormat fromHeaderLine(String line) {
        // Both "##methcn-reference-format=1" and a bare "1" are accepted, and surrounding
        // whitespace is ignored.
        String v = line.trim();
        if (v.startsWith(FORMAT_LINE_PREFIX)) {
            v = v.substring(FORMAT_LINE_PREFIX.length()).trim();
        }
        for (RefFileFormat f : values()) {
            if (f.version.equals(v)) {
                return f;
            }
        }
        // This is unchecked. readFileStart lets it through rather than turning it into
        // IOException.
        throw new IllegalArgumentException("Unknown methylation reference format: " + line);
    }
}
