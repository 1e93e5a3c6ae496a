/*
 * Submission pane for a sequence-variant oncology KB entry that uses the same seq-var basic and
 * detailed forms as the event pane, but relies on their default delegates. connectModelToFormsView
 * reads the detailed form stored by createOncologyDetailedForm, so that factory must have run
 * first.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.kb.domain.SeqVarData;
import bd.kb.dto.OncologyDto;
import bd.nexus.view.cn.drilldown.SampleDrillDownWindow;

import legacy.bd.cgh.model.OrganismInfo;

public class OncologySeqVarKbSubmissionPane extends OncologyKbSubmissionPane {
    private OncologySeqVarKbDetailedForm seqVarKbDetailedForm;

    public OncologySeqVarKbSubmissionPane(OrganismInfo organism, SampleDrillDownWindow.SampleLinkHandler sampleLinkHandler, OncologyDto dto) {
        super(organism, sampleLinkHandler, dto);
    }

    @Override
    OncoEventKbBasicForm createOncologyBasicForm() {
        return new OncoSeqVarKbBasicForm(editableProperty, organism);
    }

    @Override
    OncologyKbDetailedForm createOncologyDetailedForm() {
        // The form is kept in a field so that connectModelToFormsView can pass the seq-var data to
        // it.
        seqVarKbDetailedForm = new OncologySeqVarKbDetailedForm(editableProperty, sampleLinkHandler, organism);
        return seqVarKbDetailedForm;
    }

    @Override
    void connectModelToFormsView() {
        super.connectModelToFormsView();

        SeqVarData seqVarData = dto.getData().getSeqVarData();
        seqVarKbDetailedForm.connectSeqVarData(seqVarData);
    }
}
