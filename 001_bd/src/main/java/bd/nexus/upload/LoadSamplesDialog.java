/*
 * A Swing dialog that lets a user pick a sample type, add raw data files or sample descriptor
 * files as rows of a table, and upload them as samples into a project, optionally followed by
 * processing. Choosing a type runs switchSampleType, which checks license usage off the UI thread
 * and then calls updateOptions to rebuild the FileTableModel, the gender and reference controls
 * and the file-type buttons. The plus button sends chosen files through FilesToModel or
 * DescriptorFilesToModel into the table. The Upload and Upload and Process buttons share one
 * action that runs doUpload on a worker, which collects the rows into SampleUploadFileGroup
 * objects and calls startSingleUpload once per group. The counters finishedThreads and
 * cancelRequested are shared between those workers and the UI, and updateUIState recomputes the
 * enabled buttons from the row statuses after each change.
 */
package bd.nexus.upload;

import bd.common.util.BdExecutorUtils;
import bd.common.util.CombinedFileFilter;
import bd.common.util.FileUtil;
import bd.common.util.StringUtil;
import bd.dbentities.DomainConstants;
import bd.dbentities.core.DataStore;
import bd.dbentities.core.UsageAPI;
import bd.dbentities.io.UserInputException;
import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.DNASampleData$;
import bd.domainentities.core.FactorDescriptionReadAccess;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.NexusUser$;
import bd.domainentities.core.Project;
import bd.domainentities.core.Sample;
import bd.domainentities.core.Sample$;
import bd.domainentities.core.SampleType;
import bd.nexus.AuditSampleOverwrite;
import bd.nexus.DNAProcessingType;
import bd.nexus.SNVProcessingType;
import bd.nexus.UploadManager;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.canceront.CancerOntologies;
import bd.nexus.datatype.AffyCYCHPFileType;
import bd.nexus.datatype.AffyCelFileType;
import bd.nexus.datatype.AffyCytoScanXONFileType;
import bd.nexus.datatype.AffyOncoScanFileType;
import bd.nexus.datatype.AgilentFESampleCreator;
import bd.nexus.datatype.CnRefSampleCreator;
import bd.nexus.datatype.DNASampleCreator;
import bd.nexus.datatype.DefaultDNASampleCreator;
import bd.nexus.datatype.FileProcessingType;
import bd.nexus.datatype.FileProcessingTypes;
import bd.nexus.datatype.GTCFileType;
import bd.nexus.datatype.GxACytoFileType;
import bd.nexus.datatype.IlluminaMethIdatSampleCreator;
import bd.nexus.datatype.OgmAttributes;
import bd.nexus.datatype.SampleCreationData;
import bd.nexus.hpo.HPO;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.operations.bam.BamIterativeSupplier;
import bd.nexus.process.ProcessSamplesDialog;
import bd.nexus.resource.NexusResources;
import bd.nexus.settings.SNVProcessingTypes;
import bd.nexus.settings.SNVProcessingTypes$;
import bd.nexus.settings.io.DNAProcessingTypes;
import bd.nexus.upload.filemodel.SampleUploadFileGroup;
import bd.nexus.upload.filemodel.SampleUploadFileModel;
import bd.nexus.upload.filemodel.UploadModel;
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
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import legacy.bd.nexcommon.settings.ProcessingType;
import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.UIUtil;
import legacy.bd.util.CompletionException;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.ArrayUtils;
import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.table.TableColumnExt;

import scala.Option;
import scala.collection.JavaConversions;
import scala.collection.mutable.Buffer;
import scala.runtime.AbstractFunction1;
import scala.runtime.AbstractFunction2;
import scala.util.Try;

/**
 * Implements the FilesToModel.LoadFileTableProxy callbacks (fileModelChanged, uploadChanged,
 * isSelected, isRawSample, getFileTableModel), so the converters that turn files into rows can
 * read and refresh this dialog's table.
 */
public class LoadSamplesDialog extends AbstractSampleLoaderDialog implements FilesToModel.LoadFileTableProxy {

    private final Project project;
    private final UploadManager uploadManager;
    /**
     * Counts the upload workers that have reported back through use or failed. doUpload compares
     * it with its own count of started groups, both to throttle and to wait for the end, so each
     * of those callbacks must increment it.
     */
    private volatile int finishedThreads;
    /**
     * Set by the Cancel button or by cancelUploads, and polled by doUpload between groups. The
     * upload action resets it each time an upload starts.
     */
    private volatile boolean cancelRequested;
    /**
     * Written inside safeInvokeAndWait on the UI thread and read right afterwards by the
     * background upload code, which is why it is volatile.
     */
    private volatile UploadManager.UploadInfo recentUploadInfo;
    /**
     * A snapshot of the Skip radio button, taken when an upload starts. confirmOverwrite reads it
     * from the worker, so changing the radio buttons during an upload has no effect.
     */
    private boolean skipWhenExists = true;
    /**
     * True while an upload is in flight. updateUIState keeps the upload button disabled while it
     * is set.
     */
    private boolean uploadRunning;
    private final HPOAccessor hpoAccessor;
    /**
     * Passed to DescriptorFilesToModel. The constructor sets this from attributesOnly and sets
     * resolveOnFileSystem to its opposite.
     */
    private boolean resolveOnServer = false;
    private boolean resolveOnFileSystem = false;
    private boolean attributesOnly = false;
    /**
     * Static, so the last chosen sample type survives from one dialog instance to the next.
     * loadSampleTypes restores it when the name is still listed.
     */
    private static String sampleTypeSelection = null;
    /**
     * Recomputed by updateUIState. It is true when the selected type offers exactly one processing
     * type for each data kind it has, so an upload can be followed by processing without asking
     * the user.
     */
    private boolean autoProcess = true;
    /**
     * Set when Upload and Process is pressed in automatic mode. The upload action's later step
     * then processes each row that succeeded.
     */
    private boolean autoProcessing = false;
    /**
     * Set once the plain Upload button is pressed. From then on the process button opens
     * ProcessSamplesDialog instead of uploading again.
     */
    private boolean manualProcessingRequired = false;
    /**
     * These hold the sample type and the CNV and SNV processing setting names captured by
     * updateUIState. process() uses them once an automatic upload finishes.
     */
    private SampleTypeModel autoProcessSampleType;
    private String autoProcessType;
    private String snvAutoProcessType;
    private FileTableModel fileTableModel;

    /**
     * Mirrors the upload button's enabled state. It is checked inside the shared upload action, so
     * the process button cannot start an upload that the upload button would refuse.
     */
    private boolean uploadActionEnabled;

    private final Map<String,String> notes = new TreeMap<String,String>();

    /**
     * The progress monitor shares the notes map above. It is handed to FilesToModel when raw files
     * are added, and updateOptions resets it for each newly selected type.
     */
    private final UploadProgressMonitor message = new UploadProgressMonitor(notes);

    public static final ImageIcon plusIcon = UIResources.loadIcon("plus.png");
    public static final ImageIcon minusIcon = UIResources.loadIcon("minus.png");

    private final JLabel statusLabel;
    private final JButton plus = new JButton(plusIcon);
    private final JButton minus = new JButton(minusIcon);
    private final JButton cancelButton = new JButton("Close");
    private final JButton applyButton = new JButton("Upload");
    private final JButton processButton = new JButton("Upload and Process");
    private final DefaultComboBoxModel<String> sampleTypeModel = new DefaultComboBoxModel<String>();
    private final JComboBox<String> sampleTypeCbx = new JComboBox<String>(sampleTypeModel);
    private final JComboBox<String> settingsCbx = new JComboBox<String>();
    private final JComboBox<String> genderCbx;
    private final JButton setGenderButton;
    private final JLabel controlGenderLabel;
    private final JLabel genderLabel;
    private final JComboBox<String> controlGenderCbx;
    private final JButton setControlGenderButton;


    /**
     * Shown only for Agilent SNP types. The selected entry is handed to the AgilentFESampleCreator
     * as its reference genotype.
     */
    private final JLabel agilentRefGenotypesLabel = new JLabel("Agilent Reference:");
    private final JComboBox<String> agilentRefGenotypes = new JComboBox<String>(
            SampleReferenceFiles.getInstance().getAgilentRefGenotypes());

    /**
     * Shown only for reference-based types. updateOptions fills it from SampleReferenceFiles for
     * the type's data type and build, and the selected entry becomes the CnRefSampleCreator's
     * reference file.
     */
    private final JLabel cnReferenceLabel = new JLabel("Reference:");
    private final JComboBox<String> cnReferenceCombo = new JComboBox<String>();

    /**
     * Choose between raw data files and descriptor files. isRawSample reads this button, and
     * updateFileSelection enables each one according to the sample type.
     */
    private final JRadioButton rawFilesButton = new JRadioButton("Raw Files");
    private final JRadioButton descriptorButton = new JRadioButton("Sample Descriptor");

    /**
     * Decide whether an existing sample is skipped or overwritten. The choice is read once per
     * upload into skipWhenExists.
     */
    private final JRadioButton skipButton = new JRadioButton("Skip");
    private final JRadioButton overwriteButton = new JRadioButton("Overwrite with new file");

    private JLabel warningLabel;

    private JXTable fileTable;

    private final boolean userCanProcessSamples;

    /**
     * Case-insensitive ontology key maps, filled by loadSampleTypes and passed to
     * DescriptorFilesToModel. They stay null until that background load completes.
     */
    private Map<String, String> oncoTreeKeys = null;
    private Map<String, String> whoTreeKeys = null;

    /**
     * Builds the layout as MigLayout rows. The gender, reference and existing-sample controls are
     * added only outside attributes-only mode, and the process button only when the user may
     * process samples. The plus button starts disabled because sample types load in the
     * background.
     */
    private LoadSamplesDialog(Window frame, UploadManager uploadManager, Project project, HPOAccessor hpoAccessor,
                              final boolean userCanCanProcess, final boolean attributesOnly) {
        super(frame);
        this.attributesOnly = attributesOnly;
        this.userCanProcessSamples = userCanCanProcess;
        this.uploadManager = uploadManager;
        setTitle(attributesOnly ? "Upload Sample Attributes" : "Upload Sample Data");
        plus.setEnabled(false);
        // Attribute uploads resolve descriptor entries against samples on the server, while file
        // uploads resolve them against the local file system.
        this.resolveOnServer = attributesOnly;
        this.resolveOnFileSystem = !this.resolveOnServer;

        this.project = project;
        this.hpoAccessor = hpoAccessor;
        statusLabel = new JLabel();
        JPanel content = new JPanel(new MigLayout("hidemode 3"));

        genderCbx = new JComboBox<String>();
        setGenderButton = new JButton("Apply");
        genderLabel = new JLabel("Gender:");
        controlGenderLabel = new JLabel("Control Gender:");
        controlGenderCbx = new JComboBox<String>();
        setControlGenderButton = new JButton("Apply");

        if (attributesOnly) {
            applyButton.setText("Apply");
            cancelButton.setText("Cancel");
        } else {
            rawFilesButton.setSelected(true);
        }
        // Only SELECTED events trigger the switch, so the paired DESELECTED event of the previous
        // item is ignored.
        sampleTypeCbx.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    switchSampleType();
                }
            }
        });
        // Starts a background load. When it completes, adding the first name to the empty
        // DefaultComboBoxModel selects that name, which fires the listener above.
        loadSampleTypes();

        // The table exists before any real model. updateOptions installs a FileTableModel once a
        // type is chosen.
        initFileTable();

        content.add(new JLabel("Sample Type:"), "align left");
        content.add(sampleTypeCbx, "align left, wrap");

        if (!attributesOnly) {
            content.add(genderLabel, "align right");
            content.add(genderCbx, "align left, split 2");
            content.add(setGenderButton, "align left, wrap");

            content.add(controlGenderLabel, "align right");
            content.add(controlGenderCbx, "align left, split 2");
            content.add(setControlGenderButton, "align left, wrap");

            content.add(agilentRefGenotypesLabel, "align right");
            content.add(agilentRefGenotypes, "align left, wrap");

            content.add(cnReferenceLabel, "align right");
            content.add(cnReferenceCombo, "align left, wrap");

            // These stay hidden until updateOptions finds an Agilent SNP or reference-based type.
            agilentRefGenotypesLabel.setVisible(false);
            agilentRefGenotypes.setVisible(false);

            cnReferenceLabel.setVisible(false);
            cnReferenceCombo.setVisible(false);

            // Reference entries are shown without their file suffix.
            agilentRefGenotypes.setRenderer(new NameOnlyRenderer());
            cnReferenceCombo.setRenderer(new NameOnlyRenderer());
        }

        // A red label used by showUsageWarning when license usage nears the limit.
        this.warningLabel = new JLabel();
        warningLabel.setForeground(Color.red);
        content.add(warningLabel, "align left, span, wrap");
        warningLabel.setVisible(false);

        content.add(new JScrollPane(fileTable), "grow, span, wrap");
        // plus, minus, the two file-type radio buttons and the status label share one layout row.
        content.add(plus, "align left, split 5, span 5");
        content.add(minus, "align left");
        content.add(rawFilesButton, "align left");
        content.add(descriptorButton, "align left");
        content.add(statusLabel, "span, align right, wrap");
        if (!attributesOnly) {
            content.add(new JLabel("In case sample already exists"), "align left, split 3, span 3");
            content.add(skipButton, "align left");
            content.add(overwriteButton, "align left");
        }
        content.add(cancelButton, "span, align right, split 3");
        content.add(applyButton, "align right");
        if (!attributesOnly && userCanProcessSamples) {
            content.add(processButton, "align, right");
        }
        // Both action buttons start disabled. updateUIState enables them once there are rows ready
        // to upload or process.
        applyButton.setEnabled(false);

        if (!this.attributesOnly) {
            applyButton.setToolTipText("Upload samples to server");
        }

        processButton.setEnabled(false);
        setContentPane(content);
        minus.setEnabled(false);
        setGenderButton.setToolTipText("Assign gender to selected samples");
        setGenderButton.setEnabled(false);
        setControlGenderButton.setToolTipText("Assign control gender to selected samples");
        setControlGenderButton.setEnabled(false);

        plus.setToolTipText("Add files");
        minus.setToolTipText("Remove selected samples");
        controlGenderLabel.setVisible(false);
        controlGenderCbx.setVisible(false);

        // The button groups make each pair mutually exclusive, and Skip is the default for samples
        // that already exist.
        ButtonGroup fileTypeGroup = new ButtonGroup();
        fileTypeGroup.add(rawFilesButton);
        fileTypeGroup.add(descriptorButton);

        ButtonGroup sampleExists = new ButtonGroup();
        sampleExists.add(skipButton);
        sampleExists.add(overwriteButton);
        skipButton.setSelected(true);

        // Listeners are wired after every component exists. updateFileSelection then sets the
        // radio buttons and columns for the state where no type is selected.
        initActions(frame);
        updateFileSelection();
    }

    @Override
    public Component getContent() {
        return getContentPane();
    }

    /**
     * Checks license usage for the chosen type's sample class off the UI thread. For
     * reference-based types it also refreshes the copy-number references before updateOptions
     * reads them. A null selection, such as the one set when the limit is exceeded, does nothing.
     */
    private void switchSampleType() {
        final SampleTypeModel st = getSampleType();

        if(st != null){
            final String sampleClass = st.getSampleClass();
            new BdProgresslessWorker<Boolean>() {

                private int maxCount = 0;
                private int currentCount = 0;

                @Override
                protected Boolean build() {
                    UsageAPI usageAPI = NexusUser.user().usage();
                    maxCount = usageAPI.getMaxOfKind(sampleClass);
                    currentCount = usageAPI.currentlyProcessedSampleCount(sampleClass);
                    // The references are refreshed before use() runs, so updateOptions lists the
                    // current references for this data type.
                    if (st.isRefBasedFileType()) {
                        SampleReferenceFiles.getInstance().
                            updateCnReferences(st.getDataType(), NexusUser.user().systemDataStore());
                    }

                    return true;
                }

                @Override
                protected void later() {
                    super.later();
                }

                @Override
                protected void use(Boolean unused) {
                    // Passing zero uploads tests whether the processed count alone is over the
                    // limit; for example, 101 processed against a limit of 100 blocks the type.
                    // Attribute-only dialogs are never blocked here.
                    if (!attributesOnly && maxAllowedSampleLimitExceeded(0, currentCount, maxCount)) {
                        JOptionPane.showMessageDialog(
                            LoadSamplesDialog.this,
                            "Your license doesn't allow loading of samples of class " +
                            DomainConstants.sampleClassDisplayName(sampleClass),
                            " Sample Class Licensing",
                            JOptionPane.INFORMATION_MESSAGE
                        );
                        // Clearing the selection leaves the dialog with no type, and plus is
                        // disabled so no files can be added for the refused class.
                        sampleTypeCbx.setSelectedItem(null);
                        plus.setEnabled(false);
                    } else {
                        showUsageWarning(currentCount, maxCount);
                        updateOptions();
                    }
                }
            }.start();
        }
    }

    /**
     * Shows the red warning at 85 percent of the limit or more; Integer.MAX_VALUE and non-positive
     * limits are treated as no limit. For example, 90 processed of 100 gives 90 and shows the
     * warning, while 84 of 100 hides it. Integer division rounds down, so 849 of 1000 gives 84 and
     * no warning.
     */
    private void showUsageWarning(int currentProcessedSamples, int maxAllowedSampleCount) {
        int usagePrct = 0;
        if (Integer.MAX_VALUE != maxAllowedSampleCount && maxAllowedSampleCount > 0 &&
                (usagePrct = 100 * currentProcessedSamples / maxAllowedSampleCount) >= 85) {
            warningLabel.setText(String.format("Warning: Reached %d%% of maximum allowed sample processing count.", usagePrct));
            warningLabel.setVisible(true);
        } else {
            warningLabel.setVisible(false);
        }
    }

    /**
     * Counts the rows whose upload status is failed. Attribute uploads refuse to start while any
     * such rows exist.
     */
    private int linesWithErrors() {
        int badLines = 0;
        for (SampleUploadFileModel fm : fileTableModel.rows()) {
            if (fm.status.failed) {
                badLines ++;
            }
        }
        return badLines;
    }

    /**
     * Wires the buttons. The upload action is shared: the Upload button calls it after setting
     * manualProcessingRequired, and the process button calls it in automatic mode after setting
     * autoProcessing, so the later step knows whether to process each row.
     */
    private void initActions(final Window frame) {
        final Action uploadAction = new AbstractAction("Upload") {
            public void actionPerformed(ActionEvent e) {
                // Clearing the selection first also disables minus and the gender buttons, through
                // the table's selection listener.
                fileTable.getSelectionModel().clearSelection();
                if (uploadActionEnabled) {
                    if (attributesOnly) {
                        int badLines = linesWithErrors();
                        if (badLines > 0) {
                            JOptionPane.showMessageDialog(LoadSamplesDialog.this,
                                    "There are " + badLines + " rows with errors." +
                                    "\nTo continue remove bad lines or correct input file.");
                            return;
                        }
                    }

                    // The finished counter and the cancel flag are reset before the worker starts,
                    // because doUpload compares them against its own count of started groups.
                    finishedThreads = 0;
                    cancelRequested = false;
                    // The Close button reads Cancel for the duration of the upload, and its
                    // listener only requests cancellation while it shows that text.
                    cancelButton.setText("Cancel");
                    cancelButton.setEnabled(true);
                    applyButton.setEnabled(false);
                    plus.setEnabled(false);
                    minus.setEnabled(false);
                    processButton.setEnabled(false);
                    // The radio buttons' previous enabled states are captured so the later step
                    // can restore them exactly, since updateFileSelection may have disabled one of
                    // them for the current type.
                    final boolean rawFilesButtonEnabled = rawFilesButton.isEnabled();
                    final boolean descriptorButtonEnabled = descriptorButton.isEnabled();
                    rawFilesButton.setEnabled(false);
                    descriptorButton.setEnabled(false);
                    skipWhenExists = skipButton.isSelected();
                    skipButton.setEnabled(false);
                    overwriteButton.setEnabled(false);
                    uploadRunning = true;

                    new BdProgresslessWorker<Boolean>() {

                        protected Boolean build() {
                            doUpload();
                            return true;
                        }

                        // Restores the controls once the upload work is over. In automatic mode,
                        // each row whose upload succeeded is sent to process() with the sample
                        // type and CNV setting captured by updateUIState. Otherwise the process
                        // button is refreshed using whether every row succeeded.
                        protected void later() {
                            rawFilesButton.setEnabled(rawFilesButtonEnabled);
                            descriptorButton.setEnabled(descriptorButtonEnabled);
                            skipButton.setEnabled(true);
                            overwriteButton.setEnabled(true);
                            plus.setEnabled(true);
                            minus.setEnabled(true);
                            uploadRunning = false;

                            cancelButton.setText("Close");

                            if (autoProcessing) {
                                for (int i = 0; i < fileTable.getRowCount(); ++i) {
                                    SampleUploadFileModel fileModel = fileTableModel.getRow(i);
                                    if (fileModel.status.succeeded()) {
                                        process(autoProcessSampleType, autoProcessType, fileModel);
                                    }
                                }
                            } else {
                                updateProcessButtonState(getSampleType(), applyButton.isEnabled(), uploadSucceded());
                            }
                        }
                    }.start();
                }
            }
        };

        sampleTypeCbx.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent e) {
                // Remembered in the static field so that the next dialog opens on the same type.
                sampleTypeSelection = (String) sampleTypeCbx.getSelectedItem();
            }
        });

        cancelButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // While the button reads Cancel it only requests cancellation and relabels itself.
                // In attributes-only mode it also reads Cancel before any upload, so the first
                // press relabels it and a second press closes the dialog.
                if ("Cancel".equals(cancelButton.getText())) {
                    cancelRequested = true;
                    cancelButton.setText("Close");
                } else {
                    dispose();
                }
            }
        });

        applyButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Marks processing as manual, so after this upload the process button opens
                // ProcessSamplesDialog instead of uploading again.
                manualProcessingRequired = true;
                uploadAction.actionPerformed(e);
            }
        });

        processButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // In manual mode this dialog is hidden and a non-modal ProcessSamplesDialog opens,
                // centred on the frame, for the samples of every row. In automatic mode the upload
                // runs first and processing happens in the upload action's later step.
                if (manualProcessingRequired || !autoProcess) {
                    List<Sample> samples = getSamples();
                    setVisible(false);
                    ProcessSamplesDialog dialog = new ProcessSamplesDialog(frame, project, samples);
                    dialog.pack();
                    UIUtil.addEscapeListener(dialog);
                    dialog.getRootPane().setDefaultButton(dialog.getApplyButton());
                    dialog.setLocation(DialogUtil.getCenteredLocation(frame, dialog));
                    dialog.setModal(false);
                    dialog.setResizable(true);
                    dialog.setVisible(true);
                } else {
                    autoProcessing = true;
                    uploadAction.actionPerformed(e);
                }
            }
        });
        plus.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                addFiles();
            }
        });
        minus.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Selected rows are converted to model indices and removed from the highest index
                // down, so each removal leaves the remaining lower indices valid. Afterwards the
                // row at the old lead position is reselected, or row 0 if there was no lead. For
                // example, removing the last of three rows with lead 2 leaves two rows and selects
                // nothing.
                int[] indices = rowsToModel(fileTable.getSelectedRows());
                int lead = fileTable.getSelectionModel().getLeadSelectionIndex();
                Arrays.sort(indices);
                for (int i = indices.length - 1; i >= 0; i--) {
                    fileTableModel.removeRow(indices[i]);
                }
                updateUIState();
                if (lead < 0) {
                    lead = 0;
                }
                if (lead < fileTable.getRowCount()) {
                    fileTable.setRowSelectionInterval(lead, lead);
                }
            }
        });

        // Assign the chosen gender to the selected rows
        setGenderButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                for (int index : rowsToModel(fileTable.getSelectedRows())) {
                    SampleUploadFileModel model = fileTableModel.getRow(index);
                    UploadModel up = model.status;
                    // Only rows that have not failed and whose upload has not progressed above
                    // zero accept a new gender; the row is then repainted.
                    if (!up.failed && up.fractionLoaded <= 0.0) {
                        model.setFactor(Sample.GENDER(), (String) genderCbx.getSelectedItem());
                        fileTableModel.fireTableRowsUpdated(index, index);
                    }
                }
            }
        });

        // Assign the chosen control gender to the selected rows
        setControlGenderButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                for (int index : rowsToModel(fileTable.getSelectedRows())) {
                    SampleUploadFileModel model = fileTableModel.getRow(index);
                    UploadModel up = model.status;
                    if (!up.failed && up.fractionLoaded <= 0.0) {
                        // The same guard as the gender button applies, here writing the control
                        // gender factor.
                        model.setFactor(Sample.CONTROL_GENDER(), (String) controlGenderCbx.getSelectedItem());
                        fileTableModel.fireTableRowsUpdated(index, index);
                    }
                }
            }
        });

        rawFilesButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
            }
        });
        descriptorButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
            }
        });
    }

    /**
     * Creates the JXTable with a tooltip that shows the full cell text as HTML, and with colour
     * highlighters keyed on status text.
     */
    private void initFileTable() {
        fileTable = new JXTable() {

            final JLabel toolTipRenderer = new JLabel();

            // The cell value's text becomes the tip. Text over 1024 characters is cut at the last
            // space at or before index 1024 and ends with an ellipsis; for example, a
            // 1500-character value whose last such space is at 1000 becomes its first 1000
            // characters plus "...". If the plain HTML tip would render wider than 300 pixels, it
            // is rebuilt with a 300-pixel div width so it wraps.
            @Override
            public String getToolTipText(MouseEvent e) {
                String tip = null;
                Point p = e.getPoint();
                int rowIndex = rowAtPoint(p);
                int colIndex = columnAtPoint(p);
                try {
                    if (rowIndex >= 0) {
                        tip = getValueAt(rowIndex, colIndex).toString();
                    }
                } catch (RuntimeException ex) {
                }
                if (tip == null || tip.trim().length() == 0) {
                    // No tip from the renderer get our own tip
                    return super.getToolTipText(e);
                }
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
                int maxWidth = 300;
                if (toolTipRenderer.getPreferredSize().getWidth() > maxWidth) {
                    htmlTip = "<html><div width='" + maxWidth + "'>" + tip + "</div></html>";
                }
                return htmlTip;
            }
        };

        fileTable.setColumnControlVisible(false);
        fileTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        fileTable.setHorizontalScrollEnabled(true);
        // The row selection drives minus and the gender button. The control-gender button is
        // touched only while it is visible.
        fileTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            public void valueChanged(ListSelectionEvent e) {
                boolean enable = fileTable.getSelectedRow() >= 0;
                minus.setEnabled(enable);
                setGenderButton.setEnabled(enable);
                if (setControlGenderButton.isVisible()) {
                    setControlGenderButton.setEnabled(enable);
                }
            }
        });
        // The very large preferred viewport makes the table ask for as much space as the grow
        // constraint of its scroll pane allows.
        fileTable.setPreferredScrollableViewportSize(new Dimension(9000, 3000));

        // Highlighters apply in the given order, so the colours from the predicates built for
        // column 1 with the texts Finished (green), Warning (yellow) and Error (red) paint over
        // the odd/even row stripe.
        ColorHighlighter oddEvenHighlighter = new ColorHighlighter(oddEvenRow(), new Color(230, 230, 255), null);
        ColorHighlighter doneHighLighter =
                new ColorHighlighter(startsWithHighlightPredicate(1, "Finished"), new Color(200, 255, 200), null);
        ColorHighlighter warnHighLighter =
                new ColorHighlighter(startsWithHighlightPredicate(1, "Warning"), new Color(240, 240, 180), null);
        ColorHighlighter errHighLighter =
                new ColorHighlighter(startsWithHighlightPredicate(1, "Error"), new Color(255, 200, 200), null);

        fileTable.setHighlighters(oddEvenHighlighter, doneHighLighter, warnHighLighter, errHighLighter);
    }

    /**
     * Constructs the dialog, sets dispose-on-close and packs it. The dialog is returned without
     * being shown.
     */
    public static LoadSamplesDialog createDialog(Window frame, UploadManager uploadManager, Project project,
                                                 HPOAccessor hpoAccessor, boolean canProcess, boolean attributesOnly) {
        LoadSamplesDialog result =
                new LoadSamplesDialog(frame, uploadManager, project, hpoAccessor, canProcess, attributesOnly);
        result.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        result.pack();
        return result;
    }

    @Override
    protected TableModel tableModel() {
        return this.fileTableModel;
    }

    /**
     * Marks every given row with an error naming the first state that matches, checked in the
     * order locked, staged by someone (being edited), then under review. It returns true so
     * callers leave the sample untouched.
     */
    private boolean isLockedOrStagedOrReviewed(Sample sample, Collection<SampleUploadFileModel> fileModels) {
        boolean isStaged = sample.isStagedBySomebody().isDefined();
        boolean locked = sample.isLocked();
        boolean lockedOrStaged = locked || isStaged;
        boolean lockedOrStagedOrReviewed = lockedOrStaged || sample.isUnderReview();
        if (lockedOrStagedOrReviewed) {
            String state = locked ? "is locked" :
                    isStaged ? "is being edited" : "is being reviewed"; // isUnderReview()
            fileModels.forEach(fm -> fm.setError("Sample " + state));
            return true;
        }
        return false;
    }

    private boolean confirmOverwrite(Sample sample, SampleUploadFileModel fileModel) {
        return confirmOverwrite(sample, Collections.singletonList(fileModel));
    }

    /**
     * Decides whether an existing sample may be replaced. In skip mode, it marks as skipped each
     * row whose data kind (CNV array, SNV, SV or BAM) already exists on the sample, and returns
     * false even for rows that add a kind the sample lacks. In overwrite mode, every row is marked
     * overwritten and the method returns true.
     */
    private boolean confirmOverwrite(Sample sample, Collection<SampleUploadFileModel> fileModels) {
        if (isLockedOrStagedOrReviewed(sample, fileModels)) {
            return false;
        }

        if (skipWhenExists) {
            for (SampleUploadFileModel fileModel : fileModels) {
                if (fileModel.hasCnvData() && sample.dnaData().hasArrayData()) {
                    fileModel.markSkipped();
                }
                if (fileModel.hasSnvData() && sample.dnaData().seqvarData().exists()) {
                    fileModel.markSkipped();
                }
                if (fileModel.hasSvData() && sample.dnaData().svData().exists()) {
                    fileModel.markSkipped();
                }
                if (fileModel.hasBamData() && sample.dnaData().bamData().fileDbURI().isDefined()) {
                    fileModel.markSkipped();
                }
            }
            return false;
        } else {
            fileModels.forEach(SampleUploadFileModel::markOverwritten);
            return true;
        }
    }

    /**
     * Uploads one SampleUploadFileGroup. It collects the group's files and factor maps, registers
     * the upload with the UploadManager on the UI thread, then runs a worker that creates the
     * samples through a DNASampleCreator, applies factors with updateSampleAttributes, and writes
     * results and errors back to the rows. The worker's use and failed callbacks both increment
     * finishedThreads and complete the upload info.
     */
    private void startSingleUpload(final UploadProgressDone progress, final Project project, final SampleTypeModel st,
                                   final SampleUploadFileGroup loadGroup, final String settings) {
        final File[] files = loadGroup.getArrayFiles();
        final String[] genders = loadGroup.getGenders();
        final File[] snvFiles = loadGroup.getSNVFiles();
        final File[] bamFiles = loadGroup.getBAMFiles();
        final File[] svFiles = loadGroup.getSvFiles();
        final String organism = st.getOrganism();
        final String build = st.getBuild();
        final String dataType = st.getDataType();
        final String platform = st.getPlatform();
        final String mfgr = st.getManufacturer();
        final String label = st.getLabel();
        final List<Sample> results = new ArrayList<Sample>();
        final Map<String, Map<String, String>> factors = new HashMap<String, Map<String, String>>();
        final Map<String, SampleUploadFileModel> subFiles = new HashMap<String, SampleUploadFileModel>();
        final List<String> selectedSampleNames = new ArrayList<String>(loadGroup.getSelected(this));

        // startUpload runs on the UI thread and is waited for, so recentUploadInfo is set before
        // the next statement reads it. The first row's sample name and the selected names are
        // passed along.
        BdExecutorUtils.safeInvokeAndWait(() -> {
            recentUploadInfo = uploadManager.startUpload(loadGroup
                    .getFileModels().iterator().next().getSampleName(), selectedSampleNames);
        });

        final UploadManager.UploadInfo upload = recentUploadInfo;

        // Factors are copied per sample name without the keys the row marks as ignored, so changes
        // to the copy leave the row untouched. subFiles maps the same names back to their rows for
        // error reporting.
        for (SampleUploadFileModel x : loadGroup.getFileModels()) {
            Map<String, String> copy = new HashMap<String, String>(x.factors);
            for (String k : x.ignored) {
                copy.remove(k);
            }
            factors.put(x.getSampleName(), copy);
            subFiles.put(x.getSampleName(), x);
        }
        // Here, attributes-only means any row of the group already carries a Sample. This local
        // hides the dialog field of the same name, so the worker below sees the per-group value.
        // Those existing samples go straight into results and no creator is used.
        final boolean attributesOnly = loadGroup.getFileModels().stream().anyMatch(mod -> mod.getSample() != null);

        if (attributesOnly) {
            loadGroup.getFileModels().forEach(model -> results.add(model.getSample()));
        }

        final boolean isMultiSampleSt = st.isMultiSampleFileType();

        final BdProgresslessWorker<String[]> worker = new BdProgresslessWorker<String[]>() {
            // A type without a data type gets a minimal DefaultDNASampleCreator. Otherwise the
            // creator comes from the data type's default FileProcessingType, and the lookup throws
            // when there is none, which sends the worker to failed.
            private DNASampleCreator getCreator() {
                // If the sample type doesn't have a dataType, create a minimal creator
                if (dataType.isEmpty()) {
                    return new DefaultDNASampleCreator(null, null, null, organism, build,
                            NexusUser.user().name(), NexusUser.host(), NexusUser.user().systemProject());
                }
                // If there's no default file processing type, we throw
                FileProcessingType type = FileProcessingTypes
                        .getDefaultFileProcessingTypeOrThrow(dataType, NexusUser.user().resourceStore());
                return type.getDNASampleCreator(mfgr, platform, organism, build,
                        NexusUser.user().name(), NexusUser.host(), NexusUser.user().systemProject());
            }

            // Looks up the saved processing type for the type's platform path. doUpload passes
            // null settings, so on that path this returns null.
            private ProcessingType getProcType() {
                if (settings == null) {
                    return null;
                }
                String platformPath = NexusResources.pathToPlatform(organism, build, mfgr, platform);
                return DNAProcessingTypes.getSavedProcessingType(platformPath, settings);
            }

            // Creates samples unless the group is attributes-only, then applies factors to each
            // resulting sample. It returns the collected problem texts, which use() does not read.
            protected String[] build() {
                List<File> cnFiles = Arrays.asList(files);
                List<String> genderList = Arrays.asList(genders);
                String[] sampleNames = new String[0];
                Map<String,String> problemMap = new HashMap<>();

                if (!attributesOnly) {
                    final ProcessingType pt = getProcType();
                    DNASampleCreator creator = getCreator();
                    List<File> seqVarFiles = Arrays.asList(snvFiles);
                    List<File> bamFilesList = Arrays.asList(bamFiles);
                    List<File> svFilesList = Arrays.asList(svFiles);
                    // Agilent SNP and reference-based creators need the reference chosen in the
                    // dialog. The casts assume getCreator returns those creator classes for those
                    // types.
                    if (getSampleType().isAgilentSNP()) {
                        ((AgilentFESampleCreator) creator).refGenotype_$eq(
                                Option.apply((String) agilentRefGenotypes.getSelectedItem()));
                    } else if (isRefBased()) {
                        ((CnRefSampleCreator) creator).setReferenceFile(
                                (String) cnReferenceCombo.getSelectedItem());
                    }

                    // For a multi-sample file, each selected name that already exists in the
                    // project is checked through confirmOverwrite, and names that are refused are
                    // removed from selectedSampleNames before anything is created. A cancellation
                    // seen during this loop ends the build with no names.
                    if (isMultiSampleSt) {
                        Iterator<String> iter = selectedSampleNames.iterator();
                        while (iter.hasNext()) {
                            String sampleName = iter.next();
                            Option<Sample> sampleOption = project.existingSample(sampleName);
                            if (sampleOption.isDefined()) {
                                Sample sample = sampleOption.get();
                                SampleUploadFileModel fm = subFiles.get(sampleName);
                                if (subFiles.isEmpty() && fm.getSnvFile() != null) {
                                    // uploading seqVar only
                                    boolean hasSeqVarData = sample.dnaData().seqvarData().exists();
                                    if (hasSeqVarData && !confirmOverwrite(sample, fm)) {
                                        iter.remove();
                                    }
                                } else if (!subFiles.isEmpty() && fm.getSnvFile() == null) {
                                    // uploading array only
                                    boolean hasArrayData =
                                            !sample.dnaData().getAttributeVal(DNASampleData$.MODULE$.MANUFACTURER()).isEmpty();
                                    if (hasArrayData && !confirmOverwrite(sample, fm)) {
                                        iter.remove();
                                    }
                                } else if (subFiles.isEmpty() && fm.getSvFile() != null) {
                                    // uploading sv only
                                    boolean hasSv = sample.dnaData().svData().exists();
                                    if (hasSv && !confirmOverwrite(sample, fm)) {
                                        iter.remove();
                                    }
                                } else if (!confirmOverwrite(sample, fm)) {
                                    iter.remove();
                                }
                                if (progress.isCancelled()) {
                                    return new String[0];
                                }
                                BdExecutorUtils.safeInvokeAndWait(new Runnable() {
                                    public void run() {
                                        // The step count is set on the UI thread to the number of
                                        // names left plus two.
                                        progress.steps = selectedSampleNames.size() + 2;
                                    }
                                });
                            }
                        }
                        // The parallel lists are rebuilt for each remaining name. Every entry
                        // reuses the single array file files[0] together with that row's gender
                        // and its SNV, BAM and SV files, so index i in every list describes the
                        // sample at sampleNames[i].
                        genderList = new ArrayList<String>(selectedSampleNames.size());
                        seqVarFiles = new ArrayList<File>(selectedSampleNames.size());
                        bamFilesList = new ArrayList<File>(selectedSampleNames.size());
                        svFilesList = new ArrayList<File>(selectedSampleNames.size());
                        cnFiles = new ArrayList<File>(selectedSampleNames.size());

                        for (String s : selectedSampleNames) {
                            SampleUploadFileModel fm = subFiles.get(s);
                            cnFiles.add(files[0]);
                            genderList.add(fm.getGender());
                            seqVarFiles.add(fm.getSnvFile());
                            bamFilesList.add(fm.getBamFile());
                            svFilesList.add(fm.getSvFile());
                        }
                        sampleNames = selectedSampleNames.toArray(new String[0]);
                    } else if (isMethCnIdat() || isOgm()) {
                        sampleNames = new String[] { loadGroup.getFileModels().iterator().next().getSampleName() };
                    }

                    // Nothing is created when no names remain, for example when every existing
                    // sample in a multi-sample file was skipped.
                    if (!selectedSampleNames.isEmpty()) {
                        Buffer<String> selSampleNameBuffer = JavaConversions.asScalaBuffer(selectedSampleNames);
                        // Callback through which the creator reports a problem for a named sample.
                        // The row update is posted to the UI thread, and the callback answers
                        // TRUE.
                        AbstractFunction2<String, String, Object> addProblemsPerSubSet = new AbstractFunction2<String, String, Object>() {
                            public Object apply(final String sampleName, final String message) {
                                SwingUtilities.invokeLater(new Runnable() {
                                    public void run() {
                                        SampleUploadFileModel fm = subFiles.get(sampleName);
                                        fm.setError(message);
                                    }
                                });
                                return Boolean.TRUE;
                            }
                        };
                        // Callback the creator asks about an existing sample. Names in a
                        // multi-sample file were already decided above, so it answers true for
                        // them. Otherwise confirmOverwrite decides for the whole group.
                        AbstractFunction1<Sample, Object> overwriteExistingSample = new AbstractFunction1<Sample, Object>() {
                            public Boolean apply(Sample existing) {
                                return isMultiSampleSt || progress.isCancelled() ||
                                        confirmOverwrite(existing, loadGroup.getFileModels());
                            }
                        };

                        SampleCreationData[] rows = SampleCreationData.fromCollections(cnFiles.toArray(new File[] {}),
                                                                                       seqVarFiles.toArray(new File[] {}),
                                                                                       bamFilesList.toArray(new File[] {}),
                                                                                       svFilesList.toArray(new File[] {}),
                                                                                       genderList.toArray(new String[] {}),
                                                                                       st.getSt(), st.getDataType(),
                                                                                       sampleNames);
                        // createSamples returns the names actually created. Each one is reloaded
                        // from the project data so that results hold the stored samples.
                        String[] createdSampleNames = creator.createSamples(rows, pt, progress, overwriteExistingSample,
                                new AuditSampleOverwrite(NexusUser.user().name(), NexusUser.user().usage()),
                                addProblemsPerSubSet, Option.apply(selSampleNameBuffer.toSeq())
                        );

                        for (String name : createdSampleNames) {
                            Sample sample = Sample.loadSample(project.data(), name);
                            results.add(sample);
                        }
                        // The creator's own per-sample problems are merged into the map keyed by
                        // sample name.
                        problemMap.putAll(JavaConversions.asJavaMap(creator.sampleToProblem()));
                    }
                } else {
                    // Attribute-only groups upload no files, so progress jumps straight to
                    // complete.
                    progress.setProgress(1.0);//no files uploads
                }

                // Factors are applied to every created or existing sample. A problem goes to that
                // sample's row when rows are known, and otherwise into problemMap.
                for (Sample sample : results) {
                    String problem = updateSampleAttributes(sample, factors.get(sample.name()));
                    if (problem != null) {
                        if (!subFiles.isEmpty()) {
                            (subFiles.get(sample.name())).setError(problem);
                        } else {
                            problemMap.put(sample.name(), problem);
                        }
                    }
                    for (SampleUploadFileModel fm : loadGroup.getFileModels()) {
                        fm.dispose();
                    }
                }

                // When names were given, problems are matched back to sampleNames order, leaving
                // null where a sample had none; otherwise every problem text is used. For example,
                // names [A, B] with a problem only for B give [null, B's text], so only B's text
                // is applied. Each applied text is set on the group's upload models through
                // progress.updateUpload.
                if (!problemMap.isEmpty()) {
                    final String[] finalProblems = sampleNames.length == 0 ? problemMap.values().toArray(new String[] {})
                                                      : new String[sampleNames.length];
                    if (sampleNames.length > 0) {
                        for (int i = 0; i < finalProblems.length; i++) {
                            finalProblems[i] = problemMap.get(sampleNames[i]);
                        }
                    }

                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            for (String problem : finalProblems) {
                                if (problem != null) {
                                    progress.updateUpload(um -> um.setError(problem, false));
                                }
                            }
                        }
                    });
                }

                return problemMap.values().toArray(new String[] {});
            }

            // Counts the worker as finished even on failure, because doUpload waits for the
            // finished count to reach the started count. Every row is marked failed, and a
            // UserInputException's message is shown as the row error.
            protected void failed(RuntimeException handled) {
                finishedThreads++;
                progress.updateUpload(UploadModel::markFailed);
                if (handled instanceof UserInputException) {
                    progress.updateUpload(um -> um.setError(handled.getMessage(), false));
                }
                upload.complete();
                fileTableModel.fireTableDataChanged();
            }

            @Override
            protected boolean shouldThrow(RuntimeException rte) {
                return !(rte instanceof UserInputException); // UserInputExceptions are reported in the table instead
            }

            // Stores the created samples on the group, which is skipped for attribute-only groups
            // whose rows already carry samples. The rows are then marked done, or cancelled if
            // cancellation was seen.
            protected void use(String[] messages) {
                finishedThreads++;
                if (!attributesOnly) {
                    loadGroup.setSamples(results);
                }
                if (!progress.isCancelled()) {
                    progress.updateUpload(UploadModel::setDone);
                } else {
                    progress.updateUpload(UploadModel::markCancelled);
                }
                upload.complete();
                fileTableModel.fireTableDataChanged();
            }
        };
        worker.run();

    }

    /**
     * Returns a reason why a changed gender cannot be applied, or an empty string meaning the
     * change is allowed but the sample must be reprocessed. updateSampleAttributes depends on the
     * difference between empty and non-empty.
     */
    private String testReprocessing(Sample sample) {
        if (sample.isLocked()) {
            return "the sample is locked";
        }
        if (sample.isUnderReview()) {
            return "the sample is under review";
        }

        return "";
    }

    @SuppressWarnings("all")
    private String updateSampleAttributes(Sample sample, Map<String, String> factors) {
        String result = null;
        boolean hasPhenotype = false;
        sample.loadAttributes();
        for (Map.Entry<String, String> ent : factors.entrySet()) {
            if (ent.getKey() == null || ent.getValue() == null) {
                return "BAD FACTOR : " + ent.getKey() + " = " + ent.getValue();
            } else {
                if (ent.getKey().equals(Sample.PHENOTYPES())) {
                    hasPhenotype = true;
                }
            }
        }

        String gender = factors.get(Sample$.MODULE$.GENDER());
        String controlGender = factors.get(Sample$.MODULE$.CONTROL_GENDER());
        java.util.Map<String, String> oldAttr =JavaConversions.asJavaMap(sample.attributes()); // Not Used


        // Gender only matters for processed samples. The control gender is checked only if the
        // gender check produced nothing, so a changed gender alone is enough to set the outcome.
        if (sample.dnaData().isProcessed()) {
            if (gender != null) {
                String oldGender = sample.gender().isDefined() ? sample.gender().get().name() : null;
                if (!gender.equals(oldGender)) {
                    result = testReprocessing(sample);
                }
            }
            if (result == null) {
                if (controlGender != null) {
                    String oldControlGender = sample.controlGender().isDefined() ? sample.controlGender().get().name() : null;
                    if (!controlGender.equals(oldControlGender)) {
                        result = testReprocessing(sample);
                    }
                }
            }
        }
        // Both null and empty let the update proceed; empty additionally signals that reprocessing
        // will be needed.
        if (result == null || result.isEmpty()) {
            // A sample that is already staged is neither staged again nor updated here, but the
            // reprocessing message is still returned.
            boolean wasStaged = sample.isStaged();
            if (!wasStaged) {
                try {
                    sample.stage(NexusUser.user().name(), NexusUser.host());

                    // Phenotype text is parsed into term ids with expressivity values. The factor
                    // is rewritten as ids only, and the expressivity is stored on the sample
                    // separately.
                    if (hasPhenotype) {
                        Map<String, Integer> expressMap = HPO.parsePhenotypeExpressivityFactor(factors.get(Sample.PHENOTYPES()));
                        String newPhenoStr = HPO.serializePhenotypeIds(expressMap.keySet());
                        factors.put(Sample.PHENOTYPES(), newPhenoStr);

                        sample.storePhenotypeExpressivity(JavaConversions.asScalaMap(expressMap));
                    }

                    sample.updateFactors(JavaConversions.asScalaMap(factors));
                    if (result != null) {
                        sample.resetAll();
                    }
                } catch (CompletionException ce) {
                    return ce.getMessage();

                } finally {
                    // Because this is in finally, the stage taken above is released on every path
                    // out of the try.
                    sample.unStage(false);
                }
            }
            result = result == null ? null : "Reprocessing is needed(Gender or Control Gender were modified)";
        } else {
            result = "Attributes were not changed because " + result;
        }
        return result;
    }

    /**
     * Collects each row's sample in table order. Rows without a sample contribute null.
     */
    List<Sample> getSamples() {
        List<Sample> result = new ArrayList<Sample>();
        for (int i = 0; i < fileTable.getRowCount(); i++) {
            SampleUploadFileModel fileModel = fileTableModel.getRow(i);
            result.add(fileModel.getSample());
        }
        return result;
    }

    /**
     * Selects by label, which fires the item listener and so switchSampleType. A null type leaves
     * the selection unchanged.
     */
    public void setSampleType(SampleTypeModel loadingSampleType) {
        if (loadingSampleType != null) {
            sampleTypeCbx.setSelectedItem(loadingSampleType.getLabel());
        }
    }

    @Override
    public void fileModelChanged(SampleUploadFileModel m) {
        doFileModelChanged(m);
        updateUIState();
    }

    @Override
    public boolean isSelected(SampleUploadFileModel m) {
        for (int i = 0; i < fileTableModel.getRowCount(); i++) {
            SampleUploadFileModel model = fileTableModel.getRow(i);
            if (model == m) {
                return true;
            }
        }
        return false;
    }

    /**
     * Repaints only the first row that holds this exact model object.
     */
    private void doFileModelChanged(SampleUploadFileModel m) {
        for (int i = 0; i < fileTableModel.getRowCount(); i++) {
            SampleUploadFileModel model = fileTableModel.getRow(i);
            if (model == m) {
                fileTableModel.fireTableRowsUpdated(i, i);
                break;
            }
        }
    }

    @Override
    public void uploadChanged(UploadModel up) {
        for (int i = 0; i < fileTableModel.getRowCount(); i++) {
            SampleUploadFileModel model = fileTableModel.getRow(i);
            if (model.status == up) {
                fileModelChanged(model);
                break;
            }
        }
    }

    /**
     * True when every row succeeded, which includes an empty table.
     */
    private boolean uploadSucceded() {
        for (SampleUploadFileModel fm : fileTableModel.rows()) {
            if (!fm.status.succeeded()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Upload is possible while some row is still unstarted (fractionLoaded below zero, which
     * beginUploadProgresses raises to zero), not failed, and no upload runs. Process is possible
     * once some row has a sample. Automatic processing needs exactly one processing type per data
     * kind the type has: a CNV type with two processing types gives false, and an SNV-only type
     * with one SNV type gives true.
     */
    private void updateUIState() {
        boolean uploadEnabled = false;
        boolean processEnabled = false;
        for (int i = 0; i < fileTable.getRowCount(); i++) {
            SampleUploadFileModel model = fileTableModel.getRow(i);
            UploadModel up = model.status;
            if (up.fractionLoaded < 0 && !up.failed) {
                uploadEnabled = true;
            }
            if (model.getSample() != null) {
                processEnabled = true;
            }
        }

        autoProcess = false;
        final SampleTypeModel sampleType = getSampleType();
        if (!attributesOnly && sampleType != null) {
            final String[] pts = sampleType.getProcessingTypes();
            final String[] snvProcessingTypes = sampleType.getSnvProcessingTypes();
            final boolean hasCNV = sampleType.getHasCNV();
            final boolean hasSNV = sampleType.getHasSNV();
            autoProcess = (!hasCNV || pts.length == 1) && (!hasSNV || snvProcessingTypes.length == 1);

            if (autoProcess) {
                autoProcessSampleType = sampleType;
                autoProcessType = hasCNV ? pts[0] : null;
                snvAutoProcessType = hasSNV ? snvProcessingTypes[0] : null;
            }
        }

        uploadEnabled = uploadEnabled && !uploadRunning;

        updateProcessButtonState(sampleType, uploadEnabled, processEnabled);
        uploadActionEnabled = uploadEnabled;
        applyButton.setEnabled(uploadEnabled);

        // The gender buttons need both a non-empty value list and at least one selected row.
        setGenderButton.setEnabled(genderCbx.getModel().getSize() > 0 && fileTable.getSelectedRowCount() > 0);
        setControlGenderButton.setEnabled(controlGenderCbx.getModel().getSize() > 0 && fileTable.getSelectedRowCount() > 0);
    }

    /**
     * Labels the process button "Process" in manual mode, and "Upload and Process" otherwise, with
     * a tooltip such as "Upload and process with X and Y" when the type has both CNV and SNV.
     * While autoProcess holds and no manual upload happened, the button is enabled only if
     * uploading is possible and no automatic run is under way. Otherwise it follows
     * processEnabled, which the automatic label forces to true.
     */
    private void updateProcessButtonState(final SampleTypeModel sampleType, boolean uploadEnabled, boolean processEnabled) {
        if (manualProcessingRequired || !(autoProcess || autoProcessing)) {
            processButton.setText("Process");
            processButton.setToolTipText(null);
        } else {
            processButton.setText("Upload and Process");
            processEnabled = true;
            // Makes the Enter key trigger the combined upload-and-process action.
            getRootPane().setDefaultButton(processButton);
            StringBuilder tooltipStrBuilder = new StringBuilder("Upload and process with ").append(autoProcessType != null ? autoProcessType : "");
            if (sampleType.getHasCNV() && sampleType.getHasSNV()) {
                tooltipStrBuilder.append(" and ");
            }
            if (snvAutoProcessType != null) {
                tooltipStrBuilder.append(snvAutoProcessType);
            }
            processButton.setToolTipText(tooltipStrBuilder.toString());
        }
        if (autoProcess && !manualProcessingRequired) {
            processButton.setEnabled(uploadEnabled && !autoProcessing);
        } else {
            processButton.setEnabled(processEnabled);
        }
    }

    @Override
    public FileTableModel getFileTableModel() {
        return fileTableModel;
    }

    /**
     * Rows of one group collapse into a single entry of the HashSet, so each group uploads once.
     * The order of the groups is not defined.
     */
    private Collection<SampleUploadFileGroup> getUploadGroups() {
        Set<SampleUploadFileGroup> result = new HashSet<SampleUploadFileGroup>();
        for (int i = 0; i < fileTableModel.getRowCount(); i++) {
            SampleUploadFileModel model = fileTableModel.getRow(i);
            result.add(model.getGroup());
        }
        return result;
    }

    /**
     * Runs off the UI thread and calls startSingleUpload for one group at a time. Before each
     * group it waits, polling every second, while six or more started groups have not reported
     * back, and it checks for cancellation before and after that wait. At the end it polls every
     * two seconds until every started group has reported through use or failed.
     */
    private void doUpload() {
        // A one-element array handed to every progress object created below, so all of them hold
        // the same cancel flag that is set here.
        final boolean[] cancelled = new boolean[1];
        int startedTrhreads = 0;
        Collection<SampleUploadFileGroup> uploadGroups = getUploadGroups();
        for (SampleUploadFileGroup group : uploadGroups) {
            if (cancelRequested) {
                cancelled[0] = true;
                break;
            }
            while ((startedTrhreads - finishedThreads) >= 6) {
                BdExecutorUtils.sleep(1000);
            }
            if (cancelRequested) {
                cancelled[0] = true;
                break;
            }
            UploadProgressDone progress = beginUploadProgresses(group, cancelled);
            group.uploadStarted = true;
            // Settings are null here, so the creator runs without a saved processing type.
            startSingleUpload(progress, project, getSampleType(), group, null);
            startedTrhreads++;
        }
        while (startedTrhreads > finishedThreads) {
            BdExecutorUtils.sleep(2000);
        }
    }

    /**
     * Resets each row's status to a fresh start at zero and registers it with one shared progress
     * object. Steps are 1 for a single row and otherwise the row count plus one, so three rows
     * give 4.
     */
    private UploadProgressDone beginUploadProgresses(SampleUploadFileGroup upGroup, boolean[] cancelledRef) {
        final UploadProgressDone prog = new UploadProgressDone(cancelledRef);
        for (SampleUploadFileModel model : upGroup.getFileModels()) {
            UploadModel uploadModel = model.status;
            if (uploadModel.isCancelled()) {
                upGroup.uploadStarted = false;
            }
            uploadModel.setCancelled(false);
            uploadModel.failed = false;
            uploadModel.fractionLoaded = 0.0;
            prog.addProgressModel(uploadModel);
        }
        prog.steps = upGroup.getFileModels().size() == 1 ? 1 : (upGroup.getFileModels().size() + 1);
        return prog;
    }

    void cancelUploads() {
        cancelRequested = true;
    }

    /**
     * approveSelection is honoured only for open dialogs, and getFiles always sets that dialog
     * type.
     */
    JFileChooser getChooser() {
        JFileChooser chooser = new JFileChooser() {

            public void approveSelection() {
                if (this.getDialogType() == JFileChooser.OPEN_DIALOG) {
                    super.approveSelection();
                }
            }

        };
        chooser.setDialogTitle(!isRawSample() ?"Choose Sample Descriptor" : "Choose Raw Files");
        return chooser;
    }

    /**
     * Builds a chooser whose main filter comes from the first matching case: extension filters for
     * CEL, OSCHP, CYCHP, CytoScan XON, BAM/CRAM, OGM BAM, GTC, IDAT or OGM VCF raw files, and .txt
     * for descriptors or CNV types. OGM SV raw types also get an OGM VCF filter, and
     * variant-capable types with SNV data get an SNV filter. Two or more of these are merged into
     * a combined filter that is preselected. Returns the chosen files, or null when the chooser is
     * cancelled.
     */
    private File[] getFiles() {
        JFileChooser chooser = getChooser();
        FileFilter filter = null, svFilter = null;
        chooser.resetChoosableFileFilters();
        chooser.setFileView(null);
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        if (isRawSample() && getSampleType().getDataType().equals(AffyCelFileType.NAME())) {
            chooser.addChoosableFileFilter(filter = new FileFilter() {

                public boolean accept(File file) {
                    return file.isDirectory()
                            || file.getName().toLowerCase().endsWith(".cel");
                }

                public String getDescription() {
                    return ".cel (CEL Files)";
                }
            });

        } else if (isRawSample() && getSampleType().getDataType().equals(AffyOncoScanFileType.NAME())) {
            chooser.addChoosableFileFilter(filter = new FileFilter() {

                public boolean accept(File file) {
                    return file.isDirectory() || file.getName().toLowerCase().endsWith(".oschp");
                }

                public String getDescription() {
                    return ".oschp (OSCHP Files)";
                }
            });
        } else if (isRawSample() && getSampleType().getDataType().equals(AffyCYCHPFileType.NAME())) {
            chooser.addChoosableFileFilter(filter = new FileFilter() {

                public boolean accept(File file) {
                    return file.isDirectory() || file.getName().toLowerCase().endsWith(".cychp");
                }

                public String getDescription() {
                    return ".cychp (CYCHP Files)";
                }
            });
        } else if (isRawSample() && getSampleType().getDataType().equals(AffyCytoScanXONFileType.NAME())) {
            chooser.addChoosableFileFilter(filter = new FileFilter() {

                public boolean accept(File file) {
                    return file.isDirectory() || file.getName().toLowerCase().endsWith(".xnchp");
                }

                public String getDescription() {
                    return ".xnchp (CytoScan XON Files)";
                }
            });
        } else if (isRawSample() && (getSampleType().isBamMsr() || getSampleType().isBamSelfRef())) {
            chooser.addChoosableFileFilter(filter = new FileFilter() {

                public boolean accept(File file) {
                    String filename = file.getName().toLowerCase();
                    return file.isDirectory() || FileUtil.filenameEndsWith(filename, BamIterativeSupplier.NGS_BAM_FILE_EXTENSIONS);
                }

                public String getDescription() {
                    return ".bam/.cram (BAM/CRAM Files)";
                }
            });
        } else if (isRawSample() && getSampleType().isOgmBam()) {
            chooser.addChoosableFileFilter(filter = new FileFilter() {

                public boolean accept(File file) {
                    String filename = file.getName().toLowerCase();
                    return file.isDirectory() || FileUtil.filenameEndsWith(filename, new String[] {".ogm.bam"});
                }

                public String getDescription() {
                    return ".ogm.bam (OGM BAM Files)";
                }
            });
        } else if (isRawSample() && (getSampleType().getDataType().equals(GTCFileType.NAME()) ||
                                     getSampleType().getDataType().equals(GxACytoFileType.NAME()))) {
            chooser.addChoosableFileFilter(filter = new FileFilter() {

                public boolean accept(File file) {
                    return file.isDirectory() || file.getName().toLowerCase().endsWith(".gtc");
                }

                public String getDescription() {
                    return ".gtc (GTC Files)";
                }
            });
        } else if (isRawSample() && isMethCnIdat()) {
            chooser.addChoosableFileFilter(filter = new FileFilter() {

                public boolean accept(File file) {
                    return file.isDirectory() || file.getName().toLowerCase().endsWith(IlluminaMethIdatSampleCreator.FILE_SUFFIX());
                }

                public String getDescription() {
                    return ".idat (IDAT Files)";
                }
            });
        } else if (isRawSample() && isOgmCn()) {
            chooser.addChoosableFileFilter(filter = createOgmVcfFileFilter());
        } else if (getSampleType().getHasCNV() || !isRawSample()) {
            chooser.addChoosableFileFilter(filter = new FileFilter() {

                public boolean accept(File file) {
                    return file.isDirectory() || file.getName().toLowerCase().endsWith(".txt");
                }

                public String getDescription() {
                    return ".txt (Text Files)";
                }
            });
        }
        if (isRawSample() && isOgmSv(getSampleType()) && !isOgmVcfCn()) {
            svFilter = createOgmVcfFileFilter();
            chooser.addChoosableFileFilter(svFilter);
        }
        FileFilter snvDataTypeFileFilter = null;
        if (isRawSample() && isSeqVarSampleClass(getSampleType()) && getSampleType().getHasSNV()) {
            final String[] expectedFileExtensions;
            // NGS and methylation types also accept BAM/CRAM extensions in the SNV filter.
            if (isNGSSampleType() || isMethSampleClass()) {
                expectedFileExtensions = ArrayUtils.addAll(SNVProcessingTypes$.MODULE$.getFileExtensions(getSampleType().getSNVDataType()), BamIterativeSupplier.NGS_BAM_FILE_EXTENSIONS);
            } else {
                expectedFileExtensions = SNVProcessingTypes$.MODULE$.getFileExtensions(getSampleType().getSNVDataType());
            }
            snvDataTypeFileFilter = new FileFilter() {
                public boolean accept(File f) {
                    return f.isDirectory() || FileUtil.filenameEndsWith(f.getName(), expectedFileExtensions);
                }

                public String getDescription() {
                    // The description lists the accepted extensions, separated by commas.
                    return StringUtil.separate(expectedFileExtensions, ",");
                }
            };
            chooser.addChoosableFileFilter(snvDataTypeFileFilter);
        }

        FileFilter combinedOrNull = createCombinedFilterOrNull(filter, svFilter, snvDataTypeFileFilter);
        if (combinedOrNull != null) {
            filter = combinedOrNull;
            chooser.addChoosableFileFilter(combinedOrNull);
        }

        chooser.setAcceptAllFileFilterUsed(true);
        // Without any specific filter, the chooser's first filter is selected, which after the
        // reset is the accept-all filter enabled above.
        chooser.setFileFilter(filter != null ? filter : chooser.getChoosableFileFilters()[0]);
        chooser.setDialogType(JFileChooser.OPEN_DIALOG);
        chooser.setMultiSelectionEnabled(true);
        int r = chooser.showOpenDialog(this);
        if (r == JFileChooser.APPROVE_OPTION) {
            return chooser.getSelectedFiles();
        }
        return null;
    }

    /**
     * Returns a CombinedFileFilter over the non-null filters only when there are at least two;
     * with one or none, the caller keeps its own choice. The SV filter is left out when it is the
     * same object as the main filter.
     */
    private FileFilter createCombinedFilterOrNull(FileFilter filter, FileFilter svFilter, FileFilter snvFilter) {
        List<FileFilter> allActiveFilters = new ArrayList<FileFilter>();
        if (filter != null) {
            allActiveFilters.add(filter);
        }
        if (svFilter != null && svFilter != filter) {
            allActiveFilters.add(svFilter);
        }
        if (snvFilter != null) {
            allActiveFilters.add(snvFilter);
        }
        if (allActiveFilters.size() >= 2) { // no need for combination if 1 and 0 active filter
            final CombinedFileFilter combinedFileFilter =
                    new CombinedFileFilter(allActiveFilters.toArray(new FileFilter[] {}));

            return combinedFileFilter;
        }
        return null;
    }

    /**
     * The OGM VCF filter is used both as the main filter for OGM copy-number types and as the
     * extra SV filter.
     */
    private FileFilter createOgmVcfFileFilter() {
        return new FileFilter() {
            public boolean accept(File file) {
                return file.isDirectory() ||
                        file.getName().toLowerCase().endsWith(OgmAttributes.VCF_FILE_EXTENSION());
            }

            public String getDescription() {
                return ".ogm.vcf (OGM VCF Files)";
            }
        };
    }

    /**
     * Three rows show "3 samples", and an empty table shows nothing.
     */
    private void updateStatus() {
        int count = fileTableModel.getRowCount();
        statusLabel.setText(count == 0 ? "" : (count + " samples"));
    }

    /**
     * Rebuilds the dialog for the selected type. A new FileTableModel with the type's factor
     * columns replaces the old one, discarding every row already added. It then sizes the columns,
     * fills the settings, gender and reference combos, sets which controls are visible, and
     * decides whether files may be added: Agilent SNP and reference-based types need at least one
     * reference entry first.
     */
    private void updateOptions() {
        final SampleTypeModel st = getSampleType();
        // switchSampleType calls this only for a non-null type.
        assert st != null;

        fileTable.setModel(this.fileTableModel = new FileTableModel(getSampleType().getFactorNames()));
        // Keeps the row count label current whenever the new model changes.
        fileTableModel.addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(final TableModelEvent e) {
                updateStatus();
            }
        });

        {
            final TableColumnExt tblCol = fileTable.getColumnExt("Control Gender");
            if(tblCol != null){
                tblCol.setVisible(!st.isAgilentSNP());
            }
        }

        {
            final TableColumnModel columnModel = fileTable.getColumnModel();
            // Column 0 gets 300 pixels and column 1 gets 100. Every further factor column gets at
            // least 120.
            columnModel.getColumn(0).setPreferredWidth(300);
            columnModel.getColumn(1).setPreferredWidth(100);
            for(int i = 2; i < columnModel.getColumnCount(); i++) {
                columnModel.getColumn(i).setPreferredWidth(120);
                columnModel.getColumn(i).setMinWidth(120);
            }
        }

        String[] allSettingNames = getSampleType().getSettingsOptions().toArray(new String[] {});
        
        settingsCbx.setModel(new DefaultComboBoxModel<String>(allSettingNames));
        if (allSettingNames.length > 0) {
            settingsCbx.setSelectedIndex(0);
            settingsCbx.setEnabled(true);
        } else {
            settingsCbx.setSelectedIndex(-1);
        }

        // The gender choices come from the factor descriptions of the selected type.
        FactorDescriptionReadAccess factors = new FactorDescriptionReadAccess(getSampleType().getSt().getFactors());
        String[] factorValues = factors.getFactorValues(Sample.GENDER());
        genderCbx.setModel(new DefaultComboBoxModel<String>(factorValues));
        if (hasControlGender()) {
            String[] controlFactorValues = factors.getFactorValues(Sample.CONTROL_GENDER());
            controlGenderCbx.setModel(new DefaultComboBoxModel<String>(controlFactorValues));
        }

        boolean isAgilentSNP = getSampleType().isAgilentSNP();
        agilentRefGenotypesLabel.setVisible(isAgilentSNP);
        agilentRefGenotypes.setVisible(isAgilentSNP);

        boolean isRefBased = isRefBased();
        cnReferenceLabel.setVisible(isRefBased);
        cnReferenceCombo.setVisible(isRefBased);
        if (isRefBased) {
            cnReferenceCombo.setModel( new DefaultComboBoxModel<String>(
                 SampleReferenceFiles.getInstance().getActiveReferences(getSampleType().getDataType(), 
                 getSampleType().getBuild())));
        }

        // Control gender shows only when the type requires it and is neither ImaGene nor Agilent
        // SNP. Gender is hidden for OSCHP types.
        final boolean showControlGender = hasControlGender() && !isImaGene() && !isAgilentSNP;
        final boolean showGender = getSampleType() == null || !getSampleType().isOSCHP();
        genderLabel.setVisible(showGender);
        genderCbx.setVisible(showGender);
        setGenderButton.setVisible(showGender);

        controlGenderLabel.setVisible(showControlGender);
        setControlGenderButton.setVisible(showControlGender);
        controlGenderCbx.setVisible(showControlGender);

        if (attributesOnly || !(isAgilentSNP || isRefBased)) {
            plus.setEnabled(true);
        } else {
            JComboBox refCombo = isAgilentSNP ? agilentRefGenotypes : cnReferenceCombo;
            plus.setEnabled(refCombo.getItemCount() > 0);
        }

        // This runs after the new model is installed, so column visibility applies to its columns
        // before updateUIState recomputes the buttons from its rows.
        updateFileSelection();
        updateUIState();
        message.reset();
        updateStatus();
    }

    /**
     * Each type predicate below is false while no type is selected.
     */
    private boolean isImaGene() {
        return getSampleType() != null && getSampleType().isImaGene();
    }

    private boolean isMethCnIdat() {
        return getSampleType()!= null && getSampleType().isMethCnIdat();
    }

    private boolean isMethSampleClass() {
        return getSampleType() != null && getSampleType().isMethCnSampleClass();
    }

    private static boolean isOgmSv(final SampleTypeModel sampleType) {
        return sampleType != null && sampleType.isOgmSv();
    }

    private boolean isOgmCn() {
        return getSampleType()!= null && getSampleType().isOgmCn();
    }

    private boolean isOgmVcfCn() {
        return getSampleType()!= null && getSampleType().isOgmVcfCn();
    }

    private boolean isOgm() {
        return isOgmCn() || isOgmSv(getSampleType());
    }

    /**
     * OGM sample classes count as NGS here.
     */
    private boolean isNGSSampleType() {
        return getSampleType() != null && (getSampleType().isNGSSampleClass() || getSampleType().isOgmSampleClass());
    }

    private boolean isLowResWgsSampleType() {
        return getSampleType() != null && getSampleType().isLowResWgsSampleClass();
    }

    private boolean isRefBased() {
        return getSampleType() != null && getSampleType().isRefBasedFileType();
    }

    /**
     * Types whose files may carry sequence variants: NGS, methylation copy-number and OGM classes.
     * getFiles uses this to add the SNV filter, and updateFileSelection uses it to show the CNV
     * and SeqVar columns.
     */
    private static boolean isSeqVarSampleClass(final SampleTypeModel sampleType) {
        return (sampleType != null && (sampleType.isNGSSampleClass()
                                      || sampleType.isMethCnSampleClass()
                                      || sampleType.isOgmSampleClass()));
    }

    private boolean hasControlGender() {
        return getSampleType() != null && getSampleType().requireControlGender();
    }

    /**
     * Looks the selection up by its label on each call. It returns null while nothing is selected.
     */
    public SampleTypeModel getSampleType() {
        final Object selection = sampleTypeCbx.getSelectedItem();
        if (selection == null) {
            return null;
        }
        return SampleTypeModel.getSampleType((String) selection);
    }

    /**
     * Attribute-only dialogs and ImaGene types allow only descriptors, methylation IDAT types only
     * raw files, and all others both. When the selected button becomes disabled, the other one is
     * selected. It also shows the BAM/CRAM, CNV/SeqVar and SV columns only for the types that use
     * them.
     */
    private void updateFileSelection() {
        boolean enableRawFiles;
        boolean enableDescriptor;
        if (attributesOnly || isImaGene()) {
            enableRawFiles = false;
            enableDescriptor = true;
        } else if (isMethCnIdat()) {
            enableRawFiles = true;
            enableDescriptor = false;
        } else {
            enableRawFiles = true;
            enableDescriptor = true;
        }
        rawFilesButton.setEnabled(enableRawFiles);
        descriptorButton.setEnabled(enableDescriptor);

        if (!rawFilesButton.isEnabled()) {
            descriptorButton.setSelected(true);
        } else if (!descriptorButton.isEnabled()) {
            rawFilesButton.setSelected(true);
        }

        final boolean isBam = isNGSSampleType() || isLowResWgsSampleType() || isMethSampleClass();
        updateTableColumns(isBam, "BAM/CRAM");
        updateTableColumns(isSeqVarSampleClass(getSampleType()), "CNV", "SeqVar");
        updateTableColumns(isOgmSv(getSampleType()), "SV");
    }

    /**
     * Missing columns are ignored, since which columns exist depends on the type's factors.
     */
    private void updateTableColumns(boolean visible, String... columns) {
        for (String col : columns) {
            final TableColumnExt tblCol = fileTable.getColumnExt(col);
            if (tblCol != null) {
                tblCol.setVisible(visible);
            }
        }
    }

    public JButton getApplyButton() {
        return applyButton;
    }

    /**
     * True when the sum exceeds a limit other than Integer.MAX_VALUE; for example, 5 uploads plus
     * 96 processed against a limit of 100 gives true.
     */
    private boolean maxAllowedSampleLimitExceeded(int currentUploadSampleCount, int currentProcessedSampleCount, int maxAllowedSampleCount) {
        return Integer.MAX_VALUE != maxAllowedSampleCount &&
                currentUploadSampleCount + currentProcessedSampleCount > maxAllowedSampleCount;
    }

    /**
     * Asks whether to continue when the limit would be exceeded, and attribute uploads skip the
     * question. With a limit of 100, 90 processed and 20 uploading, the message says 10 will not
     * be processed.
     */
    private boolean confirmUpload(int currentUploadSampleCount, int currentProcessedSampleCount, int maxAllowedSampleCount) {
        if (attributesOnly) {
            return true;
        }
        int retval = JOptionPane.showConfirmDialog(this, String.format("Your license allows a maximum of %d processed samples and\n%d samples have already been processed.\nYou are uploading %d samples so %d of these will not be processed.\nDo you want to continue?", maxAllowedSampleCount, currentProcessedSampleCount, currentUploadSampleCount, currentUploadSampleCount + currentProcessedSampleCount - maxAllowedSampleCount), "Warning", JOptionPane.YES_NO_OPTION);
        return (retval == JOptionPane.YES_OPTION);
    }

    /**
     * Processes one uploaded row's sample. Inside a project transaction it stores the SNV
     * processing setting when variant data exists, and the array processing settings when array
     * data exists, then runs DNASampleData.process for the sample. Failures become the row error,
     * showing the first message plus " and more..." when there are several; success marks the row
     * as processing.
     */
    private void process(SampleTypeModel st, String settings, SampleUploadFileModel fileModel) {
        final Sample sample = fileModel.getSample();
        final String organism = st.getOrganism();
        final String build = st.getBuild();
        final String dataType = st.getDataType();
        final String platform = st.getPlatform();
        final String mfgr = st.getManufacturer();
        final String snvDataType = st.getSNVDataType();
        final String svDataType = st.getSvDataType();
        final String userName = NexusUser.user().name();
        final String host = NexusUser$.MODULE$.hostName();


        new BdProgresslessWorker<List<String>>() {
            protected List<String> build() {
                ArrayList<String> failed = new ArrayList<String>();
                // If the transaction fails, processing is not started, and the failure is reported
                // for the row with the sample name and message.
                Try<Object> result = project.transactSample(sample,
                                                            () -> {
                   boolean processArrayData = sample.dnaData().hasArrayData();
                   boolean processSeqVarData = sample.dnaData().seqvarData().exists();
                   boolean processSvData = sample.dnaData().svData().exists();
                    if (processSeqVarData) {
                        SNVProcessingTypes snvTypes = new SNVProcessingTypes(NexusUser.user().systemStore().systemData(),
                                                                             NexusUser.user().resourceStore());
                        SNVProcessingType snvPt =
                                snvTypes.getProcessingType(organism, build, snvDataType, snvAutoProcessType);
                        SNVProcessingTypes.storeSetting(sample, snvPt);
                        sample.dnaData().seqvarData().updateDataTypeName(snvDataType);
                    }
                    if (processArrayData) {
                        String platformPath = NexusResources.pathToPlatform(organism, build, mfgr, platform);
                        DNAProcessingType pt = DNAProcessingTypes.getSavedProcessingType(platformPath, settings);
                        FileProcessingType type = DNAProcessingTypes
                                .getSavedFileProcessingTypeOrDefaultOrThrow(dataType, platformPath, settings, pt,
                                                                            NexusUser.user().resourceStore());
                        FileProcessingTypes.storeFileProcessingType(sample, type);
                        DNAProcessingTypes.storeDNASettings(sample.dnaData(), pt);
                    }
                    return null;
                }, userName, host);
                if (result.isSuccess()) {
                    failed.addAll(DNASampleData.process(
                            project, project.owner().get(),
                            Collections.singletonList(sample)
                    ));
                } else {
                    Throwable t = result.failed().get();
                    System.err.println("Failed " + sample.name());
                    t.printStackTrace();
                    failed.add(sample.name() + " with " + t.getMessage());
                }
                return failed;
            }

            protected void use(List<String> result) {
                if (!result.isEmpty()) {
                    fileModel.setError(result.get(0) + (result.size() > 1 ? " and more..." : ""));
                } else {
                    fileModel.status.markProcessing();
                }
                fileTable.tableChanged(new TableModelEvent(fileTable.getModel()));
            }
        }.start();
    }


    @Override
    public boolean isRawSample() {
        return rawFilesButton.isSelected();
    }

    /**
     * Fetches the ontology keys and sample type names off the UI thread. On completion the names
     * are added, skipping external types unless in attributes-only mode; adding the first name
     * selects it and so runs switchSampleType. The previous static selection is restored when it
     * is among the names, and plus is enabled.
     */
    private void loadSampleTypes() {
        final DataStore store = NexusUser.user().systemDataStore();
        BdProgresslessWorker<String[]> worker = new BdProgresslessWorker<String[]>() {
            private Map<String, String> oncoSet;
            private Map<String, String> whoSet;

            protected String[] build() {
                oncoSet = CancerOntologies.getOncoTree().getCaseInsensitiveKeys();
                whoSet = CancerOntologies.getWHOTree().getCaseInsensitiveKeys();
                return SampleType.listNames(store);
            }

            protected void use(String[] value) {
                String prev = sampleTypeSelection; //remember previous selection

                boolean found = false;
                for (String x : value) {
                    SampleTypeModel st = SampleTypeModel.getLoadedSampleType(x);
                    if (st != null && (!st.isExternal() || attributesOnly)) {
                        sampleTypeModel.addElement(x);
                    }
                    if (x.equals(prev)) {
                        found = true;
                    }
                }

                if (found) {
                    sampleTypeCbx.setSelectedItem(prev); //restore previous selection
                }

                oncoTreeKeys = oncoSet;
                whoTreeKeys = whoSet;

                plus.setEnabled(true);
            }
        };
        worker.start();
    }

    /**
     * Selected view rows are converted to model indices because the table's view order can differ
     * from the model's.
     */
    private int[] rowsToModel(int[] rows) {
        int[] result = new int[rows.length];
        for (int i = 0; i < rows.length; i++) {
            result[i] = fileTable.convertRowIndexToModel(rows[i]);
        }
        return result;
    }

    /**
     * Raw files go through FilesToModel, which first preprocesses the whole selection and then
     * adds rows to the model, reporting through the shared progress monitor.
     */
    private void addRawFiles(File[] files) {
        FilesToModel transformer = new FilesToModel(getSampleType());
        transformer.preprocessFiles(files);
        transformer.processToFileModels(this, fileTableModel, message);
    }

    /**
     * Descriptor files go through DescriptorFilesToModel with the resolve flags, the ontology
     * keys, the HPO accessor and the project.
     */
    private void addFromDescriptor(File[] files) {
        DescriptorFilesToModel transformer = new DescriptorFilesToModel(this, getSampleType(), fileTableModel,
                                                                        attributesOnly,
                                                                        resolveOnServer, resolveOnFileSystem,
                                                                        hpoAccessor, oncoTreeKeys, whoTreeKeys, project);
        transformer.processFiles(files);
    }

    /**
     * After the files are added, the newly appended rows are selected; for example, with 2
     * existing rows and 3 added, rows 2 to 4 are selected. Nothing is selected when no row was
     * added.
     */
    private void addFiles() {
        File[] files = getFiles();
        if (files != null && files.length > 0) {
            int rowStart = fileTable.getRowCount();
            if (isRawSample()) {
                addRawFiles(files);
            } else {
                addFromDescriptor(files);
            }
            int rowEnd = fileTable.getRowCount() - 1;
            if (rowEnd >= rowStart && rowStart >= 0 && rowStart < fileTable.getRowCount() &&
                    rowEnd >= 0 && rowEnd < fileTable.getRowCount()) {
                fileTable.setRowSelectionInterval(rowStart, rowEnd);
            }
        }
    }

    /**
     * Renders combo entries by their file name without its suffix, using the list's selection
     * colours.
     */
    private static class NameOnlyRenderer extends DefaultListCellRenderer {

        public Component getListCellRendererComponent(JList list, Object value, int index,
                                                      boolean isSelected, boolean cellHasFocus) {
            if (isSelected) {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            } else {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }
            if (value != null) {
                setText(legacy.bd.ui.FileUtil.removeSuffixFromFilename(value.toString()));
            }

            return this;
        }
    }
}
