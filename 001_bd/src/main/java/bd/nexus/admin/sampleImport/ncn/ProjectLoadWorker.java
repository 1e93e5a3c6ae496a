/*
 * Loads a Nexus Copy Number project for NCNImporterPanel. The project is built with a
 * ProjectLoadProgress that drives the monitor. On success the worker stores the project on the
 * panel and adds one checkbox per data type, labelled with its sample count.
 */
package bd.nexus.admin.sampleImport.ncn;

import bd.uiutil.BdProgresslessWorker;

import java.io.File;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.ProgressMonitor;

import legacy.bd.framework.ProgressDone;

class ProjectLoadWorker extends BdProgresslessWorker<NCNProject>{
    final ProgressMonitor progressMonitor;
    final File projectDir;
    final NCNImporterPanel panel;

    ProjectLoadWorker(NCNImporterPanel panel, ProgressMonitor monitor, File file) {
        this.panel = panel;
        progressMonitor = monitor;
        projectDir = file;
    }

    @Override
    protected NCNProject build() {
        ProgressDone progress = new ProjectLoadProgress(this);
        NCNProject proj = new NCNProject(projectDir, progress);
        if(!progress.isCancelled()) {
            return proj;
        }
        // A cancelled load returns null, so use only closes the monitor and leaves the panel
        // empty.
        return null;
    }

    public void setCurrentProgress(int progress) {
        setProgress(progress);
    }

    @Override
    protected void use(NCNProject project) {
        progressMonitor.close();
        if (project != null) {
            panel.ncnProject = project;
            Set<String> dataTypes = panel.ncnProject.getDataTypes();
            String[] dataTypesWithSampleCount = new String[dataTypes.size()];
            int count = 0;
            for (String dataType : dataTypes) {
                // Appends " (count)" to each label, for example "Copy Number (12)". The import
                // action strips this suffix, so the label format and that parsing must change
                // together.
                dataTypesWithSampleCount[count++] = dataType + " (" +
                        panel.ncnProject.getSamples(dataType).size() + ")";
            }
            panel.dataTypesPanel.add(new JLabel("Data types to import:"), "wrap");
            // The checkbox panel gets this worker so it can reach the panel's import button
            // through it.
            panel.dataTypesCheckboxPanel = new DataTypeCheckBoxPanel(this, dataTypesWithSampleCount);
            panel.dataTypesPanel.add(new JScrollPane(panel.dataTypesCheckboxPanel), "span,grow");
            panel.dataTypesPanel.revalidate();
        }
    }

    @Override
    protected void failed(RuntimeException ret) {
        progressMonitor.close();
    }
}
