/*
 * Resets processed samples in bulk in three calls made in order. checkSamplesAndWarn classifies
 * the samples with both flags off, asks the user whether to continue when any sample is blocked,
 * and keeps the reprocess list. performReset resets each kept sample in its own transaction and
 * collects failures. reportErrors shows those failures in a dialog. Until checkSamplesAndWarn has
 * run and been accepted, validResetSamples is empty, so isEmpty returns true and performReset does
 * nothing.
 */
package bd.nexus;

import bd.common.util.Fun;
import bd.common.util.StringUtil;
import bd.domainentities.core.Sample;

import java.awt.Component;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

import legacy.bd.ui.DialogUtil;
import legacy.bd.util.Pair;

class AllSamplesResetHelper {
  private List<Sample> samples;
  /**
   * Filled only by checkSamplesAndWarn, and each call appends to it without clearing.
   */
  private List<Sample> validResetSamples;

  AllSamplesResetHelper(List<Sample> samples) {
    this.samples = samples;
    validResetSamples = new ArrayList<>();
  }
  
  void checkSamplesAndWarn(Component parentComp) {
    // Both flags are false, so pending and staged samples are listed as problems and are never
    // kept for reset.
    AllSamplesActionMutabilityCheck mutabilityResults = new AllSamplesActionMutabilityCheck(false, false).verifySampleMutability(samples);
    boolean shouldProceed = true;
    if (mutabilityResults.anyProblemsForReset()) {
      // If the user declines, nothing is added and isEmpty stays true.
      shouldProceed = handleWarn(parentComp, mutabilityResults);
    }
    if (shouldProceed) {
      validResetSamples.addAll(mutabilityResults.reprocess);
    }
  }
  
  boolean isEmpty() {
    return validResetSamples.isEmpty();
  }
  
  List<Pair<String, Exception>> performReset(String user, String host) {
    List<Pair<String, Exception>> errs = new ArrayList<>();
    for (final Sample s : validResetSamples) {
      // Re-checks the processed state at reset time. A sample that is no longer processed is
      // skipped and adds no error entry.
      if (s.dnaData().isProcessed()) {
        try {
          // Each sample gets its own transaction under the given user and host, so one failure is
          // recorded under the sample's display name and the loop goes on to the next sample.
          Sample.transactSampleWithThrowRuntime(s, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
              s.resetAll();
              return null;
            }
          }, user, host);
        } catch (Exception e) {
          errs.add(new Pair<>(s.getDisplayName(), e));
        }
      }
    }
    return errs;
  }
  
  /**
   * Does nothing for an empty list.
   */
  void reportErrors(Component parentComp, List<Pair<String, Exception>> errors) {
    if (! errors.isEmpty()) {
      //append stack traces for transaction error logs
      for (Pair<String, Exception> e : errors) {
        e.second.printStackTrace(System.err);
      }
      
      Fun<Pair<String, Exception>, String> msgEmitter = new Fun<Pair<String,Exception>, String>() {
        public String eval(Pair<String,Exception> val) {
          return val.first + ": " + val.second.getMessage();
        }
      };
      String shortmsg = "Could not reset the following samples:";
      // Builds one line per failure in the form "name: exception message".
      String longmsg = StringUtil.separate(errors, "\n", msgEmitter);
      Window ancestor = SwingUtilities.getWindowAncestor(parentComp);
      DialogUtil.displayMessageDialog(ancestor, shortmsg , longmsg, "Error resetting samples");
    }
  }
  
  /**
   * Adds one line per non-empty category in a fixed order and shows them in a warning dialog.
   * Returns that dialog's answer, where true means continue with the resettable samples.
   */
  private boolean handleWarn(Component parentComp, AllSamplesActionMutabilityCheck mutabilityResults) {
    List<String> msgs = new ArrayList<>();
    if (mutabilityResults.anyLocked()) {
       msgs.add(makeResetWarning("locked", mutabilityResults.locked));
    }
    if (mutabilityResults.anyReviewed()) {
      msgs.add(makeResetWarning("reviewed", mutabilityResults.beingReviewed));
    }
    if (mutabilityResults.anyImported()) {
      msgs.add(makeResetWarning("imported into VIA", mutabilityResults.imported));
    }
    if (mutabilityResults.anyLoading()) {
      msgs.add(makeResetWarning("being loaded", mutabilityResults.loading));
    }
    if (mutabilityResults.anyPending()) {
      msgs.add(makeResetWarning("pending", mutabilityResults.pending));
    }
    if (mutabilityResults.anyUnprocessed()) {
      msgs.add(makeResetWarning("unprocessed", mutabilityResults.toProcess));
    }
    if (mutabilityResults.anyStaged()) {
      msgs.add(makeResetWarning("being edited", mutabilityResults.staged));
    }
    
    String longmsg = StringUtil.separate(msgs, "\n");
    String shortmsg = "Some samples could not be reset for the following reasons. Continue?";
    return DialogUtil.displayWarningDialog(SwingUtilities.getWindowAncestor(parentComp), 
        shortmsg, 
        longmsg, 
        "Reset Samples");
  }
  
  /**
   * For offenders A and B with postTag "locked", this returns "A, B are locked."; for A alone, it
   * returns "A is locked.".
   */
  private static String makeResetWarning(String postTag, List<Sample> offenders) {
    Fun<Sample, String> sampleNameEmitter = new Fun<Sample, String>() {
      public String eval(Sample val) {
        return val.getDisplayName();
      }
    };
    
    scala.collection.mutable.StringBuilder msgBuilder = new scala.collection.mutable.StringBuilder();
    
    msgBuilder.append(StringUtil.separate(offenders,
        ", ", 
        sampleNameEmitter));
    msgBuilder.append(offenders.size() > 1 ? " are " : " is ");
    msgBuilder.append(postTag);
    msgBuilder.append('.');
    
    return msgBuilder.toString();
  }
}
