/*
 * Base pane for profiles, generic over its property model P and DTO type D. It builds a
 * ProfileKbBasicForm from the per-event-kind counts and an OncologyKbDetailedForm, and both share
 * the pane's editable property. On connect, the subclass's createProperties turns dto into P. P's
 * label, classification, notes, interpretation and kind sample counts are bound to the basic form,
 * and its list fields to the detailed form.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.kb.domain.EventKind;
import bd.nexus.view.cn.drilldown.SampleDrillDownWindow;

import java.util.Map;

import legacy.bd.cgh.model.OrganismInfo;

public abstract class AbstractProfileKbPane<P extends ProfileKbModelProperties, D>
		extends AbstractKbPane {

	private final Map<EventKind,Integer> countsByEventKind;
	private ProfileKbBasicForm basicForm;
	private OncologyKbDetailedForm detailedForm;
	/**
	 * connectModelToFormsView reads this field, so it has to be set before build() reaches that
	 * step.
	 */
	D dto;
	P props;

	AbstractProfileKbPane(
		OrganismInfo organism,
		SampleDrillDownWindow.SampleLinkHandler sampleLinkHandler,
		boolean editable,
		Map<EventKind,Integer> countsByEventKind
	) {
		super(organism, sampleLinkHandler, editable);
		this.countsByEventKind = countsByEventKind;
	}

	@Override
	void createAndSetForms() {
		basicForm = createBasicForm();
		detailedForm = createDetailedForm();
	}

	OncologyKbDetailedForm createDetailedForm() {
		return new OncologyKbDetailedForm(editableProperty, sampleLinkHandler, organism);
	}

	ProfileKbBasicForm createBasicForm() {
		return new ProfileKbBasicForm(editableProperty, countsByEventKind, organism.build());
	}

	@Override
	ProfileKbBasicForm getBasicForm() {
		return basicForm;
	}

	@Override
	OncologyKbDetailedForm getDetailedForm() {
		return detailedForm;
	}

	@Override
	void connectModelToFormsView() {
		try {
			// Only property creation can fail here. Its checked exception is rethrown unchecked,
			// and no binding runs after a failure.
			props = createProperties(dto);
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException(e);
		}


		basicForm.connectLabel(props.getLabelProperty());
		basicForm.connectClassification(props.getClassificationProperty());
		basicForm.connectNote(props.getNoteProperty());
		basicForm.connectInterpretation(props.getInterpretationProperty());
		basicForm.connectKindSampleCounts(props.getKindSampleCounts());

		detailedForm.connectPubMedInfos(props.getPubMedInfos());
		detailedForm.connectExampleCases(props.getExampleCases());
		detailedForm.connectRelevantGenes(props.getRelevantGenes());
		detailedForm.connectWhoCancerTypes(props.getWhoCancerTypes());
		detailedForm.connectOncoTreeCancerTypes(props.getOncoTreeCancerTypes());
	}

	abstract P createProperties(D dto) throws NoSuchMethodException;

	public P getDtoProperties() { return props; }
}
