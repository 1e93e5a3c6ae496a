/*
 * Sorts a batch of selected upload files into CNV (array), SNV, BAM and SV lists. The sort depends
 * on the sample class and the file extensions. It then turns each list into rows of a
 * FileTableModel, so files that resolve to the same sample name share one SampleUploadFileModel.
 * preprocessFiles must run before processToFileModels, because the lists it fills are the only
 * input to the later steps. Array files go first. For multi-sample file types their names come
 * from a SamplenamesWorker, and the row-building callback runs only when that worker delivers its
 * result. SNV, BAM and SV files are attached to rows by name right away.
 */
package bd.nexus.upload;

import bd.common.util.FileUtil;
import bd.nexus.admin.SampleTypeBasicInfo;
import bd.nexus.datatype.BAMMultiscaleFileType;
import bd.nexus.datatype.BAMSelfRefFileType;
import bd.nexus.datatype.IlluminaMethIdatSampleCreator;
import bd.nexus.datatype.OgmAttributes;
import bd.nexus.operations.bam.BamIterativeSupplier;
import bd.nexus.settings.SNVProcessingTypes$;
import bd.nexus.upload.filemodel.ArrayFileUploadModel;
import bd.nexus.upload.filemodel.MultifileArrayUploadModel;
import bd.nexus.upload.filemodel.SampleUploadFileGroup;
import bd.nexus.upload.filemodel.SampleUploadFileModel;
import bd.nexus.upload.filemodel.UploadModel;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import legacy.bd.util.CompletionException;

import org.apache.commons.io.FilenameUtils;

import scala.Option;

public class FilesToModel {

  /**
   * Drives every routing decision: which lists a file lands in, how array sample names are
   * obtained, and whether IDAT pairing applies.
   */
  private final SampleTypeBasicInfo sampleType;
  /**
   * One worker per file. A file already being parsed gets an extra callback instead of a second
   * worker and a second progress load.
   */
  private final Map<File, SampleUploadPrecomputing<?>> workers = new HashMap<>();

  /**
   * A file can sit in more than one list, for example an OGM VCF in both cnvFiles and svFiles, or
   * an NGS BAM in both bamFiles and cnvFiles. The lists are never cleared, so a repeated
   * preprocessFiles call appends the same files again.
   */
  private final ArrayList<File> cnvFiles = new ArrayList<>();
  private final ArrayList<File> snvFiles = new ArrayList<>();
  private final ArrayList<File> bamFiles = new ArrayList<>();
  private final ArrayList<File> svFiles = new ArrayList<>();

  /**
   * Each branch of this chain is exclusive by sample class. Files matching no rule of a branch are
   * dropped only in the low-res WGS branch; the other branches send leftovers to cnvFiles.
   */
  void preprocessFiles(File[] files) {
    if (sampleType.isNGSSampleClass() || sampleType.isOgmSampleClass() || sampleType.isOgmOnlySampleClass() ||
        sampleType.isMethCnSampleClass()) {
      // The SNV extensions come from the sample type's SNV data type, so the same file can count
      // as SNV for one sample type and as CNV for another.
      String[] expectedSNVFileExtensions = SNVProcessingTypes$.MODULE$.getFileExtensions(sampleType.getSNVDataType());
      for (File f : files) {
        // The OGM VCF test comes first, so a file with that extension never reaches the SNV
        // extension test. Depending on the flags, it may end up in no list at all.
        if (isOgmFile(f)) {
          if (sampleType.isOgmVcfCn()) {
            cnvFiles.add(f);
          }
          if (sampleType.isOgmSv()) {
            svFiles.add(f);
          }
        } else if (FileUtil.filenameEndsWith(f.getName(), expectedSNVFileExtensions)) {
          snvFiles.add(f);
        } else if (isNgsBamFile(f)) {
          bamFiles.add(f);
          if (sampleType.isNgsBamMsr() || sampleType.isNgsBamSelfRef()) {
            cnvFiles.add(f);
          }
        } else {
          cnvFiles.add(f);
        }
      }
    } else if (sampleType.isLowResWgsSampleClass()) {
      // Only ".bam" files are kept, and only for the multiscale and self-reference BAM data types.
      // Any other data type in this class yields empty lists.
      if (BAMMultiscaleFileType.NAME().equals(sampleType.getDataType()) ||
          BAMSelfRefFileType.NAME().equals(sampleType.getDataType())) {
        for (File f : files) {
          if (f.getName().endsWith(".bam")) {
            bamFiles.add(f);
            cnvFiles.add(f);
          }
        }
      }
    } else if (sampleType.isGxASampleClass()) {
      // GxA files are never filtered by extension. When the sample type has SNV, every file is
      // both a CNV and an SNV input.
      cnvFiles.addAll(Arrays.asList(files));
      if (sampleType.getHasSNV()) {
        snvFiles.addAll(Arrays.asList(files));
      }
    } else {
      cnvFiles.addAll(Arrays.asList(files));
    }
  }

  /**
   * Number of per-file progress entries announced to the monitor. With 3 CNV and 2 SV files this
   * gives 5, unless both isOgmCn and isOgmSv hold, in which case it gives 3.
   */
  private int getMsgCount() {
    if (sampleType.isOgmCn() && sampleType.isOgmSv()) {
      return cnvFiles.size();
    } else {
      return cnvFiles.size() + svFiles.size();
    }
  }

  /**
   * Runs array, SNV, BAM and SV processing in that order. The synchronous steps can create rows
   * that asynchronous array callbacks later find by name and merge into.
   */
  void processToFileModels(LoadFileTableProxy dialog, FileTableModel fileTableModel, UploadProgressMonitor message) {
    message.prepFileNum(getMsgCount());

    processArrayFiles(dialog, message, fileTableModel);
    processSnvFiles(dialog, fileTableModel);
    processBamFiles(dialog, fileTableModel);
    processSvFiles(dialog, fileTableModel);
  }

  private void processArrayFiles(LoadFileTableProxy dialog, UploadProgressMonitor message,
                                 FileTableModel fileTableModel) {
    for (final File f : cnvFiles) {
      // The callback runs once per model produced for the file. For worker-backed files that
      // happens when the worker completes, not during this loop.
      computeArrayFileModels(f, message, dialog, model -> {
        if (sampleType.isMethCnIdat()) {
          processMethIdatRawFile(model, dialog, fileTableModel);
        } else {
          // An existing row with the same sample only has its array data replaced, and only when
          // the new model carries array data. Its SNV, BAM and SV files are kept.
          Optional<SampleUploadFileModel> existingModel = fileTableModel.getExistingFileModel(model);
          if (existingModel.isPresent()) {
            SampleUploadFileModel target = existingModel.get();
            if (model.getArrayData() != null) {
              target.setArrayData(model.getArrayData());
            }
          } else {
            // A fresh row gets its own group before it is added, so each new model is registered
            // in exactly one group.
            SampleUploadFileGroup group = new SampleUploadFileGroup(model.getSampleName());
            group.registerModelPaired(model);
            fileTableModel.addRow(model);
          }
          dialog.fileModelChanged(model);
        }
      });
    }
  }

  private void processSnvFiles(LoadFileTableProxy dialog, FileTableModel fileTableModel) {
    for (File f : snvFiles) {
      // Recomputed on every iteration from the same sample type, so the value is the same each
      // time.
      String[] expectedSNVFileExtensions = SNVProcessingTypes$.MODULE$.getFileExtensions(sampleType.getSNVDataType());
      // The sample name is the file name without its matched SNV extension, which lets an SNV file
      // join the array row of the same sample.
      String samplename = FileUtil.removeFilenameExtension(f.getName(), expectedSNVFileExtensions);
      Optional<SampleUploadFileModel> existingModelOpt = fileTableModel.getExistingFileModel(samplename);
      // orElseGet creates and adds a row only when no row with this name exists yet, so SNV files
      // for known samples never duplicate rows.
      SampleUploadFileModel resultModel = existingModelOpt.orElseGet(() -> {
        SampleUploadFileModel model = new SampleUploadFileModel(samplename, new UploadModel(dialog));
        SampleUploadFileGroup newGroup =
            new SampleUploadFileGroup(model.getSampleName());
        newGroup.registerModelPaired(model);
        fileTableModel.addRow(model);
        return model;
      });
      resultModel.setSnvFile(f);
      dialog.fileModelChanged(resultModel);
    }
  }

  private void processBamFiles(LoadFileTableProxy dialog, FileTableModel fileTableModel) {
    for (File f : bamFiles) {
      // FilenameUtils strips only the last extension, so "S1.sorted.bam" becomes sample
      // "S1.sorted". It matches an array row only if the names agree exactly.
      String samplename = FilenameUtils.removeExtension(f.getName());
      Optional<SampleUploadFileModel> existingModelOpt = fileTableModel.getExistingFileModel(samplename);
      SampleUploadFileModel resultModel = existingModelOpt.orElseGet(() -> {
        SampleUploadFileModel model = new SampleUploadFileModel(samplename, new UploadModel(dialog));
        SampleUploadFileGroup group = new SampleUploadFileGroup(model.getSampleName());
        group.registerModelPaired(model);
        fileTableModel.addRow(model);
        return model;
      });
      resultModel.setBamFile(f);
      dialog.fileModelChanged(resultModel);
    }
  }

  private void processSvFiles(LoadFileTableProxy dialog, FileTableModel fileTableModel) {
    for (File f : svFiles) {
      // SV files are named by the OGM VCF extension, the same one isOgmFile used to route them
      // here.
      String[] expectedSvFileExtension = {OgmAttributes.VCF_FILE_EXTENSION()};
      String samplename = FileUtil.removeFilenameExtension(f.getName(), expectedSvFileExtension);
      Optional<SampleUploadFileModel> existingModelOpt = fileTableModel.getExistingFileModel(samplename);
      SampleUploadFileModel resultModel = existingModelOpt.orElseGet(() -> {
        SampleUploadFileModel model = new SampleUploadFileModel(samplename, new UploadModel(dialog));
        SampleUploadFileGroup newGroup =
            new SampleUploadFileGroup(model.getSampleName());
        newGroup.registerModelPaired(model);
        fileTableModel.addRow(model);
        return model;
      });
      resultModel.setSvFile(f);
      dialog.fileModelChanged(resultModel);
    }
  }

  /**
   * Merges the red and green IDAT files of one sample into a single MultifileArrayUploadModel,
   * keyed by channel suffix. A second file with an already present suffix aborts with a
   * CompletionException.
   */
  private void processMethIdatRawFile(SampleUploadFileModel model, LoadFileTableProxy dialog, FileTableModel fileTableModel) {
    // Read before the name is stripped below, because stripping removes exactly the suffix needed
    // here.
    String acceptedFileSuffix = checkedGetIdatSuffix(model);

    // After stripping, the red and green files of a sample share one name, so the lookup below
    // finds the row made by whichever arrived first.
    model.setSampleName(IlluminaMethIdatSampleCreator.stripRedGreen(model.getSampleName()));
    ArrayFileUploadModel inputArrayData = model.getArrayData();

    if (inputArrayData != null) {
      Optional<SampleUploadFileModel> existingFileModel = fileTableModel.getExistingFileModel(model);
      if (existingFileModel.isPresent()) {
        SampleUploadFileModel existingModel = existingFileModel.get();
        if (existingModel.getArrayData() != null) {

          // The cast relies on this row's array data having been created by this method as a
          // MultifileArrayUploadModel.
          MultifileArrayUploadModel existingArrayData = (MultifileArrayUploadModel) existingModel.getArrayData();
          if (existingArrayData.containsMultiFileSampleModel(acceptedFileSuffix)) {
            throw new CompletionException("Multiple " + acceptedFileSuffix + " selected for sample " + model.getSampleName() + ".");
          }
          existingArrayData.addSubFile(acceptedFileSuffix, inputArrayData.getSingleFile());
        } else {
          MultifileArrayUploadModel newArrayData = new MultifileArrayUploadModel();
          newArrayData.addSubFile(acceptedFileSuffix, inputArrayData.getSingleFile());
          existingModel.setArrayData(newArrayData);
        }
        dialog.fileModelChanged(existingModel);
      } else {
        MultifileArrayUploadModel newArrayData = new MultifileArrayUploadModel();
        newArrayData.addSubFile(acceptedFileSuffix, inputArrayData.getSingleFile());
        model.setArrayData(newArrayData);
        SampleUploadFileGroup group = new SampleUploadFileGroup(model.getSampleName());
        group.registerModelPaired(model);
        fileTableModel.addRow(model);
        dialog.fileModelChanged(model);
      }
    }
  }

  /**
   * Returns the accepted channel suffix of the name, or throws a CompletionException naming the
   * two allowed suffixes when the name ends in neither.
   */
  private String checkedGetIdatSuffix(SampleUploadFileModel model) {
    Option<String> acceptedSuffix = IlluminaMethIdatSampleCreator.getAcceptedBaseNameSuffix(model.getSampleName());

    if (acceptedSuffix.isEmpty()) {
      String msg = "Unexpected filename " + model.getSampleName() + ". Array filename must end with \"" +
          IlluminaMethIdatSampleCreator.GREEN_SUFFIX() + "\" or \"" + IlluminaMethIdatSampleCreator.RED_SUFFIX() + "\".";
      throw new CompletionException(msg);
    }
    return acceptedSuffix.get();
  }


  private void computeArrayFileModels(File f, UploadProgressMonitor message, LoadFileTableProxy dialog,
                                      SampleUploadPrecomputing.Callback callback) {

    // Multi-sample file types need the file parsed to learn their names. All other types take one
    // name from the file name.
    FileModelComputationType compType = getComputation(sampleType);

    switch (compType) {
      case COMPUTE_SAMPLE_NAMES:
        computeSampleIds(dialog, f, message, callback);
        break;
      case GET_DIALOG_SAMPLE_NAME:
        // The single-sample path is synchronous: the model is built, grouped and handed to the
        // callback before this method returns.
        String sname = SampleUploadFileModel.getSampleName(f.getName(), sampleType);
        SampleUploadFileModel result =  new SampleUploadFileModel(dialog, sname, f);
        SampleUploadFileGroup group =
            new SampleUploadFileGroup(sname);
        group.registerModelPaired(result);
        callback.accept(result);
        break;
    }
  }

  private void computeSampleIds(LoadFileTableProxy dialog, File file,
                                    UploadProgressMonitor message,
                                    SampleUploadPrecomputing.Callback kont) {

    // A repeated request for the same file only queues another callback. If the worker has already
    // finished, addCallback schedules it with the stored result.
    if (workers.containsKey(file)) {
      workers.get(file).addCallback(kont);
      return;
    }
    // Registered only when a new worker is created, matching the single finishedSingleLoad each
    // worker reports.
    message.addLoad(dialog.getContent());

    SamplenamesWorker worker = new SamplenamesWorker(dialog, file, sampleType, message);
    worker.addCallback(kont);
    // Stored before start so that any later request for this file finds the running worker.
    workers.put(file, worker);
    worker.start();
  }

  private static boolean isOgmFile(File file) {
    return FileUtil.filenameEndsWith(file.getName(), new String[]{OgmAttributes.VCF_FILE_EXTENSION()});
  }

  private static boolean isOgmBamFile(File file) {
    return FileUtil.filenameEndsWith(file.getName(), new String[]{".ogm.bam"});
  }

  private static boolean isNgsBamFile(File file) {
    // OGM BAM files are excluded even when their extension is in the NGS BAM list.
    return !isOgmBamFile(file) && FileUtil.filenameEndsWith(file.getName(), BamIterativeSupplier.NGS_BAM_FILE_EXTENSIONS);
  }

  public FilesToModel(final SampleTypeBasicInfo sampleType) {
    this.sampleType = sampleType;
  }

  /**
   * Callback surface of the upload dialog. This class uses it to announce row changes, and the
   * workers use it to build models and reach the table.
   */
  public interface LoadFileTableProxy {
    void fileModelChanged(SampleUploadFileModel fileModel);

    void uploadChanged(UploadModel uploadModel);

    Component getContent();

    boolean isSelected(SampleUploadFileModel to);

    boolean isRawSample();

    FileTableModel getFileTableModel();
  }

  /**
   * Multi-sample file types go through a background worker. Every other type uses the synchronous
   * dialog-name path.
   */
  private static FileModelComputationType getComputation(SampleTypeBasicInfo st) {
    if (st.isMultiSampleFileType()) {
      return FileModelComputationType.COMPUTE_SAMPLE_NAMES;
    } else {
      return FileModelComputationType.GET_DIALOG_SAMPLE_NAME;
    }
  }

  enum FileModelComputationType {
    PASS,
    GET_DIALOG_SAMPLE_NAME,
    COMPUTE_SAMPLE_NAMES
  }
}
