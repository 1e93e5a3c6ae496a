/*
 * Builds a template report button with a dropdown arrow that lists the sample type's report
 * templates, and on use writes a Word document for the marked events of a table. Choosing a menu
 * item stores that template in templateReportModel and fires the same action as the button; the
 * first template is preselected, and the action stays disabled when there are none. The action
 * checks guideline completeness and event selection, then asks for an output file. A background
 * worker fills the template stream, and its completion step writes the docx unless the progress
 * monitor was cancelled. createTemplateReportButton must run first, because it sets the action and
 * button that the dropdown wiring uses.
 */
package bd.nexus.view.cn.drilldown;

import bd.common.util.FileUtil;
import bd.common.util.StringUtil;
import bd.domainentities.core.Sample;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.admin.TemplateReportModel;
import bd.nexus.admin.templateReport.TemplateReportGenerator;
import bd.nexus.view.cn.drilldown.sidepanel.GuidelineVarsTableData;
import bd.nexus.view.sv.callmodel.SvEventDetails;
import bd.uiutil.BdProgresslessWorker;
import bd.uiutil.I18nNavigationBarLabels;
import bd.uiutil.UIResources;
import bd.uiutil.filechooser.BdAdvancedFileChooser;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import legacy.bd.nexus.ui.ProgressMonitor;
import legacy.bd.util.CompletionException;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.xmlbeans.XmlException;

public class TemplateReportSelector {
    /**
     * Shown when the chosen template uses event tags but no table row is marked.
     */
    private static final String MISSING_EVENTS_MESSAGE = "Please select one or more events before generating the Word Report.";

    private final SampleTypeModel sampleType;
    private final SampleDrillDownWindow sampleDrillDownWindow;
    private final SampleInfo sampleInfo;
    private final Sample sample;
    private NavigationButton templateReportButton;
    private Action templateReportAction;
    /**
     * Holds the template chosen in the dropdown. It stays null until createButtonDropdown finds at
     * least one template, and the action is left disabled while it is null.
     */
    private TemplateReportModel templateReportModel;

    TemplateReportSelector(final SampleInfo sampleInfo, final Sample sample, final SampleTypeModel sampleType, final SampleDrillDownWindow sampleDrillDownWindow) {
        this.sampleInfo = sampleInfo;
        this.sample = sample;

        this.sampleType = sampleType;
        this.sampleDrillDownWindow = sampleDrillDownWindow;
    }

    /**
     * Returns a centered flow panel with no gaps that holds the button and the dropdown arrow. The
     * action and button are built before createButtonDropdown, because the menu items and mouse
     * listeners call and show them.
     */
    public JPanel createTemplateReportButton(final SelectableTablePanel tableView) {
        JPanel containerPanel = new JPanel();
        containerPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
        templateReportAction = new AbstractAction(I18nNavigationBarLabels.translate("Template Report")) {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                // Only templates with a guideline variants tag need this check. An incomplete or
                // empty guideline table asks the user to confirm, and any answer but OK, including
                // closing the dialog, aborts.
                if (templateReportModel.hasGuidelineVariantsTag() && !guidelinesReadyForExport()) {
                    final int selection = JOptionPane.showConfirmDialog(
                            SwingUtilities.getWindowAncestor(sampleDrillDownWindow),
                            "Detected/Not Detected Guideline selection is incomplete for this report." +
                                    " Continue to generate report?",
                            "Guideline Selection Incomplete",
                            JOptionPane.OK_CANCEL_OPTION);

                    if (selection != JOptionPane.OK_OPTION) {
                        return;
                    }
                }

                final List<Integer> selectedEvents = getSelectedEvents(tableView);
                // An empty selection is an error only for templates that use event tags; other
                // templates are generated even when no event is marked.
                if (selectedEvents.isEmpty() && templateReportModel.hasEventTags()) {
                    JOptionPane.showMessageDialog(sampleDrillDownWindow, MISSING_EVENTS_MESSAGE);
                } else {
                    createTemplateReport(tableView, sampleType.getFactorNames(), selectedEvents);
                }
            }
        };

        templateReportButton = new NavigationButton(templateReportAction, "template_report");
        containerPanel.add(templateReportButton);
        createButtonDropdown(containerPanel);

        return containerPanel;
    }

    /**
     * A null file means the user dismissed the chooser, and then no generator is built.
     */
    private void createTemplateReport(final SelectableTablePanel tableView, final String[] sampleTypeFactorNames, final List<Integer> selectedEvents) {
        final File reportOutputFile = getSelectedOutputFile();

        if (reportOutputFile != null) {
            // The selected events are model row indices, so the generator reads the call model
            // directly and ignores any table sorting.
            final TemplateReportGenerator generator = new TemplateReportGenerator(tableView.sampleCallModel,
                    selectedEvents,
                    getSampleTypeFactors(sampleTypeFactorNames),
                    sampleDrillDownWindow.getOrganism(),
                    sampleDrillDownWindow.getGuidelineVariants());
            exportReport(generator, reportOutputFile);
        }
    }

    private void exportReport(final TemplateReportGenerator generator, final File reportOutputFile) {
        // Minimum and maximum are both 1, and the monitor becomes indeterminate after the worker
        // starts, so it only shows a busy state. Zero popup delays make it appear at once.
        final ProgressMonitor monitor = new ProgressMonitor(sampleDrillDownWindow, "Creating report", "", 1, 1);
        monitor.setMillisToDecideToPopup(0);
        monitor.setMillisToPopup(0);
        final BdProgresslessWorker<XWPFDocument> reportWorker = new BdProgresslessWorker<XWPFDocument>() {
            @Override
            protected XWPFDocument build() {
                try {
                    // The template stream is closed as soon as the document is built, before use
                    // writes the output file.
                    try (InputStream templateStream = getTemplateStream()) {
                        return generator.createReport(templateStream);
                    }
                } catch (IOException | XmlException e) {
                    // Checked IO and XML errors are rethrown unchecked with a prefixed message, so
                    // the worker's failure path closes the monitor.
                    throw new CompletionException("Error creating the report: " + e.getMessage());
                }
            }

            @Override
            protected void use(XWPFDocument reportDocx) {
                // The cancel state is read before close. A cancelled run discards the built
                // document and writes no file.
                final boolean canceled = monitor.isCanceled();
                monitor.close();
                if (!canceled) {
                    try (FileOutputStream outputStream = new FileOutputStream(reportOutputFile)) {
                        reportDocx.write(outputStream);
                        JOptionPane.showMessageDialog(sampleDrillDownWindow, "Report has been successfully generated.");
                    } catch (final IOException ioe) {
                        throw new CompletionException("Error saving the report: " + ioe.getMessage());
                    }
                }
            }

            @Override
            protected void failed(final RuntimeException rte) {
                monitor.close();
            }
        };

        // The worker is started before the monitor is made indeterminate, so build may already be
        // running when the busy bar appears.
        reportWorker.start();
        monitor.setIndeterminate(true);
    }

    /**
     * Streams the stored template of the selected model, looked up by the model id as a string.
     * The caller owns the returned stream and must close it.
     */
    private InputStream getTemplateStream() {
        return sampleType.getSt()
                .streamReportTemplate(templateReportModel.getId().toString())
                .toStreamable()
                .inputStream();
    }

    /**
     * Walks the rows in view order and converts each to a model index, so a filtered table
     * contributes only visible rows and the list follows display order. SV event rows and other
     * call rows keep their marked flag in different objects. Example: if view rows 0 and 1 map to
     * model rows 5 and 2 and both are marked, the result is [5, 2].
     */
    private List<Integer> getSelectedEvents(final SelectableTablePanel tableView) {
        final List<Integer> selectedEvents = new ArrayList<>();
        for(int rowIndex = 0; rowIndex < tableView.getTable().getRowCount(); rowIndex++) {
            final int modelIndex = tableView.getTable().convertRowIndexToModel(rowIndex);
            if(tableView.sampleCallModel.isSvEvent(modelIndex)) {
                final SvEventDetails svEventDetails = tableView.sampleCallModel.getSvEvent(modelIndex);
                if (svEventDetails.isEventMarked()) {
                    selectedEvents.add(modelIndex);
                }
            } else {
                final CallDetails det = tableView.sampleCallModel.getDetail(modelIndex);
                if (det.eventMarked) {
                    selectedEvents.add(modelIndex);
                }
            }
        }

        return selectedEvents;
    }

    /**
     * The default name comes from the sample's Word report file name factor. It falls back to the
     * sample name when that factor is null or empty, or, after a warning, when it is not a valid
     * docx path. ".docx" is then appended, so a factor of "ReportA" proposes ReportA.docx.
     */
    private File getSelectedOutputFile() {
        String defaultReportName = sampleInfo.getFactor(Sample.WORD_REPORT_FILE_NAME());
        if (StringUtil.emptyOrNull(defaultReportName)) {
            defaultReportName = sample.name();
        } else if (!FileUtil.isValidFilePath(defaultReportName, "docx")) {
            displayInvalidReportNameDialog();
            defaultReportName = sample.name();
        }

        final BdAdvancedFileChooser chooser = new BdAdvancedFileChooser(new File(defaultReportName + "." + "docx"));
        chooser.setDialogTitle("Select Output file");
        final FileNameExtensionFilter defaultFilter = new FileNameExtensionFilter("Word (docx)", "docx");
        chooser.addChoosableFileFilter(defaultFilter);
        chooser.setFileFilter(defaultFilter);
        // Removing the accept-all filter leaves the docx filter as the only choice, and sanitizing
        // is switched on for the chosen name.
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setMultiSelectionEnabled(false);
        chooser.setShouldSanitize(true);

        return chooser.selectOutputFile(sampleDrillDownWindow);
    }

    private void displayInvalidReportNameDialog() {
        JOptionPane.showMessageDialog(sampleDrillDownWindow, "'Word Report File Name' attribute contains a character that cannot be used in a file name."
                + " \nThe sample name will be used as the default report name.");
    }

    /**
     * An empty guideline table counts as not ready, so a template with a guideline tag always
     * prompts when there are no guideline rows.
     */
    private boolean guidelinesReadyForExport() {
        final GuidelineVarsTableData data = sampleDrillDownWindow.getGuidelineVariants();

        if (!data.getRows().isEmpty()) {
            return !data.hasIncompleteValues();
        }

        return false;
    }

    /**
     * A missing factor value maps to "N/A". "SampleId" is put last, so it overrides any sample
     * type factor of that name. Example: factors {Tissue, Age}, where only Tissue has a value,
     * give Tissue to its value, Age to N/A and SampleId to the sample name.
     */
    private Map<String, String> getSampleTypeFactors(final String[] sampleTypeFactorNames) {
        final Map<String, String> sampleTypeFactors = new HashMap<>();
        for (final String factor : sampleTypeFactorNames) {
            final String factorValue = sampleInfo.getFactor(factor);
            if (factorValue == null) {
                sampleTypeFactors.put(factor, "N/A");
            } else {
                sampleTypeFactors.put(factor, factorValue);
            }
        }
        sampleTypeFactors.put("SampleId", sample.name());
        return sampleTypeFactors;
    }

    private void createButtonDropdown(final JPanel containerPanel) {
        // A one-element array lets the mouse and popup listeners share and change this flag; it
        // blocks reopening the popup while it is showing or closing.
        final boolean[] popupTriggerEnabled = {true};
        final JPopupMenu reportMenu = new JPopupMenu();

        final ButtonGroup buttonGroup = new ButtonGroup();
        // Each radio item selects its template, shows the template name as the button tooltip and
        // runs the report action at once, so picking from the menu both chooses and generates. The
        // button group keeps a single item checked.
        for (final TemplateReportModel m : sampleType.getTemplateReportModels()) {
            final JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem(m.getName());
            buttonGroup.add(menuItem);
            menuItem.addActionListener(actionEvent -> {
                templateReportModel = m;
                templateReportButton.setToolTipText(templateReportModel.getName());
                templateReportAction.actionPerformed(actionEvent);
            });
            reportMenu.add(menuItem);
        }
        // The items were added in list order, so the first component and the first template model
        // correspond.
        if (reportMenu.getComponentCount() > 0) {
            final JRadioButtonMenuItem item0 = (JRadioButtonMenuItem)reportMenu.getComponent(0);
            item0.setSelected(true);
            templateReportModel = sampleType.getTemplateReportModels().get(0);
        }

        // enabled is true only when a template was found; otherwise the action, and so the button,
        // stay disabled.
        createReportMenuListeners(popupTriggerEnabled, reportMenu, containerPanel, templateReportAction, templateReportButton, templateReportModel != null);
    }

    private void createReportMenuListeners(final boolean[] popupTriggerEnabled, final JPopupMenu reportMenu, final JPanel containerPanel, final Action action, final NavigationButton btn, boolean enabled) {
        final Icon arrow = UIResources.loadIcon("PopupMenuDownArrow.png");
        final JLabel arrowDisplay = new JLabel(arrow);
        final MouseListener click = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent mouseEvent) {
                // A press on the arrow does nothing while the action is disabled or while the flag
                // is still cleared from the previous popup.
                if (!action.isEnabled() || !popupTriggerEnabled[0])
                    return;

                // suppress retrigger of popup when clicked/toggling a menu item
                popupTriggerEnabled[0] = false;
                // The menu is positioned relative to the button, not the arrow label that was
                // clicked.
                reportMenu.show(btn, -20, 20);
            }
        };

        action.setEnabled(enabled);

        reportMenu.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent popupMenuEvent) {
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent popupMenuEvent) {
                // The reset is queued with invokeLater instead of being set directly, so events
                // already pending when the menu closes, such as the press that closed it, still
                // see the flag as false.
                SwingUtilities.invokeLater(() -> popupTriggerEnabled[0] = true);
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent popupMenuEvent) {
                SwingUtilities.invokeLater(() -> popupTriggerEnabled[0] = true);
            }
        });

        arrowDisplay.addMouseListener(click);
        arrowDisplay.setSize(new Dimension(16, 16));
        // The negative left inset pulls the arrow toward the button.
        arrowDisplay.setBorder(new EmptyBorder(0, -3, 0, 0));
        containerPanel.add(arrowDisplay);
    }
}
