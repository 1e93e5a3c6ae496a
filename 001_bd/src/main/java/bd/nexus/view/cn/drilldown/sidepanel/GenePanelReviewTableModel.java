/*
 * Serves a read-only Swing table with one row per panel element and six fixed columns: name, gene
 * region, p-value, coverage regions, minimum read and coverage percent. Column names and classes
 * come from two parallel arrays indexed by column, and getValueAt switches on the same indices.
 * The p-value column is filled only when the panel reports p-values, and the two coverage columns
 * build cell objects from a coverage map that setCoverage can replace later, which refreshes every
 * row.
 */
package bd.nexus.view.cn.drilldown.sidepanel;

import bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.PanelBamCoverageResult;
import bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.PanelDisplayElement;
import bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.SinglePanelModel;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

import legacy.bd.cgh.ChromosomeRegion;

/**
 * Table model for the gene panel review table.
 * 
 */
public class GenePanelReviewTableModel extends AbstractTableModel{
    
    /**
     * Row source, where row index equals list index; the no-argument constructor leaves it empty
     * so the table has zero rows.
     */
    private List<PanelDisplayElement> elements;
    
    public static final String NAME_COL = "Name";
    public static final String REGION_COL = "Gene Region";
    public static final String COV_REGIONS = "Coverage Regions";
    public static final String P_VAL_COL = "P-Value";
    public static final String COVERAGE_COL = "Min Read";
    public static final String COVERAGE_PERC = "Coverage %";
    /**
     * The position of each name here is its column index in getValueAt, and COL_CLASSES must keep
     * the same order.
     */
    public static final String[] COL_NAMES = {NAME_COL, REGION_COL, P_VAL_COL, COV_REGIONS, COVERAGE_COL, COVERAGE_PERC};
    private static final Class[] COL_CLASSES = {String.class, ChromosomeRegion.class, Double.class,
        ChromosomeRegion.class, PanelReviewMinReadCell.class, PanelReviewCoveragePercentCell.class};
    /**
     * While false, column 2 returns null for every row.
     */
    private boolean hasPValue = false;
    
    /**
     * Starts as an empty map so the coverage columns return null instead of failing before
     * setCoverage is called.
     */
    private Map<PanelDisplayElement, ? extends PanelBamCoverageResult> coverage = Collections.emptyMap();
    
    GenePanelReviewTableModel(){
        this.elements = Collections.emptyList();
    }
    
    /**
     * Rows, the p-value flag and the coverage map all come from the given panel.
     */
    GenePanelReviewTableModel(SinglePanelModel panel){
        this.elements = panel.getElements();
        this.hasPValue = panel.hasPValues();
        this.coverage = panel.getCoverageValues();
    }

    
    @Override
    public int getRowCount(){
        return elements.size();
    }

    @Override
    public int getColumnCount(){
        return COL_NAMES.length;
    }

    @Override
    public String getColumnName(int columnIndex){
        return COL_NAMES[columnIndex];
    }
    
    @Override
    public Class<?> getColumnClass(int columnIndex){
        return COL_CLASSES[columnIndex];
    }
    
    
    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex){
        return false;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex){
        PanelDisplayElement element = elements.get(rowIndex);
        // Columns 1 and 3 both return the element's region, so "Gene Region" and "Coverage
        // Regions" show the same value.
        switch(columnIndex){
            case 0:
                return element.getLabel();
            case 1:
                return element.getRegion();
            case 2:
                //if p-value present check element for it
                if(hasPValue)
                    return element.getPvalue();
                else
                    return null;
            case 3:
                return element.getRegion();
            case 4:
                //get the cell from coverage map
                PanelBamCoverageResult pbcr = coverage.get(element);
                // An element with no coverage entry gets a null cell.
                if(pbcr != null)
                    return new PanelReviewMinReadCell(pbcr, element.getMinRead());
                else
                    return null;
            case 5:
                //get the cell from coverage map
                pbcr = coverage.get(element);
                if(pbcr != null)
                    return new PanelReviewCoveragePercentCell(pbcr);
                else
                    return null;
        }
        // Reached for any index outside 0 to 5.
        throw new IndexOutOfBoundsException(columnIndex + " is not a valid column index");
    }
    
    PanelDisplayElement getRow(int index){
        return elements.get(index);
    }
    
    public void setCoverage(Map<PanelDisplayElement, ? extends PanelBamCoverageResult> coverageResult){
        this.coverage = coverageResult;
        // Skipped for an empty table, since the updated range would run from 0 to -1.
        if(getRowCount() > 0){
            fireTableRowsUpdated(0, getRowCount()-1);
        }
    }
    
    /**
     * Returns null when the element has no coverage entry.
     */
    PanelBamCoverageResult getCoverage(PanelDisplayElement element){
        return coverage.get(element);
    }
}
