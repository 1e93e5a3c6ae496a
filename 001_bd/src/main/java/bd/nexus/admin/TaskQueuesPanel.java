/*
 * Admin panel that shows task queues in a two-column table: each row holds a queue name and a
 * case-insensitive sorted set of the sample-type labels assigned to it. populateTasks loads the
 * queue names in a background worker and resets every row with an empty set, then runs a callback.
 * populateSampleTypes and replaceTaskQueue then add or move labels inside those sets, so they
 * depend on the rows already existing. The plus button creates a dedicated queue and the minus
 * button deletes the selected queue when no sample type uses it. Both stay disabled until
 * enableButtons is called. Weakly held change listeners are told after each successful add or
 * remove.
 */
package bd.nexus.admin;

import bd.dbentities.core.TaskQueue;
import bd.domainentities.core.NexusUser;
import bd.uiutil.BdProgresslessWorker;
import bd.uiutil.UIResources;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeSet;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import legacy.bd.util.CompletionException;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.HighlighterFactory;

import scala.Option;

public class TaskQueuesPanel extends JPanel{

    /**
     * Model column indices. The renderer compares the converted view column with ST_COL.
     */
    private static int Q_COL = 0;
    private static int ST_COL = 1;

    /**
     * Name of the implicit queue. It is prepended by getTaskQueueNamesWithDefault, never stored as
     * a row, and refused as a new queue name.
     */
    public static final String DEFAULT = "Default";
    private final JButton plusButton = new JButton(UIResources.loadIcon("plus.png"));
    private final JButton minusButton = new JButton(UIResources.loadIcon("minus.png"));
    /**
     * Weak references, so registering does not keep a listener alive. Collected entries are pruned
     * in notifyAddRemove.
     */
    private final ArrayList<WeakReference <ChangeListener>> changeListeners = new ArrayList<>(4);
    /**
     * Cells are read-only in the table. Rows and sets change only through this class's methods.
     */
    private final DefaultTableModel tableModel = new DefaultTableModel() {
        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };
    private final JXTable table;
    /**
     * Set to true only by enableButtons. The selection listener checks it before enabling minus.
     */
    private boolean shouldEnableButtons = false;

    public TaskQueuesPanel () {
        setLayout(new MigLayout());
        table = new JXTable(tableModel);

        // Registered for Object.class, and DefaultTableModel reports Object as every column's
        // class, so this renderer draws both columns.
        table.setDefaultRenderer(Object.class, new SampleTypesRenderer());
        initComponents();

    }

    private String getQName(int row) {
        return (String) tableModel.getValueAt(row, Q_COL);
    }

    /**
     * Unchecked cast. Every row this class creates holds a TreeSet of labels in column 1.
     */
    private Collection<String> getSampleTypes(int row) {
        return ((Collection<String>)tableModel.getValueAt(row, ST_COL));
    }

    private final String columnIds[] = new String[]{"Queue Name", "Sample Types"};

    private void initComponents() {
        // Starts with no rows until populateTasks replaces the data.
        tableModel.setDataVector(new Object[][]{}, columnIds);
        table.setSortable(false);
        table.getColumn(0).setMaxWidth(200);

        table.addHighlighter(HighlighterFactory.createAlternateStriping());
        JScrollPane scroll = new JScrollPane(table,
            ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        // A very large preferred viewport size, so the scroll pane takes whatever space the "grow"
        // constraint allows.
        table.setPreferredScrollableViewportSize(new Dimension(10000, 10000));
        add(scroll, "grow, span 5, wrap");

        add(plusButton, "align left");
        add(minusButton);

        plusButton.setEnabled(false);
        plusButton.addActionListener(new ActionListener () {
            @Override
            public void actionPerformed(ActionEvent e) {
                addQueue();
            }
        });


        minusButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                removeQueue();
            }
        });
        minusButton.setEnabled(false);
        ListSelectionModel lsm = table.getSelectionModel();
        lsm.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Minus is enabled only when exactly one row is selected, enableButtons has run, and that
        // row's queue has no sample types.
        lsm.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                if (table.getSelectedRowCount() == 1 && shouldEnableButtons) {
                    int row = table.getSelectedRow();
                    minusButton.setEnabled(getSampleTypes(row).isEmpty());
                }
                else {
                    minusButton.setEnabled(false);
                }
            }
        });
    }
    
    /**
     * Plus is enabled unconditionally. Minus is re-evaluated here because the selection may
     * already exist and no selection event would fire.
     */
    public void enableButtons() {
        plusButton.setEnabled(true);
        shouldEnableButtons = true;
        if (table.getSelectedRowCount() == 1) {
            int row = table.getSelectedRow();
            minusButton.setEnabled(getSampleTypes(row).isEmpty());
        }
    }

    /**
     * With rows "Q1" and "Q2" this returns {"Default", "Q1", "Q2"}.
     */
    String[] getTaskQueueNamesWithDefault() {
        ArrayList<String> resultList = new ArrayList<>(tableModel.getRowCount() + 1);
        resultList.add(DEFAULT);
        for (int r = 0; r < tableModel.getRowCount(); r++) {
            resultList.add(getQName(r));
        }
        return resultList.toArray(new String[resultList.size()])  ;
    }


    /**
     * Replaces every row, which discards any sample-type sets already collected. Labels must be
     * filled afterwards, for example from the after callback. That callback runs in use, only once
     * the new rows are set, and must not be null.
     */
    void populateTasks(final Runnable after) {
        new BdProgresslessWorker<String[]>() {
            @Override
            protected String[] build() {
                return TaskQueue.listTaskQueues(NexusUser.user().dataStore());
            }
            @Override
            protected void use(String[] result) {
                Object[][] values = new Object[result.length][];
                for(int r = 0; r < result.length; r++) {
                    // Case-insensitive order, so "Blood" and "blood" count as one label, and the
                    // renderer lists labels sorted.
                    values[r] = new Object[] {
                        result[r],
                        new TreeSet<String>(String.CASE_INSENSITIVE_ORDER)};
                }
                tableModel.setDataVector(values, columnIds);
                after.run();
            }
        }.start();
    }

    /**
     * Skips sample types whose queue is null, empty or TaskQueue.TASK(). Any other queue name must
     * already be a row, otherwise addSampleType throws.
     */
    public void populateSampleTypes () {
        for(SampleTypeModel stm: SampleTypeModel.loadedSamplTypesArray()) {
            String queueName = stm.getTaskQueue();
            if (queueName != null && !queueName.isEmpty() &&
                !queueName.equals(TaskQueue.TASK())) {
                addSampleType(queueName, stm.getLabel());
            }
        }
    }

    private void addQueue() {
        // A cancelled dialog returns null, which becomes "" and does nothing. Surrounding blanks
        // are trimmed.
        final String input = JOptionPane.showInputDialog(table, "New Queue Name");
        final String qName = input == null ? "" : input.trim();
        if (! qName.isEmpty()) {
            // Reserved names are refused regardless of case. The CompletionException is thrown
            // from the button's action handler.
            if (qName.equalsIgnoreCase(DEFAULT) || qName.equalsIgnoreCase(TaskQueue.TASK())) {
                throw new CompletionException(qName + " is a internally reserved name");
            }
            // locateQueue matches case-sensitively, so "q1" passes this check when only "Q1"
            // exists.
            if (locateQueue(qName) >= 0) {
                throw new CompletionException("The queue " + qName + " already exists");
            }
            new BdProgresslessWorker<Boolean>() {

                @Override
                protected Boolean build() {
                    // The row is added only when the store reports success. A false result leaves
                    // the table unchanged with no message.
                    return TaskQueue.createDedicatedQueue(NexusUser.user().dataStore(), qName);
                }

                @Override
                protected void use(Boolean success) {
                    if (success) {
                        tableModel.addRow(new Object[]{qName, new TreeSet(String.CASE_INSENSITIVE_ORDER)});
                        notifyAddRemove();
                    }
                }
            }.start();
        }
    }

    private void removeQueue() {
        final int row = table.getSelectedRow();
        // Repeats the rule the selection listener enforces for the minus button.
        if (! getSampleTypes(row).isEmpty()) {
            throw new IllegalStateException("minus should be disabled");
        }

        final String qName = getQName(row);

        // An empty Option means the queue was deleted. Otherwise the contained text is raised as a
        // CompletionException. The row index is captured before the worker starts and used for the
        // removal.
        new BdProgresslessWorker<Option<String>>() {
            @Override
            protected Option<String> build() {
                return TaskQueue.deleteNamedQueue(NexusUser.user().dataStore(), qName);
            }

            @Override
            protected void use(Option<String> result) {
                if (result.isEmpty()) {
                    tableModel.removeRow(row);
                    notifyAddRemove();
                }
                else {
                    throw new CompletionException(result.get());
                }
            }
        }.start();

    }

    /**
     * Exact, case-sensitive match. Returns the first matching row, or -1 when the name is absent.
     */
    private int locateQueue(String queueName) {
        for (int i = 0; i < tableModel.getRowCount(); i++) {
            if (getQName(i).equals(queueName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The current queue is compared with the reserved names ignoring case, and the new queue
     * case-sensitively. A null on either side skips that side. Example: current "Q1" and new
     * "Default" removes the label from Q1 and adds it nowhere.
     */
    public void replaceTaskQueue(String sampleTypeName, String currentQueue, String newQueue) {
        if (currentQueue != null && !currentQueue.equalsIgnoreCase(DEFAULT) && !currentQueue.equalsIgnoreCase(TaskQueue.TASK())) {
            removeSampleType(currentQueue, sampleTypeName);
        }
        if (newQueue != null && !newQueue.equals(DEFAULT) && !newQueue.equals(TaskQueue.TASK())) {
            addSampleType(newQueue, sampleTypeName);
        }
    }

    /**
     * Throws for a queue not in the table. A label already present, compared ignoring case, causes
     * no change and no table event.
     */
    private void addSampleType(String qName, String stName) {
        int row = locateQueue(qName);
        if(row < 0) throw new IllegalArgumentException("Wrong queue: " + qName);
        Collection<String> sampleTypes = getSampleTypes(row);
        if (!sampleTypes.contains(stName)) {
            sampleTypes.add(stName);
            tableModel.fireTableDataChanged();
        }
    }

    /**
     * Throws for a queue not in the table. Fires a table change only when a label was actually
     * removed.
     */
    private void removeSampleType(String qName, String stName) {
        int row = locateQueue(qName);
        if(row < 0) throw new IllegalArgumentException("Wrong queue: " + qName);
        Collection<String> sampleTypes = getSampleTypes(row);
        if (sampleTypes.contains(stName)) {
            sampleTypes.remove(stName);
            tableModel.fireTableDataChanged();
        }
    }

    public void addChangeListener (ChangeListener l) {
        // Only a weak reference is kept, so the caller must hold the listener itself or it may be
        // collected and silently dropped.
        changeListeners.add(new WeakReference(l));
    }

    /**
     * Calls each live listener's stateChanged with a null event, and removes references whose
     * listener has been collected through the iterator while looping.
     */
    private void notifyAddRemove() {
        Iterator <WeakReference <ChangeListener>> iter = changeListeners.iterator();
        while(iter.hasNext()) {
            ChangeListener wr = iter.next().get();
            if(wr != null) {
                wr.stateChanged(null);
            }
            else {
                iter.remove();
            }
        }
    }
    
    /**
     * Static, so it can only use the static column index. It joins a row's labels with "; ", for
     * example {"Blood", "Tumor"} becomes "Blood; Tumor".
     */
    private static class SampleTypesRenderer extends DefaultTableCellRenderer {

        public SampleTypesRenderer() {
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            JLabel component = (JLabel)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // Converts the view column to the model column, so the label column is still found if
            // columns are reordered.
            if (table.convertColumnIndexToModel(column) == ST_COL) {
                StringBuilder sb = new StringBuilder();
                for(String st: (Collection<String>) value) {
                    if (sb.length() > 0) {
                        sb.append("; ");
                    }
                    sb.append(st);
                }              
                component.setText(sb.toString());
            }
            if (row < 0) {
                component.setBackground(Color.YELLOW);                
            }

            return component;
        }
    }
}
