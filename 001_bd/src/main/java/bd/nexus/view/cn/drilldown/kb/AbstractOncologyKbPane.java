/*
 * Base pane for oncology events: subclasses supply the concrete basic and detailed forms.
 * connectModelToFormsView wraps the DTO in OncolEventKbModelProperties and binds its label,
 * classification, notes, interpretation, region and event to the basic form. It binds the list
 * fields to the detailed form, and the KB id and audit to the audit form. The forms and props stay
 * null until build() runs.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.kb.dto.OncologyDto;
import bd.nexus.view.cn.drilldown.SampleDrillDownWindow;

import legacy.bd.cgh.model.OrganismInfo;

abstract class AbstractOncologyKbPane extends AbstractKbPane {
	final OncologyDto dto;
	private OncoEventKbBasicForm basicForm;
	private OncologyKbDetailedForm detailedForm;
	private OncolEventKbModelProperties props;

	AbstractOncologyKbPane(OrganismInfo organism, SampleDrillDownWindow.SampleLinkHandler sampleLinkHandler, boolean editable, OncologyDto dto) {
		super(organism, sampleLinkHandler, editable);
		this.dto = dto;
	}

	@Override
	OncoEventKbBasicForm getBasicForm() {
		return basicForm;
	}

	@Override
	OncologyKbDetailedForm getDetailedForm() {
		return detailedForm;
	}

	@Override
	public void createAndSetForms() {
		basicForm = createOncologyBasicForm();
		detailedForm = createOncologyDetailedForm();
	}

	abstract OncoEventKbBasicForm createOncologyBasicForm();
	abstract OncologyKbDetailedForm createOncologyDetailedForm();

	@Override
	void connectModelToFormsView() {
		try {
			props = new OncolEventKbModelProperties(dto);
			basicForm.connectLabel(props.getLabelProperty());
			basicForm.connectClassification(props.getClassificationProperty());
			basicForm.connectNote(props.getNoteProperty());
			basicForm.connectInterpretation(props.getInterpretationProperty());
			basicForm.connectRegion(props.getChrProperty(), props.getStartProperty(), props.getEndProperty());
			basicForm.connectEvent(props.getEventProperty());

			detailedForm.connectPubMedInfos(props.getPubMedInfos());
			detailedForm.connectExampleCases(props.getExampleCases());
			detailedForm.connectRelevantGenes(props.getRelevantGenes());
			detailedForm.connectWhoCancerTypes(props.getWhoCancerTypes());
			detailedForm.connectOncoTreeCancerTypes(props.getOncoTreeCancerTypes());

			AuditForm auditForm = getAuditForm();
			auditForm.connectKbId(props.getRegionIdProperty());
			auditForm.connectAudit(props.getAuditProperty());

		} catch (NoSuchMethodException e) {
			// The checked NoSuchMethodException from building the properties is rethrown
			// unchecked, so callers of build() need no throws clause.
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Null until build() has connected the model.
	 */
	public OncolEventKbModelProperties getDtoProperties() { return props; }
}
