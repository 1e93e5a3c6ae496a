/*
 * Shows the rule classification for each row, read from the RuleProcessor. Table rows index into
 * its classification list and SV events are looked up by UUID. Missing values show as empty text.
 */
package bd.nexus.view.cn.drilldown.callmodel;

import bd.nexus.view.sv.callmodel.SvEventDetails;

import java.util.UUID;

import javax.swing.table.TableColumn;

/**
 * Column that displays the Rule classification attributed to the SampleCallModel event
 */
public class RuleDataColumn extends AbstractRuleDataColumn {
    
    public RuleDataColumn(SampleCallModel sampleCallModel,
                              final TableColumn column, RuleProcessor proc) {
        super(sampleCallModel, column, proc);
    }
    
    public String getValueAt(int row) {
        
        // Each read first asks the processor for data without forcing a refresh.
        proc.requestData(false);
        
        String classifier = null;
        
        // A row beyond the list's size shows empty text instead of throwing.
        if(row < proc.getClassifications().size())
            classifier = proc.getClassifications().get(row);
        
        return classifier == null ? "" : classifier;
    }

    @Override
    public String getValueAt(SvEventDetails svDetails) {

        proc.requestData(false);

        UUID uuid = svDetails.getUid();

        String classifier = proc.getSvClassification(uuid);

        return classifier == null ? "" : classifier;
    }


}
