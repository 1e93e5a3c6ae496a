/*
 * Opens NGS files for a client that can reach S3. URIs with the scheme "s3", in any case, are read
 * through one AmazonS3 client, and every other URI is handed to StaticNgsDataProvider$. The client
 * is built from system properties at construction, so later changes to them do not affect an
 * existing provider. Alignment files are read through ranged-GET streams, with a ".bai" or ".crai"
 * index found by the static provider's candidate search.
 */
package bd.nexus.platform;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.AmazonS3URI;

import htsjdk.samtools.SamInputResource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import scala.Option;

/**
 * Reads "s3://bucket/key" files with the given credentials; any other URI goes to the static
 * provider.
 * The S3 endpoint is AWS unless the system property {@value #ENDPOINT_PROPERTY} names another
 * (S3-compatible) service; {@value #REGION_PROPERTY} sets the signing region (default us-east-1).
 */
public class S3CapableNgsDataProvider implements NgsDataProvider {
    public static final String ENDPOINT_PROPERTY = "nexus.s3.endpoint";
    public static final String REGION_PROPERTY = "nexus.s3.region";

    private final AmazonS3 s3;

    public S3CapableNgsDataProvider(AWSCredentialsProvider credentialsProvider) {
        this(buildClient(credentialsProvider));
    }

    S3CapableNgsDataProvider(AmazonS3 s3) {
        this.s3 = s3;
    }

    static AmazonS3 buildClient(AWSCredentialsProvider credentialsProvider) {
        String region = System.getProperty(REGION_PROPERTY, Regions.US_EAST_1.getName());
        String endpoint = System.getProperty(ENDPOINT_PROPERTY);
        AmazonS3ClientBuilder builder = AmazonS3ClientBuilder.standard().withCredentials(credentialsProvider);
        // A custom endpoint gets its own signing region and path-style addressing, with the bucket
        // in the path rather than the host name.
        if (endpoint != null && !endpoint.isEmpty()) {
            builder = builder.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(endpoint, region))
                    .withPathStyleAccessEnabled(true);
        } else {
            // On AWS, global bucket access lets buckets in other regions be reached from the
            // default region.
            builder = builder.withRegion(region).withForceGlobalBucketAccessEnabled(true);
        }
        return builder.build();
    }

    private static boolean isS3(ClientURI uri) {
        return "s3".equalsIgnoreCase(uri.uri().getScheme());
    }

    @Override
    public InputStream createInputStream(ClientURI uri) throws IOException {
        if (!isS3(uri)) {
            return StaticNgsDataProvider$.MODULE$.createInputStream(uri);
        }
        AmazonS3URI s3Uri = new AmazonS3URI(uri.uri());
        try {
            // The caller owns the returned content stream and must close it.
            return s3.getObject(s3Uri.getBucket(), s3Uri.getKey()).getObjectContent();
        } catch (AmazonClientException e) {
            // SDK client errors are turned into IOException to fit the interface.
            throw new IOException("Cannot read " + uri.uri() + ": " + e.getMessage(), e);
        }
    }

    @Override
    public boolean isFileAccessible(ClientURI uri) {
        if (!isS3(uri)) {
            return StaticNgsDataProvider$.MODULE$.isFileAccessible(uri);
        }
        return exists(uri.uri());
    }

    private boolean exists(URI uri) {
        try {
            AmazonS3URI s3Uri = new AmazonS3URI(uri);
            // A bucket-only URI has no key and counts as absent; SDK errors and URIs that cannot
            // be parsed also count as absent instead of throwing.
            return s3Uri.getKey() != null && s3.doesObjectExist(s3Uri.getBucket(), s3Uri.getKey());
        } catch (AmazonClientException | IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public SamInputResource createSamInputResource(ClientURI uri) {
        if (!isS3(uri)) {
            return StaticNgsDataProvider$.MODULE$.createSamInputResource(uri);
        }
        SamInputResource resource = SamInputResource.of(new S3SeekableStream(s3, new AmazonS3URI(uri.uri())));
        Option<URI> index = StaticNgsDataProvider$.indexUri(uri.uri(), this::exists);
        if (index.isDefined()) {
            resource = resource.index(new S3SeekableStream(s3, new AmazonS3URI(index.get())));
        }
        return resource;
    }
}
