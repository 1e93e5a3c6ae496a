/*
 * Wraps one array file, reported as a singleton with a count of 1; when built with the temp flag,
 * dispose deletes the file if it still exists.
 */
package bd.nexus.upload.filemodel;

import java.io.File;
import java.util.Collection;
import java.util.Collections;

/** The standard model for a single file representing data being uploaded. */
public class StandardArrayFileUploadModel implements ArrayFileUploadModel {

  private final File arrayFile;
  private final boolean isTempFile;


  public  StandardArrayFileUploadModel(File arrayFile) {
    this(arrayFile, false);
  }

  @Override
  public Collection<File> getFiles() {
    return Collections.singleton(arrayFile);
  }

  @Override
  public int fileCount() {
    return 1;
  }

  @Override
  public void dispose() {
    // The result of delete is ignored, so a failed delete leaves the file in place without notice.
    if (isTempFile && arrayFile.exists()) {
      //noinspection ResultOfMethodCallIgnored
      arrayFile.delete();
    }
  }

  public  StandardArrayFileUploadModel(File arrayFile, boolean isTempFile) {
    this.arrayFile = arrayFile;
    this.isTempFile = isTempFile;
  }
}
