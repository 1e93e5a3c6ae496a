package bd.nexus.upload.filemodel;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/** A model of an array entity made up of multiple files, each registered under a key. */
public class MultifileArrayUploadModel implements ArrayFileUploadModel {

  /**
   * Keyed by file key, so registering a second file under an existing key replaces the first and
   * fileCount() does not grow.
   */
  private final Map<String, File> multiFileSampleModels = new HashMap<>();

  public void addSubFile(String fileKey, File file) {
    multiFileSampleModels.put(fileKey, file);
  }

  public boolean containsMultiFileSampleModel(String fileKey) {
    return multiFileSampleModels.containsKey(fileKey);
  }

  @Override
  public Collection<File> getFiles() {
    // This is a live view of the map values in HashMap order, not in the order the files were
    // added; later addSubFile calls show up in it.
    return multiFileSampleModels.values();
  }

  @Override
  public int fileCount() {
    return multiFileSampleModels.size();
  }
}
