/*
 * Swing table model with one row per SampleUploadFileModel: six fixed columns for sample name,
 * status and four data-presence flags, followed by one column per factor name. Cells are not
 * editable from the table, but setValueAt writes factor values into the row model and fires an
 * update.
 */
package bd.nexus.upload;

import bd.nexus.upload.filemodel.SampleUploadFileModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.swing.table.AbstractTableModel;

class FileTableModel extends AbstractTableModel {
  static final String CNV = "CNV";
  static final String SEQVAR = "SeqVar";
  static final String BAM = "BAM/CRAM";
  static final String SV = "SV";

  /**
   * Factor columns start at this index, so with factors {"Age", "Sex"} column 6 is "Age", 7 is
   * "Sex" and the column count is 8.
   */
  protected final int FIXED_COL_COUNT = 6;
  
  private final List<SampleUploadFileModel> rows = new ArrayList<SampleUploadFileModel>();
  final String[] factorNames;
  
  public FileTableModel(String[] factorNames){
     this.factorNames = factorNames;
  }
  
  public String getColumnName(int columnIndex) {
    switch (columnIndex) {
      case 0:
        return "Sample";
      case 1:
         return "Status";
      case 2: 
        return CNV;
      case 3: 
        return SEQVAR;
      case 4:
        return BAM;
      case 5: 
        return SV;
      default:
        // Indices past the last factor get an empty name rather than an exception.
        return columnIndex - FIXED_COL_COUNT < factorNames.length ? factorNames[columnIndex - FIXED_COL_COUNT] : "";
    }
  }

  @Override
  public Class<?> getColumnClass(int columnIndex) {
    // Columns 2 to 5 are the data flags and are typed Boolean, so a JTable shows them as check
    // boxes; the other columns are strings.
    if (columnIndex > 1 && columnIndex < FIXED_COL_COUNT) {
      return Boolean.class;
    }
    return String.class;
  }

  @Override
  public int getColumnCount() {
    return factorNames.length + FIXED_COL_COUNT;
  }

  @Override
  public int getRowCount() {
    return rows.size();
  }

  @Override
  public boolean isCellEditable(int rowIndex, int columnIndex) {
    return false;
  }

  @Override
  public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
    SampleUploadFileModel model = rows.get(rowIndex);
        
    // Only factor columns are written, a null value becomes an empty string, and the update event
    // fires even when nothing was written.
    if (columnIndex-FIXED_COL_COUNT >= 0 && columnIndex-FIXED_COL_COUNT < factorNames.length) {
      int i = columnIndex-FIXED_COL_COUNT;
      if(factorNames[i] != null){
        model.setFactor(factorNames[i], aValue == null ? "" : aValue.toString());
      }
    }
    fireTableCellUpdated(rowIndex, columnIndex);
  }

  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {
    SampleUploadFileModel model = rows.get(rowIndex);
    switch (columnIndex) {
      case 0:
        return model.getSampleName();
      case 1:
        return model.status.statusString();
      case 2:
        return model.hasCnvData();
      case 3:
        return model.hasSnvData();
      case 4:
        return model.hasBamData();
      case 5:
        return model.hasSvData();
      default:
        return columnIndex - FIXED_COL_COUNT < factorNames.length ? model.getFactor(factorNames[columnIndex-FIXED_COL_COUNT]) : "";
    }
  }

  public void addRow(SampleUploadFileModel fileModel) {
    // contains compares with equals, so adding the same model twice does nothing.
    if (!rows.contains(fileModel)) {
      rows.add(fileModel);
      fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
    }
  }

  public void removeRow(int i) {
    rows.remove(i);
    fireTableRowsDeleted(i, i);
  }

  /**
   * Unlike addRow, this does not check for duplicates.
   */
  public void insert(int ind, SampleUploadFileModel fileModel) {
    rows.add(ind, fileModel);
    fireTableRowsInserted(ind, ind);
  }

  public SampleUploadFileModel getRow(int row) {
    return rows.get(row);
  }

  /**
   * Returns the live list; adding or removing rows while iterating it throws
   * ConcurrentModificationException.
   */
  public Iterable<SampleUploadFileModel> rows() {
    return rows;
  }

  Optional<SampleUploadFileModel> getExistingFileModel(SampleUploadFileModel model) {
    return getExistingFileModel(model.getSampleName());
  }

  /**
   * Returns the first row whose sample name equals the given one; a null name throws.
   */
  Optional<SampleUploadFileModel> getExistingFileModel(String sampleName) {
    for (SampleUploadFileModel row : rows) {
      if (sampleName.equals(row.getSampleName())) {
        return Optional.of(row);
      }
    }
    return Optional.empty();
  }
}
