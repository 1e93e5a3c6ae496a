/*
 * Swing action that lets the user pick a regions zip file and starts a ResourceDownloadWorker that
 * reads the update from that file, passing it the region tree maps of the regions panel and the
 * variant-details chooser. Nothing happens if the chooser returns no file.
 */
package bd.nexus.action;

import bd.nexus.admin.region.NewRegionsPanel;
import bd.nexus.admin.region.RegionsUpdateStore;
import bd.nexus.admin.region.ResourceDownloadWorker;
import bd.nexus.admin.region.ZippedRegionsUpdateStore;
import bd.nexus.admin.vardetail.VariantDetailsRegionChooserPanel;
import bd.uiutil.filechooser.BdAdvancedFileChooser;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

import legacy.bd.ui.ExtFileFilter;

public class ManualRegionUpdateAction extends AbstractAction {

    private final Frame parent;
    private final NewRegionsPanel regionsPanel;
    private final VariantDetailsRegionChooserPanel varDetChooser;
    private final String releaseNotesFileName;

    /**
     * triggerButton is accepted but not stored.
     */
    public ManualRegionUpdateAction(String name, NewRegionsPanel regionsPanel, VariantDetailsRegionChooserPanel varDetChooser, Frame parent,
                                    JComponent triggerButton, String releaseNotesFileName) {
        super(name);
        this.parent = parent;
        this.regionsPanel = regionsPanel;
        this.varDetChooser = varDetChooser;
        this.releaseNotesFileName = releaseNotesFileName;
    }

    @Override
    public void actionPerformed(ActionEvent e) {

       // Select a file
            BdAdvancedFileChooser chooser = new BdAdvancedFileChooser();
            chooser.setFileFilter(new ExtFileFilter("Regions zip file", "zip"));
            File selectedFile = chooser.selectFile(parent);

            // selectFile returns null when no file is chosen, and then no store or worker is
            // created.
            if (selectedFile != null) {
                // The store gets the absolute path, so the worker does not depend on the current
                // working directory.
                RegionsUpdateStore regionsUpdateStore = new ZippedRegionsUpdateStore(selectedFile.getAbsolutePath(), false, releaseNotesFileName);
                // start download
                ResourceDownloadWorker downloadWorker = new ResourceDownloadWorker(parent, regionsPanel.regionsTreeMap,
                                                                                    varDetChooser.getRegionsTreeMap(),
                                                                                    true, 0, regionsUpdateStore);
                downloadWorker.start(false);
            }

    }
}
