/*
 * Background worker that finds the sample names contained in one array file. It creates or reuses
 * a table row for each name. build runs the data type's sample creator on the file and reports
 * progress through the inherited progress object. useInternal then maps the names to
 * SampleUploadFileModel rows that share one group named after the file. The returned models are
 * what the inherited use passes to the callbacks registered by FilesToModel.
 */
package bd.nexus.upload;

import bd.domainentities.core.NexusUser;
import bd.nexus.admin.SampleTypeBasicInfo;
import bd.nexus.datatype.DNASampleCreator;
import bd.nexus.datatype.FileProcessingType;
import bd.nexus.datatype.FileProcessingTypes;
import bd.nexus.upload.filemodel.SampleUploadFileGroup;
import bd.nexus.upload.filemodel.SampleUploadFileModel;
import bd.nexus.upload.filemodel.StandardArrayFileUploadModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

import scala.collection.JavaConversions;

public class SamplenamesWorker extends SampleUploadPrecomputing<List<String>> {
  private final String organism;
  private final String build;
  private final String mfgr;
  private final String platform;
  private final String dataType;

  SamplenamesWorker(FilesToModel.LoadFileTableProxy dialog, File file, SampleTypeBasicInfo sampleType, UploadProgressMonitor message) {
    super(dialog, file, sampleType, message);
    organism = sampleType.getOrganism();
    build = sampleType.getBuild();
    mfgr = sampleType.getManufacturer();
    platform = sampleType.getPlatform();
    dataType = sampleType.getDataType();
  }

  @Override
  protected List<String> build() {
    // For a file that does not exist, the only name is the file name without its last extension,
    // and no parser is run.
    if (file.exists()) {
      FileProcessingType type =
          FileProcessingTypes.getDefaultFileProcessingTypeOrThrow(dataType, NexusUser.user().resourceStore());
      DNASampleCreator creator =
          type.getDNASampleCreator(mfgr, platform, organism, build,
              NexusUser.user().name(), NexusUser.host(), NexusUser.user().systemProject());
      List<String> result = new ArrayList<>();
      // Names from all entries of the creator's map are flattened into one list, in the map's
      // iteration order.
      for (String[] names : JavaConversions.mapAsJavaMap(creator.getSampleNames(new File[]{file}, progr)).values()) {
        result.addAll(Arrays.asList(names));
      }
      return result;
    } else {
      return Collections.singletonList(FilenameUtils.removeExtension(file.getName()));
    }
  }

  @Override
  protected List<SampleUploadFileModel> useInternal(List<String> names) {
    List<SampleUploadFileModel> resultList = new ArrayList<>();
    // In the multi-sample path, models are built only when the dialog is for raw samples.
    // Otherwise an empty list is returned and no callbacks fire.
    if (sampleType.isMultiSampleFileType()) {
      SampleUploadFileGroup group = new SampleUploadFileGroup(file.getName());
      for (String s : names) {
        if (dialog.isRawSample()) {
          // Each sample gets its own array model, and all of them point at the same file.
          StandardArrayFileUploadModel arrayData = new StandardArrayFileUploadModel(file);

          FileTableModel fileTableModel = dialog.getFileTableModel();
          SampleUploadFileModel result =
              fileTableModel.getExistingFileModel(s).orElseGet(() -> {
                SampleUploadFileModel r = new SampleUploadFileModel(dialog, s);
                fileTableModel.addRow(r);
                return r;
              });
          result.setArrayData(arrayData);

          group.registerModelPaired(result);
          // Records the source file name as the "Filename" factor of each sample row.
          result.factors.put("Filename", file.getName());
          resultList.add(result);
        }
      }
      return resultList;
    } else {
      // Single-sample types use only the first name and ignore any others. names.get(0) throws on
      // an empty list.
      return Collections.singletonList(new SampleUploadFileModel(dialog, names.get(0), file));
    }
  }
}
