/*
 * Shows a sample type's guideline variants as a read-only one-column table and, when the panel is
 * editable, lets the user import a replacement from a .txt file or remove the variants. The plus
 * and minus actions first disable both buttons. If variants exist, a worker then asks the domain
 * query client which samples of this sample type use them. Any such sample blocks the change with
 * a warning; otherwise the user confirms and the import or deletion goes ahead. Each change ends
 * in loadSampleTypeGuidelines, which clears and rebuilds the view and restores the buttons through
 * checkButtons.
 */
package bd.nexus.admin;

import bd.domainentities.core.NexusUser;
import bd.nexus.admin.guidelines.GuidelineVariants;
import bd.uiutil.BdProgresslessWorker;
import bd.uiutil.UIResources;
import bd.uiutil.filechooser.BdAdvancedFileChooser;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

import legacy.bd.ui.DialogUtil;
import legacy.bd.util.CompletionException;

import net.miginfocom.swing.MigLayout;

import scala.collection.JavaConversions;
import scala.collection.Set;

class GuidelineVariantsPanel extends JPanel {

    /**
     * Shared by every instance and loaded once, when the class is initialised.
     */
    public static final ImageIcon plusIcon = UIResources.loadIcon("plus.png");
    public static final ImageIcon minusIcon = UIResources.loadIcon("minus.png");

    private SampleTypeModel sampleTypeModel;
    private final NexusUser user;

    /**
     * The plus and minus buttons are enabled only while this is true; it is set once, by the
     * constructor.
     */
    private boolean isEditable = false;

    private JButton plus;
    private JButton minus;

    private JPanel bottomPanel;
    private JLabel guidelineVariantsLabel;
    private JLabel sampleGuidelineInUseLabel;

    /**
     * initComponents must run first because setEditable reaches checkButtons, which uses the
     * buttons; at this point sampleTypeModel is still null, so the buttons stay locked.
     */
    GuidelineVariantsPanel(NexusUser user, boolean isEditable) {
        this.user = user;
        initComponents();
        setEditable(isEditable);
    }

    private void initComponents() {
        Color bg = getBackground();
        bottomPanel = new JPanel();
        bottomPanel.setLayout(new MigLayout("fill"));
        bottomPanel.setBackground(bg);

        JPanel topPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        topPanel.setBackground(bg);
        plus = new JButton(plusIcon);
        minus = new JButton(minusIcon);
        plus.setToolTipText("Add new Guideline Variants");
        minus.setToolTipText("Remove Guideline Variants");
        guidelineVariantsLabel = new JLabel();
        sampleGuidelineInUseLabel = new JLabel();
        topPanel.add(plus);
        topPanel.add(minus);
        topPanel.add(guidelineVariantsLabel);
        topPanel.add(sampleGuidelineInUseLabel);

        setLayout(new MigLayout("fill"));
        add(topPanel, "align left, wrap");
        add(bottomPanel, "grow, span, push");
        setBackground(bg);

        plus.addActionListener(this::addAction);
        minus.addActionListener(this::minusAction);

        // The panel starts empty with both buttons disabled, and they stay disabled until
        // setSampleModel runs, because checkButtons does nothing while sampleTypeModel is null;
        // every action reads that field without a null check.
        clear();
        lockButtons();
    }

    void setSampleModel(SampleTypeModel sampleTypeModel) {
        // The field must be stored first because loadSampleTypeGuidelines and the workers read the
        // field rather than the parameter.
        this.sampleTypeModel = sampleTypeModel;
        updatePanelContent(sampleTypeModel);
    }

    void updatePanelContent(SampleTypeModel sampleTypeModel) {
        loadSampleTypeGuidelines();
        // loadSampleTypeGuidelines has just re-enabled the buttons; if the query finds any sample
        // using these variants, they are locked again and the label gives the count, while zero
        // samples leaves the state that checkButtons set.
        if (sampleTypeModel.getGuidelineVariants().isPresent()) {
            new MultiGuidelineSampleWorker(sampleTypeModel.getGuidelineVariants().get()) {
                @Override
                protected void use(scala.collection.Set<String> samples) {
                    if (samples.size() > 0) {
                        lockButtons();
                        updateSampleInUseLabel(samples);
                    }
                }
            }.start();
        }
    }

    private void updateSampleInUseLabel(scala.collection.Set<String> samples) {
        // For 3 samples the label reads "(This guideline cannot be replaced or deleted because it
        // is in use by 3 sample(s))".
        sampleGuidelineInUseLabel.setText(
                "(This guideline" + " cannot be replaced or deleted because it is in use by " + samples.size() + " " + "sample" + "(s))");
        // Changing the label's text can change its width, so the layout is recomputed and redrawn.
        this.revalidate();
        this.repaint();
    }

    private void loadSampleTypeGuidelines() {
        // Clearing first keeps repeated loads from stacking several tables in bottomPanel.
        clear();

        Optional<GuidelineVariants> loaded = sampleTypeModel.getGuidelineVariants();

        loaded.ifPresent(this::updateBottomPanel);

        checkButtons();
    }

    private JScrollPane createContent(GuidelineVariants guidelineVariants) {
        List<String> guidelineVars = guidelineVariants.getGuidelines();
        String[] columns = { "Guideline Variants" };
        // Every cell is read-only, so the table only displays the list.
        DefaultTableModel tableModel = new DefaultTableModel(columns, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        // Adds one row per guideline, in the list's order.
        guidelineVars.forEach((s) -> tableModel.addRow(new String[] { s }));
        JTable table = new JTable(tableModel);

        return new JScrollPane(table);
    }

    private void addAction(ActionEvent actionEvent) {
        lockButtons();
        // With no existing variants the file chooser opens at once, with no query and no overwrite
        // prompt.
        if (sampleTypeModel.getGuidelineVariants().isPresent()) {
            new MultiGuidelineSampleWorker(sampleTypeModel.getGuidelineVariants().get()) {
                @Override protected void use(scala.collection.Set<String> samples) {
                    if (samples.size() > 0) {
                        showWarning(samples);
                    } else {
                        // Cancelling the prompt re-enables the buttons; accepting leaves them
                        // locked until parsing finishes.
                        if (confirmOverwrite()) {
                            handleImportAction();
                        } else {
                            checkButtons();
                        }
                    }
                }
            }.start();
        } else {
            handleImportAction();
        }
    }

    private boolean confirmOverwrite() {
        int retval = JOptionPane.showConfirmDialog(SwingUtilities.getWindowAncestor(this),
                "This will overwrite the current Guideline Variants. Continue?", "Overwrite Guideline Variants",
                JOptionPane.OK_CANCEL_OPTION);

        // Closing the dialog returns CLOSED_OPTION, which counts as cancel just like
        // CANCEL_OPTION.
        return retval == JOptionPane.OK_OPTION;
    }

    private void handleImportAction() {
        BdAdvancedFileChooser fileChooser = new BdAdvancedFileChooser();
        // Only files ending in .txt are offered.
        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.addChoosableFileFilter(new FileNameExtensionFilter("Text file (*.txt)", "txt"));

        File chosenFile = fileChooser.selectFile(GuidelineVariantsPanel.this);

        // A null file means the user cancelled, so the buttons are restored; after a chosen file
        // they stay locked until parseFile reloads the view.
        if (chosenFile != null) {
            parseFile(chosenFile);
        } else {
            checkButtons();
        }
    }

    /**
     * Uses the same in-use gate as addAction; deletion also goes through loadSampleTypeGuidelines,
     * which redraws the panel and resets the buttons.
     */
    private void minusAction(ActionEvent actionEvent) {
        lockButtons();
        if (sampleTypeModel.getGuidelineVariants().isPresent()) {
            new MultiGuidelineSampleWorker(sampleTypeModel.getGuidelineVariants().get()) {
                @Override protected void use(scala.collection.Set<String> samples) {
                    if (samples.size() > 0) {
                        showWarning(samples);
                    } else {
                        if (confirmDeletion()) {
                            sampleTypeModel.deleteGuidelineVariants();
                            loadSampleTypeGuidelines();
                        } else {
                            checkButtons();
                        }
                    }
                }
            }.start();
        } else {
            // With no variants present, the delete and reload run without a query or confirmation.
            sampleTypeModel.deleteGuidelineVariants();
            loadSampleTypeGuidelines();
        }
    }

    private boolean confirmDeletion() {
        int retval = JOptionPane.showConfirmDialog(SwingUtilities.getWindowAncestor(this),
                "Guideline Variants will be removed. Continue?", "Remove Guideline Variants",
                JOptionPane.OK_CANCEL_OPTION);

        return retval == JOptionPane.OK_OPTION;
    }

    /**
     * Nothing here re-enables the buttons, so they stay disabled while the in-use label explains
     * why.
     */
    private void showWarning(scala.collection.Set<String> samples) {
        // Converts the Scala set so String.join can use it; the names follow the set's iteration
        // order.
        Collection<String> names = JavaConversions.asJavaSet(samples);
        String sampleNames = String.join(", ", names);

        updateSampleInUseLabel(samples);

        DialogUtil.displayMessageDialog(SwingUtilities.getWindowAncestor(this), "Guidelines In Use",
                "This guideline" + " cannot be replaced or deleted because it is in use by the following samples: \n" +
                        sampleNames,
                "Warning");
    }

    /**
     * build parses the file; on an IOException it restores the buttons and rethrows it wrapped in
     * CompletionException. On success, use stores the result on the model and reloads the view.
     */
    private void parseFile(File chosenFile) {
        new BdProgresslessWorker<GuidelineVariants>() {
            @Override
            protected GuidelineVariants build() {
                try {
                    return GuidelineVariantsParser.parse(chosenFile);
                } catch (IOException e) {
                    checkButtons();
                    throw new CompletionException(e);
                }
            }
            @Override
            protected void use(GuidelineVariants guidelineVariants) {
                sampleTypeModel.setGuidelineVariants(guidelineVariants);
                loadSampleTypeGuidelines();
            }
        }.start();
    }

    private void updateBottomPanel(GuidelineVariants guidelineVariants) {
        bottomPanel.add(createContent(guidelineVariants), "grow, span, push");
        // The header label shows the variants' name next to the buttons.
        guidelineVariantsLabel.setText(guidelineVariants.getName());
    }

    private void setEditable(boolean value) {
        isEditable = value;
        checkButtons();
    }

    /**
     * Minus also needs existing variants to remove; before a model is set, both buttons keep their
     * current state.
     */
    private void checkButtons() {
        if (sampleTypeModel != null) {
            minus.setEnabled(isEditable && sampleTypeModel.getGuidelineVariants().isPresent());
            plus.setEnabled(isEditable);
        }
    }

    private void lockButtons() {
        plus.setEnabled(false);
        minus.setEnabled(false);
    }

    private void clear() {
        bottomPanel.removeAll();
        bottomPanel.revalidate();
        bottomPanel.repaint();
        guidelineVariantsLabel.setText("");
        sampleGuidelineInUseLabel.setText("");
    }

    /**
     * Subclasses receive, in use, the set that build returns: the samples of this sample type that
     * use the given variants, looked up by the variants' name and the sample type's label.
     */
    private abstract class MultiGuidelineSampleWorker extends BdProgresslessWorker<scala.collection.Set<String>> {

        private final GuidelineVariants guidelineVariants;

        MultiGuidelineSampleWorker(GuidelineVariants guidelineVariants) { this.guidelineVariants = guidelineVariants; }

        @Override
        protected scala.collection.Set<String> build() {
            // Reads the outer user and sampleTypeModel at build time, not when the worker is
            // created.
            return user.domainQueryClient()
                    .retrieveSampleHavingGuidelineVars(guidelineVariants.getName(), sampleTypeModel.getLabel());
        }

        @Override
        protected abstract void use(scala.collection.Set<String> samples);
    }
}
