/*
 * Imports BlueFuse Multi copy-number segment files as new samples and provides the Swing panel
 * that drives the import. loadFile reads a comma-separated file and groups its rows by array type;
 * each type gets a table model sorted by sample name. Checkboxes choose which types to import, and
 * a combo box lists the external sample types. doImport gathers the chosen types, asks the user to
 * map file assessments to the sample type's event classifications, then queues one background
 * worker per sample. The shared completed and pending counters feed a progress monitor and decide
 * when the buttons are re-evaluated.
 */
package bd.nexus.admin.sampleImport;

import bd.collections.genome.GenomeData;
import bd.collections.genome.GenomeDataBuilder;
import bd.dbentities.core.DataStore;
import bd.dbentities.io.PathExistsException;
import bd.dbentities.io.UserInputException;
import bd.domainentities.core.CNEventClassificationModel;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Note;
import bd.domainentities.core.Project;
import bd.domainentities.core.Sample;
import bd.domainentities.core.SampleType;
import bd.domainentities.core.SimpleOrganismInfo;
import bd.nexus.RowConverter;
import bd.nexus.SimpleValuedRegionTuple;
import bd.nexus.TblValuedRegionConverter;
import bd.nexus.admin.SampleTypeModel;
import bd.uiutil.BdProgresslessWorker;
import bd.uiutil.UIResources;

import com.csvreader.CsvReader;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.nexus.ui.ProgressMonitor;
import legacy.bd.util.CompletionException;

import net.miginfocom.swing.MigLayout;

import scala.collection.JavaConversions;

@SuppressWarnings("serial")
public class BlueFuseMulti extends JPanel {

    /**
     * A required header that loadFile checks for, but its values are not copied into the table
     * rows; samples are keyed by the sampleName column.
     */
    static final String SAMPLE_ID = "sampleID";

    static final String SAMPLE_NAME = "sampleName";
    static final String CHR_NUM = "chrNum";
    static final String START_POS = "startpos";
    static final String END_POS = "endpos";
    static final String ASSESSMENT = "assessment";
    static final String COPYNUMBER = "copyNumber";
    static final String ARRAYTYPE = "arrayType";
    /**
     * The order here fixes the row indexes 0 to 5 that loadFile writes and the per-type doImport
     * reads back, so reordering it would break both.
     */
    static final String[] TABLE_COLUMNS = new String[]{SAMPLE_NAME, CHR_NUM, START_POS, END_POS, COPYNUMBER, ASSESSMENT};

    /**
     * A raw Vector copy of TABLE_COLUMNS, passed to setDataVector when each array type's table is
     * filled.
     */
    final static Vector TABLE_COLUMN_VECTOR = new Vector();

    static {
        for (String col : TABLE_COLUMNS) {
            TABLE_COLUMN_VECTOR.add(col);
        }
    }

    public static final ImageIcon plusIcon = UIResources.loadIcon("plus.png");
    public static final ImageIcon minusIcon = UIResources.loadIcon("minus.png");

    /**
     * The timer is single-shot so that updateSampleTypesLater works as a debounce. All components
     * must exist before createUI places them.
     */
    BlueFuseMulti() {
        timer.setRepeats(false);
        arrayTypes = new TreeMap<String, ArrayType>();
        arrayTypeCbxModel = new DefaultComboBoxModel();
        panel = new JPanel(new MigLayout());
        plus = new JButton(plusIcon);
        plus.setToolTipText("Add samples");
        plus.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JFileChooser chooser = getChooser();
                final int r = chooser.showOpenDialog(panel);
                if (r == JFileChooser.APPROVE_OPTION) {
                    final File file = chooser.getSelectedFile();
                    if (file != null) {
                        try {
                            // loadFile also clears this state through closeFile. Clearing here
                            // keeps the combo model holding only the types of the newly chosen
                            // file.
                            arrayTypeCbxModel.removeAllElements();
                            arrayTypes.clear();
                            // Parse errors such as a non-numeric chrNum, and missing-header
                            // CompletionExceptions, are not caught here and propagate out of the
                            // listener.
                            loadFile(file);
                            for (ArrayType t : arrayTypes.values()) {
                                arrayTypeCbxModel.addElement(t);
                            }
                            arrayTypePanel.setModel(arrayTypes.values());
                            checkButtons();
                        } catch (IOException exc) {
                            // Read failures are rethrown as UserInputException with the
                            // IOException's message.
                            throw new UserInputException(exc.getMessage());
                        }
                    }
                }
            }
        });
        minus = new JButton(minusIcon);
        minus.setToolTipText("Close");
        minus.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                closeFile();
            }
        });
        // Stays disabled until checkButtons finds at least one loaded array type.
        minus.setEnabled(false);
        arrayTypePanel = new ArrayTypePanel();
        sampleTypeCbxModel = new DefaultComboBoxModel();
        sampleTypeCbx = new JComboBox();
        eventMappingPanel = new EventMappingPanel();
        createUI();
        // Fills the sample type combo box about 500 ms later through the debounce timer.
        updateSampleTypesLater();
    }

    /**
     * Returns an empty model with only the column names set. It is used for each new ArrayType and
     * to clear a type's rows once all its samples finish.
     */
    DefaultTableModel initTableModel() {
        final DefaultTableModel tableModel = new DefaultTableModel();
        tableModel.setColumnIdentifiers(TABLE_COLUMNS);
        return tableModel;
    }

    /**
     * Replaces any loaded file, then builds one ArrayType per distinct arrayType value, each with
     * its rows in a table model. Throws CompletionException if any of the eight required headers
     * is absent.
     */
    void loadFile(File file) throws IOException {
        closeFile();
        @SuppressWarnings("deprecation")
        final CsvReader reader = new CsvReader(new BufferedReader(new FileReader(file)));
        reader.setDelimiter(',');
        // Whitespace is kept, so a header such as " chrNum" with a leading space does not match
        // and is reported as missing.
        reader.setTrimWhitespace(false);
        reader.readHeaders();
        String[] line = reader.getHeaders();
        int sampleIdIndex = -1, sampleNameIndex = -1, chrNumIndex = -1, startIndex = -1, endIndex = -1,
        assessmentIndex = -1, copyNumberIndex = -1, arrayTypeIndex = -1;
        // Each header is matched by exact, case-sensitive name. If a name repeats, the last
        // matching column wins.
        for (int i = 0; i < line.length; i++) {
            if (line[i].equals(SAMPLE_ID)) {
                sampleIdIndex = i;
            } else if (line[i].equals(ARRAYTYPE)) {
                arrayTypeIndex = i;
            } else if (line[i].equals(SAMPLE_NAME)) {
                sampleNameIndex = i;
            } else if (line[i].equals(CHR_NUM)) {
                chrNumIndex = i;
            } else if (line[i].equals(START_POS)) {
                startIndex = i;
            } else if (line[i].equals(END_POS)) {
                endIndex = i;
            } else if (line[i].equals(ASSESSMENT)) {
                assessmentIndex = i;
            } else if (line[i].equals(COPYNUMBER)) {
                copyNumberIndex = i;
            }
        }
        if (sampleIdIndex < 0) {
            throw new CompletionException("Missing field: sampleID.");
        }
        if (arrayTypeIndex < 0) {
            throw new CompletionException("Missing field: arrayType.");
        }
        if (sampleNameIndex < 0) {
            throw new CompletionException("Missing field: sampleName.");
        }
        if (chrNumIndex < 0) {
            throw new CompletionException("Missing field: chrNum.");
        }
        if (startIndex < 0) {
            throw new CompletionException("Missing field: startpos.");
        }
        if (endIndex < 0) {
            throw new CompletionException("Missing field: endpos.");
        }
        if (copyNumberIndex < 0) {
            throw new CompletionException("Missing field: copyNumber.");
        }
        if (assessmentIndex < 0) {
            throw new CompletionException("Missing field: assessment.");
        }
        int lineno = 0;
        while (reader.readRecord()) {
            lineno++;
            line = reader.getValues();
            // Example: the record "S1,2,1000,5000,-0.8,Loss" (in TABLE_COLUMNS order) becomes
            // ["S1", 2, 1000.0, 5000.0, -0.8, "Loss"]. Numeric fields that fail to parse throw
            // NumberFormatException.
            final Object[] row = new Object[TABLE_COLUMNS.length];
            row[0] = line[sampleNameIndex];
            row[1] = Integer.parseInt(line[chrNumIndex]);
            row[2] = Double.parseDouble(line[startIndex]);
            row[3] = Double.parseDouble(line[endIndex]);
            row[4] = Double.parseDouble(line[copyNumberIndex]);
            row[5] = line[assessmentIndex];
            // Rows are grouped by the arrayType column, and each type collects the distinct
            // assessment values that later need an event mapping.
            final BlueFuseMulti.ArrayType arrayType = getArrayType(line[arrayTypeIndex]);
            arrayType.classifications.add(line[assessmentIndex]);
            arrayType.rows.add(row);
        }
        for (final ArrayType arrayType : arrayTypes.values()) {
            // Sorting by sample name makes each sample's rows contiguous, which the per-type
            // doImport relies on to cut samples at name changes. The sort is stable, so rows
            // within a sample keep their file order.
            Collections.sort(arrayType.rows, new Comparator<Object[]>() {

                @Override
                public int compare(Object[] o1, Object[] o2) {
                    return ((Comparable) o1[0]).compareTo(o2[0]);
                }
            });
            arrayType.samples.setDataVector(arrayType.rows.toArray(new Object[0][]), TABLE_COLUMN_VECTOR.toArray());
            // Counts distinct sample names. For example, rows for S1, S1 and S2 give sampleCount
            // 2.
            final Set<String> samples = new HashSet<String>();
            for (int i = 0; i < arrayType.samples.getRowCount(); i++) {
                samples.add((String) arrayType.samples.getValueAt(i, 0));
            }
            arrayType.sampleCount = samples.size();
            // The data now lives only in the samples table model, so the temporary list is
            // released.
            arrayType.rows = null;
        }
        minus.setToolTipText("Close " + file.getName());
    }

    /**
     * Returns the ArrayType for a name, creating and registering it on first use so that repeated
     * names share one instance.
     */
    ArrayType getArrayType(String arrayType) {
        ArrayType result = arrayTypes.get(arrayType);
        if (result == null) {
            result = new ArrayType(arrayType);
            arrayTypes.put(arrayType, result);
        }
        return result;
    }

    /**
     * Static, so one chooser, with its last directory and filter, is shared by every instance and
     * created lazily on first use.
     */
    static JFileChooser chooser = null;

    JFileChooser getChooser() {
        if (chooser == null) {
            chooser = new JFileChooser();
            chooser.setDialogTitle("BlueFuse Multi Import");
            chooser.addChoosableFileFilter(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    // Directories stay visible so the user can navigate; only names ending in
                    // ".txt", in any case, are listed as files.
                    return file.isDirectory() || file.getName().toLowerCase().endsWith(".txt");
                }

                @Override
                public String getDescription() {
                    return ".txt (Text Files)";
                }
            });
            chooser.setDialogType(JFileChooser.OPEN_DIALOG);
            chooser.setMultiSelectionEnabled(false);
        }
        return chooser;
    }
    final JButton importButton = new JButton("Import Samples");

    public void sampleTypesChanged() {
        updateSampleTypesLater();
    }
    /**
     * Each restart through updateSampleTypesLater pushes the refresh back another 500 ms, so a
     * burst of change notices results in one updateSampleTypes call.
     */
    final Timer timer = new Timer(500, new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            updateSampleTypes();
        }
    });
    /**
     * A TreeMap, so array types come out sorted by name in the checkboxes and during import.
     */
    final Map<String, ArrayType> arrayTypes;
    /**
     * Never shown in the layout; checkButtons uses it as the list of loaded array types.
     */
    final DefaultComboBoxModel arrayTypeCbxModel;
    final JPanel panel;
    private final JButton plus;
    private final JButton minus;
    final ArrayTypePanel arrayTypePanel;
    DefaultComboBoxModel sampleTypeCbxModel;
    final JComboBox sampleTypeCbx;
    /**
     * Counts samples finished across one import run; the workers compare it with pending to know
     * when the run is done.
     */
    int completed;
    /**
     * The total number of samples expected in the current import run, set by doImport() from the
     * chosen types' sampleCount.
     */
    int pending;
    final EventMappingPanel eventMappingPanel;

    void updateSampleTypesLater() {
        timer.stop();
        timer.start();
    }

    /**
     * Holds one array type's rows, selection flag and import progress. Its pending and completed
     * counters are separate from the panel-wide ones.
     */
    class ArrayType {

        String arrayType;
        /**
         * Incremented once per sample queued for import. While it is nonzero the type's checkbox
         * is disabled and doImport skips the type, which holds until a new file replaces this
         * object.
         */
        int pending;
        int completed;
        public int sampleCount;
        public boolean shouldImport = true;

        ArrayType(String name) {
            arrayType = name;
        }
        /**
         * Filled only while loadFile reads records, then set to null after being copied into
         * samples.
         */
        Vector<Object[]> rows = new Vector<Object[]>();
        DefaultTableModel samples = initTableModel();
        JPanel content;

        @Override
        public String toString() {
            return arrayType;
        }
        /**
         * The distinct assessment values seen for this type; doImport() merges these across the
         * chosen types to build the event mapping.
         */
        Set<String> classifications = new HashSet<String>();
    }

    /**
     * Shows one checkbox per array type. Toggling a checkbox writes straight into that type's
     * shouldImport.
     */
    class ArrayTypePanel extends JPanel {

        public ArrayTypePanel() {
            setLayout(new MigLayout());
        }
        List<ArrayType> arrayTypes = new ArrayList<ArrayType>();
        List<JCheckBox> checkBoxes = new ArrayList<JCheckBox>();

        /**
         * Rebuilds all checkboxes from scratch. An empty collection, as passed by closeFile,
         * leaves the panel blank.
         */
        public void setModel(Collection<ArrayType> arrayTypes) {
            removeAll();
            this.arrayTypes.clear();
            this.arrayTypes.addAll(arrayTypes);
            for (final ArrayType at : arrayTypes) {
                // Example label: "ArrayA (3 samples)", where the count is the distinct sample
                // names found by loadFile.
                final JCheckBox check = new JCheckBox(at.arrayType + " (" + at.sampleCount + " samples)");
                checkBoxes.add(check);
                add(check, "wrap");
                check.setSelected(at.shouldImport);
                check.addActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        at.shouldImport = check.isSelected();
                        checkButtons();
                    }
                });
            }
            revalidate();
            repaint();
        }

        public List<ArrayType> getArrayTypes() {
            return arrayTypes;
        }

        /**
         * Pairs each array type with the checkbox at the same index and disables it once that type
         * has samples pending.
         */
        public void updateOptions() {
            for (int i = 0; i < arrayTypes.size(); i++) {
                ArrayType at = arrayTypes.get(i);
                JCheckBox check = checkBoxes.get(i);
                check.setEnabled(at.pending == 0);
            }
        }
    }

    /**
     * Lists sample type names off the event thread in build, then rebuilds the combo model in use.
     */
    void updateSampleTypes() {
        final DataStore store = NexusUser.user().systemDataStore();
        new BdProgresslessWorker<Boolean>() {
            String[] sts = new String[0];

            @Override
            protected Boolean build() {
                sts = SampleType.listNames(store);
                return true;
            }

            @Override
            protected void use(Boolean unusedValue) {
                sampleTypeCbxModel = new DefaultComboBoxModel();
                // The previous selection is kept even if the refreshed list no longer contains it.
                SampleTypeModel current = (SampleTypeModel) sampleTypeCbx.getSelectedItem();
                for (String s : sts) {
                    SampleTypeModel st = SampleTypeModel.getLoadedSampleType(s);
                    // Only external sample types whose external data type is "BlueFuse Multi" are
                    // offered for this import.
                    if (st != null && st.isExternal() && "BlueFuse Multi".equals(st.getExternalDataType())) {
                        // With nothing selected yet, the first matching type becomes the default.
                        if (current == null) {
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

    void sampleTypeSelection() {
        checkButtons();
    }

    void createUI() {
        sampleTypeCbx.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                sampleTypeSelection();
            }
        });
        this.panel.add(new JLabel("Sample Type:"), "split, span");
        this.panel.add(this.sampleTypeCbx, "wrap");
        this.panel.add(new JLabel("Array types to import"), "align left, span");
        final JScrollPane scroller = new JScrollPane(arrayTypePanel);
        // An oversized preferred size makes the checkbox list ask for all the room the layout can
        // give it.
        scroller.setPreferredSize(new Dimension(10000, 10000));
        this.panel.add(scroller, "align left, span, grow, wrap");
        this.panel.add(this.plus, "align left, split 3, span 3,");
        this.panel.add(this.minus, "wrap");
        this.panel.add(importButton, "align right, span");
        importButton.setEnabled(false);
        setLayout(new BorderLayout());
        add(this.panel, BorderLayout.CENTER);
        importButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Disabled at once so a second click cannot start another run. Each early return
                // in doImport() turns it back on.
                importButton.setEnabled(false);
                doImport();
            }
        });

    }

    public void onSelect() {
        updateSampleTypesLater();
    }

    /**
     * Starts an import of every checked type that has no samples pending. Requires a selected
     * sample type and a completed event mapping; otherwise it stops and re-enables the button.
     */
    void doImport() {
        final List<BlueFuseMulti.ArrayType> arrayTypes = arrayTypePanel.getArrayTypes();
        final List<String> arrayTypeLabels = new ArrayList<String>();
        int totalCount = 0;
        final List<BlueFuseMulti.ArrayType> toImport = new ArrayList<BlueFuseMulti.ArrayType>();
        for (final BlueFuseMulti.ArrayType arrayType : arrayTypes) {
            if (arrayType.shouldImport && arrayType.pending == 0) {
                totalCount += arrayType.sampleCount;
                toImport.add(arrayType);
                arrayTypeLabels.add(arrayType.arrayType);
            }
        }
        // A TreeSet, so the mapping dialog sees each file assessment once, in sorted order.
        final TreeSet<String> fileEventClassifications = new TreeSet<String>();

        for (ArrayType x : toImport) {
            fileEventClassifications.addAll(x.classifications);
        }
        final List<String> sampleTypeEventClassifications = new ArrayList<String>();
        final SampleTypeModel selectedSampleType = getSampleType();
        if (selectedSampleType == null) {
            JOptionPane.showMessageDialog(this, "Please select a sample type.", "Import Samples", JOptionPane.WARNING_MESSAGE);
            importButton.setEnabled(true);
            return;
        }
        for (CNEventClassificationModel classification : selectedSampleType.getEventClassifications()) {
            sampleTypeEventClassifications.add(classification.name());
        }
        eventMappingPanel.setEventClassifications(sampleTypeEventClassifications, fileEventClassifications);
        // Presumably returns a map from file assessment to sample-type classification. A null
        // result is treated as the user backing out.
        final Map<String, String> eventMapping = eventMappingPanel.map(BlueFuseMulti.this);
        if (eventMapping == null) {
            importButton.setEnabled(true);
            return;
        }
        final Map<String, String> copy = new TreeMap<String, String>();
        copy.putAll(eventMapping);
        // Example: two chosen types with 3 and 2 samples give pending 5. The monitor below then
        // runs 0 to 4 while setProgress receives 1 to 5.
        pending = totalCount;
        completed = 0;

        final ProgressMonitor prog = new ProgressMonitor(this, "Importing Samples", "", 0, totalCount - 1);
        prog.setMillisToDecideToPopup(0);
        prog.setMillisToPopup(0);
        // Deferred to the event queue so the dialog closes before rows are grouped and workers are
        // queued.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                    for (final BlueFuseMulti.ArrayType arrayType : toImport) {
                        doImport(arrayType, prog, copy, arrayTypeLabels.toArray(new String[0]));
                    }
            }
        });
    }

    /**
     * Drops all loaded types and checkboxes, then re-evaluates the buttons, which disables both
     * Close and Import.
     */
    void closeFile() {
        arrayTypeCbxModel.removeAllElements();
        arrayTypes.clear();
        arrayTypePanel.setModel(Collections.EMPTY_LIST);
        checkButtons();
    }

    void cleanup() {

        checkButtons();
    }

    /**
     * Import is enabled when at least one loaded type is checked and has nothing pending. Close is
     * enabled whenever any type is loaded.
     */
    void checkButtons() {
        boolean enableImport = false;
        for (int i = 0; i < arrayTypeCbxModel.getSize(); i++) {
            ArrayType t = (ArrayType) arrayTypeCbxModel.getElementAt(i);
            if (t.shouldImport && t.pending == 0) {
                enableImport = true;
            }
        }
        importButton.setEnabled(enableImport);
        minus.setEnabled(arrayTypeCbxModel.getSize() > 0);
    }

    /**
     * Walks one type's sorted table, builds calls, classifications and notes for each run of rows
     * with the same sample name, and hands every finished sample to the per-sample doImport.
     */
    void doImport(final BlueFuseMulti.ArrayType arrayType, final ProgressMonitor prog, final Map<String, String> eventMapping, final String[] arrayTypeLabels) {
        if (arrayType.shouldImport && arrayType.pending == 0) {

            final Date now = new Date();
            arrayType.completed = 0;
            arrayType.pending = 0;

            final String user = NexusUser.user().name();
            final String host = NexusUser.host();
            final Project project = NexusUser.user().systemProject();
            final SampleTypeModel st = getSampleType();
            // Makes sure the sample type has an arrayType factor listing every type label in this
            // run, before any sample sets that factor.
            st.createFactorIfMissing(BlueFuseMulti.ARRAYTYPE, arrayTypeLabels);
            final TableModel table = arrayType.samples;
            final OrganismInfo organismInfo = SimpleOrganismInfo.getOrganismInfo(st.getOrganism(), st.getBuild(), st.getIncludeChrM());

            GenomeDataBuilder calls = new GenomeDataBuilder(TblValuedRegionConverter.getIntConverter().header());
            GenomeDataBuilder classifs = new GenomeDataBuilder(TblValuedRegionConverter.getStringConverter().header());
            GenomeDataBuilder notes = new GenomeDataBuilder(TblValuedRegionConverter.getNoteConverter().header());
            RowConverter<Note[]> noteconverter = TblValuedRegionConverter.getNoteConverter();
            String current = null;
            for (int i = 0; i < table.getRowCount(); i++) {
                final String sampleId = (String) table.getValueAt(i, 0);
                // A new name means the previous sample's rows are complete. Its builders are
                // extracted and then replaced with fresh ones for the next sample.
                if (!sampleId.equals(current)) {
                    if (current != null) {
                        doImport(prog, arrayType, user, host, project, st.getLabel(), st.getManufacturer(), st.getDataType(), st.getPlatform(), st.getOrganism(), st.getBuild(), current, calls.extract(), classifs.extract(), notes.extract());
                        calls = new GenomeDataBuilder(TblValuedRegionConverter.getIntConverter().header());
                        classifs = new GenomeDataBuilder(TblValuedRegionConverter.getStringConverter().header());
                        notes = new GenomeDataBuilder(noteconverter.header());
                    }
                    current = sampleId;
                }
                // The file's chromosome numbers are shifted down by one, so chrNum 1 becomes
                // chromosome index 0.
                final int chr = (Integer) table.getValueAt(i, 1) - 1;
                final double start = (Double) table.getValueAt(i, 2);
                final double end = (Double) table.getValueAt(i, 3);
                final double copyNumber = (Double) table.getValueAt(i, 4);
                final String clazz = eventMapping.get((String) table.getValueAt(i, 5));
                final String note = "copyNumber=" + copyNumber;
                final ChromosomeRegion<OrganismInfo> reg = new ChromosomeRegion<OrganismInfo>(organismInfo, chr, start, end);
                // The stored call is only the sign of the copy number: -0.8 gives -1, 0 gives 0,
                // and 1.5 gives 1. The exact value survives only in the note.
                ValuedRegion<Integer> vr = ValuedRegions.create(reg, (int) Math.signum(copyNumber));
                calls.add(organismInfo.getChromosomeByNumber(chr), SimpleValuedRegionTuple.create(vr));
                classifs.add(organismInfo.getChromosomeByNumber(chr), SimpleValuedRegionTuple.create(ValuedRegions.create(reg, clazz)));
                // Each region gets one plain-text note such as "copyNumber=1.5", stamped with the
                // same time for the whole type.
                final Note[] noteArr = new Note[]{new Note("imported", now, note, Note.PLAINTEXT_VERSION())};
                notes.add(organismInfo.getChromosomeByNumber(chr), noteconverter.convert(ValuedRegions.create(reg, noteArr)));
            }
            // Flushes the last sample, since no later name change triggers it. An empty table
            // leaves current null and queues nothing.
            if (current != null) {
                doImport(prog, arrayType, user, host, project, st.getLabel(), st.getManufacturer(), st.getDataType(), st.getPlatform(), st.getOrganism(), st.getBuild(), current, calls.extract(), classifs.extract(), notes.extract());
            }
        }
    }

    /**
     * Returns the combo box's selected item, or null when nothing is selected.
     */
    private SampleTypeModel getSampleType() {
        final SampleTypeModel st;
        st = (SampleTypeModel) sampleTypeCbx.getSelectedItem();
        return st;
    }


    /**
     * Queues one background worker that creates and fills a single sample. Bumping
     * arrayType.pending first disables that type's checkbox for the rest of the run.
     */
    public void doImport(final ProgressMonitor prog, final BlueFuseMulti.ArrayType arrayType, final String user, final String host, final Project project, final String sampleType, final String manufacturer, final String dataType, final String platform, final String organism, final String build, final String sampleName, final GenomeData calls, final GenomeData classifs, GenomeData notes) {
        arrayType.pending++;
        arrayTypePanel.updateOptions();
        final String arrayTypeFactor = arrayType.arrayType;
        final Map<String, String> factorMap = Collections.singletonMap(ARRAYTYPE, arrayTypeFactor);

        new BdProgresslessWorker<Sample>() {

            @Override
            protected Sample build() {
                // The monitor is read on the event thread with invokeAndWait, and the answer is
                // passed out through a one-element array; once cancelled, later samples are
                // skipped.
                final boolean[] wasCancelled = new boolean[1];
                try {
                    SwingUtilities.invokeAndWait(new Runnable() {
                        @Override
                        public void run() {
                            wasCancelled[0] = prog.isCanceled();
                        }
                    });
                } catch (Exception exc) {
                    throw new RuntimeException(exc);
                }
                if (wasCancelled[0]) {
                    return null;
                }
                // The sample is named after the file's sampleName value.
                final Sample sample = project.sample(sampleName);
                boolean success = false;
                boolean dnaSampleCreated = false;
                try {
                    sample.dnaData().create(dataType, manufacturer, platform, organism, build, user);
                    dnaSampleCreated = true;
                    sample.stage(user, host);
                    sample.updateSampleType(sampleType);
                    sample.updateFactors(JavaConversions.asScalaMap(factorMap));
                    sample.dnaData().storeCalls(calls, SimpleOrganismInfo.getOrganismInfo(organism, build).autosomeSize());
                    sample.dnaData().storeCNClassifications(classifs);
                    sample.dnaData().storeCNNotes(notes);
                    success = true;
                } catch (PathExistsException exc) {
                    // An existing sample is reported but not deleted, because dnaSampleCreated is
                    // still false when the data cannot be created.
                    throw new CompletionException("Sample " + sample.name() + " already exists.");
                } finally {
                    // On success the sample is marked complete and unstaged normally. If anything
                    // failed after the DNA data was created, the partial sample is unstaged and
                    // deleted so no half-written sample remains.
                    if (success && sample.dnaData().exists()) {
                        sample.dnaData().markCreationCompleted();
                        sample.markAlreadyProcessed();
                        sample.unStage(false);
                    } else if (dnaSampleCreated && !success) {
                        if (sample.isStaged()) {
                            sample.unStage(true);
                        }
                        sample.delete();
                    }
                }
                // Returns null both when the import was cancelled and when creating the DNA data
                // failed.
                return dnaSampleCreated ? sample : null;
            }

            @Override
            protected void failed(RuntimeException error) {
                error.printStackTrace();
                prog.close();
                completed++;
                arrayType.completed++;
                // Once every queued sample of this type has finished, its table is replaced with
                // an empty one.
                if (arrayType.completed == arrayType.pending) {
                    arrayType.samples = initTableModel();
                }
                if (completed == pending) {
                    cleanup();
                }
            }

            @Override
            protected void use(Sample value) {
                if (!prog.isCanceled()) {
                    prog.setProgress(++completed);
                    arrayType.completed++;
                    if (arrayType.completed == arrayType.pending) {
                        arrayType.samples = initTableModel();
                    }
                    prog.setNote(completed + " of " + pending);
                    if (completed == pending) {
                        cleanup();
                    }
                }
            }
        }.start();
    }
}
