/*
 * Exports one detailed-events text file per sample into a directory the user picks.
 * exportDetailedEvents asks for the directory, then starts a SwingWorker that writes the samples
 * one by one, collecting a message for each renamed or failed sample. A property listener turns
 * the worker's progress into the note of a modal progress monitor and forwards a press of its
 * cancel button to the worker. When the worker ends without cancellation, either the collected
 * messages or a success message is shown.
 */
package bd.nexus;

import bd.common.util.BdExecutorUtils;
import bd.domainentities.core.Sample;
import bd.uiutil.filechooser.BdAdvancedFileChooser;

import java.io.File;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import legacy.bd.nexus.ui.ProgressMonitor;
import legacy.bd.ui.DialogUtil;
import legacy.bd.util.HtmlUtil;
import legacy.bd.util.StringUtil;

public class MultipleDetailEventsExporter implements DetailEventsExporter {

    /**
     * Set by each export call and read by the background worker; null means the user closed the
     * chooser without a choice.
     */
    private String outputDirectory;
    private final JComponent component;
    private final String FILE_EXTENSION = ".txt";

    MultipleDetailEventsExporter(JComponent component) {
        this.component = component;
    }

    /**
     * Returns the absolute path of the chosen directory, or null when the chooser returns no file.
     */
    private String selectOutputDirectory() {
        final BdAdvancedFileChooser exportChooser = BdAdvancedFileChooser.buildDefaultBDSaveDialog("Directory where to export detailed event tables", "", false);
        exportChooser.setMultiSelectionEnabled(false);
        exportChooser.setAcceptAllFileFilterUsed(false);
        exportChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        final File outputDirectoryFile = exportChooser.selectFile(component);
        if (outputDirectoryFile != null) {
            return outputDirectoryFile.getAbsolutePath();
        } else {
            return null;
        }
    }

    public void exportDetailedEvents(final List<Sample> lockedSamples) {
        outputDirectory = selectOutputDirectory();
        if (outputDirectory == null) {
            return;
        }

        // The 0 to 100 range matches the percentage the worker reports, and zero popup delays make
        // the monitor appear at once.
        final ProgressMonitor progressMonitor = new ProgressMonitor(component, "", "", 0, 100);
        progressMonitor.setTitle("Exporting Detailed Events Progress");
        progressMonitor.setModal(true);
        progressMonitor.setMillisToPopup(0);
        progressMonitor.setMillisToDecideToPopup(0);
        final SwingWorker<List<String>, String> worker = new SwingWorker<>() {
            @Override
            protected List<String> doInBackground() {
                // A double, so the percentage division below is not integer division.
                double currentCount = 0;
                List<String> failedSamples = new ArrayList<>();
                for (final Sample lockedSample : lockedSamples) {
                    if (isCancelled()) {
                        break;
                    }
                    final String sampleDisplayName = lockedSample.getDisplayName();
                    final String fileName;
                    // A display name that cannot form a path falls back to the sample's name(),
                    // and the substitution is listed as a failure line while export still goes
                    // ahead.
                    if (isValidFileName(sampleDisplayName)) {
                        fileName = sampleDisplayName;
                    } else {
                        fileName = lockedSample.name();
                        failedSamples.add("Attempting to save " + sampleDisplayName + " as " + fileName);
                    }
                    final File targetFile = new File(outputDirectory, fileName + FILE_EXTENSION);
                    try {
                        writeDetailedEventsTableToFile(lockedSample, targetFile);
                    } catch (SampleNotFoundException | IOException e) {
                        failedSamples.add(e.getMessage());
                    }
                    currentCount++;
                    // For sample 3 of 8 this gives (3/8)*100 = 37.5, truncated to 37; the last
                    // sample gives 100.
                    int percentage =  (int) ((currentCount / lockedSamples.size()) * 100);
                    setProgress(percentage);
                }
                return failedSamples;

            }

            @Override
            protected void done() {
                // After cancellation get() is not called, since it would throw, and no message
                // dialog appears.
                progressMonitor.close();

                try {
                  if (!isCancelled()) {
                      // get() returns the list built in doInBackground; a non-empty list means at
                      // least one rename or failure message.
                      if (!get().isEmpty()) {
                          showFailedSamplesDialog(get());
                      } else {
                          JOptionPane.showMessageDialog(component, "Detailed events have been successfully exported.");
                      }
                  }
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                } catch (ExecutionException e) {
                    // An exception thrown in doInBackground arrives here wrapped and is rethrown
                    // through BdExecutorUtils.unwrapExecutionException.
                    throw BdExecutorUtils.unwrapExecutionException(e);
                }
            }

            // A name counts as valid when Paths.get accepts the directory, the name and the
            // extension as path segments, so the platform's path rules decide.
            private boolean isValidFileName(String name) {
                try {
                    Paths.get(outputDirectory, name, FILE_EXTENSION);
                    return true;
                } catch (InvalidPathException ipe) {
                    return false;
                }
            }
        };

        // SwingWorker fires these events on the event thread, once per state change and per
        // progress change.
        worker.addPropertyChangeListener(evt -> {
            // Progress events map the percentage back to a sample index: 37 percent of 8 samples
            // gives ceil(2.96) = 3, naming the fourth sample, and 100 percent gives 8, shown as
            // "Export Completed".
            if ("state".equals(evt.getPropertyName()) && worker.getState() == SwingWorker.StateValue.STARTED) {
                // Initialize the first note for the first sample
                updateProgressMonitor(progressMonitor, 0, 0, lockedSamples.size(), "Exporting " + lockedSamples.get(0).getDisplayName());
            } else if (worker.getState() == SwingWorker.StateValue.DONE) {
                // Close the progress monitor when the worker is done
                progressMonitor.close();
            } else if ("progress".equals(evt.getPropertyName())) {
                // Get the new progress value
                int progress = (Integer) evt.getNewValue();

                // Calculate the current sample index based on progress
                int currentSample = (int) Math.ceil((progress / 100.0) * lockedSamples.size());

                // Get the current sample being processed (or "Export Completed" if finished)
                String sampleNote = (currentSample == lockedSamples.size()) ? "Export Completed" : lockedSamples.get(currentSample).getDisplayName();

                // Update the progress monitor with the new note
                updateProgressMonitor(progressMonitor, progress, currentSample, lockedSamples.size(), sampleNote);
            }

            // Cancel the worker if the cancel button is clicked
            if (progressMonitor.isCanceled()) {
                // Cancel is checked only when some event arrives, so a press is seen at the next
                // progress or state change; cancel(true) also interrupts the thread, and the loop
                // stops at its next isCancelled check.
                worker.cancel(true);
            }
        });

        worker.execute();
    }

    /**
     * Updates the progress monitor with the current progress and note.
     */
    private void updateProgressMonitor(ProgressMonitor progressMonitor, int progress, int currentSample, int totalSamples, String sampleName) {
        // The HTML wrap lets "<br>" split the note into a count line and a sample name line.
        String message = HtmlUtil.wrap("Completed " + currentSample + "/" + totalSamples + "<br>" + sampleName);
        progressMonitor.setNote(message);
        progressMonitor.setProgress(progress);
    }

    private void showFailedSamplesDialog(List<String> failedSamples) {
        String title = "Error";
        String message = "Failed to export the following samples";
        // Messages are joined one per line into the dialog's detail text.
        String output = StringUtil.separate(failedSamples, "\n");
        DialogUtil.displayMessageDialog(SwingUtilities.getWindowAncestor(component), message, output, title);
    }
}
