/*
 * Edits the project's custom CNV file types in a table and stores them. onSelect wires in the
 * sample-type and array-platform panels once, then loads rows through a worker that pairs each
 * type with its sample-type and sample counts. Table edits mark the panel dirty through the model
 * listener. save validates the rows, updates the CustomFileType cache, persists them in a worker
 * and then tells both related panels, while discard just reloads. The plus button is disabled
 * while a worker runs, so no row is added to a table that is about to be replaced.
 */
package bd.nexus.admin.customdata;

import bd.domainentities.CustomFileType;
import bd.domainentities.core.Project;
import bd.nexus.admin.ArrayPlatformsPanel;
import bd.nexus.admin.SampleTypePanel;
import bd.nexus.datatype.FileProcessingTypes;
import bd.uiutil.BdProgresslessWorker;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedHashMap;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import legacy.bd.util.CompletionException;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.HighlighterFactory;

import scala.Option;

public class CustomArrayFileTypesPanel extends CustomFileTypeTabPanel {

    private final Project project;

    // Components set when the panel is first selected
    private SampleTypePanel sampleTypePanel;
    private ArrayPlatformsPanel arrayPlatformsPanel;
    private CustomCnvFileTypeTableModel tableModel;
    private org.jdesktop.swingx.JXTable table;

    /**
     * Guards the one-time setup in onSelect, so the sample-type listener is added only once
     * however often the tab is selected.
     */
    private boolean initialized;

    private final JLabel loadingLabel = new JLabel("Loading ...");
    private boolean workerOn = true;

    CustomArrayFileTypesPanel(Project project){
        super();
        this.project = project;

        initComponents();
    }

    /**
     * Registers the related panels on first selection and reloads the table.
     */
    public void onSelect(SampleTypePanel sampleTypePanel, ArrayPlatformsPanel arrayPlatformsPanel){
        if(!initialized) {
            this.sampleTypePanel = sampleTypePanel;
            this.arrayPlatformsPanel = arrayPlatformsPanel;

            // Listener for any changes to sample types
            sampleTypePanel.addListener(new SampleTypePanel.Listener() {
                @Override
                public void sampleTypesChanged() {
                    refreshWithWorker();
                }
            });

            initialized = true;
        }
        // Reloads on every selection, not only the first, so the counts reflect sample types that
        // were changed elsewhere.
        refreshWithWorker();
    }

    private void refreshWithWorker(){
        // The type list is read before the worker starts, and build only derives usage counts for
        // that snapshot.
        CustomFileType[] allTypes = CustomFileType.allTypes();
        loadingLabel.setVisible(true);
        // Adding rows is blocked during loading because updateRows would replace them.
        plusButton.setEnabled(false);
        workerOn = true;
        new BdProgresslessWorker<List<CustomCnvFileTypeInfo>>(){

            @Override
            protected List<CustomCnvFileTypeInfo> build() {
                return  CustomCnvFileTypeInfo.createAll(allTypes, project);
            }

            @Override
            protected void use(List<CustomCnvFileTypeInfo> result) {
                tableModel.updateRows(result);
                // updateRows fires a table change that the model listener turns into markDirty, so
                // the panel is marked clean afterwards; swapping these two lines would leave
                // freshly loaded data flagged as modified.
                markClean();
                loadingLabel.setVisible(false);
                plusButton.setEnabled(true);
                workerOn = false;
            }
        }.start();
    }

    @Override
    protected void initComponents() {
        setLayout(new MigLayout());

        tableModel = new CustomCnvFileTypeTableModel();
        table = new JXTable(tableModel);
        // With sorting off, view row indexes equal model row indexes, which the selection listener
        // and the minus button rely on when they pass table.getSelectedRow() to the model.
        table.setSortable(false);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent lse) {
                // Removal is allowed only when a single row is selected and its Sample Types count
                // is zero (column index 9 - 2 = 7), so a type still referenced by a sample type
                // cannot be deleted here.
                if(table.getSelectedRowCount() != 1){
                    minusButton.setEnabled(false);
                } else {
                    int row = table.getSelectedRow();
                    int sampleTypes = (int) tableModel.getValueAt(
                            row, tableModel.getColumnCount() - 2);
                    minusButton.setEnabled(sampleTypes == 0);
                }
            }
        });
        table.addHighlighter(HighlighterFactory.createAlternateStriping());

        JScrollPane scroll = new JScrollPane(table,JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // The oversized preferred viewport lets the scroll pane fill all the space that the grow
        // constraint gives it.
        table.setPreferredScrollableViewportSize(new Dimension(10000,10000));
        add(scroll,"grow, span 5, wrap");

        plusButton.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e) {
                tableModel.addEmptyRow();
            }
        });
        add(plusButton,"align left");

        minusButton.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e) {
                tableModel.removeRow(table.getSelectedRow());
            }
        });
        add(minusButton);

        add(loadingLabel);

        // Every model mutation, including reloads, adds, removals and cell edits, fires here and
        // marks the panel dirty.
        tableModel.addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                markDirty();
            }
        });

        add(discardButton,"align right, split 2");
        add(saveButton,"align right");

        // Nothing is selected or modified at start, so removal and discard begin disabled.
        minusButton.setEnabled(false);
        discardButton.setEnabled(false);
        discardButton.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e) {
                discardChanges();
            }
        });
        markClean();

        saveButton.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e) {
                save();
            }
        });
    }

    /**
     * Gets custom types from table, throws exception for any invalid constraints checked.
     * @return Array of unique, valid CustomFileType values from CustomFileTypeTableModel rows
     */
    private CustomFileType[] getAllTypes(){
        // A LinkedHashMap keeps the table's row order in the result and also gives a quick
        // duplicate-name check.
        LinkedHashMap<String, CustomFileType> typeMap = new LinkedHashMap<>(2 * tableModel.getRowCount());
        // Checks run per row in a fixed order: empty name, duplicate, built-in name, then the
        // type's own validate(). The first failure throws and names the row or type, so no partial
        // list is returned. For example, names A, B, A fail at the third row as already defined.
        for (int row = 0; row < tableModel.getRowCount(); row++) {
            CustomFileType fileType = tableModel.getCustomType(row);
            if(fileType.name().isEmpty()) // check empty name
                throw new CompletionException("Empty name at row " + (row + 1));
            if(typeMap.containsKey(fileType.name())) // check already present
                throw new CompletionException("Custom file type " + fileType.name() + " has already been defined.");
            if(FileProcessingTypes.allBuiltinTypesList().contains(fileType.name())) //check builtin name
                throw new CompletionException(fileType.name() + " is a built-in file type name");
            Option<String> invalidMessage = fileType.validate();
            if(invalidMessage.isDefined()){ // validate fileType
                throw new CompletionException(fileType.name() + " is invalid: " + invalidMessage.get());
            }
            typeMap.put(fileType.name(), fileType);
        }

        return typeMap.values().toArray(new CustomFileType[typeMap.size()]);
    }

    @Override
    protected void save() {
        // Validation and the cache update happen before the worker starts; if getAllTypes throws,
        // nothing is cached or persisted and the panel stays dirty.
        CustomFileType.updateCache(getAllTypes());
        workerOn = true;
        plusButton.setEnabled(false);
        new BdProgresslessWorker<Boolean>(){

            @Override
            protected Boolean build() {
                // Writes the cached types, so updateCache above has to run first.
                CustomFileType.persist();
                return true;
            }

            @Override
            protected void use(Boolean result) {
                markClean();
                // Both panels are set by onSelect, so save relies on the tab having been selected
                // at least once.
                sampleTypePanel.customArrayFileTypesChanged();
                arrayPlatformsPanel.customFileTypesChanged();
                workerOn = false;
                plusButton.setEnabled(true);
            }
        }.start();
    }

    @Override
    protected void discardChanges() {
        // Discarding reloads the stored types, and the reload's markClean clears the dirty state.
        refreshWithWorker();
    }
}
