package bd.common.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stream helpers.
 */
public final class IOUtil {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private IOUtil() {
    }

    /**
     * Copies the stream into the file (replacing it) while computing its digest with the named
     * algorithm ("MD5", "SHA-256", ...). Closes the stream. Returns the digest as lower-case hex.
     */
    public static String saveToFileAndDigest(InputStream in, File file, String algorithm) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException nsae) {
            // Closed here because the try-with-resources below, which would close it, is never
            // reached.
            in.close();
            throw new IOException("Unknown digest algorithm " + algorithm, nsae);
        }
        // Closing din closes in as well; FileOutputStream truncates an existing file.
        try (InputStream din = new DigestInputStream(in, digest);
             OutputStream out = new FileOutputStream(file)) {
            din.transferTo(out);
        }
        // Reached only after the whole stream went through din; on a failure no digest is returned
        // and the file may hold only part of the content.
        return toHex(digest.digest());
    }

    /** Lower-case hexadecimal form of the bytes. */
    public static String toHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask undoes sign extension: byte 0xAB (-85) >> 4 is -6, & 0xF gives 10, so the
            // pair is "ab".
            chars[2 * i] = HEX[(bytes[i] >> 4) & 0xF];
            chars[2 * i + 1] = HEX[bytes[i] & 0xF];
        }
        return new String(chars);
    }
}
