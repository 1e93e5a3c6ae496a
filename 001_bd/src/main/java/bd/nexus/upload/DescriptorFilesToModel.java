/*
 * Parses tab-separated descriptor files in which column 0 names a sample and every other header
 * names an attribute of the selected sample type, adding one table row per sample with its values.
 * Each record is matched to an existing row by sample name, to a server placeholder, or to a new
 * model built from a local file path. Values are then checked against allowed labels, phenotype
 * terms and cancer-type keys, and most problems are attached to the row as errors. Data files are
 * grouped by File in a map shared by all descriptors of one call, while header problems and I/O
 * failures abort with CompletionException.
 */
package bd.nexus.upload;

import bd.dbentities.io.UserInputException;
import bd.domainentities.core.Project;
import bd.domainentities.core.Sample;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.hpo.HPO;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.upload.filemodel.SampleUploadFileGroup;
import bd.nexus.upload.filemodel.SampleUploadFileModel;
import bd.nexus.upload.filemodel.TwoChannelArrayFileUploadModel;
import bd.nexus.upload.filemodel.UploadModel;
import bd.uiutil.BdProgresslessWorker;

import com.csvreader.CsvReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;

import legacy.bd.util.CompletionException;

import scala.Option;

/**
 * Reads tab-separated sample descriptor files and fills the file table model with their samples
 * and attribute values.
 */
class DescriptorFilesToModel {
    
  private final LoadSamplesDialog dlg;
  private final SampleTypeModel st;
  private final FileTableModel fileTableModel;
  private final boolean attributesOnly;
  private final boolean resolveOnServer;
  private final boolean resolveOnFileSystem;
  private final HPOAccessor hpoAccessor;
  private final Map<String, String> oncoTreeKeys;
  private final Map<String, String> whoTreeKeys;
  private final Project project;

  void processFiles(File[] files) {
  
    Map<File, SampleUploadFileGroup> groups = new HashMap<File, SampleUploadFileGroup>();

    for (File f : files) {
      try {
        CsvReader r = new CsvReader(new BufferedReader(new FileReader(f)));
        r.setDelimiter('\t');
        r.setTrimWhitespace(false);
        r.readHeaders();
        String[] line = r.getHeaders();
        Map<Integer, String> factorIndex = new TreeMap<Integer, String>();
        // Maps lower-cased factor names to their canonical spelling so headers match ignoring
        // case, e.g. header "AGE" resolves to "Age" if that is a factor name; Collectors.toMap
        // throws IllegalStateException if two names differ only by case.
        Map<String, String> fs = Arrays.stream(st.getFactorNames())
                .collect(Collectors.toMap(String::toLowerCase, fac -> fac));
        // Column indices of attributes handled specially below; -1 means the column is absent.
        int imaGeneCtrlIndex = -1;
        int illuminaFileIndex = -1;
        int phenoTypesIndex = -1;
        int cancerOncoIndex = -1;
        int cancerWhoIndex = -1;
        for (int i = 0; i < line.length; i++) {
            // Column 0 holds the sample name, so its header is not checked against the factor
            // names.
            if (i > 0) {
                String name = line[i].trim();
                String k = name.toLowerCase();
                if (!fs.containsKey(k)) {
                    // An unknown header stops the whole call, including files not yet read; the
                    // column is reported 1-based.
                    throw new CompletionException(f.getName() + ", Line 1, Column " + (i + 1) + ": Invalid attribute: "
                        + "\"" + name + "\"" + ", expected one of: " + String.join(", ", st.getFactorNames()));
                }
                String facName = fs.get(k);
                factorIndex.put(i, facName);
                if (st.isImaGene() && facName.equals("Control Sample")) {
                    imaGeneCtrlIndex = i;
                }
                if (st.isMultiSampleFileType() && facName.equals("Filename")) {
                    illuminaFileIndex = i;
                }
                if(facName.equals(Sample.PHENOTYPES())){
                  phenoTypesIndex = i;
                }
                if(facName.equals(Sample.CANCER_ONCOTREE())){
                  cancerOncoIndex = i;
                }
                if(facName.equals(Sample.CANCER_WHO())){
                  cancerWhoIndex = i;
                }
            }
        }
        // Multi-sample file types need a Filename column unless only attributes are being loaded.
        if (!attributesOnly && st.isMultiSampleFileType() && illuminaFileIndex < 0) {
            throw new CompletionException(f.getName() + ", Line 1: Required attribute \"Filename\" missing.");
        }
        int lineno = 1;
        while (r.readRecord()) {
            lineno++;
            line = r.getValues();
            // Records with a blank first cell are skipped, though lineno still advances so later
            // line numbers stay right.
            if (line != null && line[0] != null && !"".equals(line[0].trim())) {
                String sampleName = line[0];
                final int rowLine = lineno;

                SampleUploadFileModel fileModel = getFileModelForDescriptor(sampleName)
                        .orElseGet(() -> createStandardFileModelForDescriptor(sampleName, f, groups, rowLine));
                        
                // addRow ignores a model already in the table, so a row found by name is not added
                // twice.
                fileTableModel.addRow(fileModel);

                Map<String, String> factors = fileModel.factors;
                for (int i = 1; i < line.length; i++) {
                    // Values are trimmed here because the reader keeps whitespace.
                    String factorValue = line[i].trim();
                    String factorName = factorIndex.get(i);
                    String[] labels = st.getFactorLabels(factorName);
                    // With a fixed label list, the value is replaced by the label that matches
                    // ignoring case, e.g. "male" becomes "Male" if that label exists; an unmatched
                    // value is still stored but marks the row with an error.
                    if (labels != null && labels.length > 0) {
                        boolean found = false;
                        for (String label : labels) {
                            if (label.equalsIgnoreCase(factorValue)) {
                                found = true;
                                factorValue = label;
                                break;
                            }
                        }
                        if (!found) {
                            String errorTxt = "Invalid value \"" + factorValue + "\" for attribute: \"" + factorName;
                            fileModel.setError(errorTxt);
                        }
                    }
                    
                    if(phenoTypesIndex == i){
                      // The accessor is needed only when the cell yields at least one phenotype;
                      // each unknown term adds an error to the row.
                      Map<String, Integer> parsedPhenotypes = HPO.parsePhenotypeExpressivityFactor(factorValue);
                      for(Map.Entry<String, Integer> phenoPair : parsedPhenotypes.entrySet()){
                        if(hpoAccessor == null){
                          throw new CompletionException("Not able to load Phenotypes");
                        }
                        else {
                          if(hpoAccessor.get(phenoPair.getKey()) == null){
                            String errorTxt = phenoPair.getKey() + " is not recognized as a valid Phenotye.";
                            fileModel.setError(errorTxt);
                          } 
                        }
                      }
                    }
                    
                    if (illuminaFileIndex == i) {
                        // The path is tried as given, then relative to the descriptor's folder;
                        // only a relative hit is replaced by its canonical path, and a file found
                        // nowhere still gets a group under its relative path.
                        File testFile = new File(factorValue);
                        if (!testFile.exists()) {
                            testFile = new File(f.getParentFile(), factorValue);
                            if (testFile.exists()) {
                                factorValue = testFile.getCanonicalPath();
                            }
                        }
                        // Rows naming the same data file share one group through the map, which
                        // lives across all files of this call.
                        SampleUploadFileGroup parent = groups.get(testFile);
                        if (parent == null) {
                            parent = new SampleUploadFileGroup(testFile.getName());
                            groups.put(testFile, parent);
                        }

                        parent.registerModelPaired(fileModel);

                        // When samples come from the server only, the filename attribute is marked
                        // as ignored.
                        if (resolveOnServer && !resolveOnFileSystem) {
                            fileModel.ignore(factorName);
                        }
                    }

                    if (imaGeneCtrlIndex == i) {
                        // If the control sample already has its own row, that row is taken out of
                        // the table.
                        Optional<SampleUploadFileModel> ctrlFile = getFileModelForDescriptor(factorValue);
                        if (ctrlFile.isPresent()) {
                            removeFromTable(ctrlFile.get());
                        } else {
                            File tmp = new File(f.getParentFile(), factorValue);
                            // Otherwise the control file is looked up in the descriptor's folder
                            // and paired with this row's single-channel array file into
                            // two-channel data; the stored value becomes the control's sample name
                            // unless only attributes are loaded.
                            if (tmp.exists() && tmp.isFile() && fileModel.getArrayData() != null) {
                                TwoChannelArrayFileUploadModel imgArrayData = 
                                        new TwoChannelArrayFileUploadModel(fileModel.getArrayData().getSingleFile(), tmp);
                                fileModel.setArrayData(imgArrayData);

                                if (!attributesOnly) {
                                    factorValue = SampleUploadFileModel.getSampleName(tmp.getName(), st);
                                }
                            } else {
                                String errorTxt = factorName + " not found: \"" + factorValue + "\"";
                                fileModel.setError(errorTxt);
                            }
                        }

                        if (resolveOnServer && !resolveOnFileSystem) {
                            fileModel.ignore(factorName);
                        }
                    }
                    
                    // Empty cancer-type cells are left alone; a known key is replaced by the value
                    // it maps to, and an unknown one adds an error and is stored as typed.
                    if(cancerOncoIndex == i && !factorValue.isEmpty()){
                      if(!oncoTreeKeys.containsKey(factorValue)){
                        String errorTxt = factorValue + " is not recognized as a valid Cancer Type(Onco).";
                        fileModel.setError(errorTxt);
                      }
                      else {
                        factorValue = oncoTreeKeys.get(factorValue);
                      }
                    }
                    
                    if(cancerWhoIndex == i && !factorValue.isEmpty()){
                      if(!whoTreeKeys.containsKey(factorValue)){
                        String errorTxt = factorValue + " is not recognized as a valid Cancer Type(WHO).";
                        fileModel.setError(errorTxt);
                      }
                      else {
                        factorValue = whoTreeKeys.get(factorValue);
                      }
                    }

                    // Cells beyond the header's width have no factor name; they are logged and
                    // dropped.
                    if(factorName == null){
                      System.err.println("factor name is null: " + Arrays.asList(line));
                    }
                    else {
                      factors.put(factorName, factorValue);
                    }

                }
                // The dialog is notified once per record, after all its attributes are set.
                dlg.fileModelChanged(fileModel);
            }
        }
      } catch (IOException exc) {
        // I/O failures while reading or resolving canonical paths are rethrown unchecked, ending
        // the whole call.
        throw new CompletionException(exc);
      }
    }
  }
  
  /**
   * Matches by identity and removes only the first such row.
   */
  private void removeFromTable(SampleUploadFileModel m) {
    for (int i = 0; i < fileTableModel.getRowCount(); i++) {
      SampleUploadFileModel model = fileTableModel.getRow(i);
      if (model == m) {
        fileTableModel.removeRow(i);
        break;
      }
    }
  }

  private SampleUploadFileModel createStandardFileModelForDescriptor(String sampleFilename,
      File descriptorFile, Map<File, SampleUploadFileGroup> groups, int lineNum) {

    // Tries the name as a path first, then relative to the descriptor's folder; the model is
    // created even when neither exists, carrying an error with file, line and column 1.
    File tmp = new File(sampleFilename);
    if (!tmp.exists()) {
      // maybe it's a relative path:
      tmp = new File(descriptorFile.getParentFile(), sampleFilename);
    }
    String sname = SampleUploadFileModel.getSampleName(tmp.getName(), st);

    SampleUploadFileModel result = new SampleUploadFileModel(dlg, sname, tmp);

    if (!tmp.exists()) {
      final String msg =
          descriptorFile.getName() + ", Line " + lineNum + ", Column 1: Sample not found: " + "\""
              + sampleFilename + "\"";
      result.setError(msg);
    }

    // The model joins the group for its file, created on first use, so later rows naming the same
    // file share it.
    SampleUploadFileGroup parent = groups.get(tmp);
    if (parent == null) {
      parent = new SampleUploadFileGroup(tmp.getName());
      groups.put(tmp, parent);
    }

    parent.registerModelPaired(result);

    return result;
  }

  // notice: modifies fileTableModel
  private Optional<SampleUploadFileModel> getFileModelForDescriptor(String name) {
    // check if there is a file (or placeholder) for this sample
    for (int i = 0; i < fileTableModel.getRowCount(); i++) {
      SampleUploadFileModel model = fileTableModel.getRow(i);
      // The descriptor name goes through the same sample-name rule as file names before comparing;
      // the first matching row wins.
      if (model.getSampleName().equals(SampleUploadFileModel.getSampleName(name, st))) {
        return Optional.of(model);
      }
    }

    // if not, and we're handling server files, create a placeholder model:
    if (resolveOnServer) {
      // With attributesOnly the name is used as given; otherwise it is derived as for files.
      String sampleId = attributesOnly ? name : SampleUploadFileModel.getSampleName(name, st);
      SampleUploadFileModel model = new ServerFileModel(dlg, sampleId);
      SampleUploadFileGroup group = new SampleUploadFileGroup(sampleId);
      // The placeholder gets its own group, which is not put into the shared groups map.
      group.registerModelPaired(model);
      fileTableModel.addRow(model);
      return Optional.of(model);
    }

    return Optional.empty();
  }

  @SuppressWarnings("serial")
  private class ServerFileModel extends SampleUploadFileModel {
    ServerFileModel(LoadSamplesDialog dlg, final String sampleName) {
      super(sampleName, new UploadModel(dlg));

      new BdProgresslessWorker<Sample>() {
        @Override
        protected Sample build() {
          Option<Sample> x = project.existingSample(sampleName);
          // Null here means the project has no such sample, which use reports as not found.
          return x.isEmpty() ? null : x.get();
        }

        @Override
        protected void use(Sample sample) {
          if (sample == null) {
            status.setError("Error: not found on server: " + sampleName, false);
          } else {
            String sampleType = sample.sampleType();
            // The server sample must carry the same type label as the selected sample type; only
            // then is it attached with setSample.
            if (!st.getLabel().equals(sampleType)) {
              status.setError("Error: sample has sample type: " + sampleType);
            } else {
              setSample(sample);
            }
          }
        }

        @Override
        protected void failed(RuntimeException ret) {
          status.setError(ret.getLocalizedMessage());
        }
        
        @Override
        protected boolean shouldThrow(RuntimeException rte) {
          // Returns false only for UserInputException; every other runtime exception returns true.
          return !(rte instanceof UserInputException);
        }
      }.start();
    }
  }

  public DescriptorFilesToModel(
            LoadSamplesDialog dlg,
            SampleTypeModel st,
            FileTableModel fileTableModel,
            boolean attributesOnly,
            boolean resolveOnServer,
            boolean resolveOnFileSystem,
            HPOAccessor hpoAccessor,
            Map<String, String> oncoTreeKeys,
            Map<String, String> whoTreeKeys,
            Project project){
    this.dlg = dlg;
    this.st = st;
    this.fileTableModel = fileTableModel;
    this.attributesOnly = attributesOnly;
    this.resolveOnServer = resolveOnServer;
    this.resolveOnFileSystem = resolveOnFileSystem;
    this.hpoAccessor = hpoAccessor;
    this.oncoTreeKeys = oncoTreeKeys;
    this.whoTreeKeys = whoTreeKeys;
    this.project = project;
  }
}
