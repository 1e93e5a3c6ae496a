/*
 * Shows a dialog with one table row per sample, giving its type, settings, reference, gender,
 * control gender and status. The user can apply settings to the selected rows of one sample type.
 * Unstarted rows are then submitted in the table's view order on a background worker, and each
 * accepted submission is polled until its stored status is no longer pending. Each row's
 * ProcessModel, the volatile counters submitted/finished and the flags isRunning, cancelled and
 * isClosed are shared between the event thread, the worker and the polling thread. Every change to
 * the table model reruns checkFinishProcess, which decides whether the main button reads Process
 * or Done. Sample type names load asynchronously, and checkSampleTypes then keeps only the types
 * present in the rows and hides the controls and columns that none of them use.
 */
package bd.nexus.process;

import bd.domainentities.core.BamReference;
import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.FactorDescriptionReadAccess;
import bd.domainentities.core.MethCnReference;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Project;
import bd.domainentities.core.Sample;
import bd.domainentities.core.SampleType;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.datatype.BAMMultiscaleFileType;
import bd.nexus.datatype.OgmBamMsrFileType;
import bd.nexus.upload.SampleReferenceFiles;
import bd.uiutil.BdProgresslessWorker;
import bd.uiutil.UIResources;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;

import legacy.bd.framework.ProgressDone;
import legacy.bd.util.Pair;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.HighlightPredicate;
import org.jdesktop.swingx.decorator.Highlighter;

import scala.Option;

/**
 * Samples are submitted for processing in the table's current row order.
 */
public class ProcessSamplesDialog extends JDialog {


    // Table columns indices
    private final static int SAMPLE_COL = 0;
    /**
     * These indices address model columns and must follow the header array order given to the
     * table model in the constructor; hiding a view column later leaves them valid for
     * sampleTableModel.getValueAt.
     */
    private final static int ST_COL = 1;
    private final static int CN_SETTING_COL = 2;
    private final static int REF_COL = 3;
    private final static int SEQVAR_SETTING_COL = 4;
    private final static int GENDER_COL = 5;
    private final static int CONTROL_GENDER_COL = 6;
    private final static int STATUS_COL = 7;

    // Table headers
    private static final String SAMPLE = "Sample";
    /**
     * The header strings also serve as column identifiers for getColumnExt and getColumnIndex, and
     * GENDER and CONTROL_GENDER double as the factor names passed to getFactorValues in
     * updateOptions.
     */
    private static final String SAMPLE_TYPE = "Sample Type";
    private static final String GENDER = "Gender";
    private static final String CONTROL_GENDER = "Control Gender";
    private static final String STATUS = "Status";
    private static final String REFERENCE = "Reference";
    private static final String CN_PROC_SETTING = "CN Processing Setting";
    private static final String SEQVAR_PROC_SETTING = "SeqVar Processing Setting";

    private static final String APPLY = "Apply";

    /**
     * Passed unchanged to every startProcess call for the rows in this dialog.
     */
    final private Project project;

    /**
     * Set in doProcess and cleared in the worker's later(); while true, Cancel only sets
     * cancelled, and checkFinishProcess keeps Process disabled.
     */
    private boolean isRunning; // I.e. process is running

    /**
     * Set when the dialog is closed or hidden; it ends the polling loop and stops queued
     * markComplete calls from touching the rows.
     */
    private volatile boolean isClosed = false;

    /**
     * Counts submissions that returned an empty result in the current run; it is reset at the
     * start of build() and again in later(), and checkFinishProcess compares it with finished.
     */
    private volatile int submitted = 0;
    // Number of submits has finished since the last start
    private volatile int finished = 0;
    /**
     * Nothing in this class clears it, so after one Cancel later runs submit nothing and both the
     * Process and Done buttons stay disabled.
     */
    private volatile boolean cancelled = false; // This is set when Cancel is clicked while process is running


    /**
     * Bundles what one submission needs: the sample to process, the sink that shows status text,
     * and the row's ProcessModel that startProcess and refreshSttus update.
     */
    private static class SubmitModel {
        private final Sample sample;
        private final ProgressDone progress;
        private final ProcessModel sampleModel;

        private SubmitModel(Sample s, ProgressDone progr, ProcessModel pm) {
            sample = s;
            progress = progr;
            sampleModel = pm;
        }

    }

    /**
     * Runs on the worker thread from performProcessing; the returned status string is what the
     * caller tests to decide whether the submission is counted and polled.
     */
    private String startProcess(final Project project,
                          final SubmitModel submitModel,
                          final SampleTypeModel st,
                          final String gender,
                          final String controlGender,
                          final String cnSettings,
                          final String reference,
                          final String seqVarSettings) {
        // The call runs synchronously on the calling thread, so its result is copied into finals
        // before any Swing work is posted.
        Pair<Boolean, String> result = new StartProcessingModel().startProcess(project,
                                                                submitModel.sample,
                                                                st,
                                                                gender,
                                                                controlGender,
                                                                cnSettings,
                                                                reference,
                                                                seqVarSettings);
        final String finalStatus = result.second;
        final boolean finalAccepted = result.first;
        // Row state and the table may only be changed on the event thread, so the outcome is
        // applied there.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                submitModel.progress.setText(finalStatus);
                // With the ProgressDone built in performProcessing, setText queues its own event.
                // That event runs after markStarted has set "Pending", so the row ends up showing
                // finalStatus.
                if (finalAccepted) {
                    submitModel.sampleModel.markStarted();
                    submitModel.progress.setIndeterminate(true);
                } else {
                    // Clearing started lets a rejected row have its settings edited again and be
                    // submitted by a later run.
                    submitModel.sampleModel.reset();
                }
            }
        });
        return finalStatus;
    }

    /**
     * Status cell object for one row: toString gives the text the table shows, started locks the
     * row against edits and resubmission, and completed lets checkFinishProcess sync gender
     * columns. It is an inner class so it can reach the dialog's fireTableDataChanged.
     */
    private class ProcessModel {
        String status;
        boolean started;
        boolean completed;

        public boolean isStarted() {
            return started;
        }

        public boolean isCompleted() {
            return completed;
        }

        ProcessModel(String status) {
            this.status = status;
        }
        /**
         * Must be called on the event thread; the table change it fires also reaches the model
         * listener, which reruns checkFinishProcess and refreshes the sample count.
         */
        public void setStatus(String status) {
            this.status = status;
            ProcessSamplesDialog.this.fireTableDataChanged();
        }
        /**
         * Fires two table changes: one directly and one through setStatus.
         */
        public void markStarted() {
            started = true;
            ProcessSamplesDialog.this.fireTableDataChanged();
            setStatus("Pending"); // TODO: DNASampleData.PENDING()?
        }
        /**
         * refreshSttus queues this on the event thread after each poll of the row, unless the
         * dialog has been closed.
         */
        public void markComplete() {
            completed = true;
            ProcessSamplesDialog.this.fireTableDataChanged();
        }
        public String toString() {
            return status;
        }

        //Used to reset both started and completed to false, i.e. back to not starting any jobs for the sample
        public void reset() {
            completed = false;
            started = false;
        }

    }

    /**
     * A full data-changed event on DefaultTableModel drops the selection. This saves the selected
     * view rows and reselects the same indices afterwards, which assumes the row order is
     * unchanged. Both the model listener and the selection listener fire as a result.
     */
    private void fireTableDataChanged() {
        int[] selection = sampleTable.getSelectedRows();
        sampleTableModel.fireTableDataChanged();
        sampleTable.clearSelection();
        for (int i = 0; i < selection.length; i++) {
            sampleTable.getSelectionModel().addSelectionInterval(selection[i],selection[i]);
        }
    }

    // The Start Processing button is enabled if all the sample is properly set / unchanged?
    // and all jobs have finish or have not yet started
    private boolean processEnabled = false;
    /**
     * True makes the main button start processing; false makes it act as Done and close the
     * dialog.
     */
    boolean processAction;

    /**
     * Scans every row. It records whether any row lacks a required setting, whether any row is
     * still unstarted, and, for completed rows, whether the sample's stored gender values differ
     * from the table. It then picks the button mode. Example: three rows, two started, one
     * unstarted with its settings filled, nothing outstanding and not running gives "Process",
     * enabled.
     */
    private void checkFinishProcess() {
        boolean missingSettings = false;
        processEnabled = false;
        for (int i = 0; i < sampleTableModel.getRowCount(); i++) {
            SampleModel sampleModel = (SampleModel) sampleTableModel.getValueAt(i, SAMPLE_COL);
            ProcessModel up = (ProcessModel) sampleTableModel.getValueAt(i, STATUS_COL);
            // Once one missing setting is found, later rows skip the settings check, since a
            // single gap already blocks processing.
            if (!missingSettings) {
                String stName = sampleTableModel.getValueAt(i, ST_COL).toString();
                SampleTypeModel stModel = SampleTypeModel.getSampleType(stName);
                // TODO: we need something to sort the data type according to whatever our data type knows about a setting
                // and what the default is for a data type, then we can programimatically fill in the default settings
                if (stModel.getHasCNV()) {
                    String setting = sampleTableModel.getValueAt(i, CN_SETTING_COL).toString();
                    if (sampleModel.sample.dnaData().hasArrayData() && setting.isEmpty()) {
                        missingSettings = true; // non seq var sample missing CN settings
                    }
                }
                // The same rule applies to seqvar: it is required only for SNV types whose sample
                // has seqvar data.
                if (stModel.getHasSNV()) {
                    String seqVarSetting = sampleTableModel.getValueAt(i, SEQVAR_SETTING_COL).toString();
                    if (sampleModel.sample.dnaData().seqvarData().exists() && seqVarSetting.isEmpty()) {
                        missingSettings = true; // seq var sample missing seq var settings
                    }
                }
            }
            // A single unstarted row is enough to allow processing; processEnabled is
            // cleared before the loop, so it is true only while some row is unstarted and
            // the submitted/finished check below has not turned it off.
            if (!up.isStarted()) {
                processEnabled = true;
            } else if (up.isCompleted()) {
                //Update Gender and Control Gender (might be unspecified and updated now)
                String gender = (String) sampleTableModel.getValueAt(i, GENDER_COL);
                String actualGender = sampleModel.sample.factorValue(Sample.GENDER());
                if (actualGender != null && !actualGender.equals(gender)) {
                    final int row = i;
                    final String al = actualGender;
                    // The write is deferred because setValueAt fires the table listener, which
                    // calls this method; writing now would re-enter it in the middle of the scan.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            sampleTableModel.setValueAt(al, row, GENDER_COL);
                        }
                    });
                }
                String controlGender = (String) sampleTableModel.getValueAt(i, CONTROL_GENDER_COL);
                String actualControlGender = sampleModel.sample.factorValue(Sample.CONTROL_GENDER());
                if (actualControlGender != null && !actualControlGender.equals(controlGender)) {
                    final int row = i;
                    final String acg = actualControlGender;
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            sampleTableModel.setValueAt(acg, row, CONTROL_GENDER_COL);
                        }
                    });
                }
            }
        }
        // Outstanding submissions block a new run. Example: submitted 3 and finished 1 leaves 2 in
        // flight, so processEnabled becomes false.
        processEnabled = processEnabled && (submitted - finished == 0);
        // Done is shown when no submissions are counted, no setting is missing, and processing is
        // not enabled. A typical case is after later() has reset the counters and every row is
        // started.
        if (submitted == 0 && !missingSettings && !processEnabled) {
            applyButton.setText("Done");
            applyButton.setEnabled(!cancelled);
            processAction = false;
        } else {
            processAction = true;
            applyButton.setText("Process");
            // Process needs an unstarted row, no outstanding submissions, complete settings, no
            // cancel, and no run in progress.
            applyButton.setEnabled(processEnabled && !missingSettings && !cancelled && !isRunning); // TODO: && isReady() to include adding samples, update on gender / setting table changes
        }
        // checkButtons also sets the gender Apply button from the selection alone, so whichever of
        // the two methods runs last decides its state.
        setGenderButton.setEnabled(genderCbx.getModel().getSize() > 0 && processEnabled);
        setControlGenderButton.setEnabled(controlGenderCbx.getModel().getSize() > 0 && processEnabled);
    }

    /**
     * Holds the Sample in column 0 so the table shows its display name while code reads the Sample
     * itself back from the cell.
     */
    static class SampleModel {
        final Sample sample;
        public SampleModel(Sample sample) {
            this.sample = sample;
        }
        public String toString() {
            return sample.getDisplayName();
        }
    }


    /**
     * Filled asynchronously with every type name from the system data store, then pruned by
     * checkSampleTypes to the types present in the rows.
     */
    private final DefaultComboBoxModel sampleTypeModel = new DefaultComboBoxModel();
    private final JComboBox sampleTypeCbx = new JComboBox(sampleTypeModel);

    private final JLabel cnvSettingsLabel = new JLabel("CN Processing Setting:");
    private final JComboBox<String> cnvSettingsCbx = new JComboBox<String>();
    private final JButton setCnvSettingButton = new JButton(APPLY);

    private final JLabel referenceLabel = new JLabel("Reference");
    private final JComboBox<String> referenceCbx = new JComboBox<String>();
    private final JButton setReferenceButton = new JButton(APPLY);


    /**
     * Empty label that ends the CN/reference layout row with its wrap constraint; it is hidden
     * with the CN controls.
     */
    private final JLabel cnWrapLabel = new JLabel("");

    private final JLabel seqVarSettingsLabel = new JLabel("SeqVar Processing Setting:");
    private final JComboBox<String> seqVarSettingsCbx = new JComboBox<String>();
    private final JButton setSeqVarSettingButton = new JButton(APPLY);

    private final JLabel genderLabel = new JLabel("Gender:");
    private final JComboBox genderCbx = new JComboBox();
    private final JButton setGenderButton = new JButton(APPLY);

    private final JLabel controlGenderLabel = new JLabel("Control Gender:");
    private final JComboBox controlGenderCbx = new JComboBox();
    private final JButton setControlGenderButton = new JButton(APPLY);

    /**
     * Every cell is read-only to the user; values change only through the Apply buttons, the
     * gender sync, and row removal.
     */
    private final DefaultTableModel sampleTableModel;
    private final JXTable sampleTable;
    private final JButton plus;
    private final JButton minus;
    private final JButton cancelButton;
    private final JButton applyButton;
    private final JLabel statusLabel;

    /**
     * Locks the setting controls and captures the current sorted view order as model indices, so
     * samples are submitted in the order shown. Example: if model row 2 is displayed first, the
     * order starts with 2.
     */
    private void doProcess() {

        // Lock UI  - TODO: any UI not locked which should be?
        minus.setEnabled(false);
        plus.setEnabled(false);
        sampleTypeCbx.setEnabled(false);
        cnvSettingsCbx.setEnabled(false);
        setCnvSettingButton.setEnabled(false);
        referenceCbx.setEnabled(false);
        setReferenceButton.setEnabled(false);
        seqVarSettingsCbx.setEnabled(false);
        setSeqVarSettingButton.setEnabled(false);
        // Clearing the selection fires checkButtons; with no selected rows, it leaves the
        // row-based setting controls disabled.
        sampleTable.getSelectionModel().clearSelection();
        int[] currentOrder = new int[sampleTable.getRowCount()];
        for (int i = 0; i < sampleTable.getRowCount(); i++) {
            currentOrder[i] = sampleTable.convertRowIndexToModel(i);
        }
        cancelButton.setText("Cancel");
        // Set before the worker starts so that the checkFinishProcess call after doProcess
        // disables Process, and so that Cancel only requests a stop.
        isRunning = true;
        performProcessing(currentOrder);
    }

    /**
     * Works through the given model rows on a background worker. For each unstarted row it marks
     * the row started, submits it, and keeps it for polling when the result is empty. After each
     * submit it polls every submission so far. Whatever is still pending goes to a separate
     * polling thread, and later() then resets the counters and button state.
     */
    private void performProcessing(final int[] order) {
        new BdProgresslessWorker<Object>() {

            @Override
            protected Object build() {
                // Only this worker touches the list until it is handed to the polling thread at
                // the end of build().
                ArrayList<SubmitModel> submits = new ArrayList(order.length);
                submitted = 0;
                // Cancel is checked before each row. Rows not yet reached are skipped, while
                // submissions already made keep being polled.
                for (int i = 0; i < order.length && !cancelled; i++) {
                    SampleModel model = (SampleModel) sampleTableModel.getValueAt(order[i], SAMPLE_COL);
                    String gender = (String) sampleTableModel.getValueAt(order[i], GENDER_COL);
                    String controlGender = (String) sampleTableModel.getValueAt(order[i], CONTROL_GENDER_COL);

                    String sampleType = (String) sampleTableModel.getValueAt(order[i], ST_COL);
                    String setting = (String) sampleTableModel.getValueAt(order[i], CN_SETTING_COL);
                    String seqVarSetting = (String) sampleTableModel.getValueAt(order[i], SEQVAR_SETTING_COL);
                    String reference = (String) sampleTableModel.getValueAt(order[i], REF_COL);

                    final ProcessModel progressModel = (ProcessModel) sampleTableModel.getValueAt(order[i], STATUS_COL);
                    // Rows started by an earlier run are not submitted again.
                    if (progressModel.isStarted()) {
                        continue;
                    }
                    // Of this sink, only setText has an effect: it posts the text to the row's
                    // status on the event thread. The other methods do nothing, and isCancelled
                    // always answers false.
                    ProgressDone prog = new ProgressDone() {
                        public void setDone(boolean done) {
                        }

                        public void setMeasureMode(boolean mode) {
                        }

                        public void setProgress(double progress) {
                        }

                        public void setText(final String text) {
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    progressModel.setStatus(text);
                                }
                            });
                        }

                        public boolean isCancelled() {
                            return false;
                        }

                        public String getText() {
                            return null;
                        }

                        public void setIndeterminate(boolean indet) {
                        }
                    };
                    SubmitModel submit = new SubmitModel(model.sample, prog, progressModel);
                    // Set the status so that the UI locks down the row
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            progressModel.started = true;
                        }
                    });
                    String submitResult = startProcess(project,
                                    submit,
                                    SampleTypeModel.getSampleType(sampleType),
                            gender,
                            controlGender,
                            setting,
                            reference,
                            seqVarSetting
                            );
                    // Only an empty result string is counted in submitted and queued for polling;
                    // any other string is shown as the row's status and is not polled.
                    if ("".equals(submitResult)) {
                        submits.add(submit);
                        submitted++;
                    }
                    // Polling after each submit lets early jobs finish, and raise finished, while
                    // later rows are still being submitted.
                    iterateSubmits(submits);
                }
                // Keep polling the status of the submitted jobs until all are complete or the dialog is closed
                runStatusUpdateThread(submits);
                return null;
            }

            // Resets the run counters and flags, relabels Cancel as Close, and recomputes the
            // button state from the rows.
            protected void later() {
                submitted = 0;
                finished = 0;
                isRunning = false;
                applyButton.setEnabled(false);
                cancelButton.setText("Close");
                checkFinishProcess();
            }

        }.start();
    }

    /**
     * Polls every 200 ms until every submission has left pending or the dialog is closed. An
     * interrupt is rethrown as a RuntimeException, which ends the thread.
     */
    private void runStatusUpdateThread(final ArrayList<SubmitModel> submits) {
        new Thread() {
            public void run() {
                while (!submits.isEmpty() && !isClosed) {
                    iterateSubmits(submits);
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException ie) {
                        throw new RuntimeException(ie);
                    }
                }
            }
        }.start();
    }

    /**
     * Reloads the sample's attributes, shows the stored status on the row, and returns true once
     * that status is anything other than PENDING, after refreshing the sample. It runs on the
     * worker or polling thread.
     */
    private boolean refreshSttus(final SubmitModel submitModel) {
        boolean result = false;
        submitModel.sample.dnaData().retrieveAttributes();
        String status = submitModel.sample.dnaData().getAttributeValue(DNASampleData.STATUS());
        submitModel.progress.setText(status);
        if (!DNASampleData.PENDING().equals(status)) {
            submitModel.sample.refresh();
            result = true;
        }
        // markComplete is queued on each call and skipped once the dialog has been closed.
        SwingUtilities.invokeLater(new Runnable() { public void run() {
            if (!isClosed) {
                submitModel.sampleModel.markComplete();
            }
        }});
        return result;
    }

    /**
     * Removes finished submissions through the iterator, so the list can shrink during the scan
     * without a ConcurrentModificationException, and counts each one in finished.
     */
    private void iterateSubmits(ArrayList<SubmitModel> submitList) {
        Iterator<SubmitModel> iter = submitList.iterator();
        while(iter.hasNext()) {
            SubmitModel sm = iter.next();
            if (refreshSttus(sm)) {
                iter.remove();
                finished++;
            }
        }
    }

    /**
     * Reconfigures the option controls for the selected sample type. Each setting combo is shown
     * only when the type supports it, rebuilt from the type's options with the first one selected,
     * and disabled when the list is empty. Gender choices always come from the type's factors, and
     * control gender only when the type requires it.
     */
    private void updateOptions() {
        boolean hasCNV = getSelectedSampleType().getHasCNV();
        cnvSettingsLabel.setVisible(hasCNV);
        setCnvSettingButton.setVisible(hasCNV);
        cnvSettingsCbx.setVisible(hasCNV);
        if (hasCNV) {
            String[] allSettingNames = getSelectedSampleType().getSettingsOptions().toArray(new String[]{});
            cnvSettingsCbx.setModel(new DefaultComboBoxModel(allSettingNames));
            if (allSettingNames.length > 0) {
                cnvSettingsCbx.setSelectedIndex(0);
                cnvSettingsCbx.setEnabled(true);
            } else {
                // On an empty model, index -1 clears the selection, so selectedArraySettings
                // returns null.
                cnvSettingsCbx.setSelectedIndex(-1);
                cnvSettingsCbx.setEnabled(false);
            }
        }
        boolean hasSNV = getSelectedSampleType().getHasSNV();
        seqVarSettingsLabel.setVisible(hasSNV);
        seqVarSettingsCbx.setVisible(hasSNV);
        setSeqVarSettingButton.setVisible(hasSNV);
        if (hasSNV) {
            String[] allSeqVarSeqVarSettingsNames = getSelectedSampleType().getSnvSettingsOptions().toArray(new String[]{});
            seqVarSettingsCbx.setModel(new DefaultComboBoxModel(allSeqVarSeqVarSettingsNames));

            if (allSeqVarSeqVarSettingsNames.length > 0) {
                seqVarSettingsCbx.setSelectedIndex(0);
                seqVarSettingsCbx.setEnabled(true);
            } else {
                seqVarSettingsCbx.setSelectedIndex(-1);
                seqVarSettingsCbx.setEnabled(false);
            }
        }
        // The gender and control-gender choices are the allowed factor values of the selected
        // type, looked up by the header names.
        FactorDescriptionReadAccess factors = new FactorDescriptionReadAccess(getSelectedSampleType().getSt().getFactors());
        String[] factorValues = factors.getFactorValues(GENDER);
        genderCbx.setModel(new DefaultComboBoxModel(factorValues));
        boolean showControlGenderCombo = false;
        if (getSelectedSampleType().requireControlGender()) {
            String[] controlFactorValues = factors.getFactorValues(CONTROL_GENDER);
            controlGenderCbx.setModel(new DefaultComboBoxModel(controlFactorValues));
            showControlGenderCombo = true;
        }
        controlGenderLabel.setVisible(showControlGenderCombo);
        controlGenderCbx.setVisible(showControlGenderCombo);
        setControlGenderButton.setVisible(showControlGenderCombo);

        boolean showRefCombo = false;
        String[] references = new String[0];
        // A reference-based type is checked first; an Agilent SNP type uses the reference genotype
        // list instead.
        if (getSelectedSampleType().isRefBasedFileType()) {
            references = SampleReferenceFiles.getInstance().getActiveReferences(getSelectedSampleType().getDataType(), getSelectedSampleType().getBuild());
        } else if (getSelectedSampleType().isAgilentSNP()) {
            references = SampleReferenceFiles.getInstance().getAgilentRefGenotypes();
        }
        // The reference controls appear only when at least one reference exists, so a
        // reference-based type with no active references hides them.
        if (references.length > 0) {
            referenceCbx.setModel(new DefaultComboBoxModel(references));
            referenceCbx.setSelectedIndex(0);
            showRefCombo = true;
        }
        referenceLabel.setVisible(showRefCombo);
        referenceCbx.setVisible(showRefCombo);
        setReferenceButton.setVisible(showRefCombo);
    }

    /**
     * Selects every view row whose Sample Type cell equals the selected type's label. The column
     * index comes from the column model because JXTable.getValueAt takes view indices. The
     * selection listener then runs checkButtons.
     */
    private void initializeRowSelection() {
        if (getSelectedSampleType() != null) {
            String stLabel = getSelectedSampleType().getLabel();
            int stColumnIndex = sampleTable.getColumnModel().getColumnIndex(SAMPLE_TYPE);
            sampleTable.getSelectionModel().clearSelection();
            for (int row = 0; row < sampleTable.getRowCount(); row++) {
                if (stLabel.equals(sampleTable.getValueAt(row, stColumnIndex))) {
                    sampleTable.getSelectionModel().addSelectionInterval(row, row);
                }
            }
        }
    }

    /**
     * Tints even view rows (0, 2, 4, ...) light blue; adapter.row is a view index, so the stripes
     * follow sorting.
     */
    private ColorHighlighter oddEvenHighlighter() {
        HighlightPredicate oddEvenRow = new HighlightPredicate() {
            public boolean isHighlighted(Component renderer,
                                         ComponentAdapter adapter) {
                return (adapter.row % 2 == 0);
            }
        };
        return new ColorHighlighter(oddEvenRow, new Color(230, 230, 255), null);
    }

    private String selectedArraySettings() {
        return (String)cnvSettingsCbx.getSelectedItem();
    }

    private String selectedSeqVarSettings() {
        return (String)seqVarSettingsCbx.getSelectedItem();
    }

    /**
     * Returns null until loadSampleTypes has put a name into the combo; callers check for this.
     */
    private SampleTypeModel getSelectedSampleType() {
        Object selection = sampleTypeCbx.getSelectedItem();
        return selection == null ? null : SampleTypeModel.getSampleType((String)selection);
    }

    public JButton getApplyButton() {
        return applyButton;
    }

    /**
     * Removes type names that no row uses, going backwards so that each removal does not shift
     * indices still to be visited. Example: with size 3, removing index 2 leaves indices 0 and 1
     * in place. It then combines the remaining types' capabilities and hides the controls and
     * columns that none of them need; it never shows them again.
     */
    private void checkSampleTypes() {
        for (int i = sampleTypeModel.getSize() - 1; i >= 0; i--) {
            String type = (String) sampleTypeModel.getElementAt(i);
            boolean found = false;
            for(int j = 0; j < sampleTableModel.getRowCount(); j++) {
                Sample s = ((SampleModel) sampleTableModel.getValueAt(j, SAMPLE_COL)).sample;
                if (s.sampleType().equals(type)) {
                    sampleTypeModel.getSize();
                    found = true;
                    break;
                }
            }
            if (!found) {
                if (sampleTypeModel.getSize() > 0) {
                    sampleTypeModel.removeElementAt(i);
                }
            }
        }

        boolean anyArrayProc = false;
        boolean anySeqVarProc = false;
        boolean anyReference = false;
        boolean anyControlGender = false;
        for (int stInd = 0; stInd < sampleTypeModel.getSize(); stInd++) {
            SampleTypeModel st = SampleTypeModel.getSampleType(sampleTypeModel.getElementAt(stInd).toString());
            anySeqVarProc |= st.getHasSNV();
            anyArrayProc |= st.getHasCNV();
            anyReference |= st.isAgilentSNP() || st.isRefBasedFileType();
            anyControlGender |= st.requireControlGender();
        }
        if (!anyArrayProc) {
            cnvSettingsLabel.setVisible(false);
            cnvSettingsCbx.setVisible(false);
            setCnvSettingButton.setVisible(false);
            cnWrapLabel.setVisible(false);
            // getColumnExt finds the column by its header identifier; hiding it affects only the
            // view, so model column indices stay the same.
            sampleTable.getColumnExt(CN_PROC_SETTING).setVisible(false);
        }
        if (!anySeqVarProc) {
            seqVarSettingsLabel.setVisible(false);
            seqVarSettingsCbx.setVisible(false);
            setSeqVarSettingButton.setVisible(false);
            sampleTable.getColumnExt(SEQVAR_PROC_SETTING).setVisible(false);
        }
        if (!anyReference) {
            referenceLabel.setVisible(false);
            referenceCbx.setVisible(false);
            setReferenceButton.setVisible(false);
            sampleTable.getColumnExt(REFERENCE).setVisible(false);
        }

        if (!anyControlGender) {
            controlGenderLabel.setVisible(false);
            controlGenderCbx.setVisible(false);
            setControlGenderButton.setVisible(false);
            sampleTable.getColumnExt(CONTROL_GENDER).setVisible(false);
        }
        // Resizes the dialog to fit the controls that remain visible.
        pack();
    }

    /**
     * Converts selected view rows to model rows so that reads and writes hit the right samples
     * under sorting.
     */
    private int[] rowsToModel(int[] viewInds) {
        int[] result = new int[viewInds.length];
        for (int i = 0; i < viewInds.length; i++) {
            result[i] = sampleTable.convertRowIndexToModel(viewInds[i]);
        }
        return result;
    }

    /**
     * Does nothing until a type is selected. Any selection enables removal and the gender
     * controls. The CN, reference and seqvar controls are enabled only when processing is allowed,
     * options exist, and some selected row of the selected type qualifies. Example: selected rows
     * of another type, then of this type without array data, then with array data enable CN on the
     * third.
     */
    private void checkButtons() {
        SampleTypeModel st = getSelectedSampleType();
        if (st == null) {
            return;
        }
        boolean hasSelection = sampleTable.getSelectedRow() >= 0;
        minus.setEnabled(hasSelection);
        genderCbx.setEnabled(hasSelection);
        controlGenderCbx.setEnabled(hasSelection);
        setGenderButton.setEnabled(hasSelection);
        int[] indices = rowsToModel(sampleTable.getSelectedRows());

        boolean applyCNVSetting = false;
        if (st.getHasCNV()) {
            // If processing is not enabled or the type has no CN options, the CN controls keep
            // whatever state they had.
            if (processEnabled && cnvSettingsCbx.getModel().getSize() > 0) {
                for (int i = 0; i < indices.length && !applyCNVSetting; i++) {
                    String sampleType = sampleTableModel.getValueAt(indices[i], ST_COL).toString();
                    if (st.getLabel().equals(sampleType)) {
                        applyCNVSetting = ((SampleModel) sampleTableModel.getValueAt(indices[i], SAMPLE_COL)).sample.dnaData().hasArrayData();
                    }
                }
                cnvSettingsCbx.setEnabled(applyCNVSetting);
                setCnvSettingButton.setEnabled(applyCNVSetting);
                setCnvSettingButton.setToolTipText("Apply " + selectedArraySettings() + " to selected samples of type " + st.getLabel());
            }
        }
        boolean applyRef = false;
        // The reference check runs only while updateOptions or checkSampleTypes have left the
        // reference combo visible.
        if (referenceCbx.isVisible()) {
            if (processEnabled && referenceCbx.getModel().getSize() > 0) {
                for (int i = 0; i < indices.length && !applyRef; i++) {
                    String sampleType = sampleTableModel.getValueAt(indices[i], ST_COL).toString();
                    if (st.getLabel().equals(sampleType)) {
                        applyRef = true;
                    }
                }
            }
        }
        referenceCbx.setEnabled(applyRef);
        setReferenceButton.setEnabled(applyRef);

        boolean applySeqVar = false;
        if (processEnabled && seqVarSettingsCbx.getModel().getSize() > 0) {
            for (int i = 0; i < indices.length && !applySeqVar; i++) {
                String sampleType = sampleTableModel.getValueAt(indices[i], ST_COL).toString();
                if (st.getLabel().equals(sampleType)) {
                    applySeqVar = ((SampleModel) sampleTableModel.getValueAt(indices[i], SAMPLE_COL)).sample.dnaData().seqvarData().exists();
                }
            }
        }
        seqVarSettingsCbx.setEnabled(applySeqVar);
        setSeqVarSettingButton.setEnabled(applySeqVar);
        setSeqVarSettingButton.setToolTipText("Apply " + selectedSeqVarSettings() + " to selected samples of type " + st.getLabel());
    }


    /**
     * Builds the table and controls, wires the listeners, starts loading sample types in the
     * background, then adds one row per given sample with derived defaults and selects all the new
     * rows.
     */
    public ProcessSamplesDialog(Window frame, final Project project, List<Sample> currentSamples) {
        super(frame);

        setGenderButton.setEnabled(false); // Not selected initially
        setControlGenderButton.setEnabled(false); // Not selected initially
        setCnvSettingButton.setEnabled(false); // Not selected initially
        setSeqVarSettingButton.setEnabled(false);
        // The header order here defines the model column indices used by the *_COL constants.
        sampleTableModel = new DefaultTableModel(new String[] {SAMPLE, SAMPLE_TYPE, CN_PROC_SETTING, REFERENCE, SEQVAR_PROC_SETTING, GENDER, CONTROL_GENDER, STATUS}, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        // Tooltips show the full cell text. Text over 1024 characters is cut at the last space at
        // or before index 1024 and given "..."; for example, with the last such space at 1010, the
        // first 1010 characters are kept. Wide text is wrapped at 300 pixels.
        sampleTable = new JXTable(sampleTableModel) {
            final JLabel toolTipRenderer = new JLabel();
            @Override
            public String getToolTipText(MouseEvent e) {
                String tip = null;
                Point p = e.getPoint();
                int rowIndex = this.rowAtPoint(p);
                int colIndex = this.columnAtPoint(p);

                try {
                    if (rowIndex >= 0) {
                    tip = getValueAt(rowIndex, colIndex).toString();
                    }
                } catch (RuntimeException e1) {
                    //catch null pointer exception if mouse is over an empty line
                }

                if (tip != null && tip.trim().length() != 0) {
                    int max = 1024;
                    if (tip.length() > max) {
                        int space = tip.lastIndexOf(" ", max);
                        if (space > 0) {
                            max = space;
                        }
                        tip = tip.substring(0, max) + "...";
                    }
                    String htmlTip = "<html><div>" + tip + "</div></html>";
                    toolTipRenderer.setText(htmlTip);
                    int maxWidth = 300; // TODO: investigate the need for this
                    // The offscreen label measures the rendered HTML, and only text wider than 300
                    // pixels gets the fixed-width div.
                    if (toolTipRenderer.getPreferredSize().getWidth() > maxWidth) {
                        htmlTip = "<html><div width='" + maxWidth + "'>" + tip + "</div></html>";
                    }
                    return htmlTip;
                }
                return super.getToolTipText(e);
            }
        };
        // With the column control hidden, users cannot toggle columns, so column visibility is
        // decided only by checkSampleTypes.
        sampleTable.setColumnControlVisible(false);
        sampleTable.setHighlighters(new Highlighter[] {oddEvenHighlighter()});

        plus = new JButton(UIResources.loadIcon("plus.png"));
        minus = new JButton(UIResources.loadIcon("minus.png"));
        cancelButton = new JButton("Close");
        applyButton = new JButton("Process");
        statusLabel = new JLabel();

        // Closing the window sets isClosed, which ends the polling loop and drops pending
        // markComplete calls.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent we) {
                isClosed = true;
                dispose();
            }
        });
        setTitle("Process Samples");
        this.project = project;
        // A newly selected type reconfigures the options and selects its rows; checkButtons runs
        // for the deselect event as well.
        sampleTypeCbx.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    if (getSelectedSampleType() != null) {
                        updateOptions();
                        initializeRowSelection();
                    }
                }
                checkButtons();
            }
        });

        // The names arrive later on the worker; the combo stays empty and getSelectedSampleType
        // returns null until then.
        loadSampleTypes();

        // Six fixed column widths; components with hidemode 3 take no space while hidden.
        JPanel content = new JPanel(new MigLayout("", "[130][300][50][90][300][50]", ""));

        content.add(new JLabel("Sample Type:"), "align right");
        content.add(sampleTypeCbx, "growx, wrap");

        content.add(cnvSettingsLabel, "align right, hidemode 3");
        content.add(cnvSettingsCbx, "align left, growx, hidemode 3");
        content.add(setCnvSettingButton, "align left, hidemode 3");

        content.add(referenceLabel, "align right, hidemode 3");
        content.add(referenceCbx, "align left, growx, hidemode 3");
        content.add(setReferenceButton, "align left, hidemode 3");

        content.add(cnWrapLabel, "align left, wrap, hidemode 3");

        content.add(seqVarSettingsLabel, "align right, hidemode 3");
        content.add(seqVarSettingsCbx, "align left, growx, hidemode 3");
        content.add(setSeqVarSettingButton, "align left, wrap, hidemode 3");

        content.add(genderLabel, "align right, hidemode 3");
        content.add(genderCbx, "align left, growx, hidemode 3");
        content.add(setGenderButton, "align left, wrap ,hidemode 3");

        content.add(controlGenderLabel, "align right, hidemode 3");
        content.add(controlGenderCbx, "align left, growx, hidemode 3");
        content.add(setControlGenderButton, "align left, wrap ,hidemode 3");

        sampleTable.setMaximumSize(new Dimension(sampleTable.getMaximumSize().width, 500));
        content.add(new JScrollPane(sampleTable), "spanx, growY, wrap");

        content.add(minus, "align left");
        content.add(statusLabel, "span, align right, wrap");
        content.add(cancelButton, "span, align right, split 2");
        content.add(applyButton, "align right, wrap");

        // While a run is in progress, Cancel only requests a stop; otherwise it hides the dialog
        // and marks it closed.
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (isRunning) {
                    cancelled = true;
                } else {
                    isClosed = true;
                    setVisible(false);
                }
            }
        });

        applyButton.setEnabled(false);
        applyButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // processAction, set by checkFinishProcess, decides whether this button starts a
                // run or closes the dialog as Done.
                if (processAction) {
                    doProcess();
                    checkFinishProcess();
                } else {
                    isClosed = true;
                    setVisible(false);
                }
             }
        });

        setContentPane(content);

        // Every model change, including status updates, setting edits, row additions and removals,
        // recomputes the button state and the sample count.
        sampleTableModel.addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                // Check if the Start Processing button should be enabled
                ProcessSamplesDialog.this.checkFinishProcess();
                statusLabel.setText(sampleTableModel.getRowCount() + " samples");
            }
        });

        plus.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            }
        });

        // Removes selected rows from last to first, so each removal leaves the view indices still
        // to be removed unchanged. Example: selected rows 1 and 3 are removed as 3, then 1, each
        // converted to a model index at that point. Type pruning and button state are then
        // recomputed.
        minus.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int[] indices = sampleTable.getSelectedRows();
                Arrays.sort(indices);
                for(int i = indices.length - 1; i >= 0 ; i--) {
                    sampleTableModel.removeRow(sampleTable.convertRowIndexToModel(indices[i]));
                }
                checkFinishProcess();
                checkSampleTypes();
                checkButtons();
                initializeRowSelection();
            }
        });

        sampleTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                checkButtons();
            }
        });

        // Widths are set by view index, which equals the model index here because no column has
        // been hidden yet; ST_COL is set twice and 100 takes effect.
        TableColumnModel c = sampleTable.getColumnModel();
        c.getColumn(SAMPLE_COL).setPreferredWidth(300);
        c.getColumn(ST_COL).setPreferredWidth(200);
        c.getColumn(CN_SETTING_COL).setPreferredWidth(200);
        c.getColumn(REF_COL).setPreferredWidth(100);
        c.getColumn(SEQVAR_SETTING_COL).setPreferredWidth(200);
        c.getColumn(GENDER_COL).setPreferredWidth(80);
        c.getColumn(CONTROL_GENDER_COL).setPreferredWidth(100);
        c.getColumn(ST_COL).setPreferredWidth(100);

        sampleTable.setPreferredScrollableViewportSize(new Dimension(1000, 300));

        // Applies the chosen CN setting only to selected unstarted rows of the selected type that
        // have array data. Their status is reset from the sample's stored status, replacing a
        // placeholder such as "Needs setting".
        setCnvSettingButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int[] indices = rowsToModel(sampleTable.getSelectedRows());
                SampleTypeModel st = getSelectedSampleType();
                if (st.getHasCNV()) {
                    for (int i = 0; i < indices.length; i++) {
                        SampleModel m = (SampleModel) sampleTableModel.getValueAt(indices[i], SAMPLE_COL);
                        String sampleType = (String) sampleTableModel.getValueAt(indices[i], ST_COL);
                        if (st.getLabel().equals(sampleType) && m.sample.dnaData().hasArrayData()) {
                            ProcessModel up = (ProcessModel) sampleTableModel.getValueAt(indices[i], STATUS_COL);
                            if (!up.isStarted()) {
                                sampleTableModel.setValueAt(cnvSettingsCbx.getSelectedItem(), indices[i], CN_SETTING_COL);
                                up.status = m.sample.dnaData().getAttributeValue(DNASampleData.STATUS());
                                sampleTableModel.fireTableCellUpdated(indices[i], STATUS_COL);
                            }
                        }
                    }
                }
            }
        });

        // Applies the chosen reference to selected rows of the selected type that have array data.
        setReferenceButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int[] indices = rowsToModel(sampleTable.getSelectedRows());
                SampleTypeModel st = getSelectedSampleType();
                for (int i = 0; i < indices.length; i++) {
                    SampleModel m = (SampleModel) sampleTableModel.getValueAt(indices[i], SAMPLE_COL);
                    String sampleType = (String) sampleTableModel.getValueAt(indices[i], ST_COL);
                    if (st.getLabel().equals(sampleType) && m.sample.dnaData().hasArrayData()) {
                        sampleTableModel.setValueAt(referenceCbx.getSelectedItem(), indices[i], REF_COL);
                    }
                }
            }
        });

        setSeqVarSettingButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int[] indices = rowsToModel(sampleTable.getSelectedRows());
                SampleTypeModel st = getSelectedSampleType();
                if (st.getHasSNV()) {
                    for (int i = 0; i < indices.length; i++) {
                        SampleModel m = (SampleModel) sampleTableModel.getValueAt(indices[i], SAMPLE_COL);
                        String sampleType = (String) sampleTableModel.getValueAt(indices[i], ST_COL);
                        if (st.getLabel().equals(sampleType) && m.sample.dnaData().seqvarData().exists()) {
                            ProcessModel up = (ProcessModel) sampleTableModel.getValueAt(indices[i], STATUS_COL);
                            if (!up.isStarted()) {
                                sampleTableModel.setValueAt(seqVarSettingsCbx.getSelectedItem(), indices[i], SEQVAR_SETTING_COL);
                                up.status = m.sample.dnaData().getAttributeValue(DNASampleData.STATUS());
                                sampleTableModel.fireTableCellUpdated(indices[i], STATUS_COL);
                            }
                        }
                    }
                }
            }
        });

        // Gender is applied to every selected unstarted row, whatever its sample type.
        setGenderButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int[] indices = rowsToModel(sampleTable.getSelectedRows());
                for (int i = 0; i < indices.length; i++) {
                    ProcessModel up = (ProcessModel) sampleTableModel.getValueAt(indices[i], STATUS_COL);
                    if (!up.isStarted()) {
                        sampleTableModel.setValueAt(genderCbx.getSelectedItem(), indices[i], GENDER_COL);
                    }
                }
            }
        });

        setControlGenderButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int[] indices = rowsToModel(sampleTable.getSelectedRows());
                for (int i = 0; i < indices.length; i++) {
                    ProcessModel up = (ProcessModel) sampleTableModel.getValueAt(indices[i], STATUS_COL);
                    if (!up.isStarted()) {
                        sampleTableModel.setValueAt(controlGenderCbx.getSelectedItem(), indices[i], CONTROL_GENDER_COL);
                    }
                }
            }
        });

        setGenderButton.setToolTipText("Assign gender to selected samples");
        setControlGenderButton.setToolTipText("Assign control gender to selected samples");
        plus.setToolTipText("Add files");
        minus.setToolTipText("Remove selected samples");

        // Add all the current samples to the sampleTableModel, in the state they were
        // TODO: split this into a separate method
        if (currentSamples != null && currentSamples.size() > 0) {
            int rowStart = sampleTable.getRowCount();
            for (Sample sample : currentSamples) {
                SampleTypeModel st = SampleTypeModel.getLoadedSampleType(sample.sampleType());
                // Only checked when assertions are enabled; a null type would otherwise fail at
                // the next call on st.
                assert st != null;
                boolean shouldHaveSetting = false;

                String cnvSetting = "";
                if (sample.dnaData().hasArrayData()) {
                    shouldHaveSetting = true;
                    String currentCnvSetting = sample.dnaData().getAttributeValue(DNASampleData.PROCESSING_SETTING());
                    if (st.containsProcessingType(currentCnvSetting)) {
                        cnvSetting = currentCnvSetting;
                    }
                    if ("".equals(cnvSetting)) {
                        String[] procType = st.getProcessingTypes();
                        if (procType.length == 1) {
                            cnvSetting = procType[0];
                        }
                    }
                }

                String seqVarSetting = "";
                if (sample.dnaData().seqvarData().exists()) {
                    shouldHaveSetting = true;
                    Option<String> snOpt = sample.dnaData().seqvarData().settingName();
                    if (snOpt.isDefined()) {
                        String currentSeqVarSetting = snOpt.get();
                        if (st.containsSnvProcessingType(currentSeqVarSetting)) {
                            seqVarSetting = currentSeqVarSetting;
                        }
                    }
                    if (seqVarSetting.isEmpty()) {
                        String[] seqVarProcTypes = st.getSnvProcessingTypes();
                        if (seqVarProcTypes.length == 1) {
                            seqVarSetting = seqVarProcTypes[0];
                        }
                    }
                }

                // Set the default status depending upon if a setting is needed and whether a setting can be determined
                String status = shouldHaveSetting && "".equals(cnvSetting) && "".equals(seqVarSetting) ? "Needs setting" :
                        sample.dnaData().getAttributeValue(DNASampleData.STATUS());

                String gender = sample.factorValue(Sample.GENDER());
                // An empty stored gender is shown as "Unspecified".
                if ("".equals(gender)) {
                    gender = "Unspecified";
                }

                // Control gender (if a control gender is required)
                String controlGender = "";
                // Control gender is filled only for Agilent, BAM multiscale and OGM BAM MSR types;
                // for all other types the cell stays empty.
                if (st.isAgilent() || BAMMultiscaleFileType.NAME().equals(st.getDataType()) || OgmBamMsrFileType.NAME().equals(st.getDataType())) {
                    controlGender = sample.factorValue(Sample.CONTROL_GENDER());
                    if ("".equals(controlGender)) {
                        controlGender = "Unspecified";
                    }
                }

                // The reference attribute read depends on the type, and the first matching branch
                // wins; types that match none get an empty reference.
                String ref = "";
                if (st.isAgilentSNP()) {
                    ref = sample.dnaData().getAttributeVal(DNASampleData.REF_GENOTYPE());
                } else if (BAMMultiscaleFileType.NAME().equals(st.getDataType())) {
                    ref = sample.dnaData().getAttributeVal(BamReference.ENTITY_TYPE());
                } else if (OgmBamMsrFileType.NAME().equals(st.getDataType())) {
                    ref = sample.dnaData().getAttributeVal(BamReference.OGM_BAM_ENTITY_TYPE());
                } else if (st.isMethCn()) {
                    ref = sample.dnaData().getAttributeVal(MethCnReference.ENTITY_TYPE());
                }

                // Values follow the column order of the header array, and the status cell starts
                // as an unstarted ProcessModel.
                sampleTableModel.addRow(new Object[]{new SampleModel(sample),
                                                      sample.sampleType(), cnvSetting, ref, seqVarSetting, gender, controlGender, new ProcessModel(status)});
            }
            // Selects every row just added; rowStart is the row count before the loop, which is 0
            // for a new dialog.
            int rowEnd = sampleTable.getRowCount() - 1; // 0 based
            sampleTable.setRowSelectionInterval(rowStart, rowEnd);

        }

    }

    /**
     * Fetches all sample type names off the event thread and then fills the combo. Adding the
     * first name to the empty model selects it, which runs updateOptions and row selection through
     * the item listener. The names are then pruned to the types in the table, and the button state
     * is recomputed.
     */
    private void loadSampleTypes() {
        BdProgresslessWorker<String[]> worker = new BdProgresslessWorker<String[]>() {
            protected String[] build() {
                return SampleType.listNames(NexusUser.user().systemDataStore());
            }

            @Override
            protected void use(String[] value) {
                for (String x : value) {
                    sampleTypeModel.addElement(x);
                }
                ProcessSamplesDialog.this.checkSampleTypes();
                ProcessSamplesDialog.this.checkButtons();
                ProcessSamplesDialog.this.checkFinishProcess();
            }
        };
        worker.start();
    }

}
