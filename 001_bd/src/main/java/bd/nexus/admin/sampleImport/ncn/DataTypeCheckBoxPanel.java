/*
 * Keeps the import button enabled only while at least one data type checkbox is ticked.
 */
package bd.nexus.admin.sampleImport.ncn;

import javax.swing.event.ChangeEvent;

import legacy.bd.ui.CheckBoxPanel;

class DataTypeCheckBoxPanel extends CheckBoxPanel {
    final ProjectLoadWorker worker;
    DataTypeCheckBoxPanel(ProjectLoadWorker worker, String[] dataTypes){
        super(dataTypes);
        this.worker = worker;
    }

    public void stateChanged(ChangeEvent e) {
        worker.panel.importSamplesButton.setEnabled(isAnySelected());
    }
}
