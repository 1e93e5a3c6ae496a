/*
 * Action that lets the user pick a BAM file for one sample, attaches it to the sample's DNA data
 * and, if that data was already processed, submits the sample for read depth calculation. The UI
 * is blocked while a worker re-checks the sample's state, stages it, stores the file URI, unstages
 * it and optionally processes it. The worker's result string is empty on success and otherwise
 * holds the problem; together with the processed flag it picks one of four result messages.
 */
package bd.nexus.upload;

import bd.dbentities.core.Task;
import bd.domainentities.core.BAMData;
import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.Project;
import bd.domainentities.core.Sample;
import bd.nexus.datatype.DefaultDNASampleCreator;
import bd.nexus.platform.ClientURI;
import bd.uiutil.BdProgresslessWorker;
import bd.uiutil.UIBlockingAction;
import bd.uiutil.filechooser.BdAdvancedFileChooser;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

import legacy.bd.ui.ExtFileFilter;

import scala.Option;
import scala.Tuple2;

@SuppressWarnings("serial")
public class BAMUploadAction extends UIBlockingAction {
  private static String PROC_FAIL_MSG = "Failed to submit associated BAM file for read depth calculation.\nError: ";
  private static String LOAD_FAIL_MSG = "Failed to associate BAM file.\nError: ";
  private static String PROC_SUCC_MSG = "BAM file has been successfully associated and submitted for read depth calculation.";
  private static String LOAD_SUCC_MSG = "BAM file has been successfully associated.";
  
  private final Sample sample;
  private final Project project;
  private final String userName;
  private final String host;

  public BAMUploadAction(Sample sample, 
                         Project project, 
                         String userName, 
                         String host,
                         JComponent parent) {
                         
    // The label tells whether processing will follow the upload, which depends on isProcessed of
    // the DNA data.
    super(sample.dnaData().isProcessed() ? "BAM Upload & Process" : "BAM Upload", parent);
    
    this.sample = sample;
    this.project = project;
    this.userName = userName;
    this.host = host;

    // Enabled only for a sample that is not locked, not under review, has no pending DNA data and
    // no BAM file yet; this is read once here, so build checks lock and staging again before
    // uploading.
    setEnabled(!sample.isLocked() && !sample.isUnderReview() && !sample.dnaData().isPending()
               && !sampleHasBamFile(sample));
  }
  
  
  @Override 
  public void actionPerformed(ActionEvent e) {
    uploadAndProcess();
  }
  
  private String isStagedBy() {
    Option<Tuple2<String, String>> stagerOpt = sample.isStagedBySomebody();
    // Returns "is being edited by" plus the first element of the stager pair, or an empty string
    // when nobody stages the sample, so callers test for emptiness.
    return stagerOpt.isDefined() ? "is being edited by " + stagerOpt.get()._1() : "";
  }

  private boolean sampleHasBamFile(Sample sample) {
    BAMData data = sample.dnaData().bamData();
    return data.fileDbURI().isDefined();
  } 
  
  
  private void uploadAndProcess() {

    BdAdvancedFileChooser fileChooser = new BdAdvancedFileChooser();
    fileChooser.setDialogTitle("Select bam file for " + sample.name());
    fileChooser.setFileFilter(new ExtFileFilter("BAM Files", "bam"));
    File bamFile = fileChooser.selectFile(getParentComponent());

    // A null file means the chooser was dismissed, and nothing else happens.
    if (bamFile != null) {
      blockUI();
      new BdProgresslessWorker<String>() {
        // Read when the worker is created; the same value decides both whether performUpload
        // processes the sample and which message is shown.
        private boolean processed = sample.dnaData().isProcessed();

        @Override
        protected String build() {
          String result = "";
          
          // Checks run in order and the first problem becomes the result: the sample must still
          // exist in the project, then must not be locked, staged, or staged by another user.
          if (!project.existingSample(sample.name()).isDefined()) 
            result = "sample does not exist";
          else {
            String badNews = sample.isLocked() ? "is locked" : 
                               sample.isStaged() ? "is being edited" : 
                                 isStagedBy();

            if (!badNews.isEmpty())
              result = badNews;
            else {
              String uploadProblem = performUpload(bamFile, processed);
              if (!uploadProblem.isEmpty())
                result = uploadProblem;
            }
          }
          return result;
        }

        @Override
        protected void use(String error) {
          unblockUI();

          boolean failed = !error.isEmpty();

          // The outcome is reported to the action before the dialog appears; on success error is
          // empty, so the success message shows unchanged.
          finished(!failed);

          String msg = failed ? processed ? PROC_FAIL_MSG : LOAD_FAIL_MSG
              : processed ? PROC_SUCC_MSG : LOAD_SUCC_MSG;
          JOptionPane.showMessageDialog(getParentComponent(), msg + error, "BAM Upload Result",
              failed ? JOptionPane.ERROR_MESSAGE : JOptionPane.INFORMATION_MESSAGE);
        }

        @Override
        protected void failed(RuntimeException rte) {
          // A runtime exception is reported as a failed upload.
          unblockUI();

          // Exceptions from staging or storing arrive here only after performUpload's finally
          // block has unstaged the sample.
          finished(false);

          JOptionPane.showMessageDialog(getParentComponent(),
              (processed ? PROC_FAIL_MSG : LOAD_FAIL_MSG) + rte.getMessage(), "BAM Upload Result",
              JOptionPane.ERROR_MESSAGE);
        }
      }.start();
    }
  }


  /*
   * This *must* be invoked on a background thread to avoid pauses in the GUI.
   */
  private String performUpload(File bamFile, boolean process) {
    String result = "";
    boolean success = false;

    try {
      // If staging or storing throws, success stays false and the exception propagates once the
      // sample is unstaged.
      project.stageSample(sample, userName, host);
      DefaultDNASampleCreator.storeBamData(sample, new ClientURI(bamFile.toURI()));
      success = true;
    } finally {
      if (sample.isStaged()) {// making absolutely sure
        // Passes true when the BAM store did not complete.
        sample.unStage(!success);
      }
    }

    if (success && process) {// user wants immediate processing
      // Only the first reported problem is returned; any others are dropped.
      List<String> problems = DNASampleData.process(project, project.owner().get(),
          Collections.singletonList(sample), Task.CALCULATE_READ_DEPTH());
      if (!problems.isEmpty())
        result = problems.get(0);
    }

    return result;
  }

}
