/*
 * A Swing panel for viewing and editing the processing types of one platform, and for copying,
 * renaming and deleting them. Selecting a platform fills the combo box with ProcTypeModel entries;
 * selecting an entry rebuilds the content panel from ParamUI blocks laid out in height-limited
 * columns. Edits reach markDirty through table-model and document listeners, and markDirty checks
 * sample counts, may prompt the user, and flags the model and the platform panel. Saving, cloning,
 * renaming, deleting and reloading run on background workers whose completion steps update the
 * models and the combo box. The shared isReady counter is non-zero while the panel rebuilds or
 * reloads, and markDirty ignores edits during that time.
 */
package bd.nexus.admin;

import bd.common.util.Fun;
import bd.common.util.StringUtil;
import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Project;
import bd.domainentities.core.Sample;
import bd.nexus.admin.paramui.BasicParamUI;
import bd.nexus.admin.paramui.NameValueParamUI;
import bd.nexus.admin.paramui.ParamUI;
import bd.nexus.admin.paramui.SNVProcessingParamUI;
import bd.nexus.admin.paramui.SrBamParamUI;
import bd.nexus.admin.paramui.StepParamUI;
import bd.nexus.datatype.BAMMultiscaleFileType;
import bd.nexus.datatype.BAMSelfRefFileType;
import bd.nexus.datatype.OgmBamMsrFileType;
import bd.nexus.datatype.OgmBamSelfRefFileType;
import bd.nexus.settings.StepAdapterBuilder;
import bd.nexus.settings.io.DNAProcessingTypes;
import bd.uiutil.BdProgresslessWorker;
import bd.uiutil.DefaultFont;
import bd.uiutil.RestrictedTextField;
import bd.uiutil.UIResources;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import legacy.bd.framework.ProgressDone;
import legacy.bd.framework.SwallowException;
import legacy.bd.nexcommon.settings.ProcessingType;
import legacy.bd.nexcommon.settings.StepAdapter;
import legacy.bd.ui.BdSwingxWorker;
import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.table.ParamValues;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Pair;

import net.miginfocom.swing.MigLayout;

import scala.Option;

public class NewProcessingTypesPanel extends JPanel {
  private static final ImageIcon plusIcon = UIResources.plusIcon;
  private static final ImageIcon minusIcon = UIResources.minusIcon;
  private static final ImageIcon editIcon = UIResources.editIcon;
  private static final ImageIcon copyIcon = UIResources.copyIcon;

  /**
   * Suffix for the first file-settings combo entry. For data type "X" the entry reads "X Default",
   * and choosing any entry that ends with this suffix stores a null file settings name.
   */
  public static final String FS_DEFAULT = " Default";

  /**
   * Gates the add, copy, rename and remove buttons, and together with the template flag decides
   * whether parameters are editable.
   */
  private final boolean canEditSettings;
  /**
   * Height budget in pixels for one column of parameter blocks in buildParamsToContent.
   */
  private final int wrap = 400;
  private final JButton minusButton, plusButton, copyButton, editButton;

  /**
   * Customised selection model. When the combo is editable, typed text arrives as a String and
   * renames the selected ProcTypeModel instead of changing the selection.
   */
  final DefaultComboBoxModel processingTypeSelectionModel = new DefaultComboBoxModel() {
    @Override
    public void setSelectedItem(Object o) {
      if (o instanceof String) {
        ProcTypeModel pt = (ProcTypeModel) getSelectedItem();
        pt.setLabel(o.toString());
      }
      else if (platPanel == null || !platPanel.needsSave()) {
        super.setSelectedItem(o);
      }
    }
  };

  /**
   * Completes a combo edit or a clone. A new model gets its id from its label, is saved and is
   * registered under that label. An existing model is re-keyed from its old id to its new label,
   * and the stored type is renamed.
   */
  void finishNewProcessingType() {
    ProcTypeModel t = getProcessingType();
    if (t.isNew()) {
      t.getProcessingType().setId(t.getLabel());
      saveProcTypeWithWorker(t);
      t.markClean();
      getPlatform().procTypes.put(t.getLabel(), t);
    }
    else {
      // Must run before renameProcType, which changes the id this removal looks up.
      getPlatform().procTypes.remove(t.getProcessingType().getId());
      getPlatform().procTypes.put(t.getLabel(), t);
      renameProcType(t.getProcessingType(), t.getLabel());
    }
    getPlatform().procTypes.put(t.getLabel(), t);
    // Leaves edit mode, so later selections are again treated as ProcTypeModel objects rather than
    // label text.
    processingTypeSelection.setEditable(false);
    processingTypeSelection.setSize(processingTypeSelection.getPreferredSize());
    isEditing = false;
    if (platPanel != null) platPanel.processingTypesChanged(true);
    checkButtons();
  }
  final JComboBox processingTypeSelection = new JComboBox(processingTypeSelectionModel);
  /**
   * Rebuilt on each call to getFileSettingSelection. Its listener reads whichever combo was built
   * last.
   */
  private JComboBox fileSettingsCbx = null;
  private boolean isEditing;

  JPanel topPanel;

  final JTabbedPane tabs;
  final JPanel contentPanel;

  AbstractPlatformsPanel platPanel;

  PlatformModel platform;

  private final JLabel sampleCountLabel;
  final Font formFont;

  /**
   * Marks the current type dirty for ordinary processing-type and step parameter edits.
   */
  final TableModelListener commonListener;
  /**
   * Also flags the file processing type as dirty, for data-loading parameter edits.
   */
  final TableModelListener fileProcListener;
  /**
   * Attached only to the "Systematic Correction" step, and also flags the correction settings as
   * dirty.
   */
  final TableModelListener correctionListener;

  /**
   * Set once the first non-description edit has passed the sample checks, so later edits skip the
   * reprocess prompt. Cleared by save and cancel.
   */
  boolean isDirty;

  /**
   * Zero when idle. It is decremented while the content is rebuilt or a type is reloaded, and
   * restored afterwards. markDirty acts only at zero, and updateProcessingType rebuilds only at
   * zero.
   */
  int isReady;
  /**
   * True while platPanel.checkProcSettings has a callback pending, so nested edits do not start a
   * second check or prompt.
   */
  boolean inDirtyCheck;

  void selectPlatform(PlatformModel model) {
    platform = model;
    updateProcType();
  }

  /**
   * Selects the platform, then selects the type stored under the given key, if there is one.
   */
  public void go(PlatformModel plat, String setting) {
    selectPlatform(plat);
    if (setting != null) {
      ProcTypeModel t = plat.procTypes.get(setting);
      if (t != null) processingTypeSelection.setSelectedItem(t);
    }
  }

  /**
   * Refills the combo with the platform's types. DefaultComboBoxModel selects the first element
   * added, unless the override above refuses it because changes are pending. The display is then
   * rebuilt for the selection.
   */
  void updateProcType() {
    processingTypeSelectionModel.removeAllElements();
    PlatformModel plat = getPlatform();
    // With no platform the combo stays empty; only a relayout and repaint are done.
    if (plat == null) {
      revalidate();
      repaint();
      return;
    }

    for (ProcTypeModel p : plat.procTypes.values()) {
      //only include procTypes whose fileprocessingtype matches the tab
      if (p.getFileProcType() == null
          || p.getFileProcType().getName().equalsIgnoreCase(platPanel.getDataType())){

        processingTypeSelectionModel.addElement(p);
      }
    }

    onSetProcessingType(getProcessingType());
  }

  PlatformModel getPlatform() {
    return platform;
  }

  ProcTypeModel getProcessingType() {
    return (ProcTypeModel) processingTypeSelection.getSelectedItem();
  }

  /**
   * Starts with zero insets and one-pixel vertical gaps. processDataLoadingTitle replaces this
   * layout on the panel it gets.
   */
  JPanel createTable() {
    return new JPanel(new MigLayout("insets 0, gapy 1"));
  }

  JComponent makeScrollPane(JComponent comp) {
    return new JScrollPane(comp);
  }

  /**
   * Clears tabs, content, the sample count and the button states first, so a null selection leaves
   * an empty view. Otherwise the platform panel checks the settings before the content is rebuilt.
   */
  void onSetProcessingType(ProcTypeModel procTypeModel) {
    tabs.removeAll();
    contentPanel.removeAll();
    sampleCountLabel.setText("(0 processed samples)");
    checkButtons();

    if (procTypeModel == null) {

      return;
    }

    if(platPanel != null){
      platPanel.checkProcSettings(procTypeModel);
    }

    updateProcessingType(procTypeModel);

  }

  /**
   * Runs the rebuild only when isReady is zero. The counter stays at -1 during the rebuild, so
   * listener events fired while models are attached do not mark anything dirty, and nested rebuild
   * requests are ignored. Calls made while a reload is pending are skipped the same way.
   */
  void updateProcessingType(ProcTypeModel procTypeModel) {
    if (isReady == 0) {
      //prevent infinate recursion
      isReady--;
      updateProcessingTypeImpl(procTypeModel);
      isReady++;
    }
  }


  /**
   * A null event counts as a change, as do the delete, insert and update event types.
   */
  private boolean isMarkDirtyEvent(TableModelEvent e){
    return e == null || e.getType() == TableModelEvent.DELETE ||  e.getType() == TableModelEvent.INSERT || e.getType() == TableModelEvent.UPDATE;
  }

  /**
   * Assembles the blocks in order: description, then data loading (a toggle plus file parameters
   * and file steps when shown) or a file-settings selector, then processing-type parameters, then
   * the type's steps. The blocks are then laid out.
   */
  private void updateProcessingTypeImpl(ProcTypeModel procTypeModel) {
    tabs.removeAll();
    contentPanel.removeAll();
    procTypeModel.setEnabled(true);

    // TODO: why is this not just conditional on canEditSettings?
    boolean editable = canEditSettings && !procTypeModel.isTemplate();
    ProcessingType procType = procTypeModel.getProcessingType();

    // The parameter table is cached on the model, so unsaved edits survive rebuilds.
    // reloadProcType clears the cache to force a fresh load.
    if (procTypeModel.tableModelCache == null) {
      procTypeModel.tableModelCache = procType.getParamTableModel(!editable);
    }

    ParamValues tm = procTypeModel.tableModelCache;

    //Title and content ParamUIs used to render parameters
    List<ParamUI> paramUIs = new ArrayList<>();

    JTextArea description = makeProcTypeModelDescription(procTypeModel, editable);

    paramUIs.add(new BasicParamUI(new JLabel("Description"), makeScrollPane(description), 1));


    ProcessingType fileProcType = procTypeModel.getFileProcType();

    //Process the Data Loading File Type (fppt) parameters
    if (fileProcType != null) {
      processDataLoadingTitle(procTypeModel, paramUIs);

      //Only show parameters if toggle is selected
      if(procTypeModel.isShowingFilePrams()) {
        // The file-type parameter table is requested anew on every rebuild, unlike the
        // processing-type table.
        processTypeParams(fileProcType.getParamTableModel(!editable),
                "Data Type Parameters", paramUIs, fileProcListener);
        // File-type steps and processing-type steps share one stepAdapterMap keyed by step name,
        // so a name used by both resolves to the same cached adapter.
        processStepAdapterParams(editable, fileProcType, paramUIs, procTypeModel.stepAdapterMap,
                fileProcListener);
      }
    }
      else if (platPanel != null) {
        Option<String> fileSettingsNameOption = procTypeModel.getFileSettingsNameOption();
        List<String> fileSettings = platPanel.fileSettingsForDataType(platPanel.getDataType());
        if (fileSettings.size() > 0 && editable) {
          paramUIs.add(new BasicParamUI(new JLabel("Data Loading Parameters"),
                  getFileSettingSelection(editable, fileSettingsNameOption, fileSettings), 1));
        }
      }


    //Process the Processing Type (pt) parameters
    processTypeParams(tm, "Processing Type Parameters", paramUIs, commonListener);

    //Process the Step Adapter Steps
    processStepAdapterParams(editable, procType, paramUIs, procTypeModel.stepAdapterMap, commonListener);

    buildParamsToContent(paramUIs, contentPanel);

    revalidate();
    repaint();
  }

  /**
   * Adds the "Data Loading" heading with a checkbox. Toggling it flips the model's flag and
   * rebuilds, so the file parameters appear or disappear.
   */
  private void processDataLoadingTitle(ProcTypeModel procTypeModel, List<ParamUI> renderModels) {
    JLabel titleLabel = new JLabel("Data Loading");

    JPanel showFileSettingsPanel = createTable();
    showFileSettingsPanel.setLayout(new MigLayout("fillx"));
    showFileSettingsPanel.setFont(formFont);

    JLabel showLab = new JLabel("Show parameters:");
    JCheckBox showFileSettingsButton = new JCheckBox();
    showFileSettingsButton.setSelected(procTypeModel.isShowingFilePrams());
    showFileSettingsButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        procTypeModel.toggleShowingFileParams();
        updateProcessingType(procTypeModel);
      }
    });
    showLab.setFont(formFont);
    showFileSettingsPanel.add(showLab, "align right");
    showFileSettingsPanel.add(showFileSettingsButton, "align left");

    BasicParamUI toadd = new BasicParamUI(titleLabel, showFileSettingsPanel, 1);
    renderModels.add(toadd);
  }

  /**
   * Lays out blocks top to bottom and starts a new column when the running height would pass wrap.
   * With block heights 150, 200 and 100, the first two share column 0 (total 350), and the third
   * moves to column 1 with its height count reset to 100. Each block takes one title row plus
   * getContentRowCount rows. Blocks after the first in a column get a separator row before them.
   */
  private void buildParamsToContent(List<ParamUI> paramUIs, JPanel content) {
    int row = 0, col = 0;
    int h = 0;
    JSeparator sep = null;
    for (ParamUI renderParams : paramUIs) {
      JComponent title = renderParams.getTitleComponent();
      title.setFont(title.getFont().deriveFont(Font.BOLD));
      String titleConstraint = "alignx center, aligny top";
      String compConstraint = "growx, aligny top";

      int h1 = title.getPreferredSize().height;
      h1 += renderParams.getContentComponent().getPreferredSize().height;
      // A block that starts a new column spans the remaining rows and gets no separator above it.
      if (h + h1 > wrap) {
        h = h1;
        ++col;
        row = 0;
        compConstraint += ", spany";
        sep = null;
      } else {
        h += h1;
      }
      if (sep != null) {
        String cell = col + " " + row;
        content.add(sep, "growx, cell " + cell);
        row++;
      }
      titleConstraint += ", cell " + col + " " + row;
      compConstraint += ", cell " + col + " " + (row + 1) + " 1 " + renderParams.getContentRowCount();
      content.add(title, titleConstraint);
      content.add(renderParams.getContentComponent(), compConstraint);
      row += 1 + renderParams.getContentRowCount();
      sep = new JSeparator();
    }
  }

  /**
   * Reuses a cached adapter for each step name, or fetches one and caches it, so step edits
   * persist across rebuilds until a reload clears the map.
   */
  private void processStepAdapterParams(boolean editable, ProcessingType procType, List<ParamUI> renderModels,
                                        Map<String, StepAdapter> stepAdapterCache, TableModelListener listener) {
    String[] stepNames = procType.getStepNames();
    for (String sn : stepNames) {
      StepAdapter adapter = stepAdapterCache.get(sn);
      if (adapter == null) {
        adapter = procType.getStepAdapter(sn);
        stepAdapterCache.put(sn, adapter);
      }
      handleSingleStepAdapter(sn, adapter, editable, renderModels, listener);
    }
  }

  /**
   * Tables with no rows add no block. Removing the listener before adding it keeps a cached table,
   * rebuilt many times, from holding duplicate listeners.
   */
  private void processTypeParams(ParamValues tm, String title, List<ParamUI> renderModels, TableModelListener listener) {
    if (tm.getRowCount() > 0) {
      tm.removeTableModelListener(listener);
      tm.addTableModelListener(listener);
      renderModels.add(new NameValueParamUI(title, tm, formFont));
    }
  }

  /**
   * Builds the settings combo, with the default entry at index 0 and the named settings after it.
   * For data type "D" and settings ["a", "b"], the items are "D Default", "a", "b". The stored
   * name is selected if defined, otherwise the default.
   */
  private Box getFileSettingSelection(boolean editable, Option<String> fileSettingsNameOption, List<String> fileSettings) {
    // make combobox
    String[] comboItems = new String[fileSettings.size() + 1];
    comboItems[0] = platPanel.getDataType() + FS_DEFAULT;
    for (int i = 0; i < fileSettings.size(); ++i) {
      comboItems[i + 1] = fileSettings.get(i);
    }

    fileSettingsCbx = new JComboBox(new DefaultComboBoxModel(comboItems));
    if (fileSettingsNameOption.isDefined()) {
      fileSettingsCbx.setSelectedItem(fileSettingsNameOption.get());
    } else {
      fileSettingsCbx.setSelectedIndex(0); // Default
    }
    fileSettingsCbx.setEnabled(editable);
    // Added after the initial selection, so filling the combo does not mark the type dirty.
    // Changes count as description-level edits (markDirty(true)), which skip the sample checks.
    fileSettingsCbx.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        String selected = fileSettingsCbx.getSelectedItem().toString();
        getProcessingType().setFileSettingsName(selected.endsWith(FS_DEFAULT) ? null : selected);
        markDirty(false);
      }
    });

    // Constrain to preferred size
    Dimension prefSize = fileSettingsCbx.getPreferredSize();
    // Widens the combo by 20 pixels, and the matching maximum size stops layouts from stretching
    // it.
    fileSettingsCbx.setPreferredSize(new Dimension(prefSize.width + 20, prefSize.height));
    fileSettingsCbx.setMaximumSize(new Dimension(prefSize.width + 20, prefSize.height));

    // This keeps the Combo box from growing beyond its preferred size
    Box box = Box.createHorizontalBox();
    box.add(fileSettingsCbx);
    box.add(Box.createHorizontalGlue());
    return box;
  }



  /**
   * The text is set before the listener is attached, so the initial fill is not seen as an edit.
   * Each later keystroke copies the text into the currently selected type as a description-level
   * change.
   */
  private JTextArea makeProcTypeModelDescription(ProcTypeModel procTypeModel, boolean editable) {
    JTextArea description = new JTextArea();
    description.setLineWrap(true);
    description.setWrapStyleWord(true);
    description.setRows(5);
    description.setColumns(22);
    description.setEditable(editable);
    description.setText(procTypeModel.getDescription());
    description.getDocument().addDocumentListener(new DocumentListener() {
      void updateDesc() {
        getProcessingType().setDescription(description.getText());
        markDirty(true);
      }

      @Override
      public void insertUpdate(DocumentEvent e) {
        updateDesc();
      }

      @Override
      public void removeUpdate(DocumentEvent e) {
        updateDesc();
      }

      @Override
      public void changedUpdate(DocumentEvent e) {
        updateDesc();
      }
    });
    return description;
  }

  /**
   * Systematic Correction steps report to correctionListener, and every other step to the given
   * listener. The SNV filter steps and the BAM self-reference step get dedicated renderers; all
   * other steps use the generic step renderer.
   */
  protected void handleSingleStepAdapter(String sn, StepAdapter adapter, boolean editable, List<ParamUI> paramUIs, TableModelListener listener) {
    if ("Systematic Correction".equals(sn)) {
      adapter.addAccumulatedTableModelListener(correctionListener);
    } else {
      adapter.addAccumulatedTableModelListener(listener);
    }

    adapter.setViewMode(!editable);

    if (sn.equals("Filter Variants") || sn.equals(StepAdapterBuilder.SNV_FILTER_STEP())) {
      ParamUI seqVarParamUI = new SNVProcessingParamUI(adapter, editable, getBackground(), formFont);
      paramUIs.add(seqVarParamUI);
    }
    else if (sn.equals("CN from BAM Self-Reference")) {
      ParamUI srBamParamUI = new SrBamParamUI(adapter, formFont);
      paramUIs.add(srBamParamUI);
    }
    else {
      ParamUI paramRender = new StepParamUI(adapter, formFont);
      paramUIs.add(paramRender);
    }
  }

  /**
   * Returns false when the staged, reviewed and locked counts are all zero or less. Otherwise it
   * schedules an error dialog, reloads the type from storage (discarding its edits) and returns
   * true.
   */
  private boolean hasLockedOrReviewedOrStaged(final ProcTypeModel p) {
    if (p.getLockedSampleCount() <= 0 && p.getReviewedSampleCount() <= 0
        && p.getStagedSampleCount() <= 0) {
      return false;
    }
    SwingUtilities.invokeLater(new Runnable() {

      @Override
      public void run() {
        showStagedReviewedLockedMessage(ProcTypeModel.stagedReviewedLockedHtmlMessage(p.getStagedSampleCount(), p.getReviewedSampleCount(), p.getLockedSampleCount()));

      }

    });
    reloadProcType(p);
    return true;
  }

  private void showStagedReviewedLockedMessage(String message) {
    JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(this),
            message,
            "Modify Processing Type",
            JOptionPane.ERROR_MESSAGE);
  }

  /**
   * Description-level changes (sampleTypeOnly true) skip the lock check and the prompts and only
   * notify the platform panel. For a parameter edit, a locked, reviewed or staged type is
   * reverted. On the first edit of a type with no processed samples, the decision is left to the
   * asynchronous checkProcSettings callback. A type that already has processed samples prompts
   * first, and then the model is marked dirty.
   */
  private void markDirty(boolean sampleTypeOnly) {
    //if just the description or fileSetting changed, then no need to check for processed sampleTypes
    if (isReady != 0) return;

    //guards against recursive prompts while a dirty check is in progress
    if (inDirtyCheck) {
      return;
    }

    final ProcTypeModel p = getProcessingType();
    if (!sampleTypeOnly && hasLockedOrReviewedOrStaged(p)) {
      return;
    }
    if (!sampleTypeOnly && !isDirty) {
      if (p.getProcessedSampleCount() <= 0) {
        // Held until the callback runs. Edits made in the meantime return early.
        inDirtyCheck = true;

        // check to see if processing settings editable
        if (platPanel != null) {
          platPanel.checkProcSettings(p, new Fun<Integer, Void>() {
            @Override public Void eval(Integer val) {
              inDirtyCheck = false;

              if(hasLockedOrReviewedOrStaged(p)){
                return null;
              }

              // The callback's count decides whether the reprocess prompt is scheduled before the
              // type and the platform panel are marked dirty.
              if (val > 0 && promptToReprocessCancelled(p)) {
                return null;
              } else {
                isDirty = true;

                if (!sampleTypeOnly) {
                  getProcessingType().markDirty();
                }
                platPanel.markDirty();
              }
              return null;
            }
          });
        }
        // Returns here, because the callback does the marking once the check completes.
        return;

      } else {
        if (promptToReprocessCancelled(p)) return;
        else isDirty = true;
      }
    }

    if (!sampleTypeOnly) {
      getProcessingType().markDirty();
    }

    if (platPanel != null) {
      platPanel.processingTypesChanged(false);
    }
  }


  /**
   * Schedules a confirmation dialog and returns false at once, so callers go on marking the type
   * dirty. If the user later cancels, the dialog calls platPanel.cancelChanges, which reverts the
   * edits.
   */
  private boolean promptToReprocessCancelled(final ProcTypeModel p) {


    SwingUtilities.invokeLater(new Runnable() {

      @Override
      public void run() {
        int retval = JOptionPane.showConfirmDialog(SwingUtilities.getWindowAncestor(NewProcessingTypesPanel.this),
                "Modifying this processing type will require " + p.getProcessedSampleCount() + " samples to be reprocessed. Continue?",
                "Modify Processing Type",
                JOptionPane.OK_CANCEL_OPTION);

        if (retval != JOptionPane.OK_OPTION) {
          platPanel.cancelChanges();
        }

      }

    });

    return false;
  }

  ProcessingType getCurrentProcessingType() {
    return getProcessingType().getProcessingType();
  }

  String getPlatformPath() {
    return getPlatform().getPath();
  }

  /**
   * The file processing type of the source model is used.
   * If it has none, look for one from the cached platform
   *
   * @param sourceModel - the state info on the processing type being cloned
   * @return - the DataType to be applied to the clone
   */
  private ProcessingType getFileProcTypeToCopy(ProcTypeModel sourceModel){
    ProcessingType fType = sourceModel.getFileProcType();
    if(fType == null){
      String dataType = platPanel.getDataType();
      if(isBamFileType(dataType)){
        //find the corresponding cached fpt for the platform's build
        String build = platPanel.getBuild();
        // For BAM data types the cached file type is keyed by data type and build. For example,
        // data type "B" with build "b1" looks up "B:b1".
        fType = platPanel.fileProcessingTypeForDataType(dataType+":"+build);
      }
      else{
        fType = platPanel.fileProcessingTypeForDataType(dataType);
      }

    }

    return fType;
  }

  /**
   * A cancelled dialog returns an empty string, which cloneProcessingType treats as abort.
   * Otherwise the name is trimmed.
   */
  private String getClonedTypeName(String label){
    String toCreate = RestrictedTextField.showInputDialog(SwingUtilities.getWindowAncestor(this), "Copy " + label, "New Name:", label);
    return toCreate == null ? "" : toCreate.trim();
  }

  /**
   * Checks on a worker whether the name is already stored for this platform path. If it is, an
   * error is shown; otherwise the clone proceeds.
   */
  private void cloneProcessingType(final ProcTypeModel sourceModel) {

    final String clonedTypeName = getClonedTypeName(sourceModel.getLabel());

    if (!clonedTypeName.isEmpty()) {
      new BdProgresslessWorker<Boolean>() {

        protected Boolean build() {
          return getProcessingType().procTypesStore.procTypeExists(getPlatformPath(), clonedTypeName);
        }

        protected void use(Boolean exists) {
          if(exists.booleanValue()){
            JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(NewProcessingTypesPanel.this),
              "Settings with name \"" + clonedTypeName + "\"\nalready defined for the assay \"" + getProcessingType().getPlatform().getLabel() + "\"",
              "Copy Processing Type",
              JOptionPane.ERROR_MESSAGE);
          }
          else{
            cloneToName(sourceModel, clonedTypeName);
          }
        }
      }.start();
    }
  }

  /**
   * Clones the file type into the user's resource store and the processing type into the platform
   * path on a worker. When it completes, the new model is built from the second result, which is
   * read with get. The file-type copy is attached if present, and BAM types recover
   * restricted-list values from the platform's template. The new model is then selected and saved
   * through finishNewProcessingType.
   */
  private void cloneToName(final ProcTypeModel sourceModel, final String createdTypeName){
    final ProcessingType source = sourceModel.getProcessingType();
    final String path = getPlatformPath();

    new BdSwingxWorker<Pair<Option<ProcessingType>, Option<ProcessingType>>, Object>(false) {
      protected Pair<Option<ProcessingType>, Option<ProcessingType>> compute(ProgressDone pd) {

        ProcessingType fType = getFileProcTypeToCopy(sourceModel);
        Option<ProcessingType> fTypeCopy = getProcessingType().procTypesStore.cloneFileProcessingType(fType, NexusUser.user().resourceStore());
        Option<ProcessingType> typeCopy = getProcessingType().procTypesStore.cloneProcessingType(source, path);

        return new Pair(fTypeCopy, typeCopy);
      }

      @Override
      protected void finishUp(boolean cancelled) {
        Pair<Option<ProcessingType>, Option<ProcessingType>> pair = bdGet();

        ProcessingType clone = pair.second.get();
        String labelPrefix = sourceModel.getLabel();

        ProcTypeModel newModel = new ProcTypeModel(sourceModel.getPlatform(), createdTypeName, clone, sourceModel);
        if(platPanel != null) {
          //recover the data type parameters based on the name of the file processing type copy
          String dataType = platPanel.getDataType();
          ProcessingType fType = null;
          if (pair.first.isDefined()) {
            fType = pair.first.get();
            newModel.setFileProcType(fType);

            if (isBamFileType(dataType)) {
              String build = platPanel.getBuild();
              //see if the platform panel has a template fpt
              ProcessingType temp = platPanel.fileProcessingTypeForDataType(dataType + ":" + build);
              if (temp != null) {
                newModel.recoverParamRestrictedListFrom(temp);
              }
            }
          }
        }
        processingTypeSelectionModel.addElement(newModel);
        processingTypeSelection.setSelectedItem(newModel);
        processingTypeSelection.requestFocus();
        finishNewProcessingType();
      }
    }.start(false);
  }

  /**
   * True only for the two BAM and the two OGM BAM file type names, which keep per-build cached
   * file types.
   */
  private boolean isBamFileType(String dataType){
    return dataType.equals(BAMMultiscaleFileType.NAME()) || dataType.equals(BAMSelfRefFileType.NAME())
            || dataType.equals(OgmBamMsrFileType.NAME()) || dataType.equals(OgmBamSelfRefFileType.NAME());
  }




  /**
   * Carries the four values read by the reload worker back to its completion step.
   */
  private static class ProcTypeReloadResult {
    ProcessingType procType;
    ProcessingType dataType;
    String description;
    String fileSetting;
  }

  /**
   * Decrements isReady before the worker starts, so edits and rebuilds are ignored until the saved
   * state is applied. The cached table and adapters are dropped so the rebuild reads fresh ones.
   * The description and file settings name are reset alongside the processing type and the file
   * type, and the model is marked clean.
   */
  private void reloadProcType(final ProcTypeModel result) {
    isReady--;
    final String path = getPlatformPath();
    final String setting = result.getLabel();
    result.tableModelCache = null;
    result.stepAdapterMap.clear();

    new BdProgresslessWorker<ProcTypeReloadResult>() {
      protected ProcTypeReloadResult build() {
        ProcTypeReloadResult reloaded = new ProcTypeReloadResult();
        reloaded.procType = getProcessingType().procTypesStore.getSavedProcessingType(path, setting);
        reloaded.dataType = DNAProcessingTypes.getSavedFileProcessingTypeOrNull(path, setting);
        reloaded.description = getProcessingType().procTypesStore.getNamedTypeDescription(path, setting);
        Option<String> fileType = getProcessingType().procTypesStore.getFileSettingsName(path, setting);
        reloaded.fileSetting = fileType.isDefined() ? fileType.get() : null;
        return reloaded;
      }

      @Override
      protected void use(ProcTypeReloadResult r) {
        result.setProcessingType(r.procType);
        if(r.dataType != null) {
          result.setFileProcType(r.dataType);
          //get param restricted list values from the cached file-proc-type
          //   if it exists
          if(platPanel != null) {
            String dataTypeName = r.dataType.getName();
            // Only BAM file types have restricted-list values to recover from the platform panel's
            // cache for this path.
            if (isBamFileType(dataTypeName)) {
              ProcessingType cached = platPanel.getCachedDataTypeFromPlatPath(path, dataTypeName);
              if (cached != null) {
                result.recoverParamRestrictedListFrom(cached);
              }
            }
          }
        }
        result.resetDescription(r.description);
        result.resetFileSettings(r.fileSetting);
        result.markClean();

        // Restores the counter taken in reloadProcType; the rebuild below sets it non-zero again
        // while it runs, so its listener events do not mark the model dirty.
        isReady++;
        if (getProcessingType() == result) {
          onSetProcessingType(result);
        }
      }
    }.start();
  }

  /**
   * Reverts only the description and file settings name from storage, for types whose parameters
   * were not changed, and clears isDirty.
   */
  private void reloadProcTypeProps(final ProcTypeModel result) {
    final String path = getPlatformPath();
    final String setting = result.getLabel();

    new BdProgresslessWorker<Pair<String, String>>() {
      protected Pair<String, String> build() {
        String desc = getProcessingType().procTypesStore.getNamedTypeDescription(path, setting);
        Option<String> fsn = getProcessingType().procTypesStore.getFileSettingsName(path, setting);
        return Pair.create(desc, fsn.isDefined() ? fsn.get() : null);
      }

      @Override
      protected void use(Pair<String, String> r) {
        result.resetDescription(r.first);
        result.resetFileSettings(r.second);
        isDirty = false;
      }
    }.start();
  }

  protected void listOfResetSamples(List<String> samples) {

  }

  private void saveProcTypeWithWorker(final ProcTypeModel result) {
    saveProcTypeWithWorker(result, null);
  }

  /**
   * platPanel.saveProcType returns a map of problems. An empty map means success: the model is
   * marked clean and saved, the buttons are refreshed, and the continuation runs. Otherwise all
   * changes are cancelled, and the error shown is either the "anySRL" staged/reviewed/locked
   * message or the failing entries, one per line. The continuation is not run in that case.
   */
  private void saveProcTypeWithWorker(final ProcTypeModel currentProcTypeModel, final Fun<Void, Void> k) {
    new BdSwingxWorker<Map<String, String>, Object>(false) {
      protected Map<String,String> compute(ProgressDone pd) {
        return platPanel.saveProcType(currentProcTypeModel);
      }

      @Override
      protected void finishUp(boolean cancelled) {
        Map<String, String> result = bdGet();
        if (result.isEmpty()) {
          currentProcTypeModel.markClean();
          currentProcTypeModel.markDescriptionSaved();
          currentProcTypeModel.markFileSettingsSaved();
          checkButtons();
          if (k != null) k.eval(null);
        }
        else {
          platPanel.cancelChanges();
          
          AbstractPlatformsPanel platPanel = NewProcessingTypesPanel.this.platPanel;
          
          String stagedLockeReviewd = result.get("anySRL");
          if ( stagedLockeReviewd != null) {
            showStagedReviewedLockedMessage(stagedLockeReviewd);
          }
          else {
            DialogUtil.displayMessageDialog((Window)getTopLevelAncestor(),
              "Changes to processing setting have been reverted, due to failure to reset following sample(s)",
              StringUtil.separate(result.values(), "\n"), "Error");
          }
        }
      }
    }.start(false);
  }

  // TODO: find a better place for this
  private void saveProcTypeProps(ProcTypeModel result, final Fun<Void, Void> k) {
    final String path = getPlatformPath();
    final String setting = result.getLabel();
    final String description = result.getDescription();
    final String fileSettingsName = result.getFileSettingsName();

    new BdSwingxWorker<Void, Object>(false) {
      protected Void compute(ProgressDone pd) {
        getProcessingType().procTypesStore.setNamedTypeDescription(path, setting, description);
        if (fileSettingsName != null) {
          getProcessingType().procTypesStore.setFileSettingsName(path, setting, fileSettingsName);
        }
        return null;
      }

      @Override
      protected void finishUp(boolean cancelled) {
        result.markDescriptionSaved();
        result.markFileSettingsSaved();
        if (k != null) k.eval(null);
      }
    }.start(false);
  }

  /**
   * Sets the new id at once, then on a worker replaces the stored entry under the old id with one
   * under the new id. Every processed sample of the system project whose processing setting equals
   * the old id is then switched to the new id.
   */
  private void renameProcType(final ProcessingType result, String newId) {
    final String path = getPlatformPath();
    final String oldId = result.getId();
    result.setId(newId);
    new BdSwingxWorker<Void, Object>(false) {
      protected Void compute(ProgressDone pd) {
        getProcessingType().procTypesStore.deleteNamedProcessingType(path, oldId);
        getProcessingType().procTypesStore.saveNamedProcessingType(path, newId, result);
        //get system project
        Project project = NexusUser.user().systemProject();

        //Move all of the samples that use oldId to newId
        for (Sample sample : project.dnaProcessedSamples()) {
          if (sample.dnaData().getAttributeValue(DNASampleData.PROCESSING_SETTING()).equals(oldId)) {
            sample.dnaData().setAttribute(DNASampleData.PROCESSING_SETTING(), newId);
          }
        }
        return null;
      }

      @Override
      protected void finishUp(boolean cancelled) {
      }
    }.start(false);
  }

  /**
   * On a worker, refuses deletion while any sample is pending for this type by throwing a
   * CompletionException that carries the message. Otherwise it deletes the stored type. Completion
   * removes the type from the combo and the platform map, notifies the platform panel and prunes
   * the sample-type caches.
   */
  private void deleteProcType(final ProcTypeModel pt) {
    final ProcessingType result = pt.getProcessingType();
    final String path = getPlatformPath();
    new BdSwingxWorker<Void, Object>(false) {
      protected Void compute(ProgressDone pd) {
        List<String> pending = platPanel.queryPendingSamples(pt, pt.getLabel());

        if (!pending.isEmpty()) {
          throw new CompletionException(message(pending));
        }

        getProcessingType().procTypesStore.actuallyDeleteNamedProcessingType(path, result.getId());
        return null;

      }

      protected void finishUp(boolean cancelled) {
        processingTypeSelectionModel.removeElement(pt);
        pt.getPlatform().procTypes.remove(pt.getLabel());
        if (platPanel != null) platPanel.processingTypesChanged(true);
        deletedProcTypeFromSampleTypeCache(pt);
      }

      // Uses singular or plural wording: one sample gives "There is one sample", three give "There
      // are 3 samples".
      private String message(List<String> samples) {
        StringBuilder result = new StringBuilder("Unable to delete settings ");
        result.append(pt.getLabel());
        result.append("\nThere ");
        if (samples.size() == 1) {
          result.append("is one sample");
        }
        else {
          result.append("are ");
          result.append(samples.size());
          result.append(" samples");
        }
        result.append(" pending for processing with this settings");
        return result.toString();
      }

    }.start(false);
  }

  /**
   * Looks only at sample types already loaded for the deleted type's build, with the same
   * manufacturer and platform label. The deleted label is removed from their options, and a sample
   * type is saved only if its list actually shrank.
   */
  private void deletedProcTypeFromSampleTypeCache(ProcTypeModel deleted) {
    //remove the proc type label from any sampleTypes that aren't re-loaded yet
    PlatformModel platm = deleted.platformModel;
    List<SampleTypeModel> forBuild = SampleTypeModel.getLoadedSampleTypesByBuild(deleted.getPlatform().getBuild());
    for (SampleTypeModel st : forBuild) {
      if (st.getManufacturer().equals(platm.getManufacturer()) && st.getPlatform().equals(platm.getLabel())) {
        String[] currentOpts = st.getProcessingTypes();
        List<String> newOpts = new ArrayList<String>();
        for (String optCheck : currentOpts) {
          if (!optCheck.equals(deleted.getLabel())) newOpts.add(optCheck);
        }

        if (newOpts.size() != currentOpts.length) {
          st.setSettingsOptions(newOpts);
          st.save();
        }
      }
    }
  }

  /**
   * Delegates to the private constructor, which takes the same arguments in the opposite order.
   */
  NewProcessingTypesPanel(AbstractPlatformsPanel platPanel, boolean canEditSettings) {
    this(canEditSettings, platPanel);
  }

  private NewProcessingTypesPanel(boolean canEditSettings, AbstractPlatformsPanel platformPanel) {
    // An editable combo fires "comboBoxEdited" when typing ends, and that completes the rename or
    // new type. Any other action is a selection change and rebuilds the content.
    processingTypeSelection.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand().equals("comboBoxEdited")) {
          finishNewProcessingType();
        }
        else {
          onSetProcessingType(getProcessingType());
        }
      }
    });
    tabs = new JTabbedPane();
    contentPanel = new JPanel(new MigLayout("fillx"));
    sampleCountLabel = new JLabel();

    formFont = new DefaultFont(Font.PLAIN, 11);

    commonListener = (TableModelEvent e) -> {
      if(isMarkDirtyEvent(e))
        markDirty(false);
    };

    fileProcListener = (TableModelEvent e) -> {
      if(isMarkDirtyEvent(e)) {
        markDirty(false);
        getProcessingType().markFileProcDirty();
      }
    };

    correctionListener = (TableModelEvent e) -> {
      if(isMarkDirtyEvent(e)) {
        markDirty(false);
        getProcessingType().markCorrectionDirty();
      }
    };

    // Starts idle, so the first rebuild and edits are processed.
    isReady = 0;
    inDirtyCheck = false;

    this.platPanel = platformPanel;
    this.canEditSettings = canEditSettings;

    setLayout(new BorderLayout());
    topPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));

    plusButton = new JButton(plusIcon);
    minusButton = new JButton(minusIcon);

    plusButton.setToolTipText("Add a new processing type");
    minusButton.setToolTipText("Remove this processing type");

    // Asks for confirmation, then marks the type clean and cancels pending changes across the
    // platform panel before deleting, so the reverts do not touch the type being removed.
    minusButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        int retval = JOptionPane.showConfirmDialog(
            SwingUtilities.getWindowAncestor(NewProcessingTypesPanel.this),
            getProcessingType().getLabel() + " will be removed. Continue?",
            "Remove Processing Type",
            JOptionPane.OK_CANCEL_OPTION
        );

        if (retval != JOptionPane.OK_OPTION) return; // users can cancel removal if needed

        ProcTypeModel pt = getProcessingType();
        pt.markClean();
        platPanel.cancelChanges();
        deleteProcType(pt);
      }
    });

    copyButton = new JButton(copyIcon);
    copyButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        copy();
      }

    });
    copyButton.setToolTipText("Copy this processing type");

    editButton = new JButton(editIcon);
    editButton.setToolTipText("Rename this processing type");
    // Blank or cancelled input is ignored. A non-blank name is passed as typed, without trimming.
    editButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        String label = getProcessingType().getLabel();
        String result = (String) JOptionPane.showInputDialog(NewProcessingTypesPanel.this, "New Name:", "Rename " + label,
            JOptionPane.PLAIN_MESSAGE, null, null, label);
        if (result != null && result.trim().length() != 0) {
          renameProcType(getCurrentProcessingType(), result);
        }

      }
    });

    topPanel.add(copyButton);
    topPanel.add(minusButton);
    topPanel.add(processingTypeSelection);
    topPanel.add(sampleCountLabel);

    JPanel bottomPanel = new JPanel(new BorderLayout());
    bottomPanel.add(topPanel, BorderLayout.NORTH);

    add(bottomPanel, BorderLayout.CENTER);

    bottomPanel.add(makeScrollPane(contentPanel), BorderLayout.CENTER);

    checkButtons();
  }

  /**
   * Copying is blocked while the platform panel has unsaved changes, the same rule the combo
   * applies to selection.
   */
  void copy() {
    if (platPanel == null || !platPanel.needsSave()) cloneProcessingType(getProcessingType());
  }

  /**
   * Remove is enabled only for an editable, existing, non-template type with no processed samples.
   * The second copy-button call overrides the first, so copying also needs a selection.
   */
  void checkButtons() {
    ProcTypeModel procType = getProcessingType();
    plusButton.setEnabled(canEditSettings);
    minusButton.setEnabled(canEditSettings && procType != null && !procType.isTemplate() && !procType.isNew() && procType.getProcessedSampleCount() == 0);

    editButton.setEnabled(canEditSettings);

    copyButton.setEnabled(canEditSettings);
    copyButton.setEnabled(procType != null && canEditSettings);
  }


  /**
   * A null count is shown as 0 and a negative count hides the text; a count of 3 shows "(3
   * processed samples)". The content is then rebuilt, unless isReady is non-zero.
   */
  public void updateSampleCount() {
    if(getProcessingType() == null){
      sampleCountLabel.setText("");
      return;
    }
    Integer count = getProcessingType().getProcessedSampleCount();
    if (count == null) count = 0;

    sampleCountLabel.setText(count < 0 ? "" : "(" + count.toString() + " processed samples)");

    updateProcessingType(getProcessingType());

    checkButtons();
  }

  /**
   * Finds the first type with the given label on the current platform. The selection is set only
   * when it differs, which avoids a redundant selection event and rebuild.
   */
  public void go(String setting) {
    PlatformModel plat = getPlatform();
    if (plat == null) return;

    for (ProcTypeModel p : plat.procTypes.values()) {
      if (!p.getLabel().equals(setting)) continue;

      if (processingTypeSelection.getSelectedItem() != p) {
        processingTypeSelection.setSelectedItem(p);
      }

      break;
    }
  }

  public boolean saveChanges() {
    return saveChanges(null);
  }


  /**
   * Counts the types that need a full save or a description-only save. The continuation k is then
   * wrapped so it runs once, after that many completions: with two saves it runs on the second.
   * With nothing to save, k runs at once.
   */
  public boolean saveChanges(final Fun<Void, Void> k) {
    int howMany = 0;

    for (ProcTypeModel pt : getPlatform().procTypes.values()) {
      if (pt.isDirty()) {
        howMany += 1;
      }
      else if (pt.isDescriptionDirty()) howMany += 1;
    }

    final int total = howMany;
    final Fun<Void, Void> k1 = k == null ? null : new Fun<Void, Void>() {
      int count = 0;

      @Override
      public Void eval(Void val) {
        count++;
        if (count == total) k.eval(null);
        return null;
      }
    };

    for (ProcTypeModel pt : getPlatform().procTypes.values()) {
      if (pt.isDirty()) {
        // Before each full save, the Analysis step's copy-number thresholds are validated. A
        // violation shows a dialog and throws SwallowException, ending the loop after saves for
        // earlier types have already started.
        StepAdapter analysisAdapter = pt.getProcessingType().getStepAdapter("Analysis");
        if (analysisAdapter != null) {
          CnLrThresholdsValidator cnLrThresholdsValidator = new CnLrThresholdsValidator(analysisAdapter.getSelectedOperationType());
          Optional<String> cnLrThresholdViolationMessage = cnLrThresholdsValidator.validate();
          if (cnLrThresholdViolationMessage.isPresent()) {
            JOptionPane.showMessageDialog(this, "Unable to save " + pt.getProcessingType().getId() + ".\n" + cnLrThresholdViolationMessage.get(), "Save Failed",
                    JOptionPane.INFORMATION_MESSAGE);
            throw new SwallowException();
          }
        }

        saveProcTypeWithWorker(pt, k1);
      }
      else if (pt.isDescriptionDirty()) {
        saveProcTypeProps(pt, k1);
      }
    }

    // Cleared so the next edit goes through the dirty checks and prompts again.
    isDirty = false;

    if (total == 0 && k != null) k.eval(null);

    return true;
  }

  /**
   * Reloads every type with parameter changes and reverts description-only changes, then clears
   * isDirty. The reloads finish asynchronously on their workers.
   */
  public void cancelChanges() {
    PlatformModel plat = getPlatform();
    if (plat != null) {
      for (ProcTypeModel pt : plat.procTypes.values()) {
        if (pt.isDirty()) {
          reloadProcType(pt);
        }
        else if (pt.isDescriptionDirty()) {
          reloadProcTypeProps(pt);
        }
      }

    }


    isDirty = false;
  }




}
