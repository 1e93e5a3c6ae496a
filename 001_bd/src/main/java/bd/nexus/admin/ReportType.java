/*
 * Binds a report name, held by BasicReport, to the ReportSelectionModel with its options; setModel
 * does not change that name.
 */
package bd.nexus.admin;

public class ReportType extends BasicReport {
    private ReportSelectionModel model;
    
    /**
     * Built without a model, so getModel returns null until setModel is called.
     */
    static final ReportType EMPTY_REPORT_TYPE = new ReportType("Cancer Report - Agilent 180K design");

    public ReportType(ReportSelectionModel model) {
        super(model.getName());
        this.model = model;
    }

    private ReportType(String name) {
        super(name);
    }
    
    ReportSelectionModel getModel() {
        return model;
    }
    
    void setModel (ReportSelectionModel model) {
        this.model = model;
    }
}
