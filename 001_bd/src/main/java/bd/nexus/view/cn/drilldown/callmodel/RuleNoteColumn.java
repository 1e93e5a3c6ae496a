/*
 * Shows the rule notes for each row from the RuleProcessor: by list index for table rows and by
 * UUID for SV events. Missing notes show as empty text.
 */
package bd.nexus.view.cn.drilldown.callmodel;

import bd.nexus.view.sv.callmodel.SvEventDetails;

import java.util.UUID;

import javax.swing.table.TableColumn;

public class RuleNoteColumn extends AbstractRuleDataColumn {
    
    public RuleNoteColumn(SampleCallModel sampleCallModel, final TableColumn column, RuleProcessor proc) {
        super(sampleCallModel, column, proc);
    }

    
    public String getValueAt(int row) {
        
        // Asks for data without forcing a refresh before reading.
        proc.requestData(false);
        
        String note = null;
        
        // Rows past the end of the notes list show empty text.
        if(row < proc.getNotes().size())
            note = proc.getNotes().get(row);
        
        return note == null ? "" : note;
    }

    @Override
    public String getValueAt(SvEventDetails svDetails) {

        proc.requestData(false);

        UUID uuid = svDetails.getUid();

        String classifier = proc.getSvNotes(uuid);

        return classifier == null ? "" : classifier;
    }

}
