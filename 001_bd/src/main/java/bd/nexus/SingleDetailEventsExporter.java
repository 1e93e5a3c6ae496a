/*
 * Asks the user where to save one sample's detailed events as a .txt file, then loads that sample
 * from the current project and writes its events table on a background worker. The worker is
 * registered as pending with the home panel before it starts, and it removes itself from that
 * panel whether it succeeds or fails. On success the saved file is opened if the user chose the
 * dialog's open-after-save option.
 */
package bd.nexus;

import bd.domainentities.core.Project;
import bd.domainentities.core.Sample;
import bd.uiutil.BdProgresslessWorker;
import bd.uiutil.filechooser.BdAdvancedFileChooser;

import java.io.File;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import legacy.bd.ui.BrowserControl;
import legacy.bd.util.CompletionException;

/**
 * A DetailEventsExporter that exports single samples.
 */
public class SingleDetailEventsExporter implements DetailEventsExporter {
    private final NewHomePanel newHomePanel;
    private final JComponent component;
    private final Project currentProject;

    SingleDetailEventsExporter(
        NewHomePanel newHomePanel,
        JComponent component,
        Project currentProject
    ) {
        this.newHomePanel = newHomePanel;
        this.component = component;
        this.currentProject = currentProject;
    }

    public void exportDetailedEvent(String sampleName) {
        BdAdvancedFileChooser fileSaveDialog = BdAdvancedFileChooser.buildDefaultBDSaveDialog("Export Events", sampleName, true);
        // With the accept-all filter turned off, the text filter added next is the only type the
        // user can pick.
        fileSaveDialog.setAcceptAllFileFilterUsed(false);
        fileSaveDialog.addChoosableFileFilter(new FileNameExtensionFilter("Text file (*.txt)","txt"));

        // A null result means the user cancelled, so no worker is created.
        java.io.File targetFile = fileSaveDialog.selectOutputFile(SwingUtilities.getWindowAncestor(component));

        if (targetFile != null) {
            BdProgresslessWorker<File> downloadWorker = new BdProgresslessWorker<File>() {
                @Override
                protected File build() {
                    try {
                        Sample sample = Sample.loadSample(
                            currentProject.data(),
                            sampleName
                        );

                        writeDetailedEventsTableToFile(sample, targetFile);
                    } catch (DetailEventsExporter.SampleNotFoundException|IOException e) {
                        // Wrapping the checked failures in a RuntimeException makes the worker go
                        // to failed() instead of use(), which still clears the pending entry.
                        throw new CompletionException(e);
                    }

                    return targetFile;
                }

                @Override
                protected void use(File result) {
                    if (fileSaveDialog.shouldOpenAfterSave()) {
                        BrowserControl.displayURL(result.toURI().toString());
                    }

                    newHomePanel.removePending(this);
                }

                @Override
                protected void failed(RuntimeException caught) {
                    newHomePanel.removePending(this);
                }
            };

            // The worker is registered before start() so that the entry already exists when use()
            // or failed() tries to remove it.
            newHomePanel.addPending(downloadWorker, "Detailed events table (" + sampleName +  ")");

            downloadWorker.start();
        }
    }
}
