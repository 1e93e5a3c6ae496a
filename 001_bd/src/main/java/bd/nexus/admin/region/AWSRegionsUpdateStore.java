/*
 * Reads region update data from an S3 bucket with anonymous credentials, serving file readers,
 * metadata streams and a listing of downloadable region keys. The client is built once in the
 * constructor for the bucket region taken from a system property, defaulting to us-east-1, and is
 * shared by every later call. latestUpdates lists every key under a folder prefix page by page and
 * passes each one to the inherited addPath to fill a resource map. It then probes the release
 * notes URL with an HTTP HEAD request and includes that URL only when the answer is 200. In the
 * metadata and listing paths, S3 failures are logged and softened during automatic updates and
 * thrown as CompletionException otherwise.
 */
package bd.nexus.admin.region;

import bd.nexus.admin.ResourceTreeItem;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import legacy.bd.util.CompletionException;

import org.jetbrains.annotations.Nullable;

public class AWSRegionsUpdateStore extends RegionsUpdateStore {

    public static final String RESOURCE_BUCKET
            = "NxClinical-resources";
    
    /**
     * Read once when the class loads; the value must be a name Regions.fromName accepts, otherwise
     * every constructor call fails.
     */
    private final static String S3_BUCKET_REGION = System.getProperty("region_update_s3_bucket_region", Regions.US_EAST_1.getName());

    private final String bucket;
    private final AmazonS3 s3client;
    private final String relNotesUrl;

	public AWSRegionsUpdateStore( String bucket
                                , boolean isAutomaticUpdate
                                , String relNotesUrl) {
		super(isAutomaticUpdate);
		this.bucket = bucket;
        this.relNotesUrl = relNotesUrl;

        // With anonymous credentials requests go unsigned, so only content the bucket exposes
        // publicly can be read.
        Regions awsRegion = Regions.fromName(S3_BUCKET_REGION);
        s3client = AmazonS3ClientBuilder.standard()
                .withCredentials( new AWSStaticCredentialsProvider( new AnonymousAWSCredentials() ) )
                .withRegion(awsRegion).build();
	}

    /**
     * Any client-side failure, such as having no network, is reported as false rather than thrown,
     * so callers can test reachability without handling exceptions.
     */
    public boolean canConnect() {
        try {
            return s3client.doesBucketExist(bucket);
        }
        catch (AmazonClientException ace) {
            return false;
        }
    }

	@Override
	public BufferedReader getReader(String bucket_path) {
        try {
            GetObjectRequest object_request = new GetObjectRequest(bucket, bucket_path);
            S3Object s3object = s3client.getObject(object_request);
            InputStream input_stream = s3object.getObjectContent();
            return new BufferedReader(new InputStreamReader(input_stream));
        } catch (AmazonClientException amazonException) {
            throw new CompletionException(amazonException,
                    "Could not complete downloads because of communication problems with BioDiscovery update server.");
        }
	}

    @Override
    protected InputStream getMetaInputStream( String bucketDir ) {
        try {
            GetObjectRequest objectRequest = new GetObjectRequest(bucket, bucketDir);
            S3Object s3object = s3client.getObject(objectRequest);
            return s3object.getObjectContent();
        }
        catch (AmazonClientException ae) {
            // During automatic updates an unreachable or missing object yields null instead of an
            // exception, so callers must handle a null stream.
            if (isAutomaticUpdate()) {
                Logger.getLogger(getClass().getName()).warning(ae.toString());
                return null;
            }
            else {
                throw new CompletionException(ae, "Failed to get metadata stream.");
            }
        }
    }

    @Override
    protected LatestUpdates latestUpdates(String folder) {
        Map<String, ResourceTreeItem> resourceMap = latestDownloadableRegions(folder);
        URI relNotesUri = availableReleaseNotesOrNull();
        return new LatestUpdates(resourceMap, relNotesUri);
    }
    
	private Map<String, ResourceTreeItem> latestDownloadableRegions(String folder) {
		try {
			Map<String, ResourceTreeItem> resourceMap = new HashMap<>();
			
			// We can filter the list of files returned by specifying
			// a prefix.
			ListObjectsRequest listRequest = new ListObjectsRequest();
			listRequest.setBucketName(bucket);
			listRequest.setPrefix(folder);

			// A listing may be truncated, in which case there will be
			// more if we call list again with the marker returned by the
			// previous listing.  So we wrap the code in a loop so that we
			// can re-do it as many times as we need to.
			while ( gatherFileVersions( s3client, listRequest
                                    	, resourceMap ) ) {}
		
			return resourceMap;
		}
		catch (AmazonClientException ae) {
			// An empty, unmodifiable map makes an automatic check look like "no updates available"
			// instead of an error shown to the user.
			if (isAutomaticUpdate()) {
				Logger.getLogger(getClass().getName()).log(Level.WARNING, "Automatic update cannot access remote server to check for new region files.", ae);
				return Collections.emptyMap();
			}
				
			throw new CompletionException(ae, "Cannot access remote server to check for region file updates.\nThis can be due to settings on your internet firewall.");
		}
	}

	/**
	 * Lists one page, adds each key through addPath, then moves the request's marker to the page's
	 * next marker so the same request continues from there on the next call. It returns true while
	 * S3 reports more pages; for example, 2,500 keys listed at the default page size of 1,000 take
	 * three calls, and only the last returns false.
	 */
	private boolean gatherFileVersions( AmazonS3 s3client
                                      , ListObjectsRequest listRequest
                                      , Map<String, ResourceTreeItem> resourceMap ) {
		ObjectListing objectListing = s3client.listObjects(listRequest);

		for (S3ObjectSummary objectSummary : objectListing.getObjectSummaries()) {
			String path = objectSummary.getKey();
			addPath( path, resourceMap);
		}

		listRequest.setMarker(objectListing.getNextMarker());
		return objectListing.isTruncated();
	}

    /**
     * A HEAD request fetches only the status line and headers, never the body.
     */
    @Nullable
    private URI availableReleaseNotesOrNull () {
        try {
            final java.net.URI uri = new java.net.URI(relNotesUrl);
            final java.net.URL url = uri.toURL();
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            conn.setRequestMethod("HEAD");
            final int code = conn.getResponseCode();
            conn.disconnect();
            // Any status other than 200, as well as a malformed URL or an I/O failure, makes
            // release notes unavailable.
            if (code != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return uri;
        }
        catch (URISyntaxException | IOException e) {
            return null;
        }
    }
}
