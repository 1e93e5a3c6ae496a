/*
 * Presents a SampleLoadingBatchModel as a Swing table with ten fixed String columns followed by
 * one column per entry of the model's factorNames. Row changes go through removeRows and
 * addDescriptors, which replace the whole batch model with the new object returned by the batch
 * model's methods. They then fire a structure change when the number of extra columns changed, or
 * a data change otherwise.
 */
package bd.nexus.upload.batch;

import bd.nexus.datatype.BatchSampleLoadingData;

import javax.swing.table.AbstractTableModel;

/**
 * Sample table model, with some non standard help methods.
 */
class SampleTableModel extends AbstractTableModel {

    /**
     * Ordinals of the fixed columns; factor columns start at BASIC_COLUMNS.
     */
    private static final int SAMPLE_COL = 0;
    private static final int STATUS_COL = 1;
    private static final int SAMPLE_TYPE_COL = 2;
    private static final int FILE_COL = 3;
    private static final int REF_FILE_COL = 4;
    private static final int PROC_TYPE_COL = 5;
    private static final int SV_FILE_COL = 6;
    private static final int SV_PROC_TYPE_COL = 7;
    private static final int BAM_FILE_COL = 8;
    private static final int SV_VCF_FILE_COL = 9;
    /**
     * This is 2 + 8 = 10, one past SV_VCF_FILE_COL, so it counts the ten fixed columns.
     */
    private static final int BASIC_COLUMNS = SAMPLE_TYPE_COL + 8;

    /**
     * This class never edits the model in place; it replaces it with the result of removeRows or
     * concatenate.
     */
    SampleLoadingBatchModel rows = new SampleLoadingBatchModel();

    @Override
    public int getRowCount() {
        return rows.basicValues.size();
    }

    @Override
    public int getColumnCount() {
        // Example: three factor names give 13 columns.
        return BASIC_COLUMNS + rows.factorNames.length;
    }

    @Override
    public Class getColumnClass(int col) {
        return String.class;
    }

    @Override
    public String getColumnName(int col) {
        // Indexes at or past BASIC_COLUMNS are offsets into factorNames; for example, column 10 is
        // factorNames[0].
        if (col >= BASIC_COLUMNS) {
            return rows.factorNames[col - BASIC_COLUMNS];
        } else {
            switch (col) {
                case SAMPLE_COL:
                    return SampleLoadingBatchModel.SAMPLE_NAME;
                case STATUS_COL:
                    return SampleLoadingBatchModel.STATUS;
                case SAMPLE_TYPE_COL:
                    return SampleLoadingBatchModel.SAMPLE_TYPE;
                case FILE_COL:
                    return SampleLoadingBatchModel.FILE;
                case REF_FILE_COL:
                    return SampleLoadingBatchModel.REFERENCE;
                case PROC_TYPE_COL:
                    return SampleLoadingBatchModel.PROC_SETTING;
                case SV_FILE_COL:
                    return SampleLoadingBatchModel.SEQ_VAR_FILE;
                case SV_PROC_TYPE_COL:
                    return SampleLoadingBatchModel.SEQ_VAR_PROC_SETTING;
                case BAM_FILE_COL:
                    return SampleLoadingBatchModel.BAM_FILE;
                case SV_VCF_FILE_COL:
                    return SampleLoadingBatchModel.SV_VCF_FILE;
                default:
                    throw new IllegalArgumentException();
            }
        }
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // Factor columns look in the row's factor map first and fall back to its special map,
        // where Panel is stored. A row with neither key gets whatever the special map's get
        // returns.
        if (columnIndex >= BASIC_COLUMNS) {
            String colName = rows.factorNames[columnIndex - BASIC_COLUMNS];
            if (rows.factorValues.get(rowIndex).containsKey(colName)) {
                return rows.factorValues.get(rowIndex).get(colName);
            } else {
                return rows.specialValues.get(rowIndex).get(colName);
            }
        }
        BatchSampleLoadingData basicRow = rows.basicValues.get(rowIndex);
        switch (columnIndex) {
            case SAMPLE_COL:
                return basicRow.sampleName();
            case STATUS_COL:
                return basicRow.status();
            case SAMPLE_TYPE_COL:
                return basicRow.sampleType();
            case FILE_COL:
                return basicRow.file();
            case REF_FILE_COL:
                return basicRow.reference();
            case PROC_TYPE_COL:
                return basicRow.procSetting();
            case SV_FILE_COL:
                return basicRow.seqVarFile();
            case SV_PROC_TYPE_COL:
                return basicRow.seqVarProcSetting();
            case BAM_FILE_COL:
                return basicRow.bamFile();
            case SV_VCF_FILE_COL:
                return basicRow.svVcfFile();
            default:
                throw new IllegalArgumentException("" + columnIndex);
        }

    }

    /**Removes specified rows from the model.
     * @param modelIndexes indexes in model coordinates
     */
    void removeRows(int[] modelIndexes) {
        // A structure change makes the table rebuild its columns, which is needed when the number
        // of factor columns changed; otherwise a data refresh is enough.
        int origFactors = rows.factorNames.length;
        rows = rows.removeRows(modelIndexes);
        if (rows.factorNames.length == origFactors) {
            fireTableDataChanged();
        } else {
            fireTableStructureChanged();
        }
    }

    /**Adds more sample descriptors in the pool.
     * @param descriptors list of sample descriptors
     */
    void addDescriptors(SampleLoadingBatchModel descriptors) {
        // Rows already in the table win over incoming descriptors with the same sample name,
        // because concatenate skips those descriptors.
        int initFactorsCount = rows.factorNames.length;
        SampleLoadingBatchModel concatenated = rows.concatenate(descriptors);
        rows = concatenated;
        if (initFactorsCount == concatenated.factorNames.length) {
            fireTableDataChanged();
        } else {
            fireTableStructureChanged();
        }
    }
  
}
