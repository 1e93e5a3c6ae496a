/*
 * Holds the rows of a batch sample table as three parallel lists indexed by row: the fixed columns
 * as BatchSampleLoadingData, the Panel attribute, and the remaining free-form factor columns. It
 * also keeps a sorted array of extra column names and cached "any row has X" flags. addRow changes
 * the model in place and consumes the recognised keys from the map it is given. removeRows and
 * concatenate leave this model as it is and build a new one, which SampleTableModel swaps in.
 * Every path keeps the three lists the same length, calls rescan to refresh the flags, and
 * rebuilds the extra column names.
 */
package bd.nexus.upload.batch;

import bd.nexus.datatype.BatchSampleLoadingData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeSet;

/**
 *
 * Model for sample table
 */
class SampleLoadingBatchModel {

    public static final int BASIC_FIELDS = 8;
    /**
     * These header names are the keys addRow removes from an incoming row map, and
     * SampleTableModel uses them as titles for the fixed columns.
     */
    static final String SAMPLE_NAME = "Sample Name";
    static final String STATUS = "Status";
    static final String FILE = "Filename";
    static final String REFERENCE = "Reference";
    static final String SAMPLE_TYPE = "Sample Type";
    static final String PROC_SETTING = "Processing Setting";
    static final String SEQ_VAR_FILE = "Seq Var File";
    static final String SEQ_VAR_PROC_SETTING = "Seq Var Setting";
    static final String BAM_FILE = "BAM File";
    static final String SV_VCF_FILE = "SV VCF File";

    /**
     * This attribute is stored in specialValues rather than factorValues, yet it still shows as a
     * column because its key enters factorNames.
     */
    static final String PANEL_SELECTION_SPECIAL_ATTRIBUTE = "Panel";
    /**
     * Entry i of basicValues, specialValues and factorValues describes the same row, so every
     * change must touch all three at the same index.
     */
    ArrayList<BatchSampleLoadingData> basicValues;
    /**
     * Sorted names of the columns that follow the fixed ones: the union of factor and special
     * keys. SampleTableModel maps column indexes onto this array.
     */
    String[] factorNames;
    ArrayList<Map<String, String>> specialValues;
    ArrayList<Map<String, String>> factorValues;

    /**
     * Cached flags behind the has* getters; rescan recomputes them after the rows change.
     */
    private boolean anyRefFile = false;
    private boolean anyFile = false;
    private boolean anySeqarFile = false;
    private boolean anyBamFile = false;
    private boolean anyProcSetting = false;
    private boolean anySeqVarSetting = false;
    private boolean anySvVcfFile = false;

    /**Constructor
     */
    SampleLoadingBatchModel() {
        // Starts with no rows and an empty, non-null name array, so a table built on an empty
        // model reports only its fixed columns.
        basicValues = new ArrayList<BatchSampleLoadingData>();
        factorValues = new ArrayList<Map<String, String>>();
        specialValues = new ArrayList<Map<String, String>>();
        factorNames = new String[0];
    }
    
    /**Constructor
     * @param capacity table size
     */
    SampleLoadingBatchModel(int capacity) {
        // Pre-sizes the three lists; removeRows uses this because it knows the final size.
        basicValues = new ArrayList<BatchSampleLoadingData>(capacity);
        factorValues = new ArrayList<Map<String, String>>(capacity);
        specialValues = new ArrayList<Map<String, String>>(capacity);
        factorNames = new String[0];

    }

    /**
     * @return whether any rows have file assigned
     */
    boolean hasFile() {
        return anyFile;
    }
    
    /**
     * @return whether any rows have processing setting
     */
    boolean hasprocSetting() {
        return anyProcSetting;
    }
    
    /**
     * @return whether any rows have reference file assigned
     */
    boolean hasRefFile() {
        return anyRefFile;
    }

    /**
     * @return whether any have seq var file
     */
    boolean hasSeqVarFile() {
        return anySeqarFile;
    }

    /***
     * @return whether any have seq var processing setting
     */
    boolean hasSeqVarSetting() {
        return anySeqVarSetting;
    }
    
    /***
     * @return whether any have bam file
     */
    boolean hasBamFile() {
        return anyBamFile;
    }
    
    /***
     * @return whether any have svVcfFile
     */
    boolean hasSvVcfFile() {
        return anySvVcfFile;
    }

    /**
     * A missing column comes back as null from remove; mapping it to "" lets every later check use
     * isEmpty and keeps the row fields non-null.
     */
    private String toEmpty(String s) {
        return (s == null) ? "" : s;
    }

    /**
     * Adds row mutably
     * @param row table row values
     * @return error message, if any, empty string otherwise
     */
    String addRow(Map<String, String> row) {
        // Each remove both reads and deletes a fixed key, so what is left in the caller's map
        // becomes this row's factor values. The keys are removed before validation, so the map is
        // stripped even when an error is returned.
        String sn = toEmpty(row.remove(SAMPLE_NAME));
        String file = toEmpty(row.remove(FILE));
        String refFile = toEmpty(row.remove(REFERENCE));
        String st = toEmpty(row.remove(SAMPLE_TYPE));
        String procSetting = toEmpty(row.remove(PROC_SETTING));
        String seqVarFile = toEmpty(row.remove(SEQ_VAR_FILE));
        String seqVarProcSetting = toEmpty(row.remove(SEQ_VAR_PROC_SETTING));
        String bamFile = toEmpty(row.remove(BAM_FILE));
        String svVcfFile = toEmpty(row.remove(SV_VCF_FILE));
        // Validation stops at the first problem and then adds nothing. Example: Sample Name S1
        // with Filename a.txt and a blank Processing Setting returns "Processing Setting not
        // specified for S1".
        if (sn.isEmpty()) {
            return "Empty Sample Name";
        }
        String unSpec = " not specified for " + sn;
        // A row needs at least one of Filename, Seq Var File, BAM File or SV VCF File; a Reference
        // alone does not count.
        if (file.isEmpty() && seqVarFile.isEmpty() && bamFile.isEmpty() && svVcfFile.isEmpty()) {
            return FILE + unSpec;
        }
        if (st.isEmpty()) {
            return SAMPLE_TYPE + unSpec;
        }
        if ((!file.isEmpty()) && procSetting.isEmpty()) {
            return PROC_SETTING + unSpec;
        }
        if ((!seqVarFile.isEmpty()) && seqVarProcSetting.isEmpty()) {
            return SEQ_VAR_PROC_SETTING + unSpec;
        }
        // Sample names must be unique within the model, matched exactly by a linear scan.
        for (int i = 0; i < basicValues.size(); i++) {
            if (basicValues.get(i).sampleName().equals(sn)) {
                return "Sample with name " + sn + " redefined";
            } else {
                // good
            }
        }
        BatchSampleLoadingData basicRow = BatchSampleLoadingData.apply(
                sn, st, file, refFile, procSetting, seqVarFile, 
                seqVarProcSetting, bamFile, svVcfFile);
        basicValues.add(basicRow);
        // Called after the new row is in basicValues, so the flags include it.
        rescan();
        Map<String, String> specialRow = new HashMap<String, String>();
        // Panel is moved out of the factor map, so rows added here never carry it as a factor.
        if (row.containsKey(PANEL_SELECTION_SPECIAL_ATTRIBUTE)) {
            specialRow.put(PANEL_SELECTION_SPECIAL_ATTRIBUTE, row.remove(PANEL_SELECTION_SPECIAL_ATTRIBUTE));
        }        
        specialValues.add(specialRow);
        factorValues.add(row);
        // Column names only grow here: the current names plus this row's factor and special keys,
        // kept in TreeSet order. The array is replaced only when a new name appeared, and keys
        // with empty values still count.
        TreeSet<String> updatedFactorNames = new TreeSet<String>();
        updatedFactorNames.addAll(Arrays.asList(factorNames));
        boolean modified = updatedFactorNames.addAll(row.keySet());
        modified |= updatedFactorNames.addAll(specialRow.keySet());
        if (modified) {
            factorNames = updatedFactorNames.toArray(new String[updatedFactorNames.size()]);
            Arrays.sort(factorNames);
        }  // else no addition to special or factor sets happened

        return "";
    }

    /*immutable*/ /**Removes selected rows, creating another object
     * @param indexes model indexes of rows to remove
     * @return resulting list
     */
    SampleLoadingBatchModel removeRows(int[] indexes) {
        // Sorts the caller's array in place, because binarySearch below needs sorted input.
        // Example: with 5 rows and indexes {3, 0}, old rows 1, 2 and 4 become new rows 0, 1 and 2.
        Arrays.sort(indexes);
        SampleLoadingBatchModel result = new SampleLoadingBatchModel(basicValues.size() - indexes.length);
        // Kept rows share their row objects and maps with this model; only the lists are new.
        for (int i = 0; i < basicValues.size(); i++) {
            if (Arrays.binarySearch(indexes, i) < 0) {
                result.basicValues.add(basicValues.get(i));
                result.factorValues.add(factorValues.get(i));
                result.specialValues.add(specialValues.get(i));
            } else {
                //deleting row is not copied
            }
        }
        // Column names are rebuilt because removed rows may have held the only values of some
        // columns.
        result.recalculateFactorNames();
        result.rescan();
        return result;
    }

    /**concatenates two lists, rows already present take precedence over same-named samples of the other list
     * @param other other side of concatenation
     * @return new list
     */
    /*immutable*/ SampleLoadingBatchModel concatenate(SampleLoadingBatchModel other) {
        // Starts from this model's rows and column names and appends the other model's rows in
        // order, skipping any whose sample name is already here. Example: this {S1} and other {S1,
        // S2} give S1 from this, then S2 from other.
        HashSet<String> factorNameSet = new HashSet<String>();
        factorNameSet.addAll(Arrays.asList(factorNames));
        SampleLoadingBatchModel result = new SampleLoadingBatchModel();
        result.basicValues.addAll(basicValues);
        result.specialValues.addAll(specialValues);
        result.factorValues.addAll(factorValues);
        for (int otherInd = 0; otherInd < other.basicValues.size(); otherInd++) {
            boolean ignore = false;
            BatchSampleLoadingData otherRow = other.basicValues.get(otherInd);
            String sn = otherRow.sampleName();
            // Only rows of this model are compared, not rows already taken from the other model.
            for (int j = 0; (!ignore) && (j < basicValues.size()); j++) {
                if (basicValues.get(j).sampleName().equals(sn)) {
                    ignore = true;
                }
            }
            if (!ignore) {
                Map<String, String> fvs = other.factorValues.get(otherInd);
                Map<String, String> svs = other.specialValues.get(otherInd);
                result.basicValues.add(otherRow);
                result.specialValues.add(svs);
                result.factorValues.add(fvs);
                // Only accepted rows add column names; the keys of skipped rows are dropped with
                // them.
                factorNameSet.addAll(fvs.keySet());
                factorNameSet.addAll(svs.keySet());
            } // else the new row is ignored
        }
        // A HashSet has no order, so the names are sorted to keep factorNames sorted.
        String[] fnArray = factorNameSet.toArray(new String[factorNameSet.size()]);
        Arrays.sort(fnArray);
        result.factorNames = fnArray;
        result.rescan();
        return result;
    }

    /**
     * Recomputes the cached flags by OR-ing each row's non-empty test into them.
     */
    private void rescan() {
        this.anyFile = false;
        this.anyProcSetting = false;
        this.anyRefFile = false;
        this.anySeqarFile = false;
        this.anySeqVarSetting = false;
        this.anySvVcfFile = false;
        for (BatchSampleLoadingData row : basicValues) {
            anyFile |= (!row.file().isEmpty());
            anyProcSetting |= (!row.procSetting().isEmpty());
            anyRefFile |= (!row.reference().isEmpty());
            anySeqarFile |= (!row.seqVarFile().isEmpty());
            anySeqVarSetting |= (!row.seqVarProcSetting().isEmpty());
            anyBamFile |= (!row.bamFile().isEmpty());
            anySvVcfFile |= (!row.svVcfFile().isEmpty());
        }
    }

    /**
     * Unlike addRow, a factor key counts only if some row has a non-empty value for it, while
     * special keys count whenever present. The TreeSet keeps the result sorted.
     */
    private void recalculateFactorNames() {
        TreeSet<String> factorNameSet = new TreeSet<String>();
        for (int i = 0; i < factorValues.size(); i++) {
            Map<String, String> fvs = factorValues.get(i);
            if (fvs != null && !fvs.isEmpty()) {
                for (String key : fvs.keySet()) {
                    if (!fvs.get(key).isEmpty()) {
                        factorNameSet.add(key);
                    }
                }
            }
        }
        // special attributes are shown as columns as well
        for (int i = 0; i < specialValues.size(); i++) {
            Map<String, String> svs = specialValues.get(i);
            if (svs != null) {
                factorNameSet.addAll(svs.keySet());
            }
        }
        factorNames = factorNameSet.toArray(new String[factorNameSet.size()]);
    }
   
}
