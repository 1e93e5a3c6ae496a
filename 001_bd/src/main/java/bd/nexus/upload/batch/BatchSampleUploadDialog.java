/*
 * Lets the user pick a batch descriptor text file, shows its sample rows in a table, and uploads
 * those samples through a BatchSampleUploadController, optionally also processing them.
 * createDialog shows the file chooser, builds the dialog and stores it as the single static
 * instance. setParentMenu must be called next: it disables the menu action and parses the
 * descriptor in a BdProgresslessWorker into the table model. The upload buttons run a chain of
 * three workers: permission checks and validation, then a warning confirmation, then
 * ContinueLoadingWorker, which creates the samples. A non-null controller marks an upload in
 * progress, so closing the dialog then only hides it behind a status menu item.
 */
package bd.nexus.upload.batch;

import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Privilege;
import bd.domainentities.core.Privilege$;
import bd.domainentities.core.Sample;
import bd.nexus.canceront.CancerOntologies;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.platform.NgsDataProvider;
import bd.nexus.upload.AbstractSampleLoaderDialog;
import bd.uiutil.BdProgresslessWorker;
import bd.uiutil.filechooser.BdAdvancedFileChooser;
import bd.uiutil.filechooser.FileChooserUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableModel;

import legacy.bd.nexcommon.io.SimpleDelimitedKeyValuesStream;
import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.UIUtil;
import legacy.bd.ui.table.ToolTipCellRenderer;
import legacy.bd.util.CompletionException;
import legacy.bd.util.HtmlUtil;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.HighlightPredicate;
import org.jdesktop.swingx.decorator.Highlighter;

/**
 * Dialog for selecting and processing a number of files into Nexus.
 *
 */
public class BatchSampleUploadDialog extends AbstractSampleLoaderDialog {
    /**
     * Filled with the usage percentage by createDialog; %% prints a literal percent sign, and the
     * <br> tags work because the text is wrapped in an html label.
     */
    private static final String WARNING_MSG = "Warning:<br>Reached %d%%<br>of maximum allowed<br>sample processing count.";
    /**
     * Usage percentage at which the chooser shows the warning; for example 85 processed out of a
     * maximum of 100 gives 85, which shows it.
     */
    private static final int SAMPLE_COUNT_THRESHOLD = 85;

    private static final String MAX_SAMPLE_COUNT_EXCEEDED_MSG
            = "Your license allows a maximum of %d processed samples and\n"
            + "%d samples have already been processed.\n"
            + "You are uploading %d samples so %d of these will not be processed.\n"
            + "Do you want to continue?";

    /**
     * Both headers are shown by confirmItems, which wraps them in html; createAndProcess picks one
     * of them by the process flag.
     */
    private static final String READ_DEPTH_CONFIRM_HEADER =
            "Uploading the following BAM files will also initiate read depth calculation for them.<br>" +
            "Do you want to proceed to upload the BAM files?";
    private static final String READ_DEPTH_UPLOAD_ONLY_HEADER =
            "The following samples do not have a processing type set. The BAM files will be associated, but not processed.<br>"
            +"Do you want to proceed to upload the BAM files?";


    /**
     * The one dialog reachable from outside; set by createDialog, cleared by showInstance once
     * finished or by testAndClose on a real close, and shown again by the status menu item.
     */
    private static BatchSampleUploadDialog dialogInstance = null;

    // --- Button controls under the list ---
    private final JButton minus = new JButton(minusIcon);
    private final JButton uploadButton = new JButton("Upload");
    private final JButton uploadAndProcessButton = new JButton("Upload and Process");

    /**
     * Used to cancel an already started process.
     */
    private final JButton cancelButton = new JButton("Cancel");
    /**
     * Button to close UI of this "window". While an upload is in progress the dialog is only hidden and can be
     * brought back through a "Batch Import Status" item in the parent menu.
     *
     */
    private final JButton closeButton = new JButton("Close");

    /**
     * Makes Skip and Overwrite mutually exclusive; createControlPanel selects Skip at start.
     */
    private final ButtonGroup sampleExists = new ButtonGroup();
    private final JRadioButton skipButton = new JRadioButton("Skip");
    private final JRadioButton overwriteButton = new JRadioButton("Overwrite with new file");
    /**
     * parentMenu and uploadDescriptorAction are only set by setParentMenu, and testAndClose uses
     * both, so that call has to happen before the dialog is closed.
     */
    private JMenu parentMenu;
    private JMenuItem uploadStatusItem;
    private Action uploadDescriptorAction;

    /**
     * Assigned by createDialog after construction; parseDescriptor reads it and derives
     * parentDirectory from it.
     */
    private File descriptorFile;

    /**
     * Passed to controller.validate when an upload starts.
     */
    private File parentDirectory;

    /**
     * Captured from the radio buttons at the moment an upload starts and handed to the controller,
     * so later radio changes do not affect a running upload.
     */
    private boolean skipWhenExists = true;

    /**
     * Usage counts from the caller; Integer.MAX_VALUE for the maximum skips the usage warning in
     * createDialog.
     */
    private int currentProcessedSampleCount;
    private int maxAllowedSampleCount;

    /**
     * The model's rows are shared with the controller and read by setUIState to choose which
     * columns are shown.
     */
    private SampleTableModel fileTableModel;
    private JXTable fileTable;

    /**
     * Controller for current uploading. Its existence indicates there is an on-going upload activity.
     */
    private BatchSampleUploadController controller = null;

    private final NgsDataProvider ngsDataProvider;
    private final boolean userCanProcessSamples;
    private final HPOAccessor hpoAccessor;


    /**
     * Private, so instances come only from createDialog, which also records dialogInstance.
     */
    private BatchSampleUploadDialog(Window parent, HPOAccessor hpoAccessor, boolean userCanProcessSamples, int currentProcessedSampleCount, int maxAllowedSampleCount, NgsDataProvider ngsDataProvider) {
        super(parent);
        this.hpoAccessor = hpoAccessor;
        this.userCanProcessSamples = userCanProcessSamples;
        this.ngsDataProvider = ngsDataProvider;
        this.currentProcessedSampleCount = currentProcessedSampleCount;
        this.maxAllowedSampleCount = maxAllowedSampleCount;
        initComponents();
    }

    /**
     * Checks to see if the current dialog, i.e. uploading currently in progress, has already been initialized. In that
     * case the window is just made visible, i.e. one cannot have two active dialogs open at any one time.
     *
     * @return true when an uploading is already in progress, false when no such activity in ongoing
     */
    public static boolean showInstance() {
        // A finished instance is dropped here so the caller can create a fresh one; an unfinished
        // one is reshown instead, so two batch dialogs never coexist.
        if (dialogInstance != null) {
            if (!dialogInstance.finished()) {
                dialogInstance.setVisible(true);
                return true;
            } else {
                dialogInstance = null;
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * This is the entry point for creating a new instance of this kind of dialog.
     *
     * @param parent                    parent window of this dialog
     * @param userCanProcessSamples     when true the user can start processing of samples when uploading
     *
     * @return the new dialog, or null when no descriptor file was selected
     */
    public static BatchSampleUploadDialog createDialog(Window parent, HPOAccessor hpoAccessor, boolean userCanProcessSamples, int currentProcessedSampleCount,
                                                       int maxAllowedSampleCount, NgsDataProvider ngsDataProvider) {

        JLabel warningLabel = null;
        int usagePrct = 0;
        // The percentage is computed only when a real limit exists; a maximum of zero or less is
        // excluded, which also avoids division by zero. Example: 90 processed of 100 gives 9000 /
        // 100 = 90, and 90 >= 85 shows the warning. Because of short-circuiting, usagePrct stays 0
        // when the limit checks fail.
        if (Integer.MAX_VALUE != maxAllowedSampleCount && maxAllowedSampleCount > 0
                && ((usagePrct = (100 * currentProcessedSampleCount) / maxAllowedSampleCount) >= SAMPLE_COUNT_THRESHOLD)) {

            warningLabel = new JLabel("<html><H3>" + String.format(WARNING_MSG, usagePrct) + "</H3></html>");
            warningLabel.setForeground(Color.red);
            // The maximum size keeps the accessory from widening the file chooser.
            warningLabel.setMaximumSize(new Dimension(50, 600));
        }

        BdAdvancedFileChooser chooser = new BdAdvancedFileChooser();
        if (warningLabel != null) {
            chooser.setAccessory(warningLabel);
        }
        chooser.setDialogTitle("Select Prepared Batch Descriptor");
        chooser.setFileFilter(FileChooserUtil.TEXT_FILE_FILTER);
        // A cancelled chooser returns null, and then no dialog is created.
        File descriptorFile = chooser.selectFile(parent);
        if (descriptorFile != null) {
            BatchSampleUploadDialog dialog
                    = new BatchSampleUploadDialog(parent, hpoAccessor, userCanProcessSamples, currentProcessedSampleCount,
                    maxAllowedSampleCount, ngsDataProvider);
            dialog.pack();
            dialog.setLocation(DialogUtil.getCenteredLocation(parent, dialog));
            dialog.setModal(true);
            dialog.setResizable(true);
            dialog.setTitle("Batch Import");
            UIUtil.addEscapeListener(dialog);

            // The file is stored but not read yet; parsing waits for setParentMenu.
            dialog.descriptorFile = descriptorFile;

            dialogInstance = dialog;
            return dialogInstance;
        } else {
            return null;
        }
    }

    @Override
    protected TableModel tableModel() {
        return fileTableModel;
    }

    /**
     * Second step after createDialog: it blocks starting another batch from the menu until
     * testAndClose re-enables the action, then starts parsing.
     */
    public void setParentMenu(JMenu uploadMenue, Action uploadDescriptorFromHome) {
        parentMenu = uploadMenue;

        // disable "upload descriptor" menu item until uploading completes
        uploadDescriptorAction = uploadDescriptorFromHome;
        uploadDescriptorAction.setEnabled(false);

        parseDescriptor();
    }

    private void initComponents() {
        wireActions();
        //------------Construct and initialize table----------------
        fileTableModel = new SampleTableModel();
        fileTable = new JXTable(fileTableModel);
        // The later call below replaces this mode, so the last column absorbs extra width.
        fileTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        fileTable.setDefaultRenderer(Object.class, new ToolTipCellRenderer());
        fileTable.setColumnControlVisible(false);
        fileTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        fileTable.setHorizontalScrollEnabled(true);
        // The remove button follows the selection, so it is enabled only while at least one row is
        // selected.
        fileTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                minus.setEnabled(fileTable.getSelectedRow() >= 0);
            }
        });
        HighlightPredicate oddEven = new HighlightPredicate() {
            @Override
            public boolean isHighlighted(Component renderer, ComponentAdapter adapter) {
                return adapter.row % 2 == 0;
            }
        };

        // Highlighters apply in array order, so the status colours keyed on the text at the start
        // of column 1 paint over the row stripe.
        ColorHighlighter oddEvenHighlighter = new ColorHighlighter(oddEvenRow(), new Color(230, 230, 255), null);
        ColorHighlighter doneHighLighter = new ColorHighlighter(startsWithHighlightPredicate(1, "Finished"),
                new Color(200, 255, 200), null);
        ColorHighlighter warnHighLighter = new ColorHighlighter(startsWithHighlightPredicate(1, "Warning"),
                new Color(240, 240, 180), null);
        ColorHighlighter errHighLighter = new ColorHighlighter(startsWithHighlightPredicate(1, "Error"),
                new Color(255, 200, 200), null);

        fileTable.setHighlighters(new Highlighter[]{oddEvenHighlighter, doneHighLighter, warnHighLighter, errHighLighter});
        fileTable.setPreferredScrollableViewportSize(new Dimension(1000, 500));

        // The horizontal scrollbar is always shown because the last column can be widened beyond
        // the view.
        this.getContentPane().add(new JScrollPane(fileTable, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS), BorderLayout.CENTER);
        this.getContentPane().add(createControlPanel(), BorderLayout.SOUTH);
    }

    /**
     * Passing false puts the dialog in upload mode: start and option controls are disabled and
     * only Cancel is enabled. Passing true reverses this, and the remove button again depends on
     * the selection.
     */
    private void enableDisabelUI(boolean value) {
        minus.setEnabled(value && fileTable.getSelectedRows().length > 0);
        uploadButton.setEnabled(value);
        uploadAndProcessButton.setEnabled(value);

        skipButton.setEnabled(value);
        overwriteButton.setEnabled(value);
        cancelButton.setEnabled(!value);
    }

    private void wireActions() {
        // if the user closes the window when upload is in progress
        addWindowListener(new WindowAdapter() {
            // Routes the window close box through the same logic as the Close button, so an active
            // upload only hides the dialog.
            @Override
            public void windowClosing(WindowEvent e) {
                testAndClose();
            }
        });
        minus.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                removeSelectedRows();
            }
        });
        uploadButton.addActionListener( new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                loadAndProcess(false);
            }
        });
        uploadAndProcessButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                loadAndProcess(true);
            }
        });
        cancelButton.addActionListener( new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Cancel stops the controller but leaves the field set; the running worker clears
                // it when its build ends.
                if (controller != null) {
                    controller.shutdown();
                    JOptionPane.showMessageDialog(BatchSampleUploadDialog.this,
                            "The remaining samples will not be uploaded");
                }
            }
        });
        // Nothing can be cancelled before an upload starts.
        cancelButton.setEnabled(false);

        closeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                testAndClose();
            }
        });
    }

    /**
     * @return Main, i.e. bottom UI of this dialog. It includes controls for:
     * <ul>
     *     <li>removing samples from the list</li>
     *     <li>deciding what to do in case one or more of the samples to upload already exist in Nexus</li>
     *     <li>starting, cancelling and closing the upload</li>
     * </ul>
     */
    private JPanel createControlPanel() {
        // The push gap pushes the Close, Upload and Cancel buttons to the right edge, away from
        // the remove and option controls.
        JPanel content = new JPanel(new MigLayout("", "[]20[]10[][]push[][][][]", ""));
        content.add(minus, "align left");
        sampleExists.add(skipButton);
        sampleExists.add(overwriteButton);
        content.add(new JLabel("In case sample already exists"));
        content.add(skipButton);
        content.add(overwriteButton);
        skipButton.setSelected(true);
        content.add(closeButton);
        content.add(uploadButton);
        // Without process rights the Upload and Process button is created but never added to the
        // panel.
        if (userCanProcessSamples) {
            content.add(uploadAndProcessButton);
        }
        content.add(cancelButton);

        //starting buttons' state:
        minus.setEnabled(false);
        uploadButton.setEnabled(true);
        uploadAndProcessButton.setEnabled(true);
        cancelButton.setEnabled(false);
        closeButton.setEnabled(true);

        // At construction the table is still empty, so the queued setUIState disables the upload
        // and option buttons that were just enabled, until parsing adds rows.
        setUIState();
        return content;
    }

    private boolean maxAllowedSampleLimitExceeded(int currentUploadSampleCount) {
        return Integer.MAX_VALUE != maxAllowedSampleCount
                && currentUploadSampleCount + currentProcessedSampleCount > maxAllowedSampleCount;
    }

    private boolean confirmUpload(int currentUploadSampleCount) {
        int retval = JOptionPane.showConfirmDialog(this, String.format(
                MAX_SAMPLE_COUNT_EXCEEDED_MSG,
                maxAllowedSampleCount, currentProcessedSampleCount, currentUploadSampleCount,
                currentUploadSampleCount + currentProcessedSampleCount - maxAllowedSampleCount), "Warning",
                JOptionPane.YES_NO_OPTION);
        return retval == JOptionPane.YES_OPTION;
    }

    /**
     * The controller is created before the worker starts, so from this point testAndClose and
     * finished treat an upload as in progress.
     */
    private void loadAndProcess(final boolean process) {
        enableDisabelUI(false);
        skipWhenExists = skipButton.isSelected();
        controller = new BatchSampleUploadController(fileTableModel, fileTableModel.rows, skipWhenExists, ngsDataProvider);

        new BdProgresslessWorker<Boolean>() {
            @Override
            protected Boolean build() {
                if (overwriteButton.isSelected()) {
                    // checkPermissions gives back the privileges the user lacks; a non-empty array
                    // aborts with a CompletionException naming the first missing one.
                    Privilege[] single = NexusUser.checkPermissions(new Privilege[]{Privilege$.MODULE$.delete_samples()});
                    if (single.length > 0) {
                        throw new CompletionException("You need to have '" + single[0].name() + "' privilege to perform upload");
                    }
                }
                if (process) {
                    Privilege[] single = NexusUser.checkPermissions(new Privilege[]{Privilege$.MODULE$.process_samples()});
                    if (single.length > 0) {
                        throw new CompletionException("You need to have '" + single[0].name() + "' privilege to process samples");
                    }
                }

                // An empty string means no problems; anything else aborts the upload with that
                // text.
                String usageProblems = controller.validate(parentDirectory);

                if (!usageProblems.isEmpty()) {
                    throw new CompletionException(usageProblems);

                }
                return controller.isValid();
            }

            @Override
            protected void use(Boolean isValid) {
                // A valid batch moves on to the warning stage; otherwise the controller is dropped
                // and the controls are restored, exactly as in failed.
                if (isValid) {
                    createAndProcess(process);
                } else {
                    controller = null;
                    enableDisabelUI(true);
                }
            }

            @Override
            protected void failed(RuntimeException rte) {
                controller = null;
                enableDisabelUI(true);
            }
        }.start();
    }



    /**
     * Shows the question above a scrollable html list of the items; only an explicit Yes returns
     * true, so No or closing the box counts as declining.
     */
    private boolean confirmItems(String question, List<String> items){
        final JPanel optionsPanel = new JPanel(new MigLayout());
        JLabel questionLabel = new JLabel("<html>"+question+"</html>", SwingConstants.CENTER);
        questionLabel.setFont( new java.awt.Font("Serif", java.awt.Font.PLAIN, 16));

        optionsPanel.add(questionLabel, "growx, wrap");
        String body = HtmlUtil.getHtmlList(items);
        JEditorPane pane = new JEditorPane();
        pane.setContentType("text/html");
        pane.setEditable(false);
        pane.setText(HtmlUtil.wrap(body));
        pane.setPreferredSize(DialogUtil.getHeightRelativeScreenSize(0.5, 0.3));

        optionsPanel.add(new JScrollPane(pane, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                                        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED),
                         "growx, growy, wrap");

        int opt = JOptionPane.showConfirmDialog(
                this, optionsPanel, "Confirm to All", JOptionPane.YES_NO_OPTION);
        return  opt == JOptionPane.YES_OPTION;
    }

    /**
     * Second stage. The controller lists the files needing confirmation, and an empty list counts
     * as confirmed without showing a dialog.
     */
    private void createAndProcess(final boolean process) {
        new BdProgresslessWorker<List<String>>() {
            @Override
            protected List<String> build() {
                return controller.collectInitialWarnings(process);
            }

            @Override
            protected void use(List<String> confirmItems) {
                String confirmationHeader = (process ? READ_DEPTH_UPLOAD_ONLY_HEADER : READ_DEPTH_CONFIRM_HEADER);

                boolean confirmed = confirmItems.isEmpty() || confirmItems(confirmationHeader, confirmItems);
                // The upload continues even when the user declines; the answer only goes to
                // createSamples as the confirmed flag.
                new ContinueLoadingWorker(process, confirmed).start();
            }

            @Override
            protected void failed(RuntimeException rte) {
                controller = null;
                cancelButton.setEnabled(false);
            }
        }.start();
    }

    /**
     * While an upload runs, the first close adds a Batch Import Status item to the menu. It is
     * moved to index cnt - 2: with items a,b,c,d,e, adding X gives cnt 6; removing it and
     * inserting at 4 gives a,b,c,d,X,e, one place above the last original item.
     */
    private void testAndClose() {
        if (controller != null) {
            // on-going file processing in progress so reset to "watch mode"
            if (uploadStatusItem == null) {
                JOptionPane.showMessageDialog(this, "After closing this window uploading of the samples will continue in the background.\n"
                                + " You can check the status of the upload using the Upload->Batch Import Status menu");
                uploadStatusItem = parentMenu.add(new AbstractAction("Batch Import Status") {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        if ( BatchSampleUploadDialog.dialogInstance != null ){
                            BatchSampleUploadDialog.dialogInstance.setVisible(true);
                        }
                    }
                });
                int cnt = parentMenu.getItemCount();
                parentMenu.remove(uploadStatusItem);
                parentMenu.add(uploadStatusItem, cnt - 2);
            }
            // Only hidden, not disposed, so the workers keep updating the table and the dialog can
            // be reopened.
            setVisible(false);
        } else {
            // Real close: restore the menu action, remove the status item, and forget the instance
            // so showInstance no longer finds it.
            uploadDescriptorAction.setEnabled(true);
            if (uploadStatusItem != null) {
                parentMenu.remove(uploadStatusItem);
                uploadStatusItem = null;
            }
            dialogInstance = null;
            dispose();
        }
    }


    /**
     * An upload that ended in the background clears the controller but keeps the status item, so
     * the dialog counts as unfinished and can still be reopened to see results until it is really
     * closed.
     */
    public boolean finished(){
        if ( controller == null && uploadStatusItem == null){
            return true;
        } else {
            return  false;
        }
    }

    private void parseDescriptor() {
        parentDirectory = descriptorFile.getParentFile();

        // The wait cursor is restored in both use and failed.
        Cursor origCursor = getCursor();
        this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        new BdProgresslessWorker<SampleLoadingBatchModel>() {
            @Override
            protected SampleLoadingBatchModel build() {
                SampleLoadingBatchModel descriptors = new SampleLoadingBatchModel();

                SimpleDelimitedKeyValuesStream stream = null;
                // The case-insensitive key maps serve the validator and map row values to ontology
                // names.
                Map<String,String> oncoTreeKeys = CancerOntologies.getOncoTree().getCaseInsensitiveKeys();
                Map<String,String> whoTreeKeys = CancerOntologies.getWHOTree().getCaseInsensitiveKeys();

                BatchSampleUploadValidator validator = new BatchSampleUploadValidator( oncoTreeKeys, whoTreeKeys , hpoAccessor);
                try {
                    stream = new SimpleDelimitedKeyValuesStream(descriptorFile);
                    // The first row with a problem aborts the whole parse through the exception,
                    // and then no rows reach the table, since addDescriptors runs only in use.
                    for (Map<String, String> rowValues : stream) {
                        String problem = validator.validateRowValues(rowValues);
                        if ( problem.isEmpty() ) {
                            // replace the cancer type values in the row with the "official" name that comes
                            // from the related ontology

                            rowValues.computeIfPresent(Sample.CANCER_WHO(),
                                    (key, value) -> whoTreeKeys.get(value));
                            rowValues.computeIfPresent(Sample.CANCER_ONCOTREE(),
                                    (key, value) -> oncoTreeKeys.get(value));
                            // addRow reports its own problem text, empty when the row was
                            // accepted.
                            problem = descriptors.addRow(rowValues);
                        }

                        if (!problem.isEmpty()) {
                            throw new CompletionException(problem);
                        }
                    }
                    return descriptors;
                } finally {
                    // The stream is closed whether parsing finished or threw.
                    if (stream != null) {
                        stream.close();
                    }
                }
            }

            @Override
            protected void use(SampleLoadingBatchModel descriptors) {
                setCursor(origCursor);
                fileTableModel.addDescriptors(descriptors);
                setUIState();
            }

            @Override
            protected void failed(RuntimeException ex) {
                setCursor(origCursor);
            }
        }.start();
    }

    /**
     * The selection gives view indexes; these are converted because the model removes rows by
     * model index, which can differ from the view order.
     */
    private int[] rowsToModel(int[] rows) {

        int[] result = new int[rows.length];
        for (int i = 0; i < rows.length; i++) {
            result[i] = fileTable.convertRowIndexToModel(rows[i]);
        }
        return result;
    }

    private void removeSelectedRows() {
        int[] modelIndexes = rowsToModel(fileTable.getSelectedRows());
        fileTableModel.removeRows(modelIndexes);
        setUIState();
    }

    /**
     * Queued with invokeLater because it can be called from worker callbacks; it runs after
     * pending events on the event thread.
     */
    private void setUIState() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // A column is shown only if some row carries that data; Reference needs both a
                // file and a reference file.
                fileTable.getColumnExt("Filename").setVisible(fileTableModel.rows.hasFile());
                fileTable.getColumnExt("Reference").setVisible(
                        fileTableModel.rows.hasFile() && fileTableModel.rows.hasRefFile());
                fileTable.getColumnExt("Processing Setting").setVisible(fileTableModel.rows.hasprocSetting());

                fileTable.getColumnExt("Seq Var File").setVisible(fileTableModel.rows.hasSeqVarFile());
                fileTable.getColumnExt("Seq Var Setting").setVisible(fileTableModel.rows.hasSeqVarSetting());

                fileTable.getColumnExt("BAM File").setVisible(fileTableModel.rows.hasBamFile());
                fileTable.getColumnExt("SV VCF File").setVisible(fileTableModel.rows.hasSvVcfFile());

                // With no rows, every start and option control is disabled.
                boolean tableNotEmpty = !fileTableModel.rows.basicValues.isEmpty();
                uploadButton.setEnabled(tableNotEmpty);
                uploadAndProcessButton.setEnabled(tableNotEmpty);
                skipButton.setEnabled(tableNotEmpty);
                overwriteButton.setEnabled(tableNotEmpty);
            }
        });
    }


    /**
     * Worker class for continuing upload after initial checking, once confirmation details were shown to
     * users.
     */
    private class ContinueLoadingWorker extends BdProgresslessWorker<Boolean> {
        private final boolean process;
        private final boolean confirmed;

        ContinueLoadingWorker(boolean process, boolean confirmed) {
            this.process = process;
            this.confirmed = confirmed;
        }

        @Override
        protected Boolean build() {
            controller.createSamples(process, confirmed);
            return true;
        }

        @Override
        protected void use(Boolean success) {
            controller = null;
            cancelButton.setEnabled(false);
        }

        @Override
        protected void failed(RuntimeException rte) {
            controller = null;
            cancelButton.setEnabled(false);
        }
    }
}
