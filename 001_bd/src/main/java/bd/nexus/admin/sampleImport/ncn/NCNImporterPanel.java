/*
 * Builds a panel that loads a Nexus Copy Number project, lets the user pick data types and a
 * sample type, and imports the chosen samples. The plus button passes a project directory to
 * loadProject. Its ProjectLoadWorker then sets ncnProject and fills dataTypesPanel with a
 * DataTypeCheckBoxPanel, which enables the import button. An import runs in a fixed order: check
 * organism and build, load classification types, map them through EventMappingPanel if there are
 * any, add missing factors and save the sample type if it changed, then import each sample with a
 * progress monitor. updateSampleTypes refills the sample type combo separately.
 */
package bd.nexus.admin.sampleImport.ncn;

import bd.common.util.Fun;
import bd.common.util.StringUtil;
import bd.dbentities.core.DataStore;
import bd.domainentities.core.CNEventClassificationModel;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.SampleType;
import bd.domainentities.core.SimpleOrganismInfo;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.admin.sampleImport.EventMappingPanel;
import bd.uiutil.BdProgresslessWorker;
import bd.uiutil.UIResources;

import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ProgressMonitor;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.nexus.data.Project;
import legacy.bd.ui.CheckBoxPanel;
import legacy.bd.ui.DialogUtil;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Triple;

import net.miginfocom.swing.MigLayout;

public class NCNImporterPanel extends JPanel {
    /**
     * Cleared and refilled on each project load, so labels and checkboxes from an earlier project
     * never stay behind.
     */
    JPanel dataTypesPanel;
    /**
     * Replaced on each load; its labels end in a " (count)" suffix that the import action strips
     * off again.
     */
    CheckBoxPanel dataTypesCheckboxPanel;
    /**
     * Set by ProjectLoadWorker after a load that was not cancelled, and reset to null by the minus
     * button. The import action does nothing while it is null.
     */
    NCNProject ncnProject;
    private JComboBox sampleTypeCbx;
    /**
     * Package-visible so DataTypeCheckBoxPanel can toggle it as checkboxes change.
     */
    JButton importSamplesButton;

    public NCNImporterPanel() {
        initComponents();
    }

    private void initComponents() {
        setLayout(new MigLayout("", "[][grow]", "[][grow][]"));
        add(new JLabel("Sample Type:"), "gapleft 6");
        sampleTypeCbx = new JComboBox<SampleTypeModel>();
        add(sampleTypeCbx, "align left, wrap");
        dataTypesPanel = new JPanel(new MigLayout("", "[grow]", "[][grow]"));
        add(dataTypesPanel, "span,grow,wrap");

        JPanel buttonPanel = new JPanel(new MigLayout("", "[][]push[]", "[]"));
        importSamplesButton = new JButton(new AbstractAction("Import Samples") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A stale checkbox panel can outlive a cleared project, so both are checked before
                // anything runs.
                if(dataTypesCheckboxPanel == null || ncnProject == null) {
                    return;
                }
                final SampleTypeModel selectedSampleType = (SampleTypeModel) sampleTypeCbx.getSelectedItem();
                if(selectedSampleType == null) {
                    throw new CompletionException("No sample type is selected.");
                }
                // Organism and build are compared ignoring case, so "Human" matches "human". Any
                // mismatch stops the import before any work starts.
                if(!ncnProject.getSpecies().equalsIgnoreCase(selectedSampleType.getOrganism())) {
                    throw new CompletionException("Organism of selected nexus copy number project does not match selected sample type.");
                }
                if(!ncnProject.getBuild().equalsIgnoreCase(selectedSampleType.getBuild())) {
                    throw new CompletionException("Nexus copy number project build " + ncnProject.getBuild() +
                            "\ndoes not match selected sample type build " + selectedSampleType.getBuild() + ".");
                }
                //get selected values for the data to import.
                final List<String> selectedDataTypes = new ArrayList<String>();
                for(String dataType : dataTypesCheckboxPanel.getSelected()) {
                    // Removes the " (count)" suffix that ProjectLoadWorker appended. For example,
                    // "Copy Number (12)" becomes "Copy Number". Using lastIndexOf keeps an earlier
                    // " (" that is part of the type name itself.
                    selectedDataTypes.add(dataType.substring(0, dataType.lastIndexOf(" (")));
                }
                // Both use and failed restore the default cursor, so it resets whether loading the
                // classification types returns or throws.
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                new BdProgresslessWorker<Set<String>> () {
                    @Override
                    protected Set<String> build() {
                        OrganismInfo organismInfo = SimpleOrganismInfo.getOrganismInfo(selectedSampleType.getOrganism(),
                                selectedSampleType.getBuild(), selectedSampleType.getIncludeChrM());
                        // Returns the classification names found in the selected data types for
                        // this organism and build. These drive the optional mapping step.
                        return ncnProject.loadClassificationTypes(organismInfo, selectedDataTypes);
                    }
                    @Override
                    protected void use(Set<String> result) {
                        setCursor(Cursor.getDefaultCursor());
                        // An empty set skips the mapping dialog and counts as not cancelled.
                        // Otherwise the dialog's answer decides, and closing it without a mapping
                        // stops the import.
                        boolean canceled = (result.isEmpty() ? false:
                                displayClassificationMappingPanel(selectedSampleType, result));
                        if(!canceled) {
                            //get NCNSamples for selected data types.
                            ArrayList<NCNSample> samplesToImport = new ArrayList<NCNSample>();
                            for(String dataType : selectedDataTypes) {
                                // Only samples of the ticked data types are gathered, in the order
                                // the types were ticked.
                                samplesToImport.addAll(ncnProject.getSamples(dataType));
                            }
                            startImportProcess(selectedSampleType, ncnProject.getFactorSet(), samplesToImport);
                        }
                    }
                    @Override
                    protected void failed(RuntimeException ret) {
                        setCursor(Cursor.getDefaultCursor());
                    }
                }.start();

            }
        });
        // Stays disabled until a project is loaded and a data type is ticked.
        importSamplesButton.setEnabled(false);
        JButton plusButton = new JButton(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                NCNProjectFileView fileView = new NCNProjectFileView("Select Nexus Copy Number Project");
                File projectDir =  fileView.selectProject(NCNImporterPanel.this);
                // A null directory means the user closed the chooser without choosing, so nothing
                // changes.
                if(projectDir == null) { return; }
                // A directory that is not a project is rejected before anything is cleared, so the
                // currently loaded project stays shown.
                if (!Project.isProject(projectDir)) {
                    throw new CompletionException(projectDir.getPath() + " is not a Nexus Copy " +
                            "Number project");
                } else {
                    SampleTypeModel selectedSampleType = (SampleTypeModel) sampleTypeCbx.getSelectedItem();
                    loadProject(projectDir);
                }
            }
        });
        JButton minusButton = new JButton(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Clears the project and its checkboxes. The stale checkbox field is left as is,
                // but the null project makes the import action return at once.
                ncnProject = null;
                dataTypesPanel.removeAll();
                dataTypesPanel.revalidate();
                dataTypesPanel.repaint();
                importSamplesButton.setEnabled(false);
            }
        });

        plusButton.setIcon(UIResources.plusIcon);
        plusButton.setToolTipText("Add Samples");
        buttonPanel.add(plusButton);
        minusButton.setIcon(UIResources.minusIcon);
        minusButton.setToolTipText("Remove Samples");
        buttonPanel.add(minusButton);
        buttonPanel.add(importSamplesButton);
        add(buttonPanel, "span,growx");
    }

    private void loadProject(File projectDir) {
        // Cleared before the worker starts because ProjectLoadWorker.use only adds components and
        // never removes them.
        dataTypesPanel.removeAll();
        final ProgressMonitor progressMonitor =
                new ProgressMonitor(this, "Loading project", "", 0, 100);
        // Both delays are zero so the monitor shows at once rather than after the usual wait.
        progressMonitor.setMillisToDecideToPopup(0);
        progressMonitor.setMillisToPopup(0);
        final BdProgresslessWorker<NCNProject> worker =
                new ProjectLoadWorker(this, progressMonitor, projectDir);
        progressMonitor.setProgress(0);
        // Forwards the worker's "progress" property, which ProjectLoadProgress sets on a 0 to 100
        // scale, to the monitor of the same range.
        worker.addPropertyChangeListener(new PropertyChangeListener() {
            public  void propertyChange(PropertyChangeEvent evt) {
                if ("progress" == evt.getPropertyName()) {
                    int progress = (Integer) evt.getNewValue();
                    progressMonitor.setProgress(progress);
                }
            }
        });
        worker.start();
    }

    /**
     * Fetches sample type names from the system data store in the worker and rebuilds the combo in
     * use. Only external sample types whose external data type is "Nexus Copy Number Project" are
     * kept.
     */
    public void updateSampleTypes() {
        final DataStore store = NexusUser.user().systemDataStore();

        new BdProgresslessWorker<String[]>() {

            @Override
            protected String[] build() {
                return SampleType.listNames(store);
            }

            @Override
            protected void use(String[] sampleTypes) {
                DefaultComboBoxModel sampleTypeCbxModel = new DefaultComboBoxModel<SampleTypeModel>();
                // The previous selection is kept across a refresh. If nothing was selected, the
                // first matching sample type becomes the selection.
                SampleTypeModel current = (SampleTypeModel)sampleTypeCbx.getSelectedItem();
                for (String s : sampleTypes) {
                    SampleTypeModel st = SampleTypeModel.getLoadedSampleType(s);
                    if (st != null && st.isExternal() &&
                            "Nexus Copy Number Project".equals(st.getExternalDataType())) {
                        if(current == null) {
                            current = st;
                        }
                        sampleTypeCbxModel.addElement(st);
                    }
                }
                sampleTypeCbx.setModel(sampleTypeCbxModel);
                sampleTypeCbx.setSelectedItem(current);
                sampleTypeCbx.revalidate();
                sampleTypeCbx.repaint();
            }
        }.start();
    }

    /**
     * Returns true when the user cancels. In that case EventMappingPanel.map returns null and the
     * project's map is left unchanged. On success the returned map replaces the project's event
     * classification map, which importSamples later passes to every sample import.
     */
    private boolean displayClassificationMappingPanel(SampleTypeModel sampleTypeModel,
                                                      Set<String> projectClassifications) {
        List<String> sampleTypeEventClassifications = new ArrayList<String>();
        for(CNEventClassificationModel c : sampleTypeModel.getEventClassifications()) {
            sampleTypeEventClassifications.add(c.name());
        }
        EventMappingPanel eventMappingPanel = new EventMappingPanel();
        eventMappingPanel.setEventClassifications(sampleTypeEventClassifications, projectClassifications);
        Map<String, String> result = eventMappingPanel.map(this);
        boolean canceled = true;
        if(result != null) {
            ncnProject.setEventClassificationMap(result);
            canceled = false;
        }
        return canceled;
    }

    /**
     * Adds each project factor that the sample type lacks as a new factor row. Names are matched
     * exactly, case included. For example, existing factors [Age] and project factors {Age, Sex}
     * add only Sex. The sample type is saved only when dirty, and the import then runs from the
     * save callback, so samples are imported after the new factors are stored.
     */
    private void startImportProcess(final SampleTypeModel selectedSampleType,
                                    Set<String> factors, final ArrayList<NCNSample> samplesToImport) {
        //update sample type factors if necessary using factor values found in project.
        List<String> existingFactors = Arrays.asList(selectedSampleType.getFactorNames());
        for(String factorName : factors) {
            if(!existingFactors.contains(factorName)) {
                SampleTypeModel.Factor factor = new SampleTypeModel.Factor();
                factor.setName(factorName);
                selectedSampleType.getFactors().addRow(factor);
            }
        }

        if (selectedSampleType.isDirty()) {
            selectedSampleType.save(new Fun<Void, Void>() {
                public Void eval(Void unused) {
                    importSamples(selectedSampleType, samplesToImport);
                    return null;
                }
            });
        } else {
            importSamples(selectedSampleType, samplesToImport);
        }
    }

    /**
     * Imports each sample in turn and collects the names that succeeded, the "name: message" lines
     * that failed, and whether the user cancelled. These come back as the first, second and third
     * values of a Triple.
     */
    private void importSamples(final SampleTypeModel selectedSampleType, final ArrayList<NCNSample> samplesToImport) {
        final bd.domainentities.core.Project clinicalProject = NexusUser.user().systemProject();
        final ProgressMonitor progressMonitor = new ProgressMonitor(this, "Importing Samples", "", 0, 100);
        progressMonitor.setMillisToDecideToPopup(0);
        progressMonitor.setMillisToPopup(0);

        final BdProgresslessWorker<Triple<List<String>, List<String>, Boolean>> worker =
                new BdProgresslessWorker<Triple<List<String>, List<String>, Boolean>>() {
                    @Override
                    protected Triple<List<String>, List<String>, Boolean> build() {
                        List<String> importedSamples = new ArrayList<String>();
                        List<String> problems = new ArrayList<String>();
                        String errMsg;
                        int count = 0;
                        boolean canceled = false;
                        // Each finished sample adds 100/n percent. With 4 samples the scale is 25,
                        // so after the third sample the progress is 75. With no samples the scale
                        // is infinite, but the loop never runs.
                        double progressScale = 100.0/(samplesToImport.size());
                        OrganismInfo org = SimpleOrganismInfo.getOrganismInfo(selectedSampleType.getOrganism(),
                                selectedSampleType.getBuild(), selectedSampleType.getIncludeChrM());
                        for (NCNSample ncnSample : samplesToImport) {
                            // A null return means the sample was imported; any other value is the
                            // error text shown to the user.
                            errMsg = NCNSampleImporter.importSample(clinicalProject, ncnSample,
                                            selectedSampleType, "Nexus Copy Number Project", org,
                                            NexusUser.user().name(),
                                            NexusUser.hostName(), ncnProject.getEventClassificationMap());

                            if (errMsg != null) {
                                problems.add(ncnSample.getName() + ": " + errMsg);
                            } else {
                                importedSamples.add(ncnSample.getName());
                            }
                            count++;
                            setProgress((int)(count * progressScale));
                            // Cancellation is checked only after a sample finishes, so the sample
                            // in progress is always completed and counted.
                            if(progressMonitor.isCanceled()) {
                                canceled = true;
                                break;
                            }
                         }
                        return Triple.create(importedSamples, problems, canceled);
                    }

                    @Override
                    protected void use(Triple<List<String>, List<String>, Boolean> result) {
                        progressMonitor.close();
                        boolean canceled = result.third;
                        // A cancelled import reports only how many samples got in, with singular
                        // or plural wording. Failures are not listed in that case.
                        if(canceled) {
                            JOptionPane.showMessageDialog(
                                    getTopLevelAncestor(), "Import canceled.\n" + result.first.size() +
                                    (result.first.size() == 1? " sample was imported." : " samples were imported."));
                        } else if (!result.second.isEmpty()) {
                            String title = "";
                            // The success count is added to the title only when some samples were
                            // imported; the failures follow one per line.
                            if (!result.first.isEmpty()) {
                                title = "Successfully imported " + result.first.size() + " samples.\n";
                            }
                            title += " Failed to import following samples";
                            DialogUtil.displayMessageDialog(
                                    (Window) getTopLevelAncestor(), title, StringUtil.separate((Collection) result.second, "\n"), "Errors");
                        } else {

                            JOptionPane.showMessageDialog(
                                    getTopLevelAncestor(), "Successfully imported " + result.first.size() + " samples.");
                        }
                    }


                    @Override
                    protected void failed(RuntimeException ret) {
                        progressMonitor.close();
                    }
                };
        // Progress is reported the same way as in loadProject, through the worker's "progress"
        // property.
        progressMonitor.setProgress(0);
        worker.addPropertyChangeListener(new PropertyChangeListener() {
            public  void propertyChange(PropertyChangeEvent evt) {
                if ("progress" == evt.getPropertyName()) {
                    int progress = (Integer) evt.getNewValue();
                    progressMonitor.setProgress(progress);
                }
            }
        });
        worker.start();
    }
}
