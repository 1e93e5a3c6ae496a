/*
 * Gives htsjdk a seekable view of one S3 object. Each read issues a ranged GET from the current
 * position, and the object's length is taken once from its metadata.
 */
package bd.nexus.platform;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3URI;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.S3Object;

import java.io.IOException;
import java.io.InputStream;

/**
 * Random access to an S3 object through ranged GETs, so that htsjdk can read indexed BAM/CRAM
 * regions without downloading the file.
 */
class S3SeekableStream extends RangedSeekableStream {
    private final AmazonS3 s3;
    private final AmazonS3URI uri;

    S3SeekableStream(AmazonS3 s3, AmazonS3URI uri) {
        this.s3 = s3;
        this.uri = uri;
    }

    @Override
    protected long contentLength() {
        return s3.getObjectMetadata(uri.getBucket(), uri.getKey()).getContentLength();
    }

    @Override
    public int read(byte[] buffer, int offset, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (position >= length()) {
            return -1;
        }
        // The range end is inclusive and clipped to the object; for example, position 0 and len
        // 100 on a 50-byte object request bytes 0 to 49.
        long end = Math.min(position + len, length()) - 1;
        GetObjectRequest request = new GetObjectRequest(uri.getBucket(), uri.getKey()).withRange(position, end);
        int total = 0;
        try (S3Object object = s3.getObject(request); InputStream in = object.getObjectContent()) {
            int n;
            // Keeps reading until len bytes have arrived or the response ends, since a single
            // InputStream.read may return fewer.
            while (total < len && (n = in.read(buffer, offset + total, len - total)) > 0) {
                total += n;
            }
        } catch (AmazonClientException e) {
            throw new IOException("Cannot read " + getSource() + ": " + e.getMessage(), e);
        }
        position += total;
        // A response with no bytes is reported as end of stream, and the position advances only by
        // the bytes that arrived.
        return total == 0 ? -1 : total;
    }

    @Override
    public void close() {
        // Each read opens and closes its own ranged request; nothing stays open in between.
    }

    @Override
    public String getSource() {
        return uri.getURI().toString();
    }
}
