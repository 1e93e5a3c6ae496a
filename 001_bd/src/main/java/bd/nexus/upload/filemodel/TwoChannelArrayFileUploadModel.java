package bd.nexus.upload.filemodel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** A model of a two channel array: an experiment file and a control file, listed in that order. */
public class TwoChannelArrayFileUploadModel implements ArrayFileUploadModel {

  final File experimentFile;
  final File controlFile;

  @Override
  public Collection<File> getFiles() {
    // The order is fixed: experiment first, then control. Callers can rely on index 0 being the
    // experiment file. A new list is built on every call.
    List<File> result = new ArrayList<>(fileCount());
    result.add(experimentFile);
    result.add(controlFile);
    return result;
  }

  @Override
  public int fileCount() {
    return 2;
  }

  public TwoChannelArrayFileUploadModel(File experimentFile, File controlFile) {
    this.experimentFile = experimentFile;
    this.controlFile = controlFile;
  }
}
