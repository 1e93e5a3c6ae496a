/*
 * Shows a table of samples and creates a duplicate of each one under a chosen new sample type.
 * Selecting rows fills the type combo box with the types that fit every selected row, and Apply
 * writes the chosen label into the editable third column. The Duplicate button starts a background
 * job that walks the rows, runs one duplicate worker per row and keeps each row's DuplicateModel
 * status up to date. The started and finished worker counters and the finished and cancelled flags
 * are shared by those workers and checkFinishDuplicate, which turns the Duplicate button into Done
 * when the run ends.
 */
package bd.nexus;

import bd.common.util.BdExecutorUtils;
import bd.dbentities.io.UserInputException;
import bd.dbentities.query.QueryClient;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.NexusUser$;
import bd.domainentities.core.Project;
import bd.domainentities.core.Sample;
import bd.nexus.admin.SampleTypeModel;
import bd.uiutil.BdProgresslessWorker;
import bd.uiutil.UIResources;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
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
import legacy.bd.nexus.ui.ProgressMonitor;
import legacy.bd.util.CompletionException;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTable;

import scala.Option;

/**
 * This dialog is for duplicating existing Samples.
 * 
 * The user is presented with a list of existing Samples in a table.
 * 
 * The "Sample Type" column holds the sample type for the current sample.
 * 
 * The "New Sample Type" holds a Sample Type for the new duplicate sample. The
 * "New Sample Type" column is editable either by hand or via the sample type
 * combo-box and its "Apply" button.
 */
@SuppressWarnings("serial")
class DuplicateSamplesDialog extends JDialog {

  /** Constant to identify the 2nd column */
  private static String SAMPLE_TYPE = "Sample Type";
  /** Constant to identify the 3rd column */
  private static String NEW_SAMPLE_TYPE = "New Sample Type";

  /**
   * Each worker looks up its new duplicate in this project by the name that createDuplicate
   * returns.
   */
  final Project project;

  /**
   * Set only by windowClosed, which runs when the dialog is hidden, and read through synchronized
   * accessors.
   */
  private volatile boolean isClosed;
  /**
   * The difference between startedWorkers and finishedWorkers is the number of duplicates in
   * flight; it drives both the throttle in runDuplicateTasks and the Done check in
   * checkFinishDuplicate.
   */
  private volatile int finishedWorkers = 0;
  private volatile int startedWorkers = 0;

  /**
   * Loaded once in the constructor; checkButtons filters these candidates for the combo box on
   * every selection change.
   */
  private final SampleTypeModel[] allSampleTypes;

  /**
   * Created again by each doDuplicate call, with a maximum equal to the table's row count.
   */
  ProgressMonitor progMon;

  synchronized boolean isClosed() {
    return isClosed;
  }

  synchronized void windowClosed() {
    this.isClosed = true;
  }

  /**
   * Reads every field of the target sample type on the calling thread and captures them in a
   * worker. The worker creates the duplicate, resets it while staged and reports to sampleModel;
   * the caller must start it.
   */
  BdProgresslessWorker<String> startDuplicate(
      ProgressDone progress,
      DuplicateModel sampleModel,
      Project project,
      SampleTypeModel st,
      Sample sample) {

    String organism = st.getOrganism();
    String build = st.getBuild();
    String dataType = st.getDataType();
    String platform = st.getPlatform();
    String mfgr = st.getManufacturer();

    String sampleType = st.getLabel();
    // Linking factors are dropped, so ["Tissue", "Linked Sample Id"] becomes ["Tissue"].
    String[] factorNames = Arrays.stream(st.getFactorNames())
        .filter(s -> !s.equals("Linked Sample Id") && !s.equals("Linked Sample Relationship"))
        .toArray(String[]::new);

    // User, host and query client are read once here, so every worker in a run uses the same
    // session values.
    String userName = NexusUser.user().name();
    String host = NexusUser$.MODULE$.hostName();
    QueryClient queryClient = NexusUser.user().queryClient();

    BdProgresslessWorker<String> worker = new BdProgresslessWorker<String>() {

      @Override
      protected String build() {
        String newSampleName = sample.createDuplicate(
            sampleType, factorNames, organism, build, dataType,
            platform, mfgr, userName, queryClient);

        // The duplicate must already be in the project under the returned name; otherwise the
        // CompletionException below is raised.
        Option<Sample> newSampleOption = project.existingSample(newSampleName);

        if (newSampleOption.isDefined()) {
          Sample newSample = newSampleOption.get();

          // unStage sits in a finally block so the new sample is released even when resetAll
          // throws.
          newSample.stage(userName, host);
          try {
            newSample.resetAll();
          }
          finally {
            newSample.unStage(false);
          }

          return newSampleName;
        }

        throw new CompletionException("The duplicate with name " + newSampleName + " was not created");
      }

      @Override
      protected void later() {
        sampleModel.markComplete();
      }

      @Override
      protected void failed(RuntimeException rte) {
        progress.setText(rte.getMessage());
        sampleModel.markComplete();
      }

      @Override
      protected boolean shouldThrow(RuntimeException rte) {
        // User-input and completion errors are only shown in the Status column; any other runtime
        // exception is rethrown.
        return !(rte instanceof UserInputException) && !(rte instanceof CompletionException);
      }
    };
    return worker;
  }

  /**
   * Status of a single duplicate operation, shown in the "Status" column.
   */
  class DuplicateModel {
    /**
     * -1 means no progress reported yet; toString clamps it to 0, so a new row reads "0% copied".
     */
    private double fractionLoaded = -1;
    private boolean failed;
    private String error;
    private boolean started;
    private boolean completed;

    /**
     * Marks the row completed but leaves finishedWorkers unchanged; only markComplete counts a
     * worker as finished.
     */
    public void markError(String value) {
      failed = true;
      this.error = value;
      this.completed = true;
      checkFinishDuplicate();
      DuplicateSamplesDialog.this.fireTableDataChanged();
    }

    void markStarted() {
      started = true;
    }

    /**
     * Called once per worker, from later() or failed(). It bumps the shared finished count that
     * the throttle and the Done check compare against startedWorkers.
     */
    void markComplete() {
      finishedWorkers++;
      this.completed = true;
      this.fractionLoaded = 1.0;
      checkFinishDuplicate();
      markProgressCompleted();
      DuplicateSamplesDialog.this.fireTableDataChanged();
    }

    public void setError(String value) {
      setError(value, false);
    }

    public void setError(String value, boolean showMessage) {
      if (showMessage) {
        JOptionPane.showMessageDialog(DuplicateSamplesDialog.this, value, "Error",
            JOptionPane.ERROR_MESSAGE);
      }
      markError(value);
    }

    public void setProgress(double value) {
      fractionLoaded = value;
      DuplicateSamplesDialog.this.fireTableDataChanged();
    }

    @Override
    public String toString() {
      // For example, fractionLoaded 0.456 rounds to 46 and shows "46% copied"; a failed row shows
      // its error text instead.
      return failed ? error
          : (int) Math.round(Math.max(fractionLoaded, 0.0) * 100) + "% copied";
    }

    public boolean isStarted() {
      return started;
    }

    public boolean isCompleted() {
      return completed;
    }

  }


  /**
   * Saves the selected view rows before the full model refresh and restores them afterwards,
   * because the refresh would otherwise drop the selection.
   */
  void fireTableDataChanged() {
    int[] selection = fileTable.getSelectedRows();
    fileTableModel.fireTableDataChanged();
    fileTable.clearSelection();
    for (int i = 0; i < selection.length; i++) {
      fileTable.getSelectionModel().addSelectionInterval(
          selection[i], selection[i]);
    }
  }

  /**
   * completed counts finished rows for the progress note, cancelled latches a cancel from the
   * progress monitor, and duplicateAction decides whether applyButton duplicates or closes.
   */
  int completed = 0;
  volatile boolean cancelled = false;
  boolean duplicateAction;

  void markProgressCompleted() {
    // Once the monitor reports a cancel, cancelled stays true: no further progress updates happen,
    // and the row loop in runDuplicateTasks starts no new rows.
    if (!cancelled && progMon.isCanceled()) {
      cancelled = true;
    }

    if (cancelled) return;

    completed++;
    System.err.println("completed: " + completed);

    progMon.setProgress(completed);
    // With 3 rows, the first completed row sets the note to "1 of 3".
    progMon.setNote(completed + " of "
        + progMon.getMaximum());
  }

  /**
   * Shows Done only after doDuplicate's job has set finished and the counters match. Before that
   * the button reads Duplicate and is enabled only while no worker has started, so it stays
   * disabled during a run.
   */
  void checkFinishDuplicate() {
    if (finished && startedWorkers == finishedWorkers) {
      applyButton.setText("Done");
      applyButton.setEnabled(true);
      duplicateAction = false;
    }
    else {
      duplicateAction = true;
      applyButton.setText("Duplicate");
      applyButton.setEnabled(startedWorkers == 0);
    }
  }

  /**
   * Set only in doDuplicate's later(), after every row has been processed.
   */
  boolean finished = false;

  /**
   * Wraps a sample so column 0 displays its name while the Sample object stays reachable for
   * duplication.
   */
  private static class SampleModel {

    final Sample sample;

    public SampleModel(Sample sample) {
      this.sample = sample;
    }

    @Override
    public String toString() {
      return sample.getDisplayName();
    }
  }

  /**
   * The contents are rebuilt on each selection change by checkButtons, and replaced by a
   * single-item model during a run.
   */
  private DefaultComboBoxModel sampleTypeComboBoxModel = new DefaultComboBoxModel();
  private JComboBox sampleTypeCbx = new JComboBox(sampleTypeComboBoxModel);
  private JButton setNewSampleType = new JButton("Apply");

  /**
   * Model for this table:
   * 
   * Col 1. sample to duplicate Col 2. current sample type Col 3. editable new
   * sample type Col 4. DuplicateModel holding the status of the duplicate.
   */
  private static class BulkRemoveModel extends DefaultTableModel {

    /**
     * Columns are Sample, Sample Type, New Sample Type and Status; the table starts with no rows.
     */
    public BulkRemoveModel() {
      super(new String[] { "Sample", SAMPLE_TYPE, NEW_SAMPLE_TYPE,
          "Status" }, 0);
    }

    @Override
    public boolean isCellEditable(int row, int column) {
      // Only the New Sample Type column (index 2) can be edited by hand.
      return column == 2;
    }

    /**
     * These change dataVector without firing events, so a caller can add or remove many rows and
     * then fire a single fireTableDataChanged.
     */
    private void removeRowNotFire(int index) {
      dataVector.removeElementAt(index);
    }

    private void addRowNotFire(Object[] rowData) {
      Vector vectorRow = convertToVector(rowData);
      int row = getRowCount();
      dataVector.insertElementAt(vectorRow, row);

    }
  }

  private BulkRemoveModel fileTableModel;
  private JXTable fileTable;

  /**
   * Sets the value at a view row, converted to the model row. Col index
   * unchanged
   */
  void setValueAt(Object value, int row, int col) {
    row = fileTable.convertRowIndexToModel(row);
    fileTableModel.setValueAt(value, row, col);
  }

  public static final ImageIcon plusIcon = UIResources.loadIcon("plus.png");
  public static final ImageIcon minusIcon = UIResources.loadIcon("minus.png");

  JButton plus;
  JButton minus;
  JButton cancelButton;
  JButton applyButton;

  final JLabel statusLabel;


  /**
   * Resets finishedWorkers and opens a modal progress monitor. It then runs all rows in a
   * background worker whose later() closes the monitor, clears the counters and cancel flag, sets
   * finished, and switches the button to Done.
   */
  void doDuplicate() {

    finishedWorkers = 0;
    progMon = new ProgressMonitor(this, "Duplicating Samples", "",
        0, fileTable.getRowCount());

    progMon.setModal(true);

    // The combo box is left with only the current selection and disabled, so the type cannot
    // change while a run is in progress.
    sampleTypeCbx.setModel(new DefaultComboBoxModel(
        new Object[] { sampleTypeCbx.getSelectedItem() }));
    sampleTypeCbx.setEnabled(false);

    new BdProgresslessWorker<Integer>() {

      @Override
      protected Integer build() {
        return runDuplicateTasks(MAX_DUPLICATE_WORKERS);
      }

      @Override
      public void later() {
        progMon.close();

        startedWorkers = 0;
        finishedWorkers = 0;
        finished = true;
        cancelled = false;
        checkFinishDuplicate();
      }
    }.start();
  }


  /**
   * The upper limit on duplicates in flight at once, passed as maxTasks by doDuplicate.
   */
  static final int MAX_DUPLICATE_WORKERS = 32;

  /**
   * Iterates over the rows and runs the duplicate tasks in a sequential fashion.
   */
  int runDuplicateTasks(int maxTasks) {

    ProgressDone prog;
    startedWorkers = 0;
    // Rows are read through the table's view indices; the loop stops starting rows once cancelled
    // is latched.
    for (int i = 0; i < fileTable.getRowCount() && !cancelled; i++) {
      SampleModel model = (SampleModel) fileTable.getValueAt(i, 0);
      String sampleType = (String) fileTable.getValueAt(i, 1);


      String newSampleType = (String) fileTable.getValueAt(i, 2);
      // An empty New Sample Type cell keeps the row's current type, so such a row is duplicated
      // under the same type.
      if (newSampleType != null && !"".equals(newSampleType)) {
        sampleType = newSampleType;
      }
      DuplicateModel progressModel = (DuplicateModel) fileTable.getValueAt(i, 3);

      // Each row gets its own adapter that forwards progress and error text to that row's
      // DuplicateModel on the Swing event thread; cancellation is never reported through it.
      prog = new ProgressDone() {

        @Override
        public void setDone(boolean done) { /* null op */ }

        public void setMeasureMode(boolean mode) { /* null op */ }

        @Override
        public void setProgress(final double progress) {
          SwingUtilities.invokeLater(new Runnable() {

            public void run() {
              progressModel.setProgress(progress);
            }

          });
        }

        @Override
        public void setText(final String text) {
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              progressModel.setError(text);
            }
          });
        }

        @Override
        public boolean isCancelled() {
          return false;
        }

        @Override
        public String getText() {
          return null;
        }

        @Override
        public void setIndeterminate(boolean indet) {

        }
      };

      // Waits, polling every second, while the number in flight is at or above maxTasks; with 32,
      // a 33rd row waits until one worker has finished.
      while ((startedWorkers - finishedWorkers) >= maxTasks) {
        BdExecutorUtils.sleep(1000);
      }

      progressModel.markStarted();
      BdProgresslessWorker<String> worker = startDuplicate(prog, progressModel, project, SampleTypeModel.getSampleType(sampleType), model.sample);

      worker.run();

      // The counter rises after run() returns; checkFinishDuplicate then keeps applyButton
      // disabled because startedWorkers is no longer 0.
      ++startedWorkers;
    }

    // Blocks the background job until every started worker has called markComplete, so later()
    // runs only after all rows are done.
    while (startedWorkers > finishedWorkers) {
      BdExecutorUtils.sleep(1000);
    }

    return startedWorkers;
  }

  /**
   * Updates the tool tip.
   */
  void updateOptions() {
    SampleTypeModel st = getSampleType();
    if (st == null) return;
    String platform = st.getPlatform();
    setNewSampleType.setToolTipText("Apply to selected " + platform
        + " samples");
  }

  /**
   * Returns null when nothing is selected, for example when the combo box model has been emptied
   * because no rows are selected.
   */
  SampleTypeModel getSampleType() {
    Object selection = sampleTypeCbx.getSelectedItem();
    if (selection == null) return null;
    return SampleTypeModel.getSampleType((String) selection);
  }

  public JButton getApplyButton() {
    return applyButton;
  }

  /**
   * Two types are compatible when sample class, build and the CNV and SNV flags match. CNV types
   * must also share data type, manufacturer and platform, and SNV types must share their SNV data
   * type.
   */
  private boolean matches(SampleTypeModel from, SampleTypeModel to) {
    if (!from.getSampleClass().equals(to.getSampleClass())) return false;
    if (!from.getBuild().equals(to.getBuild())) return false;

    if (from.getHasCNV() != to.getHasCNV() ||
        from.getHasSNV() != to.getHasSNV()) return false;
    if (from.getHasCNV()) {
      if (!from.getDataType().equals(to.getDataType()) ||
          !from.getManufacturer().equals(to.getManufacturer()) ||
          !from.getPlatform().equals(to.getPlatform()))
        return false;
    }
    if (from.getHasSNV()) {
      if (!from.getSNVDataType().equals(to.getSNVDataType())) return false;
    }
    return true;
  }

  private void checkButtons() {
    boolean enable = (fileTable.getSelectedRow() >= 0);
    minus.setEnabled(enable);

    int[] indices = fileTable.getSelectedRows();
    // The combo box ends up holding only labels of types that match the type of every selected
    // row; with no selection it stays empty.
    sampleTypeComboBoxModel.removeAllElements();
    if (indices.length > 0) {
      for (SampleTypeModel stm : allSampleTypes) {
        boolean matches = true;

        for (int i = 0; i < indices.length && matches; ++i) {
          SampleModel m = (SampleModel) fileTable.getValueAt(indices[i], 0);
          SampleTypeModel tableStm = SampleTypeModel.getLoadedSampleType(m.sample.sampleType());

          matches &= matches(tableStm, stm);
        }

        if (matches) {
          sampleTypeComboBoxModel.addElement(stm.getLabel());
        }
      }
    }

    // Apply is usable only when at least one compatible type exists, and Duplicate only when no
    // worker has started and the table has rows.
    setNewSampleType.setEnabled(sampleTypeComboBoxModel.getSize() > 0);
    applyButton.setEnabled(startedWorkers == 0 && fileTableModel.getRowCount() > 0);
  }

  /**
   * Builds the table with one row per given sample and selects all of them, which fires
   * checkButtons and fills the combo box. checkFinishDuplicate then sets the initial Duplicate
   * state.
   */
  public DuplicateSamplesDialog(Window frame, final Project project, List<Sample> currentSamples) {
    super(frame);
    setNewSampleType.setEnabled(false);
    fileTableModel = new BulkRemoveModel();

    fileTable = new JXTable(fileTableModel) {
      final JLabel toolTipRenderer = new JLabel();

      // Shows the cell text as a tooltip. Sample Type cells show the type's details instead, long
      // text is cut, and wide text is wrapped at 300 pixels.
      public String getToolTipText(MouseEvent e) {
        String tip = null;
        Point p = e.getPoint();
        int rowIndex = rowAtPoint(p);
        int colIndex = columnAtPoint(p);
        try {
          if (rowIndex >= 0) {
            tip = getValueAt(rowIndex, colIndex).toString();

            if (getColumn(colIndex).getHeaderValue().equals(SAMPLE_TYPE)) {
              tip = getSampleTypeDetailsString(tip);
            }

          }
        }
        catch (RuntimeException ex) {
          //catch null pointer exception if mouse is over an empty line
        }

        if (tip == null || tip.trim().length() == 0) {
          return super.getToolTipText(e);
        }

        // The tip is cut at the last space at or before index 1024; a 1500-character tip whose
        // last space in range is at 1010 keeps 1010 characters plus "...".
        int max = 1024;
        if (tip.length() > max) {
          int space = tip.lastIndexOf(" ", max);
          if (space > 0) max = space;
          tip = tip.substring(0, max) + "...";
        }

        String htmlTip = "<html><div>" + tip + "</div></html>";
        toolTipRenderer.setText(htmlTip);
        int maxWidth = 300;
        // The off-screen JLabel measures the unwrapped HTML; only when it is wider than 300 pixels
        // is the div given a fixed width, so short tips keep their natural size.
        if (toolTipRenderer.getPreferredSize().getWidth() > maxWidth) {
          htmlTip = "<html><div width='" + maxWidth + "'>" + tip + "</div></html>";
        }
        return htmlTip;
      }


    };

    fileTable.setColumnControlVisible(false);

    plus = new JButton(plusIcon);
    minus = new JButton(minusIcon);
    cancelButton = new JButton("Cancel");
    applyButton = new JButton("Duplicate");
    statusLabel = new JLabel();

    setTitle("Duplicate Samples");

    this.project = project;



    sampleTypeCbx.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        updateOptions();
      }
    });

    allSampleTypes = SampleTypeModel.loadedSamplTypesArray();
    JPanel content = new JPanel(new MigLayout());
    content.add(new JLabel("New Sample Type:"), "align right");
    content.add(sampleTypeCbx, "align right");
    content.add(setNewSampleType, "align left, wrap");
    content.add(new JScrollPane(fileTable), "span, wrap");
    content.add(minus, "align left");
    content.add(statusLabel, "span, align right, wrap");
    content.add(cancelButton, "span, align right, split 2");
    content.add(applyButton, "align right");

    cancelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        setVisible(false);
      }
    });
    // Hiding the dialog, whether by Cancel, Done or otherwise, records it as closed.
    this.addComponentListener(new ComponentAdapter() {
      public void componentHidden(ComponentEvent e) {
        windowClosed();
      }
    });

    applyButton.setEnabled(false); // true when added to the table
    applyButton.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        // The same button starts a run while duplicateAction is true and hides the dialog once
        // checkFinishDuplicate has switched it to Done.
        if (duplicateAction) {
          fileTable.getSelectionModel().clearSelection();
          applyButton.setEnabled(false);
          doDuplicate();
        }
        else {
          setVisible(false);
        }
      }
    });
    this.setContentPane(content);


    fileTableModel.addTableModelListener(new TableModelListener() {
      public void tableChanged(TableModelEvent e) {
        checkFinishDuplicate();
        statusLabel.setText(fileTableModel.getRowCount() + " samples");
      }
    });

    plus.addActionListener(new ActionListener() {


      public void actionPerformed(ActionEvent e) {
      }
    });

    minus.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        int[] indices = fileTable.getSelectedRows();
        int[] modelIndices = new int[indices.length];

        for (int i = 0; i < indices.length; ++i) {
          modelIndices[i] = fileTable.convertRowIndexToModel(indices[i]);
        }

        // View indices are converted to model indices and removed from highest to lowest, so no
        // removal shifts a row that is still to be removed.
        Arrays.sort(modelIndices);
        for (int i = modelIndices.length - 1; i >= 0; --i) {
          fileTableModel.removeRowNotFire(modelIndices[i]);
        }

        fileTableModel.fireTableDataChanged();

        checkFinishDuplicate();
        checkButtons();
      }
    });

    fileTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        checkButtons();
      }
    });

    TableColumnModel c = fileTable.getColumnModel();
    c.getColumn(0).setPreferredWidth(300);
    c.getColumn(1).setPreferredWidth(200);
    c.getColumn(2).setPreferredWidth(200);
    fileTable.setPreferredScrollableViewportSize(new Dimension(1000, 300));

    setNewSampleType.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        int[] indices = fileTable.getSelectedRows();
        // Writes the chosen label only into selected rows whose current platform equals the chosen
        // type's platform; other selected rows keep their cell value.
        SampleTypeModel st = getSampleType();
        String platform = st.getPlatform();
        for (int i = 0; i < indices.length; ++i) {
          SampleModel m = (SampleModel) fileTable.getValueAt(indices[i], 0);
          SampleTypeModel stm = SampleTypeModel.getLoadedSampleType(m.sample.sampleType());
          if (stm.getPlatform().equals(platform)) {
            fileTable.setValueAt(st.getLabel(), indices[i], 2);
          }
        }
      }
    });

    minus.setToolTipText("Remove selected samples");

    List<Sample> files = currentSamples;
    if (files != null && files.size() > 0) {

      // rowStart is 0 for the empty table, so after adding 5 samples rows 0 through 4 are
      // selected.
      int rowStart = fileTable.getRowCount();
      for (Sample f : files) {
        fileTableModel.addRowNotFire(new Object[] {
            new SampleModel(f),
            f.sampleType(),
            "",
            new DuplicateModel()
        });
      }
      fileTableModel.fireTableDataChanged();
      int rowEnd = fileTable.getRowCount() - 1;
      fileTable.setRowSelectionInterval(rowStart, rowEnd);
    }

    checkFinishDuplicate();
  }



  /**
   * Builds, for example, "<html>build (dataType, manufacturer, platform) (snvType)</html>"; a type
   * without CNV gives empty parentheses after the build.
   */
  private String getSampleTypeDetailsString(String label) {
    SampleTypeModel stm = SampleTypeModel.getSampleType(label);
    StringBuilder builder = new StringBuilder("<html>");
    builder.append(stm.getBuild());
    builder.append(" (");
    if (stm.getHasCNV()) {
      builder.append(stm.getDataType()).append(", ").append(stm.getManufacturer()).append(", ")
          .append(stm.getPlatform());
    }
    builder.append(")");
    if (stm.getHasSNV()) {
      builder.append(" (").append(stm.getSNVDataType()).append(")");
    }
    return builder.append("</html>").toString();
  }


}
