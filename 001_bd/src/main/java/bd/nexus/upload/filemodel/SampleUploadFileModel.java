/*
 * Holds one sample's upload inputs: an optional array data model, optional SNV, BAM and SV files,
 * factor values and ignored factor names, plus an UploadModel status and, once upload ends, the
 * returned Sample. A SampleUploadFileGroup registers it through setGroup and later calls setSample
 * and markUploaded on it. The status, error, skip and overwrite methods all forward to the status
 * object, which every constructor sets. The static getSampleName derives a sample name from a file
 * id according to the sample type.
 */
package bd.nexus.upload.filemodel;

import bd.common.util.FileUtil;
import bd.domainentities.core.Sample;
import bd.nexus.admin.SampleTypeBasicInfo;
import bd.nexus.datatype.OgmAttributes;
import bd.nexus.upload.FilesToModel;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * A model of the files being uploaded for one sample -- the array data _may_ be more than one
 * file. The uploaded Sample is set once the upload step has finished.
 */
public class SampleUploadFileModel {

  /**
   * Factor values by factor name; getGender reads the entry under Sample.GENDER().
   */
  public final Map<String, String> factors = new HashMap<>();
  public final Set<String> ignored = new HashSet<>();
  public UploadModel status;
  /** Files associated with the sample -- may be array/BAM/SNV by itself, or array/BAM and SNV. */
  @Nullable
  private File snvFile;
  @Nullable
  private File bamFile;
  @Nullable
  private File svFile;
  @Nullable private ArrayFileUploadModel arrayData;
  private String sampleName;
  private Sample uploaded = null;

  private SampleUploadFileGroup group = null;

  @Override
  public boolean equals(Object other) {
    assert other instanceof SampleUploadFileModel;
    // Names compare ignoring case, so models for "S1" and "s1" are equal.
    return sampleName.equalsIgnoreCase(((SampleUploadFileModel) other).sampleName);
  }

  /**
   * Passes false so no message dialog is shown; the status is still marked failed and the dialog
   * is told of the change.
   */
  public void setError(String error) {
    status.setError(error, false);
  }

  public void markSkipped() {
    status.markSkipped();
  }

  public void markOverwritten() {
    status.markOverritten();
  }

  /**
   * Takes a status built by the caller and starts with no array data.
   */
  public SampleUploadFileModel(String sampleName, UploadModel status) {
    arrayData = null;
    this.sampleName = sampleName;
    this.status = status;
  }

  public SampleUploadFileModel(
      FilesToModel.LoadFileTableProxy dlg, String sampleName, File file) {
    this.sampleName = sampleName;
    // A single file is wrapped as a non-temporary array model, so dispose never deletes it.
    this.arrayData = new StandardArrayFileUploadModel(file);
    this.status = new UploadModel(dlg);
  }

  public SampleUploadFileModel(FilesToModel.LoadFileTableProxy dlg, String sampleName) {
    this.sampleName = sampleName;
    this.status = new UploadModel(dlg);
  }

  @Override
  public String toString() {
    return getSampleName();
  }

  public void setSample(Sample sample) {
    this.uploaded = sample;
  }

  public Sample getSample() {
    return this.uploaded;
  }

  @Nullable
  public Collection<File> getFiles() {
    // With no array model an empty list is returned rather than null.
    if (arrayData != null) {
      return arrayData.getFiles();
    } else {
      return Collections.emptyList();
    }
  }

  public boolean hasCnvData() {
    return arrayData != null;
  }

  public boolean hasSnvData() {
    return snvFile != null;
  }

  public boolean hasBamData() {
    return bamFile != null;
  }

  public boolean hasSvData() {
    return svFile != null;
  }

  public String getGender() {
    String result = factors.get(Sample.GENDER());
    // A missing or empty gender factor becomes Sample.UNSPECIFIED().
    return (result == null || "".equals(result)) ? Sample.UNSPECIFIED() : result;
  }

  public void setFactor(String factorName, String value) {
    factors.put(factorName, value);
  }

  public String getFactor(String factorName) {
    return factors.get(factorName);
  }

  public void dispose() {
    if (arrayData != null) {
      arrayData.dispose();
    }
  }

  public void ignore(String factorName) {
    ignored.add(factorName);
  }

  public String getSampleName() {
    return sampleName;
  }

  /**
   * Renaming does not change the key under which a group already stores this model.
   */
  public void setSampleName(String sampleName) {
    this.sampleName = sampleName;
  }

  /**
   * Package-private; SampleUploadFileGroup.setSamples calls it after attaching the uploaded
   * sample.
   */
  void markUploaded() {
    status.setDone();
  }

  /** Get the sample name from the filename -- removing extensions, etc... */
  public static String getSampleName(String id, SampleTypeBasicInfo sampleType) {
    if (sampleType.isMultiSampleFileType()) {
      // Files holding several samples keep the id unchanged, path included.
      return id;
    } else  if (sampleType.isOgmBam() && id.endsWith(".ogm.bam")) {
      // The two-part extension is named whole so both parts go, not just the last one as in the
      // general branch.
      return FileUtil.removeFilenameExtension(id, new String[]{".ogm.bam"});
    } else  if (sampleType.isOgmVcfCn() && id.endsWith(OgmAttributes.VCF_FILE_EXTENSION())) {
      return FileUtil.removeFilenameExtension(id, new String[]{OgmAttributes.VCF_FILE_EXTENSION()});
    } else {
      // The general case drops the directory, then the last extension, e.g. "/data/s1.v2.cel"
      // gives "s1.v2"; dot > 0 keeps a leading-dot name such as ".cel" whole.
      String name = new File(id).getName();

      int dot = name.lastIndexOf(".");
      if (dot > 0) {
        name = name.substring(0, dot);
      }
      return name;
    }
  }

  public void setGroup(SampleUploadFileGroup group) {
    this.group = group;
  }

  public SampleUploadFileGroup getGroup() {
    return this.group;
  }

  /**
   * Return the array data model for this sample, or null if the sample has no array data.
   */
  @Nullable
  public ArrayFileUploadModel getArrayData() {
    return arrayData;
  }

  public void setArrayData(@Nullable ArrayFileUploadModel arrayData) {
    this.arrayData = arrayData;
  }

  @Nullable
  public File getSnvFile() {
    return snvFile;
  }

  public void setSnvFile(@Nullable File snvFile) {
    this.snvFile = snvFile;
  }

  @Nullable
  public File getBamFile() {
    return bamFile;
  }

  public void setBamFile(@Nullable File bamFile) {
    this.bamFile = bamFile;
  }

  @Nullable
  public File getSvFile() {
    return svFile;
  }

  public void setSvFile(@Nullable File svFile) {
    this.svFile = svFile;
  }

}
