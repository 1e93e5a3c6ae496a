package bd.nexus.upload.batch;

import bd.common.util.FileUtil;
import bd.nexus.platform.ClientURI;
import bd.nexus.platform.NgsDataProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

import org.apache.commons.io.FilenameUtils;

/**
 * Provides method to obtain file referenced by Plain Text Batch Sample Data Descriptor
 */
class UploadFileResolver {
    private final File descriptorParent;

    private final NgsDataProvider ngsDataProvider;

    UploadFileResolver(File descriptorParent, NgsDataProvider ngsDataProvider) {
        this.descriptorParent = descriptorParent;
        this.ngsDataProvider = ngsDataProvider;
    }

    boolean fileExists(String filePath) {
        // True if the path exists either as given or relative to the descriptor folder.
        return new File(filePath).exists() || new File(descriptorParent, filePath).exists();
    }

    File getFile(String filePath) {
        File result = new File(filePath);
        // S3 paths are never re-rooted on the descriptor folder. A missing local path is re-rooted
        // even when the re-rooted file is missing too.
        if (!isS3Scheme(filePath)) {
            if (!result.exists())
                result = new File(descriptorParent, filePath);
        }

        return result;
    }

    File downloadFile(String uri) throws IOException {
        String baseName = FilenameUtils.getBaseName(uri);
        // getExtension keeps the double extension .ogm.bam, so the temp file ends in .ogm.bam and
        // the index branch below can match it.
        String ext = getExtension(uri);
        String localFilePath = FileUtil.createPaddedTempFile(baseName, ext).getPath();

        if (!isNgsFileAccessible(uri)) {
            throw new IOException("Remote file (" + uri + ") is not accessible.");
        }

        // The index is fetched first and saved beside the temp file with .bai appended, e.g.
        // x123.ogm.bam.bai. A missing remote index fails the whole download.
        if (ext.equals(".ogm.bam")) {
            String indexUri = uri + ".bai";
            if (!isNgsFileAccessible(indexUri))
                throw new IOException("The BAM file is not paired with an index file (ogm.bam.bai).");
            String localIndexFilePath = localFilePath + ".bai";
            try (InputStream f = ngsDataProvider.createInputStream(uriOrNull(indexUri))) {
                Files.copy(f, Paths.get(localIndexFilePath), StandardCopyOption.REPLACE_EXISTING);
            }
        }

        try (InputStream f = ngsDataProvider.createInputStream(uriOrNull(uri))) {
            Files.copy(f, Paths.get(localFilePath), StandardCopyOption.REPLACE_EXISTING);
        }

        return getFile(localFilePath);
    }

    File fileOrNull(String path) {
        if ((path == null) || path.isEmpty()) {
            return null;
        }
        return getFile(path);
    }

    /**
     * S3 paths become S3 URIs with a lower-cased scheme. Anything else, including text that does
     * not parse as a URI, is treated as a file path and becomes a file URI, or null if the path is
     * invalid for the file system.
     */
    ClientURI uriOrNull(String path) {
        if ((path == null) || path.isEmpty()) {
            return null;
        }
        try {
            URI maybeS3Uri = schemeNormalizedUri(path);
            if (isS3Scheme(maybeS3Uri)) {
                return new ClientURI(maybeS3Uri);
            }
        } catch (URISyntaxException e) {
            // ignore
        }
        try {
            URI fileUri = getFile(path).toPath().toUri();
            return new ClientURI(fileUri);
        } catch (InvalidPathException e) {
            return null;
        }
    }

    boolean isNgsFileAccessible(String fileName) {
        ClientURI clientUri = uriOrNull(fileName);
        if (clientUri != null) {
            return ngsDataProvider.isFileAccessible(clientUri);
        }
        return false;
    }

    private URI schemeNormalizedUri(String path) throws URISyntaxException {
        URI parsedUri = toUriWithS3Encoding(path);
        String normalizedScheme = parsedUri.getScheme() != null ? parsedUri.getScheme().toLowerCase() : null;
        return new URI(normalizedScheme, parsedUri.getSchemeSpecificPart(), parsedUri.getFragment());
    }

    boolean isS3Scheme(String file) {
        boolean isS3Schema = false;
        try {
            isS3Schema = isS3Scheme(toUriWithS3Encoding(file));
        } catch (URISyntaxException e) {
            // A parse failure is logged and treated as not S3.
            Logger.getLogger(FileUtil.class.getPackage().getName()).info(e.getMessage());
        }
        return isS3Schema;
    }

    private boolean isS3Scheme(URI uri) {
        return "s3".equalsIgnoreCase(uri.getScheme());
    }

    private URI toUriWithS3Encoding(String uri) throws URISyntaxException {
        String scheme = "s3";
        String header = scheme + "://";
        if (uri.startsWith(header)) {
            String path = "";
            String uriBody = uri.substring(header.length());
            int slashIndex = uriBody.indexOf('/');
            String host;
            if (slashIndex >= 0) {
                host = uriBody.substring(0, slashIndex);
                path = uriBody.substring(slashIndex);
            } else {
                host = uriBody;
            }
            return new URI(scheme, host, path, null);
        } else {
            return new URI(uri);
        }
    }

    private String getExtension(String filePath) {
        // A path with no extension yields just ".".
        return filePath.endsWith(".ogm.bam") ? ".ogm.bam" : "." + FilenameUtils.getExtension(filePath);
    }
}
