/*
 * Checks and parses the first two lines of a methylation CN reference file. readFileStart reads
 * the format line and the header line, rejects a file whose lines lack the expected prefixes,
 * resolves the format, strips the header prefix and hands the JSON to readHeader, which parses it
 * for that format. Format and header problems surface as IOException, except an unknown version,
 * which fromHeaderLine reports as IllegalArgumentException.
 */
package bd.nexus.methcn;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads the format and header of methylation CN reference files.
 */
public class RefFileReader {
    /**
     * Gson instances can be reused across calls and threads, so one is shared.
     */
    private static final Gson GSON = new Gson();

    /**
     * The header JSON of the given format as a RefHeader.
     */
    public RefHeader readHeader(String headerJson, RefFileFormat format) throws IOException {
        // V1 is the only format with a parser; any other reaches the default branch and fails.
        switch (format) {
            case V1:
                try {
                    RefHeader header = GSON.fromJson(headerJson, RefHeader.class);
                    // A header that parses but lacks config or stats is rejected here instead of
                    // reaching callers with null parts.
                    if (header == null || header.getConfig() == null || header.getStats() == null) {
                        throw new IOException("Incomplete methylation reference header");
                    }
                    return header;
                } catch (JsonParseException e) {
                    throw new IOException("Invalid methylation reference header: " + e.getMessage(), e);
                }
            default:
                throw new IOException("Unsupported methylation reference format " + format);
        }
    }

    /**
     * The format line and header JSON at the start of a reference file.
     */
    public FileStart readFileStart(File refFile) throws IOException {
        try (BufferedReader reader = Files.newBufferedReader(refFile.toPath(), StandardCharsets.UTF_8)) {
            String formatLine = reader.readLine();
            String headerLine = reader.readLine();
            // A file shorter than two lines yields null for a missing line and is rejected the
            // same as a wrong prefix.
            if (formatLine == null || !formatLine.startsWith(RefFileFormat.FORMAT_LINE_PREFIX)
                    || headerLine == null || !headerLine.startsWith(RefFileFormat.HEADER_LINE_PREFIX)) {
                throw new IOException(refFile.getName() + " is not a methylation CN reference file");
            }
            RefFileFormat format = RefFileFormat.fromHeaderLine(formatLine);
            // For example "##header={...}" leaves "{...}" as the JSON.
            String headerJson = headerLine.substring(RefFileFormat.HEADER_LINE_PREFIX.length());
            return new FileStart(format, headerJson, readHeader(headerJson, format));
        }
    }

    /**
     * Keeps the raw JSON beside the parsed header.
     */
    public static class FileStart {
        public final RefFileFormat format;
        public final String headerJson;
        public final RefHeader header;

        FileStart(RefFileFormat format, String headerJson, RefHeader header) {
            this.format = format;
            this.headerJson = headerJson;
            this.header = header;
        }
    }
}
