/*
 * Serves region update data from a local directory tree, treating the bucket string as the root
 * directory path. latestUpdates walks the folder under that root recursively, passes the
 * root-relative path of each file and directory, the folder itself included, to the inherited
 * addPath, and reports no release notes. Readers and metadata streams open files relative to the
 * root. For a missing file they log and throw SwallowException during automatic updates, and throw
 * CompletionException otherwise.
 */
package bd.nexus.admin.region;

import bd.nexus.admin.ResourceTreeItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import legacy.bd.framework.SwallowException;
import legacy.bd.util.CompletionException;

public class LocalRegionsUpdateStore extends RegionsUpdateStore {

	private final String bucket;
	
	public LocalRegionsUpdateStore(String bucket, boolean isAutomaticUpdate) {
		super(isAutomaticUpdate);
		this.bucket = bucket;
	}

	@Override
	protected LatestUpdates latestUpdates(String folder) {
		Map<String, ResourceTreeItem> resourceMap = latestDownloadableRegions(folder);
		return new LatestUpdates(resourceMap, null );
	}
    
    private Map<String, ResourceTreeItem> latestDownloadableRegions(String folder) {
		File directory = new File(new File(bucket), folder);
		Map<String, ResourceTreeItem> resourceMap = new HashMap<>();
		lookup(directory, resourceMap);
		return resourceMap;
	}

	@Override
	public BufferedReader getReader(String bucketPath) {
		File file = new File(new File(bucket), bucketPath);
		try {
			return new BufferedReader(new FileReader(file));
		} catch (FileNotFoundException fnf) {
			if (isAutomaticUpdate()) {
				Logger.getLogger(getClass().getName()).warning(fnf.getMessage()+" in local getReader()");
				throw new SwallowException(fnf.getMessage());
			} else
				throw new CompletionException(fnf, " in local getReader()");
		}
	}

	@Override
	protected InputStream getMetaInputStream( String bucketDir ) {
		try {
			return new FileInputStream(new File(new File(bucket), bucketDir));
		} catch (FileNotFoundException fnf) {
			if (isAutomaticUpdate()) {
				Logger.getLogger(getClass().getName()).warning(fnf.getMessage());
				throw new SwallowException(fnf.getMessage());
			} else
				throw new CompletionException(fnf, " when getting metadata");
		}
	}

	/**
	 * Removes the bucket prefix plus one separator from the absolute path, with backslashes turned
	 * into slashes. This assumes bucket is an absolute, slash-separated path with no trailing
	 * slash: bucket /data/regions and file /data/regions/hg19/a.bed give hg19/a.bed, and the root
	 * itself gives an empty string.
	 */
	private String getRelativePath(File f) {
		String absPath = f.getAbsolutePath().replace('\\', '/');
		if (absPath.length() == bucket.length())
			return "";
		else
			return absPath.substring(bucket.length()+1);
	}
	
	/**
	 * Each path is recorded before any descent, so directories are added as well as files; if the
	 * folder does not exist, only its own path reaches addPath.
	 */
	private void lookup(File file, Map<String, ResourceTreeItem> resourceMap) {
		addPath(getRelativePath(file), resourceMap );
        if ( file.isDirectory() ) {
            for (File f : file.listFiles()) {
                lookup(f, resourceMap);
            }
        }
	}

}
