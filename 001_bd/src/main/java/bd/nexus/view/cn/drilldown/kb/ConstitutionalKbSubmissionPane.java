/*
 * Creates a pane for submitting a new constitutional event, built with the CNV or AOH basic and
 * detailed forms and their default delegates.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.kb.dto.ConstitutionalDto;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.SampleDrillDownWindow;

import legacy.bd.cgh.model.OrganismInfo;

/**
 * The pane that governs the view for submitting new constitutional events.
 */
public class ConstitutionalKbSubmissionPane extends AbstractConstitutionalKbPane {

	public ConstitutionalKbSubmissionPane(SampleTypeModel sampleTypeModel, OrganismInfo organism,
			HPOAccessor hpoAccessor, SampleDrillDownWindow.SampleLinkHandler sampleLinkHandler, ConstitutionalDto dto) {
		// Always editable, since the user enters the submission here.
		super(sampleTypeModel, organism, sampleLinkHandler, true, hpoAccessor, dto);
	}

	@Override
	ConstitEventKbBasicForm createConstitutionalBasicForm() {
		// Uses the constructor without a delegator, so the form creates its own default.
		return new ConstitCnAohKbBasicForm(editableProperty, organism, CallDetails.CallType.valueOfEventKind(dto.getEventKind()), dto.getEvent(), sampleTypeModel);
	}

	@Override
	AbstractConstitutionalKbDetailedForm createConstitutionalDetailedForm() {
		// Uses the constructor that creates default PubMed and gene delegates.
		return new ConstitutionalCnAohKbDetailedForm(editableProperty, sampleLinkHandler, hpoAccessor, organism);
	}

	@Override
	public String getWindowTitle() {
		return SUBMISSION_WINDOW_TITLE;
	}
}
