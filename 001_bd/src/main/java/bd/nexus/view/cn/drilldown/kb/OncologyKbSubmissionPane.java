/*
 * Oncology KB pane for submitting a new entry. It is always editable, and it builds both forms
 * through their shorter constructors, so they use default delegators. Unlike OncologyKbEventPane,
 * it does not convert the dto's lists to observable lists itself.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.kb.dto.OncologyDto;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.SampleDrillDownWindow;

import legacy.bd.cgh.model.OrganismInfo;

public class OncologyKbSubmissionPane extends AbstractOncologyKbPane {

    public OncologyKbSubmissionPane(OrganismInfo organism, SampleDrillDownWindow.SampleLinkHandler sampleLinkHandler, OncologyDto dto) {
        // The editable argument is fixed to true because a submission is always being written.
        super(organism, sampleLinkHandler, true, dto);
    }

    @Override
    OncoEventKbBasicForm createOncologyBasicForm() {
        return new OncoCnAohKbBasicForm(editableProperty,
                organism,
                CallDetails.CallType.valueOfEventKind(dto.getEventKind()),
                dto.getEvent());
    }

    @Override
    OncologyKbDetailedForm createOncologyDetailedForm() {
        return new OncologyKbDetailedForm(editableProperty, sampleLinkHandler, organism);
    }

    @Override
    public String getWindowTitle() {
        return SUBMISSION_WINDOW_TITLE;
    }
}
