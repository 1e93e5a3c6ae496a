/*
 * Builds a scrollable Swing form for one sample, showing its attributes, editable factors, genomic
 * scar scores, Q/C counts and processing details, and can also produce an HTML summary for
 * printing. showAsDialog wraps the panel in a modal dialog through an anonymous subclass whose
 * overridden hooks drive the Save button and the reprocess continuation. Edits made in factor
 * widgets pass through setFactorValue into the SampleInfoPanelModel, and the model's listener
 * rebuilds the whole form while keeping the scroll position. renderSample clears and refills the
 * renderer panel on every call, with updateEnabled turned off while widgets are filled so their
 * listeners do not write back. Reprocessing for capture bias and the trio check run through
 * BdProgresslessWorker's build and use steps.
 */
package bd.nexus.view.cn.drilldown.sampleinfo;

import bd.common.util.CleanCallable;
import bd.common.util.Fun;
import bd.dbentities.DomainConstants;
import bd.dbentities.SampleTestType;
import bd.dbentities.io.iae.gson.IAEDataSource;
import bd.domainentities.SampleClass;
import bd.domainentities.SampleClass$;
import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.DbURI;
import bd.domainentities.core.NirvanaHeader;
import bd.domainentities.core.Project;
import bd.domainentities.core.Sample;
import bd.domainentities.core.WorkflowStage;
import bd.domainentities.query.DomainQueryClient;
import bd.nexus.DNAProcessingType;
import bd.nexus.SNVProcessingType;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.admin.guidelines.GuidelineVariants;
import bd.nexus.canceront.TumorType;
import bd.nexus.canceront.TumorTypeCore;
import bd.nexus.hpo.HPO;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.operations.hrd.HrdProcessingParameters;
import bd.nexus.operations.hrd.HrdRegionsAndBreakpoints;
import bd.nexus.platform.ClientURI;
import bd.nexus.platform.PlatformURIMapper;
import bd.nexus.settings.ncn.NCNProcessingType;
import bd.nexus.view.cn.drilldown.AffectedStatus;
import bd.nexus.view.cn.drilldown.LinkedRelationship;
import bd.nexus.view.cn.drilldown.LoadedLinkedSamples;
import bd.nexus.view.cn.drilldown.NirvanaHeaderInfoPanel;
import bd.nexus.view.cn.drilldown.ProcTypeContentRenderer;
import bd.nexus.view.cn.drilldown.SampleInfo;
import bd.nexus.view.cn.drilldown.cancertype.CancerTypeFactorView;
import bd.nexus.view.cn.drilldown.cancertype.OncoTreeFactorView;
import bd.nexus.view.cn.drilldown.cancertype.WHOTreeFactorView;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegesState;
import bd.nexus.view.cn.drilldown.parentalanalysis.VerifyParentsResult;
import bd.nexus.view.cn.drilldown.phenotype.SampleInfoPhenotypeFactorView;
import bd.uiutil.BdProgresslessWorker;
import bd.uiutil.I18n;
import bd.uiutil.I18nHomepageLabels;
import bd.uiutil.I18nSampleAttributeLabels;
import bd.uiutil.I18nSampleInfoLabels;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.UIUtil;

import net.miginfocom.swing.MigLayout;

import scala.Option;
import scala.collection.JavaConversions;

/**
 * Base panel whose four public hooks (infoChanged, applyAlternateProcessing, shouldSave,
 * disableSaveButton) do nothing or return false here; showAsDialog overrides them to tie the panel
 * to its dialog's buttons and to the caller's reprocess continuation.
 */
public class SampleInfoPanel extends JPanel {
    /**
     * Font for every label, field and combo box in the form; its family and size also feed the
     * on-screen HTML stylesheet.
     */
    public final static Font LABEL_FONT = I18n.getFont();
    /**
     * Section headers are LABEL_FONT made bold at 16 points, and its integer size becomes the HTML
     * table header size, so HTML_HEADER_FONT_SIZE is "16pt".
     */
    private final static Font SECTION_FONT = LABEL_FONT.deriveFont(Font.BOLD, 16.0f);
    private static final String HTML_FONT_FAMILY = LABEL_FONT.getFamily();
    /**
     * Point size turned into a CSS value, for example a 12-point LABEL_FONT gives "12pt".
     */
    private static final String HTML_BODY_FONT_SIZE = LABEL_FONT.getSize() + "pt";
    private static final String HTML_HEADER_FONT_SIZE = SECTION_FONT.getSize() + "pt";
    /**
     * Print output uses these fixed sizes instead of the screen font sizes; only printSampleInfo
     * reads them.
     */
    private final static String PDF_BODY_FONT_SIZE = "12pt";
    private final static String PDF_HEADER_FONT_SIZE = "14pt";
    /**
     * Translated once, when the class loads, and reused as section titles on every render.
     */
    private final static String SAMPLE_PROCESSING = i18nTranslate("SampleProcessing");
    private final static String SV_PROCESSING = i18nTranslate("SVProcessing");

    /**
     * The "fill" MigLayout of the renderer panel, which each render empties and refills and which
     * sits inside the scroll pane.
     */
    private final MigLayout rendererLayout = new MigLayout("fill");
    private final JPanel renderer = new JPanel(rendererLayout);
    private final DomainQueryClient domainQueryClient;
    private final Project project;
    private final Map<String, LinkedRelationship> relationshipMeanings;
    private final OrganismInfo organismInfo;
    /**
     * Decides whether the capture-bias reprocess button is enabled when it is created;
     * showAsDialog sets it from the lock state after the constructor's first render.
     */
    private boolean canProcess = true;
    /**
     * Holds the sample plus any pending edits; the constructor registers a listener on it that
     * re-renders the form.
     */
    SampleInfoPanelModel infoModel;
    private final SampleTypeModel sampleType;
    /**
     * Gender combo box from the latest render, or null if the sample type has no gender factor;
     * updateGenderGuess puts the inferred gender in its tooltip.
     */
    private JComponent genderBox;
    /**
     * Replaced by a new button whenever capture bias fails; the initial instance gives
     * disableButtons a non-null target when no such button was rendered.
     */
    private Button alternateProcessingButton = new Button();

    /**
     * Refreshes the gender combo's tooltip from the model's estimated gender, showing "n/a" for
     * null, and does nothing when no gender combo exists yet.
     */
    private void updateGenderGuess() {
        String genderGuess = infoModel.getEstimatedGender();
        if (genderBox != null) {
            if (genderGuess != null) {
                genderBox.setToolTipText("Inferred gender: " + genderGuess);
            } else {
                genderBox.setToolTipText("Inferred gender: n/a");
            }
        }
    }

    /**
     * Looks up a label through the sample-info translation table; used for section titles and most
     * field names.
     */
    public static String i18nTranslate(String t) {
        return I18nSampleInfoLabels.translate(t);
    }

    /**
     * True only for a non-null string with at least one character.
     */
    private static boolean notEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    /**
     * Single editor pane reused for every print request; the constructor sets its content type to
     * HTML and printSampleInfo replaces its text each time.
     */
    private final JEditorPane printRenderer = new JEditorPane() {
        @Override
        public void paint(Graphics g) {
            super.paint(g);
        }

        @Override
        public void print(Graphics g) {
            super.print(g);
        }
    };
    /**
     * Assigned in the constructor only after the first renderSample call, which is why
     * renderSample checks it for null before reading the view position.
     */
    private JScrollPane sp;
    /**
     * Scroll position saved at the start of each render and restored in a later Swing task once
     * the new content is laid out.
     */
    private Point viewPos;
    /**
     * Factor name to widget, filled during rendering; a re-render overwrites entries for the same
     * names, and setEditable enables or disables every widget in it.
     */
    private Map<String, JComponent> factorComps;
    /**
     * Edit permission applied to widgets created by later renders and passed to the phenotype,
     * cancer-type and reference views.
     */
    private boolean factorsAreEditable;
    /**
     * False while renderSample fills widgets and true afterwards; document and combo listeners
     * check it so programmatic filling is not saved as a user edit.
     */
    private boolean updateEnabled;
    /**
     * Counter that renderSampleLater uses to drop all but the newest queued render.
     */
    private int serialNum;
    /**
     * One combo box kept across renders; its model is replaced whenever the sample has unprocessed
     * array data.
     */
    private final JComboBox procTypeCbx;
    /**
     * Chosen processing type, starting from the model's value and changed only through
     * setProcessingType.
     */
    private String procSetting;

    /**
     * Shows the panel in a modal dialog and blocks until it closes, because setModal(true) comes
     * before setVisible(true). Returns the shouldRefresh flag, which the applyAlternateProcessing
     * override sets and which SampleInfoSaver also receives. Editability depends on the lock
     * state, whether the sample is locked and whether a sample tab is open.
     */
    public static boolean showAsDialog(Component parent,
                                       DomainQueryClient domainQueryClient,
                                       Project project, HPOAccessor hpoAccessor, Map<String, LinkedRelationship> relationshipMeanings, OrganismInfo organismInfo,
                                       SampleInfo info, SampleTypeModel sampleType,
                                       SampleReviewPrivilegesState lockEditState,
                                       boolean isSampleTabOpen,
                                       Fun<Void,Void> reprocessContinuation) {

        final Window win = SwingUtilities.getWindowAncestor(parent);
        final JDialog dialog = new JDialog(win);
        final JPanel p = new JPanel(new BorderLayout());

        final JPanel b = new JPanel(new MigLayout());
        final JButton cancel = new JButton("Cancel");
        final JButton save = new JButton("Save Changes");
        // Save starts disabled and is enabled only through the overridden hooks and the info
        // listener.
        save.setEnabled(false);
        b.add(cancel, "align right,push");
        b.add(save, "align right");
        // One-element array so the anonymous subclass can set the flag; it is read after the modal
        // dialog returns.
        final boolean[] shouldRefresh = {false};
        final SampleInfoPanel infoPanel = new SampleInfoPanel(info, domainQueryClient, project,relationshipMeanings, organismInfo, sampleType, hpoAccessor) {
            @Override
            public void infoChanged() {
                // Any change enables Save only when the user may edit factors.
                save.setEnabled(lockEditState.canEditFactors());
            }
            @Override
            public void applyAlternateProcessing() {
                // Runs the caller's reprocess continuation and marks the result so the caller
                // refreshes.
                reprocessContinuation.eval(null);
                shouldRefresh[0] = true;
            }
            @Override
            public boolean shouldSave() {
                return save.isEnabled();
            }

            @Override
            public void disableSaveButton() {
                save.setEnabled(false);
            }
        };

        // The saver holds the dialog, the panel and the Save button; both the Save button and the
        // close prompt call its saveAndExit.
        SampleInfoSaver infoSaver = new SampleInfoSaver(dialog, infoPanel, lockEditState, shouldRefresh, reprocessContinuation, save, project, domainQueryClient, relationshipMeanings);

        // Closing does nothing by default so the listener below can decide: with unsaved changes
        // it asks, and answer 0 (Yes) saves, while any other answer discards and disposes.
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent we) {
                if (save.isEnabled()) {
                    if(0==JOptionPane.showConfirmDialog(dialog, "Save Changes?", "Modified", JOptionPane.YES_NO_OPTION)) {
                        // Save is disabled before saving so the same changes are not offered
                        // again.
                        save.setEnabled(false);
                        infoSaver.saveAndExit();
                    } else {
                        dialog.dispose();
                    }
                } else {
                    dialog.dispose();
                }
            }
        });
        boolean sampleIsLocked = info.getSample().isLocked();
        // Only renders after this point see the real permission; the constructor's render already
        // ran with the default value true.
        infoPanel.canProcess = lockEditState.canProcess();
        // True when someone other than the current user holds the edit lock.
        boolean editingByOther = !lockEditState.isLockedForEditByMe() && lockEditState.isLockedForEdit();

        // With a sample tab open, editing also needs the current user to hold the edit lock or the
        // sample type to be external; otherwise permission, an unlocked sample and no other editor
        // are enough.
        if(isSampleTabOpen) {
            infoPanel.setEditable(lockEditState.canEditFactors() &&
                    !sampleIsLocked &&
                    !editingByOther &&
                    (lockEditState.isLockedForEditByMe() || sampleType.isExternal()));
        } else {
            infoPanel.setEditable(lockEditState.canEditFactors() &&
                    !sampleIsLocked &&
                    !editingByOther);
        }

        p.add(infoPanel, BorderLayout.CENTER);
        p.add(b, BorderLayout.SOUTH);
        dialog.getContentPane().add(p);
        dialog.setTitle("Sample " + info.getSample().getDisplayName());
        dialog.pack();
        // Hiding the modal dialog lets the setVisible(true) call below return without saving.
        cancel.addActionListener(e -> dialog.setVisible(false));
        // Reset after setup so that events fired while the dialog was built leave Save disabled
        // until the user changes something.
        save.setEnabled(false);

        SampleInfo.Listener saveListener;
        // Each info change enables Save (when permitted) and refreshes the gender tooltip.
        info.addWeakListener(saveListener = () -> {
            save.setEnabled(lockEditState.canEditFactors());
            infoPanel.updateGenderGuess();
        });
        // Stores a strong reference to the weakly registered listener on the button, so the
        // listener stays reachable for as long as the dialog's components exist.
        save.putClientProperty("saveListener.keepAlive", saveListener);
        save.addActionListener(e -> {
            // Buttons are disabled before saving so a second click cannot start another save or a
            // reprocess.
            infoPanel.disableButtons();
            infoSaver.saveAndExit();
        });
        // Keeps the packed width but fixes the height at 640 pixels.
        dialog.setSize(dialog.getWidth(), 640);
        UIUtil.addEscapeListener(dialog);
        // Pressing Enter in the dialog triggers Save.
        dialog.getRootPane().setDefaultButton(save);
        dialog.setLocation(DialogUtil.getCenteredLocation(win, dialog));
        dialog.setModal(true);
        dialog.setResizable(true);
        dialog.setVisible(true);
        return shouldRefresh[0];
    }

    /**
     * Hook called after any factor, phenotype, processing-type or affected-status change; does
     * nothing in the base class.
     */
    public void infoChanged() {

    }
    /**
     * Hook run after the sample has been reset for capture-bias reprocessing and before the window
     * is disposed.
     */
    public void applyAlternateProcessing() {

    }

    /**
     * Tells the reprocess confirmation whether unsaved changes exist; the base class always
     * reports none.
     */
    public boolean shouldSave() {
        return false;
    }

    /**
     * Hook that disableButtons uses to turn off Save; does nothing in the base class.
     */
    public void disableSaveButton() {

    }

    /**
     * Disables both Save and the current reprocess button so neither action can start while the
     * other runs.
     */
    private void disableButtons() {
        disableSaveButton();
        alternateProcessingButton.setEnabled(false);
    }

    /**
     * Order matters: the model and factorComps must exist before the first render, and procSetting
     * is read from the model after it, overwriting any value set by combo events fired while that
     * render selected an item. The scroll pane is created only after the first render.
     */
    protected SampleInfoPanel(SampleInfo info,
                              DomainQueryClient domainQueryClient,
                           Project project,
                           Map<String, LinkedRelationship> relationshipMeanings,
                           OrganismInfo organismInfo,
                           SampleTypeModel sampleType,
                           HPOAccessor hpo) {
        this.printRenderer.setContentType("text/html");
        this.viewPos = new Point(0, 0);
        this.updateEnabled = false;
        this.serialNum = 0;
        this.procTypeCbx = new JComboBox();
        // Every action on the processing combo, including programmatic selection during rendering,
        // passes the selected item's text to setProcessingType.
        this.procTypeCbx.addActionListener(e -> setProcessingType(procTypeCbx.getSelectedItem().toString()));
        this.domainQueryClient = domainQueryClient;
        this.project = project;
        this.relationshipMeanings = relationshipMeanings;
        this.factorComps = new HashMap<>();
        this.organismInfo = organismInfo;
        this.infoModel = new SampleInfoPanelModel(info);
        this.sampleType = sampleType;
        this.renderSample(this.infoModel, sampleType, hpo);
        this.procSetting = infoModel.getProcessingSetting();
        this.setLayout(new BorderLayout());

        renderer.setBackground(Color.white);
        renderer.setFont(LABEL_FONT);
        renderer.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
        // The renderer is shown inside a borderless scroll pane, and sp keeps that pane for saving
        // and restoring the view position.
        this.add(sp = makeScrollPane(renderer), BorderLayout.CENTER);

        // Model changes rebuild the form: the scroll point is captured first, the render runs at
        // once, and the point is restored in a later Swing task once the new layout exists.
        this.infoModel.addWeakListener(() -> {
            Point pt = sp.getViewport().getViewPosition();
            renderSample(this.infoModel, this.sampleType, hpo);
            SwingUtilities.invokeLater(() -> {
                sp.getViewport().setViewPosition(pt);
                sp.revalidate();
                sp.repaint();
            });
        });

        // Resizes re-render through renderSampleLater, so a burst of resize events leads to one
        // render.
        this.addComponentListener(new ComponentListener() {
            @Override
            public void componentResized(ComponentEvent e) {
                renderSampleLater(infoModel, sampleType, hpo);
            }

            @Override
            public void componentMoved(ComponentEvent e) {

            }

            @Override
            public void componentShown(ComponentEvent e) {

            }

            @Override
            public void componentHidden(ComponentEvent e) {

            }
        });
    }

    /**
     * Scroll pane with viewport and outer borders removed so the white form fills it edge to edge.
     */
    private static JScrollPane makeScrollPane(JComponent comp) {
        JScrollPane sp = new JScrollPane(comp);
        sp.setViewportBorder(null);
        sp.setBorder(BorderFactory.createEmptyBorder());
        return sp;
    }

    /**
     * Uses a read-only, borderless text field with no background instead of a JLabel, so the text
     * can be selected and copied; putting the caret at 0 shows the start of long values.
     */
    private JComponent makeLabel(String label) {
        JTextField f = new JTextField(label);
        f.setCaretPosition(0);
        f.setEditable(false);
        f.setBackground(null);
        f.setBorder(null);
        f.setFont(LABEL_FONT);
        return f;
    }

    /**
     * The header spans the whole row and ends it, so the next field starts on a new line.
     */
    private void addSection(String name) {
        JLabel label = new JLabel(name);
        label.setFont(SECTION_FONT);
        label.setHorizontalAlignment(SwingConstants.CENTER);
        renderer.add(label, "align left,span,wrap");
    }

    /**
     * Adds a label cell and a value cell, then ends the row; a non-component value is shown as its
     * string form, so null appears as "null".
     */
    private void addField(String name, Object value) {
        renderer.add(makeLabel(I18nSampleAttributeLabels.translate(name) + ":"), "align left");
        Component comp = value instanceof Component ? (Component) value : makeLabel("" + value);
        comp.setFont(LABEL_FONT);
        renderer.add(comp, "wrap");
    }

    /**
     * Sets editable status as given, and enables or disables all factor components accordingly.
     */
    public void setEditable(boolean value) {
        // Widgets made in later renders pick the value up through factorsAreEditable.
        factorsAreEditable = value;
        for (JComponent comp : factorComps.values()) {
            comp.setEnabled(value);
        }
        procTypeCbx.setEnabled(value);
    }

    /**
     * Every factor edit goes to the model first, then the infoChanged hook marks the panel as
     * changed.
     */
    protected void setFactorValue(String factor, String value) {
        this.infoModel.updateFactor(factor, value);
        this.infoChanged();
    }

    /**
     * Stores phenotype expressivity in the model and signals the change through the same hook.
     */
    private void setPhenotypeExpressivity(Map<String, Integer> newExpressivityMap) {
        this.infoModel.setPhenotypeExpressivity(newExpressivityMap);
        this.infoChanged();
    }

    /**
     * Returns a copy, so callers cannot change the model's factor map through it.
     */
    public Map<String, String> getFactors() {
        return new HashMap<>(this.infoModel.getFactors());
    }

    /**
     * Copy of the model's expressivity map, used for saving.
     */
    Map<String, Integer> getPhenotypeExpressivity(){
        return new HashMap<>(this.infoModel.getExpressivityMap());
    }

    /**
     * The processing type to save, which may differ from the model until saved.
     */
    String getProcessingSetting() {
        return this.procSetting;
    }

    /**
     * Discards pending edits held in the model.
     */
    public void resetFactors() {
        this.infoModel.resetDirtiedInfo();
    }

    /**
     * Everything that renderSample does, but in a new SwingUtilities task.
     * This is used to reduce thrashing on componentResized callbacks.
     */
    private void renderSampleLater(
            SampleInfo info,
            SampleTypeModel sampleType,
            HPOAccessor hpoAccessor) {
        // Only the newest queued task renders: three quick resizes raise serialNum to 1, 2 and 3,
        // the tasks holding 1 and 2 see a mismatch and skip, and only the task holding 3 calls
        // renderSample.
        int num = ++this.serialNum;
        SwingUtilities.invokeLater(() -> {
            if (num == this.serialNum) {
                this.renderSample(info, sampleType,hpoAccessor);
            }
        });
    }

    /**
     * Adds a name and value row and returns the value component so the caller can add a tooltip.
     */
    private JComponent addLabelValueField(String name, String value) {
        JComponent label = makeLabel(name + ":");
        label.setFont(LABEL_FONT);
        renderer.add(label, "aligny center");
        JComponent valueLabel = makeLabel(value);
        valueLabel.setFont(LABEL_FONT);
        renderer.add(valueLabel, "wrap");
        return valueLabel;
    }
    /**
     * NaN statistics are skipped; others show two decimals, for example 3.14159 becomes "3.14".
     */
    private void addBamQcValueField(String name, double value){
        if(!Double.isNaN(value)){
            addLabelValueField(name, String.format("%.2f", value));
        }
    }
    /**
     * Each BAM Q/C percentage is added only if BamQCStats reports it present.
     */
    private void addBamQCFields(Map<String, String> bamProcessingStats) {
        BamQCStats qcStat = new BamQCStats(bamProcessingStats);
        qcStat.getPctNonUsableReads().ifPresent(d -> addBamQcValueField(I18nHomepageLabels.PCT_NONUSABLE_READS, d));
        qcStat.getPctInvalidReads().ifPresent(d -> addBamQcValueField(I18nHomepageLabels.PCT_INVALID_READS, d));
        qcStat.getPctLowQualityReads().ifPresent(d -> addBamQcValueField(I18nHomepageLabels.PCT_LOW_QUALITY_READS, d));
        qcStat.getPctLowQualityBases().ifPresent(d -> addBamQcValueField(I18nHomepageLabels.PCT_LOW_QUALITY_BASES, d));
    }
    /**
     * Rebuilds the whole form from scratch: attributes, factor widgets, genomic scars, Q/C counts,
     * processing details and file paths. updateEnabled stays false during the rebuild so widget
     * listeners ignore programmatic values, and the saved scroll position is restored afterwards.
     */
    private void renderSample(SampleInfo info,
                              SampleTypeModel sampleType,
                              HPOAccessor hpoAcc) {
        this.rendererLayout.preferredLayoutSize(renderer);
        this.updateEnabled = false;
        if (this.sp != null) {
            // Skipped on the first render from the constructor, when no scroll pane exists yet.
            this.viewPos = this.sp.getViewport().getViewPosition();
        }
        Sample sample = info.getSample();
        // Every call starts from an empty panel; all rows and widgets are created anew.
        renderer.removeAll();
        addSection(i18nTranslate("SampleAttributes"));
        addField(i18nTranslate("Sample"), info.getSampleName());
        addField(i18nTranslate("SampleType"), info.getSampleType());
        addField(i18nTranslate("SampleClass"), DomainConstants.sampleClassDisplayName(sampleType.getSampleClass()));
        SampleTestType testType = sampleType.getTestType();
        // Test type appears only when the sample type defines one.
        if(testType != SampleTestType.UNDEFINED) {
            addField(i18nTranslate("Test Type"), testType.stringValue);
        }
        addField(i18nTranslate("Build"), info.getBuild());
        // Platform appears only for non-external sample types with CNV data.
        if (!sampleType.isExternal() && sampleType.getHasCNV()) {
            addField(i18nTranslate("Platform"), sampleType.getPlatform());
        }
        String estimatedGender = info.getEstimatedGender();
        // An empty estimated gender is shown as "n/a".
        addField(i18nTranslate("EstimatedGender"), new JLabel("".equals(estimatedGender) ? "n/a" : estimatedGender));

        String[] factorNames = sampleType.getFactorNames();
        final String[] notEditableFactorNames;
        notEditableFactorNames = SampleClass.readOnlyAttributeNames(sampleType.getSampleClass());
        // binarySearch in renderTextFactor and renderMultilineFactor needs this array sorted.
        Arrays.sort(notEditableFactorNames);
        JComboBox<String> relationshipCombo = null;
        JComboBox<String> affectedCombo = null;
        // Each factor gets a label and a widget chosen by name: phenotypes, WHO and OncoTree
        // cancer types, multiline notes, interpretation or ISCN, references; otherwise a free text
        // field when the type defines no labels for it, or a combo box of those labels.
        for (final String name : factorNames) {
            final JComponent factorComp;
            Component label = makeLabel(I18nSampleAttributeLabels.translate(name) + ":");
            label.setFont(LABEL_FONT);
            renderer.add(label, "aligny center");
            final String[] labels = sampleType.getFactorLabels(name);

            if (name.equals(Sample.PHENOTYPES())){
                factorComp = renderSamplePhenotypeFactor(info, sampleType, hpoAcc);
            } else if (name.equals(Sample.CANCER_WHO())){
                factorComp = renderWHOFactor();
            } else if (name.equals(Sample.CANCER_ONCOTREE())){
                factorComp = renderOncoTreeFactor();
            } else if (name.equals(Sample.NOTES()) || name.equals(Sample.SAMPLE_INTERPRETATION()) || name.equals(Sample.ISCN())) {
                factorComp = renderMultilineFactor(notEditableFactorNames, name);
            } else if (name.equals(Sample.REFERENCES())){
                factorComp = renderSampleReferences();
            } else if (labels.length == 0) {
                factorComp = renderTextFactor(sampleType, notEditableFactorNames, name);
            } else {
                JComboBox<String> factorCombo = renderComboBoxFactor(sampleType, sample, name, labels);
                // The relationship and affected-status combos are kept so they can be linked once
                // both exist.
                if ("Linked Sample Relationship".equals(name)) {
                    relationshipCombo = factorCombo;
                } else if ("Affected Status".equals(name)) {
                    affectedCombo = factorCombo;
                }
                factorComp = factorCombo;
            }
            factorComps.put(name, factorComp);
            // A widget that was already disabled, such as an external sample's gender, stays
            // disabled; any other is enabled only when factors are editable.
            factorComp.setEnabled(factorComp.isEnabled() && this.factorsAreEditable);

            // Below the relationship row a trio check button appears when a linked sample id is
            // set (a pending edit is preferred to the stored value) and the sample has sequence
            // variant events or SNP probes.
            if ("Linked Sample Relationship".equals(name)) {
                String linkedGroupName = this.infoModel.getFactor("Linked Sample Id");
                if (linkedGroupName == null) {
                    linkedGroupName = sample.factorValue("Linked Sample Id");
                }
                final Sample immutableSample = sample;

                if (linkedGroupName != null && !linkedGroupName.isEmpty() && (immutableSample.dnaData().seqvarData().hasEvents() || immutableSample.dnaData().hasSNPProbes())) {
                    String pvString = "TrioQualityCheck";
                    addField(pvString, new JButton(new VerifyParentsAction(info)));
                }
            }
        }
        Optional<GuidelineVariants> guidelineVariants = sampleType.getGuidelineVariants();
        // Shows the guideline file name only when the sample type has guideline variants.
        guidelineVariants.ifPresent(variants -> addField("Guidelines File Name", variants.getName()));

        // Choosing a relationship then sets the affected status, but only when the sample type has
        // both factors.
        if ((relationshipCombo != null) && (affectedCombo != null)) {
            relationshipCombo.addActionListener(new AffectedStatusInitializer(relationshipCombo, affectedCombo));
        }
        // The array file name row appears only when the info has no Filename factor and the name
        // is non-empty; its tooltip shows the full name.
        if (info.getFactor("Filename") == null) {
            String arrayFileName = info.getArrayFileName();
            if (arrayFileName != null && !arrayFileName.isEmpty()) {
                addLabelValueField(I18nSampleAttributeLabels.translate("Filename"), arrayFileName).setToolTipText(arrayFileName);
            }
        }

        HrdRegionsAndBreakpoints hrdInfo = info.getHrdRegionsAndBreakpoints();
        // The Genomic Scars section appears only if at least one of the LST, LOH or TAI results
        // exists.
        if (hrdInfo.hasLstInfo() || hrdInfo.hasLohInfo() || hrdInfo.hasTaiInfo()) {
            // Pattern "#" prints whole numbers with half-even rounding, so 12.6 becomes "13" and
            // 12.5 becomes "12".
            DecimalFormat hrdScoreFormat = new DecimalFormat("#");
            addSection(i18nTranslate("Genomic Scars"));
            final String separator = "\n";
            HrdProcessingParameters processingParameters = hrdInfo.getProcessingParams();
            addLabelValueField(i18nTranslate(processingParameters.lstMinSizeDisplayName()), processingParameters.getDisplayMinLstSegmentSize());
            addLabelValueField(i18nTranslate("Maximum LST gap size"), processingParameters.getDisplayMaxLstGapSize());
            addLabelValueField(i18nTranslate("Minimum LOH event size"), processingParameters.getDisplayMinLohEventSize());
            addLabelValueField(i18nTranslate("Maximum LOH gap size"), processingParameters.getDisplayMaxLohGapSize());
            addLabelValueField(i18nTranslate("Minimum TAI event size"), processingParameters.getDisplayMinTaiEventSize());
            addLabelValueField(i18nTranslate("Maximum TAI gap size"), processingParameters.getDisplayMaxTaiGapSize());
            double percentGLoh = hrdInfo.getPercentGLOH();
            // %gLOH is skipped when NaN and otherwise shown with three decimals.
            if (!Double.isNaN(percentGLoh)) {
                addField(i18nTranslate("%gLOH"), String.format("%.3f", percentGLoh));
            }
            if (hrdInfo.hasLstInfo()) {
                addLabelValueField(i18nTranslate("Hrd Lst"), hrdScoreFormat.format(hrdInfo.getLstScore()));
                String breakpoints = hrdInfo.getLstBreakpointsView(separator);
                // Breakpoint and region lists go in a read-only text area only when non-empty, and
                // each is joined with line breaks.
                if(!breakpoints.isEmpty()) {
                    renderHrdRegionsOrBreakpoints(breakpoints);
                }
            }
            if (hrdInfo.hasLohInfo()) {
                addLabelValueField(i18nTranslate("Hrd Loh"), hrdScoreFormat.format(hrdInfo.getLohScore()));
                String regions = hrdInfo.getLohRegionsView(separator);
                if (!regions.isEmpty()) {
                    renderHrdRegionsOrBreakpoints(regions);
                }
            }
            if (hrdInfo.hasTaiInfo()) {
                addLabelValueField(i18nTranslate("Hrd Tai"), hrdScoreFormat.format(hrdInfo.getTaiScore()));
                String regions = hrdInfo.getTaiRegionsView(separator);
                if (!regions.isEmpty()) {
                    renderHrdRegionsOrBreakpoints(regions);
                }
            }
        }

        // Diploid regions are shown only when non-null and non-empty.
        if (info.getDiploidRegions() != null && !"".equals(info.getDiploidRegions())) {
            addField(i18nTranslate("DiploidRegions"), info.getDiploidRegions());
        }

        Map<String, String> extraQCAttr = getClassSpecificDNAAttributes(sampleType);
        String extraDNAAttribTitle = getClassSpecificDNAAttributesTitle(sampleType);
        // Here class-specific attributes appear only for unprocessed DNA; for processed array data
        // they appear inside the Q/C section below, so they are not shown twice.
        if (!extraQCAttr.isEmpty() && !sample.dnaData().isProcessed()) {
            addSection(i18nTranslate("Q/CAndNumberOfEvents"));
            renderer.add(notEditableMapPane(extraDNAAttribTitle, extraQCAttr), "wrap");
        }

        Option<DbURI> bamDbURI = info.getSample().dnaData().bamData().fileDbURI();
        if (bamDbURI.isDefined()) {
            ClientURI bamClientURI = PlatformURIMapper.clientUri(bamDbURI.get());
            Option<Path> pathOption = bamClientURI.toPath();
            // Shows a local path when the client URI maps to one, otherwise the URI text.
            String bamFilePath = pathOption.isDefined() ? pathOption.get().toString() : bamClientURI.uri().toString();
            addField(i18nTranslate("BAMFile"), bamFilePath);
        }

        Option<DbURI> srcFileDbURI = info.getSample().dnaData().seqvarData().getSrcFileURIOption();
        if (srcFileDbURI.isDefined()) {
            ClientURI seqVarClientURI = PlatformURIMapper.clientUri(srcFileDbURI.get());
            Option<Path> pathOption = seqVarClientURI.toPath();
            String seqVarFilePath = pathOption.isDefined() ? pathOption.get().toString() : seqVarClientURI.uri().toString();
            addField(i18nTranslate("SeqVarFile"), seqVarFilePath);
        }

        String arrayProcVersion = info.getAttributes().get(DNASampleData.ARRAY_PROC_VERSION());
        String seqVarProcVersion = info.getSeqVarProcServerVersion();
        // The version section appears only if at least one of the two versions is non-empty.
        if (notEmpty(arrayProcVersion) || notEmpty(seqVarProcVersion)) {
            addSection(i18nTranslate("Processing Server Version"));
            if (notEmpty(arrayProcVersion)) {
                addField(i18nTranslate("CNV processing server version"), arrayProcVersion);
            }
            if (notEmpty(seqVarProcVersion)) {
                addField(i18nTranslate("SeqVar processing server version"), seqVarProcVersion);
            }
        }
        String arrayDT = info.getSample().dnaData().getArrayDecisionTreeName();
        String seqVarDT = info.getSample().dnaData().seqvarData().getSeqVarDecisionTreeName();
        // sameDT is true only when the sample has both array and sequence variant data and the two
        // decision trees have the same non-empty name, e.g. both "TreeA"; then the CNV prefix is
        // dropped and the separate pre-classification section below is left out.
        boolean sameDT = info.getSample().hasArrayData() && info.getSample().hasSeqVarData() && arrayDT.equals(seqVarDT) && !arrayDT.equals("");
        String arrayPrefix = sameDT ? "" : "CNV ";
        // Array data shows Q/C and processing details once processed, or a processing type chooser
        // before that.
        if (sample.dnaData().hasArrayData()) {
            if (sample.dnaData().isProcessed()) {
                addSection(i18nTranslate("Q/CAndNumberOfEvents"));
                // Optical genome mapping VCF copy-number types show no CN or BAF quality.
                if (!sampleType.isOgmVcfCn()) {
                    if (info.getQuality() != null) {
                        addField(i18nTranslate("CN Quality"), info.getQuality());
                    }
                    if (info.getSnpQuality() != null) {
                        addField(i18nTranslate("BAF Quality"), info.getSnpQuality());
                    }
                }

                addField(i18nTranslate("Gain"), info.getOneCopyGain());
                addField(i18nTranslate("Amplification"), info.getTwoOrMoreCopyGain());
                addField(i18nTranslate("Loss"), info.getOneCopyLoss());
                addField(i18nTranslate("Homozygous Loss"), info.getTwoOrMoreCopyLoss());
                // A negative CNV percentage is not shown.
                if (info.getCNVPercent() >= 0.0F) {
                    addField("%CNV", info.getCNVPercent());
                }

                // Capture bias appears only for non-external types with a non-empty value,
                // together with the reprocess control.
                if (!sampleType.isExternal() && info.getCaptureBias() != null && !info.getCaptureBias().isEmpty()) {
                    addField(i18nTranslate("Capture Bias"), makeCaptureBiasComponent(sample.dnaData().bamData().alternateProcessing()));
                }

                if (info.hasSNPCalls()) {
                    addField(i18nTranslate("AOH"), info.getAOH());
                    addField(i18nTranslate("%AOH"), String.format("%.3f", info.getAOHPercent()));
                }
                if (!sampleType.isExternal()) {
                    if (!sampleType.isOgmVcfCn()) {
                        addField(i18nTranslate("%Discarded"), info.getDiscardedPercent());
                    }

                    if (!info.getBamProcessingStats().isEmpty()) {
                        addBamQCFields(info.getBamProcessingStats());
                    }
                    // After the BAM Q/C percentages, every formatted processing statistic is added
                    // as its own row.
                    for (BamProcessingStat bps : BamProcessingStat.mapToFormattedList(info.getBamProcessingStats())) {
                        addField(bps.name, bps.value);
                    }
                }
                if (!extraQCAttr.isEmpty()) {
                    renderer.add(this.notEditableMapPane(extraDNAAttribTitle, extraQCAttr), "wrap");
                }

                DNAProcessingType procType = info.getProcessingType();
                NCNProcessingType ncnProcessingType = info.getNcnProcessingType();
                // The processing-type HTML uses the DNA processing type when present and the NCN
                // type only when there is no DNA type.
                if (procType != null || ncnProcessingType != null) {
                    ProcTypeContentRenderer procTypeRenderer = new ProcTypeContentRenderer(sampleType, info);
                    String content = "<html>";
                    content += "<head>";
                    content += createProctypePanelStylesheet();
                    content += "</head>";
                    content += "<body>";
                    if (procType != null) {
                        content += "<table width='100%'>";
                        content += procTypeRenderer.renderDnaProcTypePanelHtmlContent(info, estimatedGender, procType, info.getFileProcType(), arrayPrefix, arrayDT);
                        content += " </table>";
                    } else if (ncnProcessingType != null) {
                        content += "<table width='100%'>";
                        content += procTypeRenderer.renderNcNProcessingTypePanelHtmlContent(ncnProcessingType);
                        content += " </table>";
                    }

                    // Include annotation version history for locked samples.
                    if (sample.isLocked() && sample.hasRegionListState()) {
                        content += "<h3>Annotation history</h3>";
                        // The ontology release line is added only when the locked release string
                        // is non-empty.
                        String lockedOntologyRelease = infoModel.getLockedPhenotypeOntologyRelease();
                        if (!lockedOntologyRelease.isEmpty()){
                            content += "<li>Human Phenotype Ontology <ul><le>Release Date: " + lockedOntologyRelease + "</le></ul></li>";
                        }
                        content += sample.regionListStateHtmlView();
                    }
                    content += "</body></html>";

                    JEditorPane proc = new JEditorPane();
                    proc.setEditable(false);
                    proc.setContentType("text/html");
                    proc.setText(content);
                    renderer.add(proc, "span");
                }
            } else {
                // The combo gets a new model of the sample type's processing types each render;
                // selecting the stored setting fires its action listener and so calls
                // setProcessingType.
                DefaultComboBoxModel procTypeModel = new DefaultComboBoxModel();
                for (String x : sampleType.getProcessingTypes()) {
                    procTypeModel.addElement(x);
                }
                procTypeCbx.setModel(procTypeModel);
                addSection(SAMPLE_PROCESSING);
                addField(i18nTranslate("ProcessingType"), procTypeCbx);
                if (info.getProcessingSetting() != null) {
                    procTypeCbx.setSelectedItem(info.getProcessingSetting());
                }
            }
        }

        // Sequence variant details appear only when that data exists and has been processed; the
        // processing header is added here only if the array branch did not add it.
        if (sample.dnaData().seqvarData().exists() && sample.dnaData().seqvarData().isSeqVarProcessed()) {
            if (!sample.dnaData().hasArrayData()) {
                addSection(SAMPLE_PROCESSING);
            }
            SNVProcessingType snvProcessingType = info.getSnvProcessingType();
            if (snvProcessingType != null) {
                String content = "<html>";
                content += "<head>";
                content += createProctypePanelStylesheet();
                content += "</head>";
                content += "<body>";
                content += "<table width='100%'>";
                ProcTypeContentRenderer procTypeRenderer = new ProcTypeContentRenderer(sampleType, info);
                content += procTypeRenderer.renderSvProcTypePanelHtmlContent(info, snvProcessingType);
                content += " </table>";
                content += "</body></html>";
                JEditorPane proc = new JEditorPane();
                proc.setEditable(false);
                proc.setContentType("text/html");
                proc.setText(content);
                renderer.add(proc, "span");
            }

            NirvanaHeader nirvanaHeader = sample.dnaData().seqvarData().getNirvanaHeader();
            // The Nirvana section appears only when the header names an annotator.
            if (!nirvanaHeader.annotator().isEmpty()) {
                addSection(i18nTranslate("NirvanaProcessing"));
                addField(i18nTranslate("NirvanaAnnotatorVersion"), nirvanaHeader.annotator());
                addField(i18nTranslate("NirvanaDataVersion"), nirvanaHeader.dataVersion());
                Iterable<IAEDataSource> dataSources = JavaConversions.asJavaIterable(nirvanaHeader.dataSources());
                renderer.add(makeLabel(i18nTranslate("DataSources") + ":"));
                renderer.add(new NirvanaHeaderInfoPanel(dataSources, LABEL_FONT), "wrap");
            }


            if (!sampleType.isExternal() && !sameDT) {
                addSection(i18nTranslate("SeqVarPre-classification"));
                // An empty decision tree name is shown as "None".
                if ("".equals(seqVarDT)) {
                    seqVarDT = "None";
                }
                addField(i18nTranslate("SeqVarDecisionTree"), seqVarDT);
            }
        }

        if (sample.dnaData().svData().exists()) {
            addSection(SV_PROCESSING);
            addField(i18nTranslate("Filename"), sample.dnaData().svData().fileName());
            addField(i18nTranslate("DataType"), sample.dnaData().svData().dataType());
        }

        // From here on, widget listeners write user changes into the model.
        this.updateEnabled = true;

        // The scroll position is restored in a later task so it applies after the rebuilt panel is
        // laid out.
        SwingUtilities.invokeLater(() -> {
            this.sp.getViewport().setViewPosition(this.viewPos);
            this.sp.revalidate();
            this.sp.repaint();
        });
    }

    /**
     * Shows the capture bias with two decimals and, when it fails, highlights it and adds a
     * reprocess button. The value is rounded to two decimals before testing: 0.996 rounds to 1.0
     * and fails, 0.994 rounds to 0.99 and passes, and -1.004 rounds to -1.0 and fails, because
     * failure means an absolute value of at least 1.
     */
    private JComponent makeCaptureBiasComponent(boolean alternateProcessingApplied) {
        Component label = makeLabel(String.format("%.2f",
                Double.parseDouble(this.infoModel.getCaptureBias())));

        JPanel comp = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        comp.setBackground(null);
        comp.add(label);

        double c = Math.round(Double.parseDouble(this.infoModel.getCaptureBias()) * Math.pow(10, 2)) / Math.pow(10, 2);
        boolean captureFail = Math.abs(c) >= 1;

        if (captureFail) {
            label.setBackground(Color.YELLOW);
            comp.add(Box.createHorizontalStrut(8));
            alternateProcessingButton = new Button();
            // A sample already reprocessed for capture bias gets a disabled button saying so.
            if (alternateProcessingApplied) {
                alternateProcessingButton.setLabel("Processed for capture bias");
                alternateProcessingButton.setEnabled(false);
            } else {
                alternateProcessingButton.setLabel("Re-process for capture bias");
                alternateProcessingButton.setEnabled(canProcess);
                alternateProcessingButton.addActionListener(e -> {
                    // The confirmation warns that unsaved changes will be lost only when
                    // shouldSave reports some.
                    String saveWarning = shouldSave() ? " Any unsaved changes will be lost." : "";
                    int yesNo = JOptionPane.showConfirmDialog(
                            SwingUtilities.getWindowAncestor(this),
                            "The sample will be reprocessed for capture bias." + saveWarning + "\nContinue?",
                            "Confirm Reprocess", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE
                    );
                    if (yesNo == JOptionPane.YES_OPTION) {
                        // Buttons are disabled before the work starts so neither Save nor a second
                        // reprocess can begin.
                        disableButtons();
                        startAlternateProcessing();
                    }
                });
            }
            comp.add(alternateProcessingButton);
        }
        return comp;
    }

    /**
     * build resets the sample's CN and SV data and records that alternate processing was applied;
     * use then runs the applyAlternateProcessing hook and disposes the window that contains this
     * panel.
     */
    private void startAlternateProcessing() {
        new BdProgresslessWorker<Void>() {
            @Override
            protected Void build() {
                resetSampleForAlternateProcessing();
                return null;
            }

            @Override
            protected void use(Void _null) {
                applyAlternateProcessing();
                SwingUtilities.getWindowAncestor(SampleInfoPanel.this).dispose();
            }
        }.start();
    }

    /**
     * Clears CN and SV results and saves the alternate processing flag; a staged sample is updated
     * directly, any other inside a project transaction through transactSampleWithThrowRuntime.
     */
    private void resetSampleForAlternateProcessing() {
        final CleanCallable<Void> updater = new CleanCallable<Void>() {
            @Override
            public Void cleanCall() {
                SampleInfoPanel.this.infoModel.getSample().resetCnAndSv();
                SampleInfoPanel.this.infoModel.getSample().dnaData().bamData().saveAlternateProcessing(true);
                return null;
            }
        };
        if (this.infoModel.getSample().isStaged()) {
            updater.call();
        } else {
            this.project.transactSampleWithThrowRuntime(this.infoModel.getSample(), updater);
        }
    }

    /**
     * Builds a combo of the factor's labels, preselects the current value and stores user choices.
     * Gender, and control gender when the type requires it, get no blank first entry, so they
     * cannot be cleared. The preselection happens before the listener is attached, so it does not
     * count as an edit.
     */
    private JComboBox<String> renderComboBoxFactor(SampleTypeModel sampleType, Sample sample, final String name, String[] labels) {
        DefaultComboBoxModel<String> model = new DefaultComboBoxModel(labels);
        JComboBox<String> comboBox = new JComboBox(model);
        if (name.equals(Sample.GENDER())) {
            this.genderBox = comboBox;
            this.updateGenderGuess();
        }
        this.disableGenderAttrIfExternal(comboBox, name);
        final String prev = this.infoModel.getFactor(name);
        // A blank entry is inserted at index 0 for every other factor so its value can be cleared.
        if ((!Sample.GENDER().equals(name) && (!sampleType.requireControlGender() || !Sample.CONTROL_GENDER().equals(name)))) {
            model.insertElementAt("", 0);
        }
        comboBox.setSelectedItem(prev);
        comboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // The selection is handled in a later Swing task, after the current event
                // completes.
                SwingUtilities.invokeLater(this::applySelection);
            }

            String nullToEmpty(String x) {
                return x == null ? "" : x;
            }

            void applySelection() {
                // The old value is the pending edit if one exists, else the stored factor, with
                // null treated as empty.
                String newValue = nullToEmpty((String) model.getSelectedItem());
                String oldValue = SampleInfoPanel.this.infoModel.getFactor(name);
                if (oldValue == null) {
                    oldValue = nullToEmpty(sample.factorValue(name));
                }
                // Nothing happens while rendering or when the choice equals the old value.
                if (SampleInfoPanel.this.updateEnabled && !newValue.equals(oldValue)) {
                    boolean ok = true;
                    // Changing gender, or a required control gender, on processed array data needs
                    // confirmation and a NOT_REVIEWED workflow stage; if either check fails the
                    // combo goes back to the stored value.
                    if (sample.dnaData().isProcessed() && sample.dnaData().hasArrayData() && (name.equals(Sample.GENDER()) || (sampleType.requireControlGender() && name.equals(Sample.CONTROL_GENDER())))) {
                        int yesNo = JOptionPane.showConfirmDialog(
                                SwingUtilities.getWindowAncestor(SampleInfoPanel.this),
                                "Changing gender value will require the sample to be reprocessed.\nContinue?",
                                "Confirm Modify Gender", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE
                        );
                        ok = (yesNo == JOptionPane.YES_OPTION);
                        if (ok) {
                            String stage = sample.dnaData().getWorkflowStage();
                            if (!WorkflowStage.NOT_REVIEWED().equals(stage)) {
                                JOptionPane.showMessageDialog(
                                        SwingUtilities.getWindowAncestor(SampleInfoPanel.this),
                                        "Sample is being reviewed and cannot be reprocessed.",
                                        "Reprocess Sample", JOptionPane.INFORMATION_MESSAGE
                                );
                                ok = false;
                            }
                        }
                        if (!ok) {
                            String prev = sample.factorValue(name);
                            model.setSelectedItem(nullToEmpty(prev));
                        }
                    }
                    if(ok) {
                        // The combo's current item is stored as the factor's new value.
                        SampleInfoPanel.this.setFactorValue(name, (String) model.getSelectedItem());
                    }
                }
            }
        });
        comboBox.setFont(LABEL_FONT);
        renderer.add(comboBox, "wrap");
        return comboBox;
    }

    /**
     * Every insert, removal or attribute change stores the trimmed text as the factor's value, but
     * only once rendering has finished.
     */
    private void attachDocumentListener(final JTextComponent field, final String name) {
        field.getDocument().addDocumentListener(new DocumentListener() {
            private void update() {
                if (SampleInfoPanel.this.updateEnabled) {
                    SampleInfoPanel.this.setFactorValue(name, field.getText().trim());
                }
            }

            @Override
            public void changedUpdate(DocumentEvent documentEvent) {
                update();
            }

            @Override
            public void insertUpdate(DocumentEvent documentEvent) {
                update();
            }

            @Override
            public void removeUpdate(DocumentEvent documentEvent) {
                update();
            }
        });
    }

    /**
     * Single-line field, 50 columns wide, read-only when the factor is in the sorted read-only
     * list; a multi-sample file type also makes Filename read-only. It is prefilled with the
     * model's value before the listener is attached.
     */
    private JComponent renderTextFactor(SampleTypeModel sampleType, final String[] notEditableFactorNames, String name) {
        final JTextField field = new JTextField();
        field.setFont(LABEL_FONT);
        field.setColumns(50);
        renderer.add(field, "wrap");
        field.setEditable(Arrays.binarySearch(notEditableFactorNames, name) < 0);
        if (sampleType.isMultiSampleFileType() && "Filename".equals(name)) {
            field.setEditable(false);
        }

        this.disableGenderAttrIfExternal(field, name);
        String prevValue = this.infoModel.getFactor(name);
        if (prevValue != null) {
            field.setText(prevValue);
        }

        this.attachDocumentListener(field, name);
        return field;
    }

    /**
     * Read-only three-row text area in a scroll pane, placed in the value column by skipping the
     * label cell.
     */
    private void renderHrdRegionsOrBreakpoints(String text) {
        JTextArea textArea = new JTextArea();
        textArea.setFont(LABEL_FONT);
        textArea.setRows(3);
        textArea.setText(text);
        textArea.setEditable(false);
        JScrollPane pane = new JScrollPane(textArea, 22, 31);
        renderer.add(pane, "skip,growx,wrap");
    }

    /**
     * Five-row text area wrapping at word boundaries, read-only when listed in the sorted
     * read-only names, and prefilled with the model's value before its listener is attached.
     */
    private JComponent renderMultilineFactor(final String[] notEditableFactorNames,
                                             final String name) {
        JTextArea field = new JTextArea();
        field.setRows(5);
        field.setFont(LABEL_FONT);
        field.setLineWrap(true);
        field.setWrapStyleWord(true);
        JScrollPane pane = new JScrollPane(field, 22, 31);
        renderer.add(pane, "growx,wrap");
        String prevValue = this.infoModel.getFactor(name);
        field.setEditable(Arrays.binarySearch(notEditableFactorNames, name) < 0);
        if (prevValue != null) {
            field.setText(prevValue);
        }

        this.attachDocumentListener(field, name);
        return field;
    }

    /**
     * References pane; each change it reports is stored as the references factor.
     */
    private JComponent renderSampleReferences(){
        String prevValue = this.infoModel.getFactor(Sample.REFERENCES());
        ReferencesPane referencesPane = new ReferencesPane(prevValue, factorsAreEditable, s -> SampleInfoPanel.this.setFactorValue(Sample.REFERENCES(), s));
        renderer.add(referencesPane, "growx,wrap");
        return referencesPane;
    }

    /**
     * WHO tree view seeded with the current value; a selection is stored as the WHO factor, and
     * the callback returns null because its function type needs a return value.
     */
    private JComponent renderWHOFactor() {
        String currentValue = this.infoModel.getFactor(Sample.CANCER_WHO());
      CancerTypeFactorView<TumorTypeCore> view = new  WHOTreeFactorView(currentValue, factorsAreEditable, selected -> {
                SampleInfoPanel.this.setFactorValue(Sample.CANCER_WHO(), selected);
                return null;
            });
        view.scheduleFetchResources(LABEL_FONT);
        renderer.add(view, "wrap,growx");
        return view;
    }
    /**
     * OncoTree view built the same way as the WHO view, storing selections under the OncoTree
     * factor.
     */
    private JComponent renderOncoTreeFactor() {
        String currentValue = this.infoModel.getFactor(Sample.CANCER_ONCOTREE());
        CancerTypeFactorView<TumorType> view = new  OncoTreeFactorView(currentValue, factorsAreEditable, selected -> {
            SampleInfoPanel.this.setFactorValue(Sample.CANCER_ONCOTREE(), selected);
            return null;
        });
        view.scheduleFetchResources(LABEL_FONT);
        renderer.add(view, "wrap,growx");
        return view;
    }
    /**
     * Phenotype view seeded with ids decoded from the stored factor string and the current
     * expressivity map; a save writes both the phenotype factor and the expressivity map, and each
     * write calls the infoChanged hook.
     */
    private JComponent renderSamplePhenotypeFactor(SampleInfo info,
                                                   SampleTypeModel sampleType,
                                                   HPOAccessor hpoAcc) {
        String currentValue = info.getFactor(Sample.PHENOTYPES());

        Set<String> phenotypeIds = HPO.deserializePhenotypeIds(currentValue);

        Map<String, Integer> currentExpressivity = info.getExpressivityMap();
        SampleInfoPhenotypeFactorView phenoView = new SampleInfoPhenotypeFactorView(phenotypeIds, currentExpressivity, hpoAcc, LABEL_FONT, factorsAreEditable) {
            @Override
            public void setPhenotype(String toSave, Map<String, Integer> expressivityMap) {
                SampleInfoPanel.this.setFactorValue(Sample.PHENOTYPES(), toSave);
                SampleInfoPanel.this.setPhenotypeExpressivity(expressivityMap);
            }
        };
        phenoView.scheduleFetchResources(sampleType);
        renderer.add(phenoView, "wrap,growx");
        return phenoView;
    }

    /**
     * External sample types may not change gender or control gender, so those widgets are
     * disabled.
     */
    private void disableGenderAttrIfExternal(JComponent component, String name) {
        if (this.sampleType.isExternal() && (name.equals(Sample.GENDER()) || name.equals(Sample.CONTROL_GENDER()))) {
            component.setEnabled(false);
        }

    }

    /**
     * Stylesheet for the on-screen HTML panes, using the screen font family with body and header
     * sizes derived from LABEL_FONT and SECTION_FONT.
     */
    private String createProctypePanelStylesheet() {
        StringBuilder content = new StringBuilder();
        content.append("<style>");
        content.append("body{font-family:" + HTML_FONT_FAMILY + ";font-size:" + HTML_BODY_FONT_SIZE + ";}");
        content.append("th{font-size:" + HTML_HEADER_FONT_SIZE + ";text-align:left;}");
        content.append("li#wrap {width: 300px;word-wrap: break-word;}");
        content.append("</style>");
        return content.toString();
    }

    /**
     * Read-only HTML table with a title row and one row per entry, in the map's iteration order;
     * names and values are inserted into the HTML as given.
     */
    private JEditorPane notEditableMapPane(String title, Map<String, String> paramValues) {
        String content = "<html>";
        content += "<head>";
        content += this.createProctypePanelStylesheet();
        content += "</head><body>";
        content += "<table>";
        content += "<tr><th colspan='2' align='left'>" + title + "</th></tr>";
        for (String name : paramValues.keySet()) {
            content += "<tr><td>" + name + ":</td><td>" + paramValues.get(name) + "</td></tr>";
        }

        content += "</table></body></html>";
        JEditorPane pane = new JEditorPane();
        pane.setEditable(false);
        pane.setContentType("text/html");
        pane.setText(content);
        return pane;
    }

    /**
     * Choosing the current setting again does nothing, so re-selection does not mark the panel
     * changed; any choice is accepted while procSetting is null.
     */
    private void setProcessingType(String s) {
        if (this.procSetting != null && this.procSetting.equals(s)) {
            return;
        }
        this.procSetting = s;
        this.infoChanged();
    }


    /**
     * Builds the print HTML from attributes, Q/C, class-specific attributes when present and, for
     * non-external types, processing details, then loads it into the shared printRenderer and
     * returns it; each call replaces the previous text.
     */
    public JEditorPane printSampleInfo(Set<String> selectedFactors) {
        String content = "<html>";
        content += "<header><style>";
        content += "body{font-family:" + HTML_FONT_FAMILY + ";font-size:" + PDF_BODY_FONT_SIZE + ";}";
        content += "th{font-size:" + PDF_HEADER_FONT_SIZE + ";text-align:left;}";
        content += "</style></header>";
        content += "<table width='100%'>";
        content += renderSampleAttributesPdfReport(selectedFactors, this.sampleType);
        content += renderQCPdfReport(this.sampleType);
        if (!getClassSpecificDNAAttributes(this.sampleType).isEmpty()) {
            content += renderDNAAttributesPdfReport();
        }
        if (!this.sampleType.isExternal()) {
            content += (new ProcTypeContentRenderer(this.sampleType, this.infoModel)).renderProcTypePdfReport();
        }
        content += "</table>";
        content += "</html>";
        this.printRenderer.setText(content);
        return this.printRenderer;
    }

    /**
     * One two-cell HTML table row, with the value converted through string concatenation.
     */
    private String getKeyValueRow(String key, Object value) {
        return "<tr><td>" + key + ":</td><td>" + value + "</td></tr>";
    }

    /**
     * Print rows for Q/C: quality, capture bias, AOH, %Discarded and BAM statistics only for
     * non-external types, with percentages shown to two decimals, and %CNV only when not negative.
     */
    private String renderQCPdfReport(SampleTypeModel sampleType) {
        StringBuilder content = new StringBuilder();
        content.append("<tr><th colspan='2' align='left'>Q/C and Number of Events</th></tr>");
        if (!sampleType.isExternal() && this.infoModel.getQuality() != null) {
            content.append(this.getKeyValueRow("Quality", this.infoModel.getQuality().toString()));
        }

        if (!sampleType.isExternal() && this.infoModel.getCaptureBias() != null && !this.infoModel.getCaptureBias().isEmpty()) {
            content.append(this.getKeyValueRow("Capture Bias", this.infoModel.getCaptureBias()));
        }

        content.append(this.getKeyValueRow("Gain", this.infoModel.getOneCopyGain()));
        content.append(this.getKeyValueRow("Amplification", this.infoModel.getTwoOrMoreCopyGain()));
        content.append(this.getKeyValueRow("Loss", this.infoModel.getOneCopyLoss()));
        content.append(this.getKeyValueRow("Homozygous Loss", this.infoModel.getTwoOrMoreCopyLoss()));
        if (this.infoModel.getCNVPercent() >= 0.0F) {
            content.append(this.getKeyValueRow("%CNV", this.infoModel.getCNVPercent()));
        }

        if (!sampleType.isExternal()) {
            if (this.infoModel.hasSNPCalls()) {
                content.append("<tr><td>AOH:</td><td>").append(this.infoModel.getAOH()).append("</td></tr>");
                content.append("<tr><td>%AOH:</td><td>").append(String.format("%.2f", this.infoModel.getAOHPercent())).append("</td></tr>");
            }

            content.append("<tr><td>%Discarded:</td><td>").append(String.format("%.2f", this.infoModel.getDiscardedPercent())).append("</td></tr>");

            for (BamProcessingStat bps : BamProcessingStat.mapToFormattedList(this.infoModel.getBamProcessingStats())) {
                content.append("<tr><td>" + bps.name + ":</td><td>").append(bps.value).append("</td></tr>");
            }
        }
        return content.toString();
    }

    /**
     * Print rows for the sample attributes; selected factors follow the sample type's factor order
     * and take stored sample values, not pending edits. The array file name is added when the
     * stored Filename factor is empty.
     */
    private String renderSampleAttributesPdfReport(Set<String> selectedFactors, SampleTypeModel sampleType) {
        StringBuilder content = new StringBuilder();
        content.append("<tr><th colspan='2' align='left'>Sample Attributes</th></tr>");
        content.append("<tr><td>Sample Name:</td><td>").append(this.infoModel.getSampleName()).append("</td></tr>");
        content.append("<tr><td>Sample Type:</td><td>").append(this.infoModel.getSampleType()).append("</td></tr>");
        content.append("<tr><td>Sample Class:</td><td>" + DomainConstants.sampleClassDisplayName(sampleType.getSampleClass())).append("</td></tr>");
        content.append("<tr><td>Build:</td><td>").append(this.infoModel.getBuild()).append("</td></tr>");
        if (!sampleType.isExternal()) {
            content.append("<tr><td>Platform:</td><td>").append(sampleType.getPlatform()).append("</td></tr>");
        }
        String[] factorNames = sampleType.getFactorNames();
        for (String name : factorNames) {
            if (selectedFactors.contains(name)) {
                String value = this.infoModel.getSample().factorValue(name);
                content.append("<tr><td>" + name + ":</td><td>" + value + "</td></tr>");
            }
        }
        boolean isFileNameAbsent = this.infoModel.getSample().factorValue("Filename").isEmpty();
        if (isFileNameAbsent) {
            String fileName = this.infoModel.getArrayFileName();
            if (fileName != null && !fileName.isEmpty()) {
                content.append("<tr><td>Filename:</td><td>" + fileName + "</td></tr>");
            }
        }
        return content.toString();
    }

    /**
     * Print section for the class-specific attributes under the class's title, in the map's
     * iteration order.
     */
    private String renderDNAAttributesPdfReport() {
        StringBuilder content = new StringBuilder();
        Map<String, String> extraQCAttr = getClassSpecificDNAAttributes(this.sampleType);
        content.append("<tr><th colspan='2' align='left'>" + getClassSpecificDNAAttributesTitle(this.sampleType) + "</th></tr>");
        for (Map.Entry<String, String> qcEntry : extraQCAttr.entrySet()) {
            content.append("<tr><td>" + qcEntry.getKey() + "</td><td>" + qcEntry.getValue() + "</td></tr>");
        }
        return content.toString();
    }

    /**
     * Collects only the class's extra attribute names that are present in the sample attributes; a
     * class with none, or a sample lacking them all, gives an empty map.
     */
    private Map<String, String> getClassSpecificDNAAttributes(SampleTypeModel st) {
        Map<String, String> classDNAAttributes = new HashMap<>();

        String[] classDNAAttributeNames = SampleClass$.MODULE$.extraDNAAttributes(st.getSampleClass());
        if (classDNAAttributeNames.length > 0) {
            Map<String, String> attr = this.infoModel.getAttributes();
            for (String extra : classDNAAttributeNames) {
                if (attr.containsKey(extra)) {
                    String value = attr.get(extra);
                    classDNAAttributes.put(extra, value);
                }
            }
        }
        return classDNAAttributes;
    }

    /**
     * Section title for the class-specific attributes, as defined by the sample class.
     */
    private String getClassSpecificDNAAttributesTitle(SampleTypeModel st) {
        return SampleClass$.MODULE$.getExtraDNAAttributesTitle(st.getSampleClass());
    }

    /**
     * Links the two combos: choosing a relationship whose meaning is PROBAND sets the affected
     * status to AFFECTED, while any other relationship, including one missing from
     * relationshipMeanings, sets UNSPECIFIED; then the panel is marked changed.
     */
    private class AffectedStatusInitializer implements ActionListener {

        final JComboBox<String> relationshipCombo;
        final JComboBox<String> affectedCombo;

        @Override
        public void actionPerformed(ActionEvent e) {
            Object selectedItem = this.relationshipCombo.getSelectedItem();

            LinkedRelationship relationship = SampleInfoPanel.this.relationshipMeanings.get(selectedItem.toString());
            AffectedStatus status = relationship == LinkedRelationship.PROBAND ? AffectedStatus.AFFECTED : AffectedStatus.UNSPECIFIED;
            this.affectedCombo.setSelectedItem(status.toString());
            SampleInfoPanel.this.infoChanged();
        }

        public AffectedStatusInitializer(JComboBox<String> relationshipCombo, JComboBox<String> affectedCombo) {
            this.relationshipCombo = relationshipCombo;
            this.affectedCombo = affectedCombo;
        }
    }

    /**
     * Button action for the trio check: it disables itself, loads the linked samples and runs the
     * parental verification in build, then shows the result or a no-samples message and re-enables
     * itself in use.
     */
    private class VerifyParentsAction extends AbstractAction {
        private final SampleInfo info;

        private VerifyParentsAction(SampleInfo info) {
            super("Trio Quality Check");
            this.info = info;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            this.setEnabled(false);
            (new BdProgresslessWorker<VerifyParentsResult>() {

                @Override
                protected VerifyParentsResult build() {
                    LoadedLinkedSamples loadedLinkedSamples = new LoadedLinkedSamples(VerifyParentsAction.this.info);
                    loadedLinkedSamples.load(domainQueryClient, SampleInfoPanel.this.project, SampleInfoPanel.this.relationshipMeanings);
                    return loadedLinkedSamples.runParentalVerification(SampleInfoPanel.this.organismInfo);
                }

                @Override
                protected void use(VerifyParentsResult result) {
                    // A null result means no linked samples could be checked.
                    String message = result == null ? "No linked samples available for trio quality check." : result.getDetailsAsHtml();
                    JOptionPane.showMessageDialog(SampleInfoPanel.this, message);
                    VerifyParentsAction.this.setEnabled(true);
                }
            }).start();
        }
    }
}
